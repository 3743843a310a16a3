/*
 * Looks up one hub service by id and passes its parsed details to a listener on the UI thread.
 * getServiceDetails builds the request on the calling thread, and ServiceDetailTask runs the GET
 * in the background. onPostExecute then parses the reply into a ServiceDetailItem. An empty body,
 * a meta code other than 200 or a parse error all end without a callback, so callers cannot tell
 * failure from a slow reply.
 */
package io.npay.hub.service_detail;

import android.content.Context;
import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;
import io.npay.resources.NPayDeviceInfo;

import org.json.JSONObject;

/**
 * Fetches the details of a hub service for the app's sdk_key and hands them to the listener. A
 * failed request reaches no listener.
 */
public class NPayServiceDetails {

	private Context context;
	private OnServiceDetailReceivedListener listener;

	public NPayServiceDetails(Context context, OnServiceDetailReceivedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void getServiceDetails(String id_service) {
		// The sdk_key is read from the manifest on the calling thread, before the task starts.
		String sdk_key = new NPayDeviceInfo(context).getSdkKey();
		// The URL goes first and the query second, because doInBackground reads them as params[0]
		// and params[1].
		new ServiceDetailTask().execute("https://api.hub-payments.example/subscriptions/v2/service/" + id_service + "/",
				"client_secret=" + sdk_key);
	}

	private class ServiceDetailTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return NPayHttpHelper.executeHttpGet(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty string is how NPayHttpHelper reports a failed request.
			if (result.equals(""))
				return;
			try {
				JSONObject root = new JSONObject(result);
				if (root.getJSONObject("meta").getInt("code") != 200)
					return;
				JSONObject data = root.getJSONObject("data");
				ServiceDetailItem item = new ServiceDetailItem();
				// name, amount, interval and currency use get*, so a missing one throws and the
				// catch drops the reply; the opt* fields default to "" or 0 instead.
				item.name = data.getString("name");
				item.description = data.optString("description");
				item.country = data.optString("country");
				item.carrier = data.optString("carrier");
				item.amount = data.getInt("amount");
				item.subTotal = data.optInt("sub_total");
				item.tax = data.optInt("tax");
				item.interval = data.getString("interval");
				item.intervalCount = data.optInt("interval_count");
				item.intervalExpire = data.optInt("interval_expire");
				item.currency = data.getString("currency");
				item.referenceCode = data.optString("reference_code");
				item.doubleOptIn = data.optInt("double_opt_in");
				item.type = data.optString("type");
				// Runs on the UI thread, so the listener may touch views.
				listener.onServiceDetailReceivedListener(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
