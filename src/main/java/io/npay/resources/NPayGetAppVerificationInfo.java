/*
 * Fetches the app's in-app process in the background and records it with a flag in "app_data"
 * preferences. Only after the commit does it pass the value to the listener. A failed request, a
 * non-200 code or a parse error stores nothing and calls no listener.
 */
package io.npay.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;

import org.json.JSONObject;

/**
 * Asks the backend for the app's in-app process (0 standard headers, 1 Tigo), stores it in the
 * "app_data" preferences and hands it to the listener.
 */
public class NPayGetAppVerificationInfo extends AsyncTask<Void, Void, String> {

	private Context context;
	private OnAppVerificationInfoReceivedListener listener;

	public NPayGetAppVerificationInfo(Context context, OnAppVerificationInfoReceivedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		String sdk_key = new NPayDeviceInfo(context).getSdkKey();
		// The manifest read and the GET both run off the UI thread here.
		return NPayHttpHelper.executeHttpGet("https://api.billing.example/inapp/v1/app/verification_info/", "sdk_key=" + sdk_key);
	}

	@Override
	protected void onPostExecute(String result) {
		// An empty body means the request failed, so the task returns without a callback.
		if (result.equals(""))
			return;
		try {
			JSONObject root = new JSONObject(result);
			if (root.getJSONObject("meta").getInt("code") == 200) {
				int inappProcess = root.getJSONObject("data").getInt("inapp_process");
				SharedPreferences.Editor editor = context.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit();
				// app_info_obtained set to 1 marks that inapp_process holds a backend value rather
				// than a default.
				editor.putInt("app_info_obtained", 1);
				editor.putInt("inapp_process", inappProcess);
				// The commit is synchronous and comes before the callback, so the listener can
				// already read the stored value.
				editor.commit();
				listener.onAppVerificationInfoReceived(inappProcess);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
