/*
 * Sends the cancel request and reports its result. The params are a base URL, a subscription id
 * and a client secret, and doInBackground posts to base plus id plus "/cancel/" through
 * HubCancelHttpHelper. A non-cancellable progress dialog is shown in onPreExecute and dismissed in
 * onPostExecute. On meta code 200, getDetails passes a CancelResponse to the listener, and the
 * detail lookup then lets serviceDetailListener show a notice naming the service. An empty result,
 * another code or a parse error sends null instead.
 */
package io.npay.hub_cancel_subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import io.npay.activity.NPay;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.hub.language.LanguageHelper;
import io.npay.hub.service_detail.OnServiceDetailReceivedListener;
import io.npay.hub.service_detail.ServiceDetailItem;

import org.json.JSONException;
import org.json.JSONObject;

public class HubCancelAsyncTask extends AsyncTask<String, String, String> {
	/**
	 * Holds meta.code after a parsed response; it stays 0 if the result was empty or failed to
	 * parse.
	 */
	public int responseCode;
	private ProgressDialog pd;
	private static String TAG = "Hub Cancel Async Task";
	private OnSubscriptionCancelledListener onSubscriptionCancelledListener;
	public Activity context;
	private NPay npay;
	private String id_service;

	public HubCancelAsyncTask(OnSubscriptionCancelledListener listener, Activity c) {
		super();
		context = c;
		this.onSubscriptionCancelledListener = listener;
		npay = new NPay(c);
		// The detail listener is registered here so it is in place before onPostExecute asks for
		// the service detail.
		npay.setOnServiceDetailReceivedListener(serviceDetailListener);
	}

	@Override
	protected String doInBackground(String... params) {
		// For params {".../subscription/", "abc", secret}, this posts to
		// ".../subscription/abc/cancel/".
		String url = params[0] + params[1] + "/cancel/";

		// The helper takes the URL, then the secret, then the subscription id, which is a
		// different order from params.
		return HubCancelHttpHelper.HttpPostCancel(url, params[2], params[1]);
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context, 0);
		pd.setMessage(new LanguageHelper().getCancellingSubMessage());
		// Not cancellable, so the user cannot dismiss it while the request runs.
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected void onPostExecute(String result) {
		Log.e("Cancel Async", result);
		pd.dismiss();
		if(result.equals("")){

			onSubscriptionCancelledListener.onSubscriptionCancelledListener(null);
		}else{

			try {
				JSONObject responseStream = new JSONObject(result);
				JSONObject meta = responseStream.getJSONObject("meta");

				responseCode = meta.getInt("code");

				if (responseCode == 200) {

					JSONObject data = responseStream.getJSONObject("data");
					// getDetails has to run first: it sets id_service, which the detail lookup on
					// the next line uses. When the detail arrives, serviceDetailListener shows the
					// confirmation.
					getDetails(data);
					npay.getServiceDetails().getServiceDetails(id_service);
				} else {
					// Any parsed code other than 200 shows the service message and sends null.
					Toast toast = Toast.makeText(context, new LanguageHelper().getServiceMessage(), Toast.LENGTH_LONG);
					toast.show();
					onSubscriptionCancelledListener.onSubscriptionCancelledListener(null);
					Log.d(TAG, "Listener empty, Response Code different from 200");
				}
			} catch (Exception e) {
				e.printStackTrace();
				onSubscriptionCancelledListener.onSubscriptionCancelledListener(null);
			}
		}
	}

	/**
	 * Any exception, including one thrown from the logging lines, is printed and skips the notice
	 * dialog; the listener has already received the response by then.
	 */
	OnServiceDetailReceivedListener serviceDetailListener = new OnServiceDetailReceivedListener() {
		@Override
		public void onServiceDetailReceivedListener(ServiceDetailItem result) {
			try {

				Log.e("--Details--", "--------------------");
				Log.v("Name", result.getName());
				Log.v("Description", result.getDescription());
				Log.v("Country", result.getCountry());
				Log.v("Carrier", result.getCarrier());
				Log.v("Amount", Integer.toString(result.getAmount()));
				Log.v("Subtotal", Integer.toString(result.getSubTotal()));
				Log.v("Tax", Integer.toString(result.getTax()));
				Log.v("Interval", result.getInterval());
				Log.v("Interval Count", Integer.toString(result.getIntervalCount()));
				Log.v("Interval Expire", Integer.toString(result.getIntervalExpire()));
				Log.v("Currency", result.getCurrency());
				Log.v("Reference Code", result.getReferenceCode());
				Log.v("Double Opt In", Integer.toString(result.getDoubleOptIn()));
				Log.v("Type", result.getType());

				String message = new LanguageHelper().getBaja(result.getName());
				new AlertDialog.Builder(context).setTitle(new LanguageHelper().getTitleDialogoCancel())
						.setMessage(message).setPositiveButton(new NPayDialogTexts().getDialogText("btn_accept"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};


	/**
	 * Every field is read with getString, so a missing key throws before the listener is called,
	 * and the caller's catch sends null instead.
	 */
	public void getDetails(JSONObject data) throws JSONException {
		CancelResponse response = new CancelResponse();

		response.setObject(data.getString("object"));
		response.setIdSubscription(data.getString("id_subscription"));
		response.setIdService(data.getString("id_service"));
		id_service = data.getString("id_service");

		response.setIdCustomer(data.getString("id_customer"));
		response.setCreated(data.getString("created"));
		response.setFirstCharge(data.getString("first_charge"));
		response.setLastCharge(data.getString("last_charge"));
		response.setNextCharge(data.getString("next_charge"));
		// The JSON key is spelled "canceled" and is stored through setCancelled.
		response.setCancelled(data.getString("canceled"));
		response.setStatus(data.getString("status"));

		onSubscriptionCancelledListener.onSubscriptionCancelledListener(response);
	}

}
