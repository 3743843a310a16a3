/*
 * Fetches information about one service subscription in the background and hands it to a listener
 * as a ServiceInformationItem. A spinner the user cannot dismiss covers the request from
 * onPreExecute until onPostExecute, which parses a JSON reply holding meta.code and data. Code 200
 * leads to getDetails; an empty reply, another code or a JSONException from a missing field ends
 * with a null callback.
 */
package io.npay.hub_service_information;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import io.npay.hub.language.LanguageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class HubServiceInformationAsyncTask extends AsyncTask<String, String, String> {

    OnServiceInformationReceivedListener onServiceInformationReceivedListener;
    private static String TAG = "Hub Service Information Aync Task";
    private ProgressDialog pd;
    public int responseCode;
    public Context context;

    public HubServiceInformationAsyncTask(Context c, OnServiceInformationReceivedListener listener) {
        this.onServiceInformationReceivedListener = listener;
        context = c;
    }

    @Override
    protected String doInBackground(String... params) {
        // Plain concatenation with no encoding: params {"A", "B", "S", "7"} give
        // "AB/?client_secret=S&id_service=7".
        String url = params[0] + params[1] + "/?client_secret=" + params[2] + "&id_service=" + params[3];
        return HubServiceInformationHttpHelper.ServiceInformationHttpGET(url);
    }

    protected void onPreExecute() {
        pd = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
        pd.setMessage(new LanguageHelper().getLoadingMessage());
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismissed before any branch, so the spinner closes whether the listener gets an item or
        // null.
        pd.dismiss();
        // An empty reply counts as failure and is never parsed.
        if (result.equals("")) {
            onServiceInformationReceivedListener.onServiceInformationReceivedListener(null);
            return;
        } else {
            try {
                JSONObject responseStream = new JSONObject(result);
                JSONObject meta = responseStream.getJSONObject("meta");
                responseCode = meta.getInt("code");
                if (responseCode == 200) {
                    JSONObject data = responseStream.getJSONObject("data");
                    getDetails(data);
                } else {
                    // A non-200 code is the only path that shows a toast; the log and null
                    // callback follow it.
                    Toast toast = Toast.makeText(context, new LanguageHelper().getServiceMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    Log.e(TAG, "Listener empty, Response Code different from 200");
                    onServiceInformationReceivedListener.onServiceInformationReceivedListener(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onServiceInformationReceivedListener.onServiceInformationReceivedListener(null);
            }
        }
    }

    protected void getDetails(JSONObject data) throws JSONException {
        ServiceInformationItem response = new ServiceInformationItem();

        // getString throws on any absent key, so all ten fields must be present; one missing field
        // jumps to the catch in onPostExecute, the call below is skipped and the listener gets
        // null. Numeric values come back as their string form.
        response.setObject(data.getString("object"));
        response.setIdSubscription(data.getString("id_subscription"));
        response.setIdService(data.getString("id_service"));
        response.setIdCustomer(data.getString("id_customer"));
        response.setCreated(data.getString("created"));
        response.setFirstCharge(data.getString("first_charge"));
        response.setLastCharge(data.getString("last_charge"));
        response.setNextCharge(data.getString("next_charge"));
        response.setCancelled(data.getString("canceled"));
        response.setStatus(data.getString("status"));
        onServiceInformationReceivedListener.onServiceInformationReceivedListener(response);
    }
}
