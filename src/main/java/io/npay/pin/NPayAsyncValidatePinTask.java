/*
 * Validates a PIN and, on success, stores the customer details the reply carries. It reports the
 * verdict to the listener on every path. Unlike the send task, it calls the listener even when the
 * request fails, because an empty body fails JSON parsing and leaves the verdict false.
 */
package io.npay.pin;

import android.content.Context;
import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;
import io.npay.user_credentials.NPayParseCredentialsJson;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Posts the PIN validation (url, then "name=value" params). A valid PIN stores the customer that
 * the reply carries before the listener hears true.
 */
public class NPayAsyncValidatePinTask extends AsyncTask<String, String, String> {

	private OnPinInfoReceivedListener listener;
	/**
	 * The context is needed only to build NPayParseCredentialsJson when the PIN is valid.
	 */
	private Context context;

	public NPayAsyncValidatePinTask(OnPinInfoReceivedListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		return NPayHttpHelper.executeHttpPost(params[0], Arrays.copyOfRange(params, 1, params.length));
	}

	@Override
	protected void onPostExecute(String result) {
		boolean valid = false;
		try {
			JSONObject root = new JSONObject(result);
			// data is read before meta is checked, so a reply with no data object ends as false
			// whatever its code.
			JSONObject data = root.getJSONObject("data");
			// && short-circuits, so valid is not read from data unless the code is 200.
			valid = root.getJSONObject("meta").getInt("code") == 200 && data.getBoolean("valid");
			if (valid) {
				JSONObject customer = data.getJSONObject("customer");
				// Every customer field uses getString, so a missing one throws before
				// setCredentials and nothing is stored.
				new NPayParseCredentialsJson(context).setCredentials(customer.getString("msisdn"),
						customer.getString("mobile_account_token"), customer.getString("id_customer"),
						customer.getString("uuid"), customer.getString("country_code"),
						customer.getString("id_carrier"), customer.getString("register"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// This reset is needed because valid may already be true when reading the customer
			// throws.
			valid = false;
		}
		// Runs once per task on the UI thread, after any credentials are stored.
		listener.onValidatePinResponseReceive(valid);
	}
}
