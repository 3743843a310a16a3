/*
 * Fetches catalog data over the network and reads purchase state from local storage, passing
 * network results to the listener given to the constructor. getCatalog sends device identifiers
 * with request type "1" when the device is connected. getPurchasedNonConsumableItems reads stored
 * credentials and either sends request type "2" or shows a registration dialog that has this
 * object as its handler. A paymentAction call with true, or a getParameters call, re-runs that
 * purchased-items request. isPurchased and getItemInfo only read NPayCatalogStorage and make no
 * network call.
 */
package io.npay.catalog;

import android.content.Context;
import android.database.Cursor;

import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;
import io.npay.user_credentials.NPayProcessHandler;

/**
 * Class to handle Catalog operations
 *
 */
public class NPayCatalog extends NPayProcessHandler {

    private NPayQueryHandler dbHandler;
    NPayDeviceInfo deviceInfo;
    private Context context;
    private OnCatalogReceivedListener onCatalogReceivedListener;
    private NPayCatalogStorage catalogStorage;

    /**
     * Constructor
     *
     * @param ctx App context
     * @param listener Catalog listener
     */
    public NPayCatalog(Context ctx, OnCatalogReceivedListener listener) {
        context = ctx;
        dbHandler = new NPayQueryHandler(ctx);
        deviceInfo = new NPayDeviceInfo(context);
        catalogStorage = new NPayCatalogStorage(ctx);
        onCatalogReceivedListener = listener;
    }

    /**
     * Requests the catalog for the current device when connected
     */
    public void getCatalog() {
        // The network helper keeps its context in a static field, so that field is set before the
        // connectivity status is read.
        NPayNetworkHelper.c = context;
        // Only this exact status string blocks the request; every other status lets it go out.
        if (!"Not connected to Internet".equals(NPayNetworkHelper.getConnectivityStatusString(context))) {
            String sdk_key = "";
            String imsi = "";
            String countryCode = "";
            String carrierCode = "";
            // Request type "1" marks a catalog request, against "2" for purchased items below; the
            // params array is positional, so its order must match what the async task expects.
            String requestType = "1";
            // An exception while reading device identifiers is only printed, so the request is
            // skipped and the listener gets no callback.
            try {
                sdk_key = deviceInfo.getSdkKey();
                imsi = deviceInfo.getIMSI();
                countryCode = NPayDeviceInfo.getDefaultCountryCode(context);
                carrierCode = NPayDeviceInfo.getDefaultCarrierCode(context);

                String[] params = { sdk_key, imsi, countryCode, carrierCode, requestType };
                (new NPayAsyncCatalogTask(onCatalogReceivedListener,context)).execute(params);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the purchased non-consumable items of the registered user
     */
    public void getPurchasedNonConsumableItems() {
        String sdk_key = "";
        String id_customer = "";
        String uuid = "";
        String imsi = "";
        String countryCode = NPayDeviceInfo.getDefaultCountryCode(context);
        String carrierCode = NPayDeviceInfo.getDefaultCarrierCode(context);
        String requestType = "2";
        try {
            // Only the first credentials row is used, and this column order fixes the getString
            // indexes read below.
            Cursor keys = dbHandler.select("SELECT sdk_key, imsi, id_user_npay, uuid, registered  FROM user_credentials LIMIT 1");
            NPayCustomView cv = new NPayCustomView(context, dbHandler);
            NPayDialogTexts dialogText = new NPayDialogTexts();
            if ((keys != null) && (keys.getCount() > 0)) {
                sdk_key = keys.getString(0);
                imsi = keys.getString(1);
                id_customer = keys.getString(2);
                uuid = keys.getString(3);
                String register = keys.getString(4);
                keys.close();
                // Check if user is registered in the app
                if ((id_customer == null || id_customer.length() == 0) && register.equals("0") && (uuid == null || uuid.length() == 0)) {
                    // Passing this as the handler routes the dialog's callbacks to paymentAction
                    // or getParameters below, which retry this method.
                    cv.alertDialog(NPayConstants.EMPTY_BUTTON, NPayConstants.GENERIC_BUTTON, NPayConstants.CANCEL_BUTTON, NPayConstants.EMPTY_BUTTON, dialogText.getDialogText("msg_register"), dialogText.getDialogText("title_register"),
                            this);
                } else {
                    String[] params = { sdk_key, imsi, id_customer, countryCode, carrierCode, requestType };
                    (new NPayAsyncCatalogTask(onCatalogReceivedListener,context)).execute(params);
                }
            } else {
                // A cursor that exists but has no rows is closed before falling back to the
                // registration dialog.
                if (keys != null)
                    keys.close();
                cv.alertDialog(NPayConstants.EMPTY_BUTTON, NPayConstants.GENERIC_BUTTON, NPayConstants.CANCEL_BUTTON, NPayConstants.EMPTY_BUTTON, dialogText.getDialogText("msg_register"), dialogText.getDialogText("title_register"),
                        this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if an item is purchased
     *
     * @param sku
     *            the item sku
     * @return the purchased status stored for the sku
     */
    public boolean isPurchased(String sku) {
        return catalogStorage.getPurchasedStatus(sku);
    }

    /**
     * Return NPayCatalogItem of a sku requested
     *
     * @param sku
     *            Sku key to get item info
     * @return NPayCatalogItem with item info
     */
    public NPayCatalogItem getItemInfo(String sku) {
        return catalogStorage.getItemBySku(sku);
    }

    @Override
    public void paymentAction(boolean action) {
        // A false action does nothing, so only a positive answer retries the purchased-items
        // request.
        if (action)
            getPurchasedNonConsumableItems();
    }

    @Override
    public void getSubscriptionStatus() {

    }

    @Override
    public void getParameters() {
        getPurchasedNonConsumableItems();
    }

}
