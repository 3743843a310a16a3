package io.npay.network_resource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.npay.custom_view.NPayDialogTexts;
import io.npay.resources.NPayConstants;

/**
 * Network state of the device. Callers set the static context c before each call.
 */
public class NPayNetworkHelper {

	public static Context c;

	/**
	 * The type of the active network, connected or connecting, or TYPE_NOT_CONNECTED
	 */
	public static int getConnectivityStatus() {
		NetworkInfo info = activeNetwork(c);
		if (info == null || !info.isConnectedOrConnecting())
			return NPayConstants.TYPE_NOT_CONNECTED;
		return networkType(info);
	}

	/**
	 * The type of the active network once it is connected, or TYPE_NOT_CONNECTED
	 */
	public static int getOnlineStatus() {
		NetworkInfo info = activeNetwork(c);
		if (info == null || !info.isConnected())
			return NPayConstants.TYPE_NOT_CONNECTED;
		return networkType(info);
	}

	public static String getConnectivityStatusString(Context context) {
		c = context;
		int status = getConnectivityStatus();
		if (status == NPayConstants.TYPE_WIFI)
			return "Wifi enabled";
		if (status == NPayConstants.TYPE_MOBILE)
			return "Mobile data enabled";
		return "Not connected to Internet";
	}

	/**
	 * Shows the no-network alert on the given context, or on c when it is null
	 */
	public static void showNoNetworkAlertDialog(Context context) {
		NPayDialogTexts texts = new NPayDialogTexts();
		new AlertDialog.Builder(context == null ? c : context)
				.setTitle(texts.getDialogText("title_network_not_found"))
				.setMessage(texts.getDialogText("msg_network_not_found"))
				.setCancelable(false)
				.setPositiveButton(texts.getDialogText("btn_accept"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	private static int networkType(NetworkInfo info) {
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NPayConstants.TYPE_WIFI : NPayConstants.TYPE_MOBILE;
	}
}
