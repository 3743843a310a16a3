/*
 * Checks a user's subscription to a service against a remote API and passes the raw JSON reply to
 * OnCheckSubscriptionListener. initCheckSubscription stores the service id. It then starts the
 * fetch at once when stored credentials are valid, or otherwise asks NPayUserCredentials to gather
 * them. getParameters can also start the fetch. The fetch reads the key and MSISDN from the local
 * user_credentials table, then runs GetJsonSubscriptionAsync, which blocks the screen with a
 * progress dialog while the GET runs off the UI thread. The static helpers read a status or
 * subscription id from that JSON.
 */
package io.npay.check_subscription;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.network_resource.NPayHttpHelper;
import io.npay.resources.NPayConstants;
import io.npay.user_credentials.NPayProcessHandler;
import io.npay.user_credentials.NPayUserCredentials;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubCheckSubscription extends NPayProcessHandler {

	/**
	 * Written on the background thread and returned to onPostExecute; a failed request leaves the
	 * earlier value, which is null if no request has succeeded.
	 */
	private String jsonResponse;
	private Activity context;
	String client_secret = "";
	/**
	 * These static fields are shared by every instance; msisdn and id_service are overwritten on
	 * each check.
	 */
	public static String msisdn = "";
	public static String id_service = "";
	public static String keyword = "";
	public static String media = "";
	NPayUserCredentials userCredentials;
	OnCheckSubscriptionListener onCheckSubscriptionListener;

	public HubCheckSubscription(Activity context,
			OnCheckSubscriptionListener listener) {
		this.context = context;
		this.onCheckSubscriptionListener = listener;

	}

	/**
	 * params[0] is the URL and params[1] the query string; execute must be called on the UI thread
	 * so the dialog can be shown and dismissed.
	 */
	public class GetJsonSubscriptionAsync extends AsyncTask<String, String, String> {
		private ProgressDialog pd;

		protected void onPreExecute() {
			pd = new ProgressDialog(context,0);
			pd.setMessage(new NPayDialogTexts().getDialogText("msg_loading"));
			// The user cannot dismiss it while the request runs; onPostExecute closes it before
			// calling the listener.
			pd.setCancelable(false);
			pd.show();
		}

		protected void onPostExecute(String s) {
			pd.dismiss();
				onCheckSubscriptionListener.onFinishCheckResponse(s);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String parameters_request = params[1];
			try {
				jsonResponse = NPayHttpHelper.executeHttpGet(url,
						parameters_request);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonResponse;
		}
	}

	/**
	 * Walks data.data[*].subscriptions and keeps the first subscription's status from each entry,
	 * so later entries overwrite earlier ones. Entries with subscriptions [A,B] then [C] give C's
	 * status, and an empty list changes nothing. The result is null when no subscription exists; a
	 * JSONException keeps whatever was already set.
	 */
	public static String getCurrentStatus(String json) {

		String currentStatus = null;
		try {
			JSONObject objectDataRoot = new JSONObject(json);
			JSONObject objectData = objectDataRoot.getJSONObject("data");
			JSONArray objectDataArray = objectData.getJSONArray("data");
			for (int i = 0; i < objectDataArray.length(); i++) {
				JSONObject objectInside = objectDataArray.getJSONObject(i);
				JSONArray objectSubscriptions = objectInside
						.getJSONArray("subscriptions");
				for (int j = 0; j < objectSubscriptions.length(); j++) {
					JSONObject objectInsideSubscription = objectSubscriptions
							.getJSONObject(j);
					if (j == 0)
						currentStatus = objectInsideSubscription
								.getString("status");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return currentStatus;
	}

	/**
	 * Same walk as getCurrentStatus, returning id_subscription of the first subscription in the
	 * last entry that has any.
	 */
	public static String getIdSubscription(String json) {

		String currentIdSubscription = null;
		try {
			JSONObject objectDataRoot = new JSONObject(json);
			JSONObject objectData = objectDataRoot.getJSONObject("data");
			JSONArray objectDataArray = objectData.getJSONArray("data");
			for (int i = 0; i < objectDataArray.length(); i++) {
				JSONObject objectInside = objectDataArray.getJSONObject(i);
				JSONArray objectSubscriptions = objectInside
						.getJSONArray("subscriptions");
				for (int j = 0; j < objectSubscriptions.length(); j++) {
					JSONObject objectInsideSubscription = objectSubscriptions
							.getJSONObject(j);
					if (j == 0)
						currentIdSubscription = objectInsideSubscription
								.getString("id_subscription");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return currentIdSubscription;
	}

	@Override
	public void initCheckSubscription(String id_service) {
		// Assigns the static field, so every later fetch from any instance uses this id.
		this.id_service = id_service;
		NPayQueryHandler qh = new NPayQueryHandler(context);
		NPayCustomView cv = new NPayCustomView(context, qh);
		// Must be assigned before checkCredentials, which reads userCredentials.
		userCredentials = new NPayUserCredentials(context, context, context,
				this, cv);
		if (checkCredentials(context, context)) {
			doCheckSubscription(qh);
		} else {
			// No request is sent here; NPayUserCredentials is asked to gather credentials using
			// NPayConstants.HEADERS.
			userCredentials.getExtraCredentials(NPayConstants.HEADERS);
		}
	}

	private void doCheckSubscription(NPayQueryHandler qh) {

		// Only the first row is read; sdk_key is sent as client_secret.
		Cursor cursor = qh.select("SELECT sdk_key, msisdn FROM user_credentials LIMIT 1");

		client_secret = cursor.getString(0);
		msisdn = cursor.getString(1);

		// The MSISDN goes in the query string, not in this path.
		String url = "https://api.hub-payments.example/subscriptions/v2/service/"
				+ id_service + "/msisdn/";
		String params ="client_secret=" + client_secret + "&msisdn=" + msisdn;
		new GetJsonSubscriptionAsync().execute(url, params);
	}

	private boolean checkCredentials(Context applicationContext,
			Context baseContext) {
		// Both context arguments are ignored; the answer comes only from NPayUserCredentials.
		return userCredentials.hasValidCredentials();

	}

	@Override
	public void paymentAction(boolean action) {

	}

	@Override
	public void getSubscriptionStatus() {

	}

	@Override
	public void getParameters() {
		// Runs the same fetch as the valid-credentials path of initCheckSubscription, using the
		// id_service already stored.
		NPayQueryHandler qh = new NPayQueryHandler(context);
		doCheckSubscription(qh);
		
	}

	public void startCheckSubscription(NPayQueryHandler qh) {
		Cursor cursor = qh.select("SELECT sdk_key, msisdn FROM user_credentials LIMIT 1");

		client_secret = cursor.getString(0);
		msisdn = cursor.getString(1);

		String url = "https://api.hub-payments.example/subscriptions/v2/service/" + id_service + "/msisdn/";
		String params ="client_secret=" + client_secret + "&msisdn=" + msisdn;
		new GetJsonSubscriptionAsync().execute(url, params);
		
	}

	

}
