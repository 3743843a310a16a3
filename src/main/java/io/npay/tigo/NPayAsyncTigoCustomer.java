/*
 * Fetches a Tigo customer record with an HTTP GET on a background thread while a non-cancelable
 * progress dialog blocks the screen, then hands the listener a success flag and the raw response
 * body. doInBackground sets the customerReceived field, and onPostExecute reads it after AsyncTask
 * finishes the background step, so the flag needs no extra synchronization. Callers pass the
 * msisdn and then the country code to execute.
 */
package io.npay.tigo;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import io.npay.custom_view.NPayDialogTexts;
import io.npay.resources.NPayDeviceInfo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NPayAsyncTigoCustomer extends AsyncTask<String, String, String> {

	private ProgressDialog pd;
	Context Contexto;
	OnNPayTigoAPIResponsesListener listener; 
	boolean customerReceived;

	public NPayAsyncTigoCustomer(Context contexto, OnNPayTigoAPIResponsesListener _listener) {
		this.Contexto = contexto;
		listener = _listener;
	}

	protected void onPreExecute() {
		NPayDialogTexts dialogText = new NPayDialogTexts();
		
		pd = new ProgressDialog(Contexto, 0);
		pd.setMessage(dialogText.getDialogText("msg_loading"));
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected String doInBackground(String... params) {
		
		String response = "";
		
		// Expects at least two params; with fewer, ArrayIndexOutOfBoundsException is thrown before
		// any request is made.
		String msisdn = params[0];
		String default_country_code = params[1];

		NPayDeviceInfo di = new NPayDeviceInfo(Contexto);
		
		HttpClient httpclient = new DefaultHttpClient();
		// Execute HTTP Get Request
				
		HttpGet httpget = new HttpGet("https://api.billing.example/config/v1/tigo/customer/?sdk_key=" + di.getSdkKey()+ "&msisdn=" + msisdn+ "&country=" + default_country_code);
		
		try {
			HttpResponse http_response = httpclient.execute(httpget);
			try {
				response = EntityUtils.toString(http_response.getEntity());
			} catch (ParseException e) {
				e.printStackTrace();
				response = "";
			}

			try {
				
				// If reading the body failed, the empty string fails to parse here and the catch
				// below sets the flag false.
				JSONObject root = new JSONObject(response);
				JSONObject meta = root.getJSONObject("meta");
				
				int code = meta.getInt("code");
				// Success needs meta.code to be exactly 200; a body with code 404 yields false,
				// yet that body is still returned.
				customerReceived = code == 200;
				
			} catch (JSONException e) {
				e.printStackTrace();
				customerReceived = false;
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			customerReceived = false;
		} catch (IOException e) {
			e.printStackTrace();
			customerReceived = false;
		}	

		// After a network failure this is still empty, so the listener gets "" together with
		// false.
		return response;

	}

	protected void onPostExecute(String response) {
		pd.dismiss();
		listener.onNPayTigoAPICustomerResponseReceived(customerReceived, response);
		
	}
}
