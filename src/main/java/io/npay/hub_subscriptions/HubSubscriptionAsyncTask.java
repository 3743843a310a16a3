/*
 * Posts a subscription request in the background, reports the created subscription to a listener,
 * and then either confirms it with a toast or looks up the service to show a price summary. The
 * constructor wires a service-detail client to serviceDetailListener. onPostExecute parses the
 * reply, and getDetails both builds the SubscriptionResponse and stores id_service, which the
 * later lookup reads, so getDetails has to run before the status check. A failed request passes
 * null to the listener without a toast.
 */
package io.npay.hub_subscriptions;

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

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class HubSubscriptionAsyncTask extends AsyncTask<String, String, String> {

    private OnSubscriptionCreatedListener onSubscriptionCreatedListener;
    private static String TAG = "Hub Subscriptions Async Task";
    private ProgressDialog pd;
    public int responseCode;
    public Activity context;
    private NPay npay;
    /**
     * Filled by getDetails from the reply and used as the key of the service-detail lookup; null
     * until a successful reply is parsed.
     */
    private String id_service;

    public HubSubscriptionAsyncTask(OnSubscriptionCreatedListener listener, Activity c) {
        this.onSubscriptionCreatedListener = listener;
        context = c;
        // Registers serviceDetailListener here, so the service-detail lookups in onPostExecute come
        // back to the summary dialog below.
        npay = new NPay(c);
        npay.setOnServiceDetailReceivedListener(serviceDetailListener);
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        // params[0] is the endpoint and params[1..5] go to HttpPost as given;
        // HubSubscriptions.CreateSub passes client_secret, id_service, keyword, media and msisdn
        // in that order.
        return HubSubscriptionHttpHelper.HttpPost(url, params[1], params[2], params[3], params[4], params[5]);
    }

    protected void onPreExecute() {
        pd = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
        pd.setMessage(new LanguageHelper().getCretingSubMessage());
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected void onPostExecute(String result) {
        // Logs the raw reply before the empty check and before the spinner closes.
        Log.i("SUBS_GETD", result);

        pd.dismiss();

        if (result.equals("")) {
            onSubscriptionCreatedListener.onSubscriptionCreatedListener(null);
            return;
        } else {
            try {
                JSONObject responseStream = new JSONObject(result);
                JSONObject meta = responseStream.getJSONObject("meta");
                responseCode = meta.getInt("code");
                if (responseCode == 200) {
                    JSONObject data = responseStream.getJSONObject("data");

                    // The listener receives the parsed subscription here, before the status is
                    // examined, so the caller is told even when a summary dialog follows.
                    getDetails(data);

                    String status = data.getString("status");

                    // Compared without regard to case, so "ACTIVE" matches. These four statuses
                    // get only a toast; any other status, "pending" included, starts a
                    // service-detail request whose reply shows the summary dialog.
                    if (status.equalsIgnoreCase("active") || status.equalsIgnoreCase("pending_renewal") || status.equalsIgnoreCase("successful_renewal") || status.equalsIgnoreCase("canceling")) {

                        Toast toast = Toast.makeText(context, new LanguageHelper().getPinSubscription(), Toast.LENGTH_LONG);
                        toast.show();

                    } else if (status.equalsIgnoreCase("pending")) {
                        npay.getServiceDetails().getServiceDetails(id_service);
                    } else {
                        npay.getServiceDetails().getServiceDetails(id_service);
                    }

                } else {
                    // Unlike the other async tasks, a non-200 code shows no toast here, only the
                    // log and a null callback.
                    Log.e(TAG, "Response code different from code 200");
                    onSubscriptionCreatedListener.onSubscriptionCreatedListener(null);
                }
            } catch (Exception e) {
                // A missing field inside getDetails throws before its success call, so in that
                // case the listener sees only this null.
                e.printStackTrace();
                onSubscriptionCreatedListener.onSubscriptionCreatedListener(null);
            }
        }
    }

    /**
     * Builds the summary dialog from the service details. An amount of 1999 becomes 19.99, and 50
     * becomes 0.50.
     */
    OnServiceDetailReceivedListener serviceDetailListener = new OnServiceDetailReceivedListener() {
        @Override
        public void onServiceDetailReceivedListener(ServiceDetailItem result) {
            // Any exception while building or showing the dialog, such as from a null detail item,
            // is only printed; no dialog appears and the subscription listener is not called from
            // here.
            try {
                // the amount is given in cents
                double total = result.getAmount() / 100.0;

                DecimalFormat f = new DecimalFormat("0.00");

                String message = new LanguageHelper().getSubscribedTo() + " " +
                        "\n" + result.getName() + "\n" +
                        new LanguageHelper().getPrice() + "" + f.format(total) + " " +
                        result.getCurrency() + " " +
                        new LanguageHelper().getTaxes() + "\n" +
                        new LanguageHelper().getFrecuency(result.getInterval()) + "\n" + new LanguageHelper().getInfoCancel();

                // Built on the Activity passed to the constructor; the accept button does nothing
                // beyond closing the dialog.
                new AlertDialog.Builder(context)
                        .setTitle(new LanguageHelper().getTitleDialog())
                        .setMessage(message)
                        .setPositiveButton(new NPayDialogTexts().getDialogText("btn_accept"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Reads ten keys with getString, so each must be present; the JSON key canceled feeds
     * setCancelled.
     */
    public void getDetails(JSONObject data) throws JSONException {
        SubscriptionResponse response = new SubscriptionResponse();

        response.setObject(data.getString("object"));
        response.setIdSubscription(data.getString("id_subscription"));
        response.setIdService(data.getString("id_service"));
        // Kept in the field for the getServiceDetails call that onPostExecute makes after this
        // method returns.
        id_service = data.getString("id_service");
        response.setIdCustomer(data.getString("id_customer"));
        response.setCreated(data.getString("created"));
        response.setFirstCharge(data.getString("first_charge"));
        response.setLastCharge(data.getString("last_charge"));
        response.setNextCharge(data.getString("next_charge"));
        response.setCancelled(data.getString("canceled"));
        response.setStatus(data.getString("status"));

        // Uses the same log tag as the raw reply in onPostExecute, so both lines can be followed
        // together.
        Log.i("SUBS_GETD", data.getString("status"));

        // With a null listener the success callback is skipped, while the status handling in
        // onPostExecute still runs.
        if (onSubscriptionCreatedListener != null) {
            onSubscriptionCreatedListener.onSubscriptionCreatedListener(response);
        }
    }
}
