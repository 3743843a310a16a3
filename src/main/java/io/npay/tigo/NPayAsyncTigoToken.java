package io.npay.tigo;

import android.content.Context;
import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Exchanges the code of the Tigo page (url, "code=..", "sdk_key=..") for the customer's msisdn
 * and country code, reported as "" each when the code is unknown.
 */
public class NPayAsyncTigoToken extends AsyncTask<String, String, String> {

	private OnNPayTigoAPIResponsesListener listener;
	private Context context;

	public NPayAsyncTigoToken(OnNPayTigoAPIResponsesListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		return NPayHttpHelper.executeHttpPost(params[0], Arrays.copyOfRange(params, 1, params.length));
	}

	@Override
	protected void onPostExecute(String result) {
		String msisdn = "";
		String countryCode = "";
		try {
			JSONObject root = new JSONObject(result);
			if (root.getJSONObject("meta").getInt("code") == 200) {
				msisdn = root.getJSONObject("data").getString("msisdn");
				countryCode = root.getJSONObject("data").getString("country_code");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		listener.onNPayTigoAPITokenResponseReceived(msisdn, countryCode);
	}
}
