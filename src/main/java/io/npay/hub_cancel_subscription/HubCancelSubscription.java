/*
 * Starts the cancel flow for the host app. CancelSubscription reads the sdk_key manifest meta-data
 * as the client secret and opens Cancel's confirmation. CancelSub, called once the user accepts,
 * runs HubCancelAsyncTask against the subscription endpoint.
 */
package io.npay.hub_cancel_subscription;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class HubCancelSubscription {
	String client_secret = "";
	private Activity context;
	OnSubscriptionCancelledListener onSubscriptionCancelledListener;

	public HubCancelSubscription(Activity c, OnSubscriptionCancelledListener listener) {
		this.context = c;
		this.onSubscriptionCancelledListener = listener;
	}

	public void CancelSubscription(String id_subscription, String id_service) {

		try {
			// If reading the key fails, the error is printed, client_secret stays "", and the flow
			// still continues.
			getValues();
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Cancel().CancelDetails(context, client_secret, id_subscription, onSubscriptionCancelledListener,
				id_service);
	}

	/**
	 * Only NameNotFoundException is declared. A missing meta-data bundle throws
	 * NullPointerException and a non-string sdk_key value ClassCastException.
	 */
	private void getValues() throws PackageManager.NameNotFoundException {
		ApplicationInfo ai = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		client_secret = (String) ai.metaData.get("sdk_key");
	}

	public void CancelSub(Activity c, String client_secret, String id_subscription,
			OnSubscriptionCancelledListener listener) {

		try {

			// The order must match HubCancelAsyncTask.doInBackground: base URL, subscription id,
			// then secret.
			String[] params = { "https://api.npay.io/subscriptions/v2/subscription/", id_subscription, client_secret };
			new HubCancelAsyncTask(listener, c).execute(params);
		} catch (Exception t) {
			t.printStackTrace();
		}

	}
}
