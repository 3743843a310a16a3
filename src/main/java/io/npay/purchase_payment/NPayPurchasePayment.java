/*
 * Takes an in-app purchase from a SKU to a confirmation dialog. requestPurchase checks
 * connectivity. If the "app_data" preference "app_info_obtained" is still 0, it fetches app
 * verification info, passing this object as the listener. Otherwise it either calls paymentAction
 * directly when the stored credentials are valid, or requests extra credentials using headers
 * chosen from "inapp_process". paymentAction reads the stored msisdn. When inapp_process is 1 it
 * queries the Tigo customer API, whose profiles become the payment methods; otherwise it shows the
 * confirmation dialog at once. That dialog receives an NPayRequestPurchase carrying the catalog
 * item, the catalog and the payment methods.
 */
package io.npay.purchase_payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.NPayCatalogStorage;
import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.hub.language.LanguageHelper;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;
import io.npay.resources.NPayGetAppVerificationInfo;
import io.npay.resources.OnAppVerificationInfoReceivedListener;
import io.npay.tigo.NPayAsyncTigoCustomer;
import io.npay.tigo.OnNPayTigoAPIResponsesListener;
import io.npay.user_credentials.NPayProcessHandler;
import io.npay.user_credentials.NPayUserCredentials;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPayPurchasePayment extends NPayProcessHandler implements OnAppVerificationInfoReceivedListener,
        OnNPayTigoAPIResponsesListener {

    /**
     * c backs preferences, the query handler and the country code; act backs the network helper,
     * the custom view, the async tasks and the catalog storage; applicationContext backs device
     * info.
     */
    private Context c;
    private Context act;
    private Context applicationContext;
    private NPayDeviceInfo deviceInfo;
    private NPayUserCredentials userCredentials;
    private OnPurchaseDataListener onPurchaseDataListener;

    /**
     * item_name, description and price are filled from the catalog item in
     * showPurchaseConfirmationDialog, sdk_key is filled there from device info, and sku is set by
     * requestPurchase.
     */
    public String description;
    public String id_language;
    public String purchased;
    public String item_name;
    public String price;
    public String sdk_key;
    public String id_rate;
    public String sku;

    NPayQueryHandler qh;
    NPayCustomView cv;
    public NPayDialogTexts dialogTexts;
    /**
     * Starts as HEADERS; requestPurchase overwrites it through setheadersProcess before asking for
     * extra credentials.
     */
    private int headersProcess = NPayConstants.HEADERS;

    /**
     * Holds the Tigo customer profiles; paymentAction resets it to null, so a non-Tigo purchase
     * never carries profiles from an earlier attempt.
     */
    private JSONArray paymentMethods;


    public NPayPurchasePayment(Context c, Context act, Context applicationContext, OnPurchaseDataListener onPurchaseDataListener) {
        this.c = c;
        this.act = act;
        this.applicationContext = applicationContext;

        deviceInfo = new NPayDeviceInfo(this.applicationContext);

        qh = new NPayQueryHandler(c);
        cv = new NPayCustomView(act, qh);
        // The credentials helper receives this object and the same custom view, so its dialogs
        // share the query handler.
        userCredentials = new NPayUserCredentials(this.applicationContext, this.c, this.act, this, cv);
        dialogTexts = new NPayDialogTexts();
        this.onPurchaseDataListener = onPurchaseDataListener;
    }

    public void requestPurchase(String sku) {
        // Kept in a field because onAppVerificationInfoReceived re-enters requestPurchase with it
        // and the confirmation dialog looks the item up by it.
        this.sku = sku;
        int value;
        SharedPreferences  prefs = c.getSharedPreferences("app_data", Context.MODE_PRIVATE);
        // The network helper reads a static context, so it must be set before the online check.
        NPayNetworkHelper.c = act;
        if (NPayNetworkHelper.getOnlineStatus() != NPayConstants.TYPE_NOT_CONNECTED) {

            value = prefs.getInt("app_info_obtained", 0);

            // 0 is also the default when the key is missing, so a first run always takes the
            // verification path.
            if( value == 0 ) {
                // App verification info not obtained yet
                new NPayGetAppVerificationInfo(act, this).execute(null, null, null);
            } else {
                // A missing key gives -1, which setheadersProcess maps to HEADERS, like any value
                // other than 1.
                int iapProcess = prefs.getInt("inapp_process", -1);

                // If this returns false, the call ends here with no dialog.
                if (userCredentials.getSdkKey()) {
                    if ( userCredentials.hasValidCredentials() ) {
                        //Do not request user credentials
                        paymentAction(true);
                    } else {
                        setheadersProcess(iapProcess);

                        userCredentials.getExtraCredentials(headersProcess);
                    }
                }
            }
        } else{
            // Offline: only an alert is shown; nothing is retried.
            NPayNetworkHelper.showNoNetworkAlertDialog(null);
        }
    }

    @Override
    public void paymentAction(boolean resultRequest){
        paymentMethods = null;
        SharedPreferences prefs = c.getSharedPreferences(
                "app_data", Context.MODE_PRIVATE);
        int value = prefs.getInt("app_info_obtained", 0);

        // Both conditions are needed; a false result or missing app info leads to the info-request
        // alert instead.
        if (resultRequest && value == 1) {
            int iapProcess = prefs.getInt("inapp_process", -1);

            // Reads column 0 of the first credentials row as the msisdn sent to the Tigo customer
            // lookup.
            Cursor c_user = qh.select("SELECT msisdn FROM user_credentials LIMIT 1");
            String msisdn = c_user.getString(0);
            c_user.close();
            String countryCode = NPayDeviceInfo.getDefaultCountryCode(c);

            // A value of 1 selects the Tigo flow; this object is passed as the listener for the
            // customer response.
            if (iapProcess == 1) {
                new NPayAsyncTigoCustomer(act, this).execute(msisdn, countryCode);
            } else {
                showPurchaseConfirmationDialog(1);
            }
        } else {
            String message = dialogTexts.getDialogText("msg_info_request");
            String title = dialogTexts.getDialogText("title_info_request");
            cv.alertDialogGeneric(NPayConstants.ACCEPTANCE_BUTTON, message, title,
                    dialogTexts.getDialogText("btn_accept"));
        }

        // Runs on every branch, including right after the async Tigo call has started.
        cv.dismissProgressDialog();
    }

    private void showPurchaseConfirmationDialog(int amountPaymentMethods) {
        sdk_key = deviceInfo.getSdkKey();
        NPayCatalogStorage catStorage = new NPayCatalogStorage(act);
        // With no stored catalog, one is requested with the IMSI, country and carrier codes; the
        // item is then looked up by sku.
        if( !catStorage.isCatalogAvailable()) {
            //Request catalog
            String imsi = deviceInfo.getIMSI();
            String country_code =NPayDeviceInfo.getDefaultCountryCode(this.applicationContext);
            String carrier_code =NPayDeviceInfo.getDefaultCarrierCode(this.applicationContext);
            catStorage.requestCatalog(sdk_key, imsi, country_code, carrier_code);
        }
        NPayCatalogItem item = catStorage.getItemBySku(sku);

        item_name = item.getName();
        description = item.getDescription();
        price = item.getformattedLocalPrice();

        // The message is: confirmation text, a blank line, the item name, a price line ending with
        // the tax text, a blank line, then the subscription-charge text.
        String message = new LanguageHelper().getConfirmPurchase() + "\n" + "\n";
        message += item_name + "\n";
        message += new LanguageHelper().getPrice() + " " + price + " " + new LanguageHelper().getTaxes()
                + "\n" + "\n";

        message += new LanguageHelper().getChargeSubscription();
        String title = dialogTexts.getDialogText("title_purchase_details");

        // paymentMethods is null here unless the Tigo response filled it.
        NPayRequestPurchase purchaseRequest = new NPayRequestPurchase(act, qh, cv, onPurchaseDataListener);
        purchaseRequest.setItemCatalog(item);
        purchaseRequest.setCatalog(catStorage);
        purchaseRequest.setPaymentMethods(paymentMethods);
        cv.purchaseDialog(NPayConstants.ACCEPTANCE_BUTTON, NPayConstants.EMPTY_BUTTON, NPayConstants.CANCEL_BUTTON,
                NPayConstants.EMPTY_BUTTON, message, title, purchaseRequest);
    }

    @Override
    public void getParameters() {

    }


    @Override
    public void getSubscriptionStatus() {

    }

    @Override
    public void onAppVerificationInfoReceived(int inappProcess) {
        //Check headers to be requested
        setheadersProcess(inappProcess);
        // The header mode set just above is replaced in requestPurchase by the one read from
        // preferences before credentials are requested.
        requestPurchase(sku);
    }

    private void setheadersProcess(int inappProcess) {
        // Example: 1 gives TIGO_HEADERS; 0, -1 or any other value gives HEADERS.
        switch(inappProcess) {
            case 0:
                headersProcess = NPayConstants.HEADERS;
                break;
            case 1:
                headersProcess = NPayConstants.TIGO_HEADERS;
                break;
            default:
                headersProcess = NPayConstants.HEADERS;
                break;
        }
    }

    @Override
    public void onNPayTigoAPITokenResponseReceived(String imsi, String country_code) {

    }

    @Override
    public void onNPayTigoAPICustomerResponseReceived(boolean apiCallResponse, String response) {
        // Every failure path ends in the same failure dialog: a failed call, a missing or null
        // "profiles", an empty array, or a parse error. Example: {"data":{"profiles":[p1,p2]}}
        // gives 2 profiles, and the confirmation dialog is shown with paymentMethods set.
        if(apiCallResponse) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing "data" key throws JSONException, which is caught below.
                JSONObject JOData = jsonObject.getJSONObject("data");
                if (!JOData.isNull("profiles")) {
                    paymentMethods = JOData.getJSONArray("profiles");
                    int amountProfiles = paymentMethods.length();

                    if (amountProfiles > 0) {
                        showPurchaseConfirmationDialog(amountProfiles);
                    } else {
                        showPurchaseErrorDialog();
                    }
                } else {
                    showPurchaseErrorDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showPurchaseErrorDialog();
            }
        } else {
            showPurchaseErrorDialog();
        }
    }

    private void showPurchaseErrorDialog() {
        Log.i("START_PAYMENT_INFO", "FAILED");
        // Passes this object as the dialog's handler.
        cv.alertDialog(NPayConstants.EMPTY_BUTTON, NPayConstants.EMPTY_BUTTON, NPayConstants.CANCEL_BUTTON,
                NPayConstants.EMPTY_BUTTON,
                dialogTexts.getDialogText("msg_purchase_failed"),
                dialogTexts.getDialogText("title_purchase_failed"), this);
    }
}
