/*
 * Runs a status GET in the background and reports to the listener whether the subscription is
 * active. The verdict is false unless the meta code is 200 and the status reads "active". That
 * includes an empty body from a failed request, which fails JSON parsing.
 */
package io.npay.subscriptions;

import android.content.Context;
import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;

import org.json.JSONObject;

/**
 * Asks for the subscription status (url, query) and reports true only for an active
 * subscription.
 */
public class NPayAsyncSubscriptionStatusTask extends AsyncTask<String, String, String> {

	private OnSubscriptionStatusReceivedListener listener;
	private Context context;

	public NPayAsyncSubscriptionStatusTask(OnSubscriptionStatusReceivedListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		return NPayHttpHelper.executeHttpGet(params[0], params[1]);
	}

	@Override
	protected void onPostExecute(String result) {
		boolean active = false;
		try {
			JSONObject root = new JSONObject(result);
			// equalsIgnoreCase makes "ACTIVE" count, and a missing data or status throws and keeps
			// the value false.
			active = root.getJSONObject("meta").getInt("code") == 200
					&& root.getJSONObject("data").getString("status").equalsIgnoreCase("active");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always called, so a false value cannot be told apart from a network failure.
		listener.onSubscriptionStatusReceive(active);
	}
}
