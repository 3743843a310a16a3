/*
 * Sends a checkout request for one catalog item and turns the reply into updated credentials,
 * catalog state, a listener callback and a final dialog. Callers set the item and catalog, and
 * optionally payment methods and a profile, before SendData. SendData reads the first
 * user_credentials row and starts an async task with this object as its delegate. On code 200,
 * processResult marks the item purchased, inserts or rewrites the credentials row when the
 * returned identifiers differ, and passes an NPayResponseData to the listener. SendFinalStatus
 * then chooses the dialog from the status field.
 */
package io.npay.purchase_payment;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.NPayCatalogStorage;
import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.resources.NPayConstants;
import io.npay.user_credentials.NPayProcessHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class NPayRequestPurchase extends NPayProcessHandler implements NPayAsyncResponse {

    Context c;
    /**
     * Filled by processResult; status alone selects the dialog in SendFinalStatus.
     */
    public int response_code;
    public String id_trx;
    public String status;
    public String currency_code;
    private NPayQueryHandler qh;
    private NPayCatalogItem item;
    private NPayCatalogStorage catalog;
    private NPayCustomView cv;
    private OnPurchaseDataListener onPurchaseDataListener;
    private NPayDialogTexts dialogTexts = new NPayDialogTexts();

    private JSONArray paymentMethods;
    /**
     * The chosen payment profile; when null it is sent as an empty value.
     */
    private String paymentProfile;

    /**
     * Must be set before SendData and processResult, since both read item fields.
     */
    public void setItemCatalog(NPayCatalogItem item) {
        this.item = item;
    }

    /**
     * The catalog is only used on a 200 reply, to mark the item purchased.
     */
    public void setCatalog(NPayCatalogStorage catalog) { this.catalog = catalog; }

    public NPayRequestPurchase(Context context, NPayQueryHandler queryHandler, NPayCustomView cv,
                               OnPurchaseDataListener onPurchaseDataListener) {
        c = context;
        qh = queryHandler;
        this.cv = cv;
        this.onPurchaseDataListener = onPurchaseDataListener;
    }

    public void SendData(){
        String url = "https://api.npay.io/inapp/v1/checkout";

        NPaySendRequestPurchase task = new NPaySendRequestPurchase();
        // The delegate is set before execute so that the task's result reaches processResult.
        task.delegate = this;

        // Column order is fixed by this SELECT: indexes 0 to 4 are id_user_npay, sdk_key, msisdn,
        // token_mobile and uuid.
        Cursor c = qh.select("SELECT id_user_npay, sdk_key, msisdn, " +
                "token_mobile, uuid FROM user_credentials LIMIT 1");
        String id_customer = c.getString(0);
        String sdk_key = c.getString(1);
        String msisdn = c.getString(2);
        String mobile_account_token = c.getString(3);
        String uuid = c.getString(4);
        c.close();


        // A null profile is sent as "profile=" rather than "profile=null".
        String profile = getPaymentProfile() == null ? "" : getPaymentProfile();

        task.execute(url, "id_item="+item.getId_item(), "description="+item.getDescription(), "item_name="+item.getName(),
                "id_rate="+item.getId_rate(), "language_code="+item.locale, "sku="+item.getSku(), "item_type="+item.getI_type(), "id_customer="+id_customer,
                "sdk_key="+sdk_key, "msisdn="+msisdn, "mobile_account_token="+mobile_account_token, "uuid="+uuid, "profile="+profile);

    }

    @Override
    public void processResult(String result) {

        try {
            JSONObject ob_response = new JSONObject(result);
            JSONObject meta = ob_response.getJSONObject("meta");
            // Any code other than 200 only reads status from "data".
            response_code = meta.getInt("code");

            if( response_code == 200){
                //Update is_purchased flag in catalog db
                catalog.updatePurchaseStatus(item.getSku());

                //Successful request
                JSONObject data_ob = ob_response.getJSONObject("data");
                id_trx = data_ob.getString("id_tx");
                currency_code = data_ob.getString("currency_code");
                String id_token =data_ob.getString("mobile_account_token");
                String id_customer = data_ob.getString("id_customer");
                String sku = data_ob.getString("sku");
                String id_checkout = data_ob.getString("id_checkout");
                String json_uuid =  data_ob.getString("uuid");
                status = data_ob.getString("status");

                //update id_user_npay with parsed value
                Cursor cur = qh.getContentById("user_credentials", 1);
                if(cur.getCount() == 1){
                    String id_user_npay = cur.getString(cur.getColumnIndex("id_user_npay"));
                    String token_mobile = cur.getString(cur.getColumnIndex("token_mobile"));
                    String db_uuid = cur.getString(cur.getColumnIndex("uuid"));

                    // Example: a stored id_user_npay of "" forces a rewrite. Matching id and token
                    // with an empty server uuid skip the update, because an empty uuid is not
                    // compared.
                    if (id_user_npay.length() == 0 || token_mobile.length() == 0 || ! id_user_npay.equals(id_customer)
                                             || !id_token.equals(token_mobile) || (json_uuid.length() > 0 &&
                                           ! json_uuid.equals(db_uuid) ) ) {
                        // registered is "1" when the server sent a non-empty uuid, otherwise "0";
                        // the returned uuid is written over the stored one either way.
                        String registered = json_uuid.length() > 0 ? "1" : "0";
                        // Escape quotes of server values embedded in the SQL literal
                        String update = "UPDATE user_credentials SET registered='"+registered+"', uuid='"+json_uuid.replace("'", "''")+"', id_user_npay='"+id_customer.replace("'", "''")+"', token_mobile='"+id_token.replace("'", "''")+"' WHERE id=1";
                        // The cursor is closed before the update runs.
                        cur.close();
                        qh.update(update);
                    }
                    else cur.close();
                }else if(cur.getCount() == 0){
                    //No entry yet, insert obtained id_user_npay
                    cur.close();
                    // The new row sets only id and id_user_npay.
                    qh.insert("INSERT INTO user_credentials (id, id_user_npay) VALUES (1,'"+id_customer.replace("'", "''")+"')");
                }

                NPayResponseData purchaseData = new NPayResponseData(id_trx, sku, status, id_checkout, id_customer);
                // The listener hears only about code-200 replies, and before the dialog is shown.
                onPurchaseDataListener.onPurchaseDataReceive(purchaseData);
            }else{
                JSONObject data_ob = ob_response.getJSONObject("data");
                status = data_ob.getString("status");
            }
        } catch ( Exception e1) {
            // Any exception, including a null result or a missing key, becomes "request error".
            status = "request error";
        }
        // Runs on every outcome of processResult.
        SendFinalStatus();

    }

    public void SendFinalStatus(){
        // processResult sets status on every path, so null is reached only if this is called
        // before any reply.
        if (status == null) {
            Log.i("START_PAYMENT_ERROR", "ERROR");
            cv.alertDialog(NPayConstants.EMPTY_BUTTON, NPayConstants.EMPTY_BUTTON, NPayConstants.CANCEL_BUTTON,
                    NPayConstants.EMPTY_BUTTON, dialogTexts.getDialogText("msg_purchase_request_error"),
                    dialogTexts.getDialogText("title_purchase_request_error"), this);
        }else if(status.equals("success")){
            // send status
            Log.i("START_PAYMENT_INFO", "SUCCESS");
            // Success shows only an exit button; the failure dialogs show a cancel button.
            cv.alertDialog(NPayConstants.EMPTY_BUTTON, NPayConstants.EMPTY_BUTTON, NPayConstants.EMPTY_BUTTON,
                    NPayConstants.EXIT_BUTTON, dialogTexts.getDialogText("msg_purchase_success"),
                    dialogTexts.getDialogText("title_purchase_success"), this);

        }else if(status.equals("failed")){
            // send status
            Log.i("START_PAYMENT_INFO", "FAILED");
            cv.alertDialog(NPayConstants.EMPTY_BUTTON, NPayConstants.EMPTY_BUTTON, NPayConstants.CANCEL_BUTTON,
                    NPayConstants.EMPTY_BUTTON, dialogTexts.getDialogText("msg_purchase_failed"),
                    dialogTexts.getDialogText("title_purchase_failed"), this);
        }else{
            // Any other status, such as "request error", gets the generic request-error dialog.
            Log.i("START_PAYMENT_ERROR", "ERROR");
            cv.alertDialog(NPayConstants.EMPTY_BUTTON, NPayConstants.EMPTY_BUTTON, NPayConstants.CANCEL_BUTTON,
                    NPayConstants.EMPTY_BUTTON, dialogTexts.getDialogText("msg_purchase_request_error"),
                    dialogTexts.getDialogText("title_purchase_request_error"), this);
        }
    }

    @Override
    public void paymentAction(boolean resultRequest) {

    }


    @Override
    public void getParameters() {

    }

    @Override
    public void getSubscriptionStatus() {

    }

    @Override
    public void processCancelDialog() {
        // Cancels the current alert, then notifies the client.
        cv.getAlertDialog().cancel();
        onPurchaseDataListener.onCancel();
    }

    /**
     * Either the Tigo profiles array or null.
     */
    public void setPaymentMethods(JSONArray paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public JSONArray getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentProfile(String method) {
        paymentProfile = method;
    }

    public String getPaymentProfile() {
        return paymentProfile;
    }
}
