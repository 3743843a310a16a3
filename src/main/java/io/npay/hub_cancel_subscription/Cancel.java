/*
 * Asks the user to confirm cancelling a subscription before the cancel request is sent.
 * CancelDetails stores the ids and secret and asks NPay for the service detail, whose listener
 * builds the confirmation text into the shared message field. If a network is active, it then
 * fetches the service list in an HttpAsyncTask. onPostExecute parses that list, and
 * RetrieveServices opens an AlertDialog for each entry whose id_service matches. Accepting the
 * dialog passes the same secret, subscription id and listener to HubCancelSubscription.CancelSub,
 * which performs the cancel.
 */
package io.npay.hub_cancel_subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import io.npay.activity.NPay;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.hub.language.LanguageHelper;
import io.npay.hub.service_detail.OnServiceDetailReceivedListener;
import io.npay.hub.service_detail.ServiceDetailItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cancel {

	/**
	 * Sent as a query parameter on the list request and passed on to CancelSub when the user
	 * accepts.
	 */
	String client_secret = "";
	Activity context;
	OnSubscriptionCancelledListener listener;

	String id_subscription;
	String id_service;
	/**
	 * Written by serviceDetailListener and read by RetrieveServices, so it stays null if the
	 * detail callback has not run when the dialog is built.
	 */
	String message;

	private NPay npay;

	/**
	 * Starts two requests: the service detail fills message through serviceDetailListener, and the
	 * service list opens the dialog. Both run on AsyncTask's serial executor, so the detail arrives first.
	 */
	public void CancelDetails(Activity c, String client_secret, String id_subscription, OnSubscriptionCancelledListener listener, String id_service) {
		this.context = c;
		this.listener = listener;
		this.client_secret = client_secret;
		this.id_subscription = id_subscription;
		this.id_service = id_service;

		// A new NPay is created on each call, and its listener is set before getServiceDetails so
		// that the detail result reaches this object.
		npay = new NPay(c);
		npay.setOnServiceDetailReceivedListener(serviceDetailListener);

		npay.getServiceDetails().getServiceDetails(id_service);

		// With no active network the list request is skipped, no dialog appears and the listener
		// gets null.
		if (isConnected()) {
			String url = "https://api.npay.io/subscriptions/v2/service/?client_secret=" + client_secret;
			new HttpAsyncTask().execute(url);
		} else listener.onSubscriptionCancelledListener(null);
	}
	/**
	 * Any exception here, such as a null result, is printed and leaves message unchanged, so the
	 * dialog may then show no text.
	 */
	OnServiceDetailReceivedListener serviceDetailListener = new OnServiceDetailReceivedListener() {
		@Override
		public void onServiceDetailReceivedListener(ServiceDetailItem result) {
			try {
				// The cast comes before the division so the int amount keeps its fraction: 1999
				// becomes 19.99 rather than 19.
				double total = (double) result.getAmount() / 100;
				// The "0.00" pattern always prints two decimals, so 50 prints as "0.50".
				DecimalFormat f = new DecimalFormat("0.00");
				// Builds four lines: the cancel prompt, the service name, the price with currency
				// and tax label, and the frequency text for the interval.
				message = new LanguageHelper().getAskCancelSuscription()+"\n" + result.getName()
						+"\n"+new LanguageHelper().getPrice()+" " + f.format(total)
						+" "+result.getCurrency()
						+" "+new LanguageHelper().getTaxes()+"\n" + new LanguageHelper().getFrecuency(result.getInterval());

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Returns "" when the request throws and "FAIL" when there is no body stream. Neither one
	 * parses as JSON, so onPostExecute reports both as null in its catch.
	 */
	public static String GET(String url) {
		// Runs on the AsyncTask worker thread, so the blocking execute below does not stall the
		// UI.
		Log.e("CANCEL", "GET");
		InputStream inputStream = null;
		String result = "";
		try {

			// create HttpClient
			HttpClient httpclient = new DefaultHttpClient();

			// make GET request to the given URL
			HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

			// receive response as inputStream
			inputStream = httpResponse.getEntity().getContent();

			// convert inputstream to string
			if (inputStream != null) {
				result = convertInputStreamToString(inputStream);
			} else {
				result = "FAIL";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads context, so CancelDetails must assign it before this is called; returns false when
	 * there is no active network at all.
	 */
	public boolean isConnected() {
		Log.e("CANCEL", "isconnected");
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Lines are joined without separators, so line breaks are dropped; a JSON body still parses
	 * because newlines are only whitespace there.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		Log.e("CANCEL", "convert");
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}

	/**
	 * Fetches the body off the UI thread, then parses it and shows any dialog on the UI thread in
	 * onPostExecute.
	 */
	private class HttpAsyncTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... urls) {
			Log.e("CANCEL", "Background");
			return GET(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e("CANCEL", "PostExecute");
			Log.e("CANCEL", result);
			try {
				// A body that is not JSON, or has no meta object or no code, throws here and ends
				// in the catch, which sends null.
				JSONObject obResponse = new JSONObject(result);
				JSONObject meta = obResponse.getJSONObject("meta");
				int responseCode = meta.getInt("code");

				// A dialog opens only for meta code 200 with data.object equal to "list". Every
				// other response that parses is ignored without calling the listener.
				if (responseCode == 200) {
					JSONObject data = obResponse.getJSONObject("data");
					String responseObject = data.getString("object");

					// When the value is JSON null, getString returns the text "null", which this
					// check treats as absent.
					if (responseObject != null && !(responseObject.equals("null"))) {
						if (responseObject.equals("list")) {

							JSONArray serviceData = data.getJSONArray("data");
							RetrieveServices(serviceData);
						}
					} else {
						Log.d("ASYNC_TASK", "Object is null/is empty");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				listener.onSubscriptionCancelledListener(null);
			}
		}

		/**
		 * Scans every entry, so a service id listed twice opens two dialogs, and no match opens
		 * none without calling the listener.
		 */
		protected void RetrieveServices(JSONArray serviceData) throws JSONException {
			Log.e("CANCEL", "Retrieve");
			for (int i = 0; i < serviceData.length(); i++) {
				JSONObject serviceDetail = serviceData.getJSONObject(i);
				String id_s = serviceDetail.getString("id_service");
				Log.e("CANCEL", id_s + " + " + id_service);
				// The ids are compared as exact strings, so the id_service passed in must match
				// the list text character for character.
				if (id_s.equals(id_service)) {

					// 1. Instantiate an AlertDialog.Builder with its
					// constructor
					AlertDialog.Builder builderAlert = new AlertDialog.Builder(context);

					// 2. Chain together various setter methods to set the
					// dialog characteristics
					builderAlert.setTitle(new LanguageHelper().getTitleDialogCancelSuscription());
					builderAlert.setMessage(message);
					// Back or an outside tap dismisses the dialog without calling the listener.
					builderAlert.setCancelable(true);
					builderAlert.setPositiveButton(new NPayDialogTexts().getDialogText("btn_accept"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The listener's result now comes from HubCancelAsyncTask
									// started by CancelSub, not from this class.
									new HubCancelSubscription(context, listener).CancelSub(context, client_secret,
											id_subscription, listener);
									dialog.cancel();
								}
							});

					builderAlert.setNegativeButton(new NPayDialogTexts().getDialogText("btn_cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Declining only closes the dialog; the listener is not
									// called.
									dialog.cancel();
								}
							});
					// 3. Get the AlertDialog from create()
					AlertDialog alert = builderAlert.create();

					alert.show();
				}

			}
		}

		/**
		 * The info entries are merged in order, so a later entry for a language replaces an
		 * earlier one. An unrecognised system language returns "", and a recognised one without a
		 * name throws JSONException.
		 */
		private String getServiceName(JSONObject serviceDetail) throws JSONException {
			String service_name = "";
			String language = new LanguageHelper().getSystemLanguage();
			JSONArray infoArray = serviceDetail.getJSONArray("info");
			JSONObject enObject = new JSONObject();
			JSONObject esObject = new JSONObject();
			JSONObject ptObject = new JSONObject();
			for (int i = 0; i < infoArray.length(); i++) {

				JSONObject infoObject = infoArray.getJSONObject(i);

				if (infoObject.optJSONObject("en") != null) {
					enObject = infoObject.getJSONObject("en");
				}
				if (infoObject.optJSONObject("es") != null) {
					esObject = infoObject.getJSONObject("es");
				}
				if (infoObject.optJSONObject("pt") != null) {
					ptObject = infoObject.getJSONObject("pt");

				}
			}
			if (language.equalsIgnoreCase("español")) {

				service_name = esObject.getString("name");

			} else if (language.equalsIgnoreCase("portugués")) {
				service_name = ptObject.getString("name");
			} else if (language.equalsIgnoreCase("english")) {
				service_name = enObject.getString("name");
			}
			return service_name;
		}

	}
}
