/*
 * Sends a PIN request for a phone number in the background and turns the JSON reply into a PinItem
 * for the caller's listener. onPreExecute shows a spinner the user cannot dismiss, doInBackground
 * builds a GET URL from eight string parameters and fetches it, and onPostExecute closes the
 * spinner and reads the meta/data envelope. A meta.code of 200 leads to getDetails; an empty
 * reply, any other code or any parsing error gives the listener null instead.
 */
package io.npay.hub_send_pin;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import io.npay.hub.language.LanguageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPinAsyncTask extends AsyncTask<String, String, String> {

    private OnPinItemReceivedListener onPinItemReceivedListener;
    private static String TAG = "Send Pin Async Task";
    private ProgressDialog pd;
    public int responseCode;
    public Context context;

    public SendPinAsyncTask(OnPinItemReceivedListener listener, Context c) {
        this.onPinItemReceivedListener = listener;
        context = c;
    }

    @Override
    protected String doInBackground(String... params) {

        // Expects eight params: base, path, then client_secret, country, carrier, media, keyword
        // and msisdn, of which only the last six pass through Uri.encode; an msisdn of "+52 1"
        // goes out as %2B52%201.
        String url = params[0] + params[1] + "/send/?client_secret=" + Uri.encode(params[2]) + "&country=" + Uri.encode(params[3]) + "&carrier=" + Uri.encode(params[4]) + "&media=" + Uri.encode(params[5]) + "&keyword=" + Uri.encode(params[6]) + "&msisdn=" + Uri.encode(params[7]);
        return SendPinHttpHelper.HttpGET(url);
    }

    protected void onPreExecute() {
        // Created on the UI thread before the request and dismissed first thing in onPostExecute,
        // so it is gone before any listener call.
        pd = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
        pd.setMessage(new LanguageHelper().getLoadingMessage());
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected void onPostExecute(String result) {
        pd.dismiss();
        if(result.equals("")) {
            onPinItemReceivedListener.onPinItemReceivedListener(null);
            return;
        } else {
            try {
                JSONObject obResponse = new JSONObject(result);
                JSONObject meta = obResponse.getJSONObject("meta");
                responseCode = meta.getInt("code");
                if (responseCode == 200) {
                    JSONObject data = obResponse.getJSONObject("data");
                    getDetails(data);
                } else {
                    // Only this failure path shows a toast; the empty-reply and exception paths
                    // pass null without telling the user.
                    Toast toast = Toast.makeText(context, new LanguageHelper().getServiceMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    onPinItemReceivedListener.onPinItemReceivedListener(null);
                    Log.e(TAG, "Listener empty, Response Code different from 200");
                }
            } catch (Exception e) {
                e.printStackTrace();
                onPinItemReceivedListener.onPinItemReceivedListener(null);
            }
        }
    }

    public void getDetails(JSONObject data) throws JSONException {
        PinItem item = new PinItem();
        // The opt getters do not throw on a missing key: an absent field becomes "", false or 0,
        // so a sparse data object still yields an item.
        item.setObject(data.optString("object"));
        item.setIdService(data.optString("id_service"));
        item.setSent(data.optBoolean("sent"));
        item.setResultCode(data.optInt("result_code"));
        item.setResultDescription(data.optString("result_description"));
        item.setIdSubscription(data.optString("id_subscription"));
        item.setIdCustomer(data.optString("id_customer"));
        item.setCreated(data.optInt("created"));
        item.setUpdated(data.optInt("updated"));
        item.setStatus(data.optString("status"));
        onPinItemReceivedListener.onPinItemReceivedListener(item);
    }
}
