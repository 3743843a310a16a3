package io.npay.pin;

import android.content.Context;
import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Posts the PIN request (url, then "name=value" params) and reports the id of the sent PIN.
 * A failed request reports nothing.
 */
public class NPayAsyncSendPinTask extends AsyncTask<String, String, String> {

	private OnPinInfoReceivedListener listener;
	private Context context;

	public NPayAsyncSendPinTask(OnPinInfoReceivedListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		return NPayHttpHelper.executeHttpPost(params[0], Arrays.copyOfRange(params, 1, params.length));
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.equals(""))
			return;
		try {
			JSONObject root = new JSONObject(result);
			if (root.getJSONObject("meta").getInt("code") == 200)
				listener.onSendPinResponseReceive(root.getJSONObject("data").getInt("pin_id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
