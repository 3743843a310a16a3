/*
 * Drives subscription creation. CreateSubscription checks the stored user credentials and, when
 * they are valid, reads the SDK key and phone number from the local database and subscribes
 * directly. Without valid credentials it fetches the service details and shows a join dialog with
 * price, frequency and a terms link; accepting asks the credentials handler for header
 * credentials, and declining calls onCancel on the listener. The service id, keyword, media and
 * msisdn live in static fields shared by all instances, so getParameters, PreSub and StartSub
 * reuse the values from the most recent CreateSubscription. CreateSub starts the HTTP subscription
 * task directly.
 */
package io.npay.hub_subscriptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import io.npay.activity.NPay;
import io.npay.custom_view.DialogWebView;
import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.hub.language.LanguageHelper;
import io.npay.hub.service_detail.OnServiceDetailReceivedListener;
import io.npay.hub.service_detail.ServiceDetailItem;
import io.npay.resources.NPayConstants;
import io.npay.user_credentials.NPayProcessHandler;
import io.npay.user_credentials.NPayUserCredentials;

import java.text.DecimalFormat;
import java.util.Locale;

public class HubSubscriptions extends NPayProcessHandler {

    private Activity context;
    OnSubscriptionCreatedListener onSubscriptionCreatedListener;
    String client_secret = "";
    NPayUserCredentials userCredentials;
    /**
     * Static, so every instance sees the last value written; PreSub overwrites msisdn from the
     * database.
     */
    public static String msisdn = "";
    public static String id_service = "";
    public static String keyword = "";
    public static String media = "";
    /**
     * Set only by CreateSubscription and read by getParameters, which therefore needs
     * CreateSubscription to have run first.
     */
    private Context baseContext;

    public HubSubscriptions(Activity c, OnSubscriptionCreatedListener listener) {
        context = c;
        this.onSubscriptionCreatedListener = listener;
    }

    @Override
    public void CreateSubscription(String id_service, String keyword, String media, final Context applicationContext, Context baseContext, Context externalContext) {
        this.baseContext = baseContext;
        HubSubscriptions.id_service = id_service;
        HubSubscriptions.keyword = keyword;
        HubSubscriptions.media = media;

        NPayQueryHandler qh = new NPayQueryHandler(baseContext);
        NPayCustomView cv = new NPayCustomView(externalContext, qh);

        // Has to exist before checkCredentials, which does nothing but ask it.
        userCredentials = new NPayUserCredentials(applicationContext, baseContext, externalContext, this, cv);

        if (checkCredentials(applicationContext, baseContext)) {
            Log.i("MI_STATUS", "Hay datos validos, PreSub()");

            PreSub(qh);
        } else {
            Log.i("MI_STATUS", "NO HAY datos validos");

            NPay npay = new NPay(context);

            final SharedPreferences prefs = context.getSharedPreferences("MiHeader", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("flag_header", true);
            // commit writes the flag before returning, unlike apply.
            editor.commit();

            OnServiceDetailReceivedListener listen = new OnServiceDetailReceivedListener() {
                @Override
                public void onServiceDetailReceivedListener(ServiceDetailItem detailItem) {
                    // Same cents conversion as the summary dialog: an amount of 250 shows as 2.50
                    // through the 0.00 pattern.
                    double total = detailItem.getAmount() / 100.0;

                    DecimalFormat f = new DecimalFormat("0.00");

                    String message = new LanguageHelper().getJoinTo() + " " +
                            "\n" + detailItem.getName() + "\n" +
                            new LanguageHelper().getPrice() + " " + f.format(total) + " " +
                            detailItem.getCurrency() + " " +
                            new LanguageHelper().getTaxes() + "\n" +
                            new LanguageHelper().getFrecuency(detailItem.getInterval()) + "\n" + "\n" +
                            new LanguageHelper().getChargeSubscription();


                    // Underlined through its paint flag and used as the dialog's custom view; a
                    // tap opens the terms page for the default locale's country code in a
                    // DialogWebView.
                    final TextView textTerms = new TextView(context);
                    textTerms.setText(new LanguageHelper().getTerms());
                    textTerms.setLinkTextColor(Color.BLACK);
                    textTerms.setTextColor(Color.BLACK);
                    textTerms.setGravity(Gravity.CENTER);
                    textTerms.setPaintFlags(textTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    AlertDialog.Builder builderAlert = new AlertDialog.Builder(context);
                    builderAlert.setTitle(new LanguageHelper().getTitleDialogDetailSuscription());
                    builderAlert.setMessage(message);
                    // Back dismisses the dialog without calling onCancel; only the negative button
                    // calls it.
                    builderAlert.setCancelable(true);
                    builderAlert.setPositiveButton(new NPayDialogTexts().getDialogText("btn_accept"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The button closes the dialog by itself; the credentials
                                    // handler then works with the HEADERS constant.
                                    userCredentials.getExtraCredentials(NPayConstants.HEADERS);
                                }
                            });

                    builderAlert.setNegativeButton(new NPayDialogTexts().getDialogText("btn_cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onSubscriptionCreatedListener.onCancel();
                        }
                    });

                    final AlertDialog alert = builderAlert.create();

                    // Called on the created dialog before show, so the terms text is installed
                    // below the message.
                    alert.setView(textTerms);
                    alert.show();

                    textTerms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogWebView dialog = new DialogWebView(context);
                            dialog.showWebviewInDialog(NPayConstants.getUrlFromCountryCode(Locale.getDefault().getCountry()));
                        }
                    });
                }
            };

            // The listener is registered before the request so that the reply reaches it.
            npay.setOnServiceDetailReceivedListener(listen);
            npay.getServiceDetails().getServiceDetails(id_service);
        }
    }

    @Override
    public void paymentAction(boolean action) {

    }

    private void PreSub(NPayQueryHandler qh) {
        Log.i("PRESUB-RES", "Entro a PreSub()");

        // Takes column 0, sdk_key, as client_secret and column 1 as msisdn from the single row the
        // LIMIT 1 query returns.
        Cursor cursor = qh.select("SELECT sdk_key, msisdn FROM user_credentials LIMIT 1");
        client_secret = cursor.getString(0);
        msisdn = cursor.getString(1);
        cursor.close();

        // Passes the database values together with the static service id, keyword and media set by
        // CreateSubscription.
        new Subscribe().SubscribeDetails(context, client_secret, msisdn, id_service, keyword, media, onSubscriptionCreatedListener);
    }

    public void CreateSub(String client_secret, String msisdn, String id_service, String keyword, String media) {
        try {
            // Fixed endpoint; the array order below is what
            // HubSubscriptionAsyncTask.doInBackground forwards to HttpPost.
            String url = "https://api.payhub.example/subscriptions/v2/subscription/cb/msisdn/";

            String[] params = new String[]{url, client_secret, id_service, keyword, media, msisdn};
            // A new task on each call, since an AsyncTask instance runs only once; the Activity
            // and listener carry through to its dialogs and callbacks.
            new HubSubscriptionAsyncTask(onSubscriptionCreatedListener, context).execute(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkCredentials(final Context applicationContext, Context baseContext) {
        // Both parameters go unused; the answer comes only from userCredentials.
        return userCredentials.hasValidCredentials();
    }

    @Override
    public void getParameters() {

        // Builds a fresh query handler on the baseContext saved by CreateSubscription and repeats
        // the database path of PreSub.
        NPayQueryHandler qh = new NPayQueryHandler(baseContext);
        PreSub(qh);
    }

    @Override
    public void getSubscriptionStatus() {

    }

    public void StartSub(String msisdn) {

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the key from the application's manifest meta-data; if the package lookup
            // fails, client_secret keeps its previous value.
            client_secret = (String) ai.metaData.get("sdk_key");
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Uses the msisdn argument rather than the static field, along with the static service id,
        // keyword and media.
        new Subscribe().SubscribeDetails(context, client_secret, msisdn, id_service, keyword, media, onSubscriptionCreatedListener);
    }
}
