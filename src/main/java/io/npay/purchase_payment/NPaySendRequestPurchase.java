package io.npay.purchase_payment;

import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;

import java.util.Arrays;

/**
 * Posts the checkout (url, then "name=value" params) and hands the reply's body to the delegate.
 */
public class NPaySendRequestPurchase extends AsyncTask<String, String, String> {

	public NPayAsyncResponse delegate;

	@Override
	protected String doInBackground(String... params) {
		return NPayHttpHelper.executeHttpPost(params[0], Arrays.copyOfRange(params, 1, params.length));
	}

	@Override
	protected void onPostExecute(String result) {
		delegate.processResult(result);
	}
}
