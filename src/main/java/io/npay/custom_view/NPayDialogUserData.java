package io.npay.custom_view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import io.npay.catalog.NPayCatalog;
import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.OnCatalogReceivedListener;
import io.npay.countries.NPayCarrier;
import io.npay.countries.NPayCountriesList;
import io.npay.countries.NPayCountry;
import io.npay.countries.OnCountriesReceivedListener;
import io.npay.hub.language.LanguageHelper;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.pin.NPayPin;
import io.npay.pin.OnPinInfoReceivedListener;
import io.npay.resources.NPayConstants;
import io.npay.subscriptions.NPaySubscription;
import io.npay.user_credentials.NPayProcessHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The flow starts in a constructor that fetches the countries. Then come the phone and carrier
 * form, the PIN request, the PIN form and the PIN validation. After a valid PIN, the follow-up
 * depends on check, typeCatalog and modelType.
 */
public class NPayDialogUserData implements OnCountriesReceivedListener, OnPinInfoReceivedListener, OnCatalogReceivedListener {

    /**
     * Reference to the application context
     */
    Context contexto;
    /**
     * Object that manages the contents of the dialogs.
     */
    NPayDialogTexts dialogTexts;
    /**
     * List of the available countries and their carriers.
     */
    ArrayList<NPayCountry> countries;
    /**
     * Object that sends and validates the PIN.
     */
    NPayPin np;

    /**
     * The phone number entered by the user and the identifier of the selected carrier.
     */
    String phoneNumber, carrierID;

    /**
     * The model type, SUBSCRIPTION_MODEL or ON_DEMAND_MODEL.
     */
    int modelType;

    /**
     * Flag that allows to know if the PIN entered was valid or invalid.
     */
    boolean pinValido;
    /**
     * Spinners to display country and carrier information.
     */
    Spinner spinner, spinner2;
    /**
     * Object that contains the information about a specific subscription.
     */
    NPaySubscription nps;
    /**
     * Reference to the object that triggered the entering phone number activity
     */
    NPayProcessHandler ph;
    /**
     * Flag indicator for the validation of the status of the subscription, @true will start the subscription check.
     */
    private boolean check;
    /**
     * Flag indicator to determine the type of information that the catalog needs to retrieve.
     */
    private int typeCatalog;


    /**
     * Field where the PIN is entered.
     */
    private static EditText edPinNumber;
    private NPayPinSMSReceiver pinSMSReceiver;
    private String obtainedCountry;

    /**
     * Global icon resource id.
     */
    int iconID;


    /**
     * Constructor
     */
    public NPayDialogUserData(Context extContext, Context baseContext, int icon, int modelType, NPaySubscription nps) {

        // The static context is assigned before the connectivity check and regardless of its
        // result.
        NPayNetworkHelper.c = extContext;
        // When offline, nothing below runs. No form appears, and contexto, np, dialogTexts, ph and
        // nps stay null. Otherwise nps is also the handler that a catalog response resumes.
        if (NPayNetworkHelper.getConnectivityStatus() != NPayConstants.TYPE_NOT_CONNECTED) {
            this.modelType = modelType;
            iconID = icon;
            contexto = extContext;

            NPayCountriesList cl = new NPayCountriesList(baseContext, this);
            // The phone form is built only when onCountriesDataReceive delivers the list.
            cl.getCountriesList();

            np = new NPayPin(baseContext, this);
            dialogTexts = new NPayDialogTexts();
            this.nps = nps;
            this.ph = nps;
        }
    }

    /**
     * Extended Constructor
     *
     * @param extContext  reference to the application context
     * @param baseContext reference to the application base context
     * @param icon        global icon resource id
     * @param modelType   flag indicator to determine the type of information needed
     * @param ph          reference to the objects that triggers the entering phone number activity
     */
    public NPayDialogUserData(Context extContext, Context baseContext, int icon, int modelType, NPayProcessHandler ph) {
        NPayNetworkHelper.c = extContext;
        if (NPayNetworkHelper.getConnectivityStatus() != NPayConstants.TYPE_NOT_CONNECTED) {
            this.modelType = modelType;
            iconID = icon;
            contexto = extContext;

            NPayCountriesList cl = new NPayCountriesList(baseContext, this);
            cl.getCountriesList();

            np = new NPayPin(baseContext, this);
            dialogTexts = new NPayDialogTexts();
            this.ph = ph;
        }

    }

    /**
     * Extended Constructor checkSubscription
     *
     * @param extContext  reference to the application context
     * @param baseContext reference to the application base context
     * @param icon        global icon resource id
     * @param modelType   flag indicator to determine the type of information needed
     * @param ph          reference to the objects that triggers the entering phone number activity
     * @param check       flag indicator for the validation of the status of the subscription, @true will start the subscription check
     */
    public NPayDialogUserData(Context extContext, Context baseContext, int icon, int modelType, NPayProcessHandler ph, boolean check) {
        NPayNetworkHelper.c = extContext;
        if (NPayNetworkHelper.getConnectivityStatus() != NPayConstants.TYPE_NOT_CONNECTED) {
            this.modelType = modelType;
            iconID = icon;
            contexto = extContext;

            NPayCountriesList cl = new NPayCountriesList(baseContext, this);
            cl.getCountriesList();

            np = new NPayPin(baseContext, this);
            dialogTexts = new NPayDialogTexts();
            this.ph = ph;
            this.check = check;
        }
    }

    /**
     * Extended Constructor catalog
     *
     * @param extContext  reference to the application context
     * @param baseContext reference to the application base context
     * @param icon        global icon resource id
     * @param modelType   flag indicator to determine the type of information needed
     * @param ph          reference to the objects that triggers the entering phone number activity
     * @param typeCatalog the type of catalog to be rendered
     */
    public NPayDialogUserData(Context extContext, Context baseContext, int icon, int modelType, NPayProcessHandler ph, int typeCatalog) {
        NPayNetworkHelper.c = extContext;
        if (NPayNetworkHelper.getConnectivityStatus() != NPayConstants.TYPE_NOT_CONNECTED) {
            this.modelType = modelType;
            iconID = icon;
            contexto = extContext;

            NPayCountriesList cl = new NPayCountriesList(baseContext, this);
            cl.getCountriesList();

            np = new NPayPin(baseContext, this);
            dialogTexts = new NPayDialogTexts();
            this.ph = ph;
            this.typeCatalog = typeCatalog;
        }
    }

    /**
     * Country codes overridable data method
     *
     * @param countries arraylist that contains all the information needed
     *                  to determine the country / carrier of the mobile device
     */
    @Override
    public void onCountriesDataReceive(ArrayList<NPayCountry> countries) {
        // The spinner positions in showUserForm index this list. A failed request gives null and
        // no form.
        this.countries = countries;
        if (countries != null) showUserForm();
    }

    /**
     * Show the View to get the user data information.
     */
    public void showUserForm() {

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        LinearLayout layout = new LinearLayout(contexto);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setPadding(5, 5, 5, 5);

        final EditText etPhoneNumber = new EditText(contexto);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(10, 10, 10, 10);
        etPhoneNumber.setLayoutParams(lparams);
        etPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        etPhoneNumber.setHint(dialogTexts.getDialogText("pin_dialog_msisdn"));
        layout.addView(etPhoneNumber);

        spinner = new Spinner(contexto);
        spinner.setLayoutParams(lparams);

        List<String> list = new ArrayList<String>();

        obtainedCountry = null;
        // This lower-case code selects the default only when the SIM or locale country is not in
        // the list.
        String defaultCountryCode = "mx";
        String defaultCountry = null;
        String countryIsoCode = getCountryCode();

        for (NPayCountry country : countries) {

            list.add(country.getCountryName());
            // Codes are lower-cased on both sides, since getCountryCode also returns lower case,
            // so "MX" matches "mx".
            if (country.getCountryCode().toLowerCase().equals(defaultCountryCode)) {
                defaultCountry = country.getCountryName();
            }

            // If two entries share a code, the later one wins.
            if (country.getCountryCode().toLowerCase().equals(countryIsoCode)) {
                obtainedCountry = country.getCountryName();
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                contexto, android.R.layout.simple_spinner_item, list);

        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        layout.addView(spinner);

        /** define the initial country **/
        if (obtainedCountry != null) {
            // getPosition returns the first entry with this name. A detected country takes
            // precedence over the default. With neither, the spinner stays on position 0.
            int spinnerPosition = dataAdapter.getPosition(obtainedCountry);
            spinner.setSelection(spinnerPosition);
        } else if (defaultCountry != null) {
            int spinnerPosition = dataAdapter.getPosition(defaultCountry);
            spinner.setSelection(spinnerPosition);
        }

        // spinner2 must exist before the dialog is shown. The country spinner reports its
        // selection during layout, and the listener then fills spinner2.
        spinner2 = new Spinner(contexto);
        spinner2.setLayoutParams(lparams);
        layout.addView(spinner2);

        // This empty handler only creates the button. The real check is attached after the dialog
        // is shown.
        builder.setView(layout)
                .setPositiveButton(
                        dialogTexts
                                .getDialogText("btn_accept"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setNegativeButton(
                        dialogTexts
                                .getDialogText("btn_cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        builder.setTitle(dialogTexts
                .getDialogText("pin_dialog_title"));
        // Back and outside touches do not close the dialog. Only the buttons do.
        builder.setCancelable(false);

        // An icon id of 0 means no icon is set.
        if (iconID != 0) {
            builder.setIcon(iconID);
        }
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The click listener is replaced only after show(), because getButton returns null before
        // that. Then a click no longer closes the dialog by itself, so a wrongly formatted number
        // leaves the form open with a toast.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                phoneNumber = etPhoneNumber.getText().toString();
                // The spinner position indexes countries directly, because the adapter list was
                // filled from countries in the same order.
                int min_length = countries.get(spinner.getSelectedItemPosition())
                        .getMinLength();
                int max_lenght = countries.get(spinner.getSelectedItemPosition())
                        .getMaxLength();
                // The number needs one or more digits and nothing else, with a length from min to
                // max inclusive. With min 10 and max 10, "5512345678" passes, while
                // "+525512345678" and an empty field fail.
                if (phoneNumber.matches("[0-9]+") && phoneNumber.length() >= min_length && phoneNumber.length() <= max_lenght) {

                    ArrayList<NPayCarrier> carriers = countries.get(spinner.getSelectedItemPosition()).getCarriers();
                    // The carrier position indexes the carriers of the selected country, since the
                    // carrier adapter is rebuilt from that list in order.
                    carrierID = carriers.get(spinner2.getSelectedItemPosition()).getIdentifier();
                    // The form is dismissed before the PIN request goes out.
                    dialog.dismiss();
                    // The PIN form opens only once onSendPinResponseReceive is called with the
                    // process id.
                    np.sendPin(phoneNumber, carrierID);

                } else {
                    Toast.makeText(contexto,
                            dialogTexts.getDialogText("pin_dialog_wrong_number_format"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * PIN data view.
     *
     * @param idPin unique npay identifier of the process.
     */
    public void showPinForm(final int idPin) {

        pinSMSReceiver = new NPayPinSMSReceiver();
        contexto.registerReceiver(pinSMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        LinearLayout layout = new LinearLayout(contexto);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setPadding(5, 5, 5, 5);

        // This field is static so the static updateText can reach it. An incoming SMS fills the
        // field of the most recently opened PIN form, and it requires that showPinForm has run.
        edPinNumber = new EditText(contexto);
        LinearLayout.LayoutParams lparams_edit_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams_edit_text.setMargins(10, 10, 10, 10);
        edPinNumber.setLayoutParams(lparams_edit_text);
        edPinNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        edPinNumber.setHint(new LanguageHelper().getDigits());
        layout.addView(edPinNumber);

        builder.setView(layout)
                .setPositiveButton(
                        dialogTexts
                                .getDialogText("btn_accept"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setNegativeButton(
                        dialogTexts
                                .getDialogText("btn_cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        builder.setTitle(dialogTexts
                .getDialogText("pin_dialog_insert_pin"));
        builder.setMessage(new LanguageHelper().getTitleRecivedPin());
        builder.setCancelable(false);

        if (iconID != 0) {
            builder.setIcon(iconID);
        }
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                contexto.unregisterReceiver(pinSMSReceiver);
            }
        });

        dialog.show();

        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String pinNumber = edPinNumber.getText().toString();
                // This only requires one or more digits. The PIN length is not checked here.
                if (pinNumber.matches("[0-9]+")) {

                    dialog.dismiss();
                    // The phone number and carrier chosen in the user form go with the PIN.
                    np.validatePin(idPin, pinNumber, phoneNumber,
                            carrierID);

                } else {
                    Toast.makeText(contexto,
                            dialogTexts.getDialogText("pin_dialog_insert_pin_error"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    /**
     * Fills the carrier spinner with the carriers of the selected country.
     */
    public class CustomOnItemSelectedListener implements
            AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            ArrayList<NPayCarrier> carriers = countries.get(pos).getCarriers();
            List<String> list2 = new ArrayList<String>();
            for (NPayCarrier carrier : carriers) {
                list2.add(carrier.getName());
            }
            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(
                    contexto, android.R.layout.simple_spinner_item, list2);

            dataAdapter2
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner2.setAdapter(dataAdapter2);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * PIN request overridable data method.
     *
     * @param idPinSent unique NPay identifier of the PIN sent
     */
    @Override
    public void onSendPinResponseReceive(Integer idPinSent) {
        showPinForm(idPinSent);
    }


    /**
     * PIN response overridable data method.
     *
     * @param isValid flag indicator to determine if the pin sent is correct
     */
    @Override
    public void onValidatePinResponseReceive(boolean isValid) {
        pinValido = isValid;

        if (isValid) {

            if (check) {
                // With check set, ph resumes its own hub flow (check or subscribe).
                ph.getParameters();
            } else {
                Toast.makeText(contexto,
                        dialogTexts
                                .getDialogText("pin_dialog_validate_pin_ok"),
                        Toast.LENGTH_SHORT).show();
            }

            // This is independent of check and modelType, so several follow-ups can run after one
            // valid PIN. With typeCatalog 1, ph must be an NPayCatalog.
            if (typeCatalog == 1) {
                NPayCatalog catalog = (NPayCatalog) ph;
                catalog.getParameters();
            }

            if (modelType == NPayConstants.SUBSCRIPTION_MODEL) {
                // nps is set only by the first constructor; the other handlers resumed above.
                if (nps != null) nps.getSubscriptionStatus();
            } else if (modelType == NPayConstants.ON_DEMAND_MODEL) {
                //ON DEMAND SERVICE
                NPayCatalog c = new NPayCatalog(contexto, this);
                // The response reaches OnCatalogReceived, which calls ph. ph is set by every
                // constructor.
                c.getCatalog();
            }

        } else {
            Toast.makeText(contexto,
                    dialogTexts
                            .getDialogText("pin_dialog_validate_pin_error"),
                    Toast.LENGTH_SHORT).show();

            if (modelType == NPayConstants.SUBSCRIPTION_MODEL || modelType == NPayConstants.ON_DEMAND_MODEL) {
            }
        }
    }

    /**
     * Class that fetches the SMS event.
     */
    public static class NPayPinSMSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs = null;
                if (bundle != null) {
                    try {
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        msgs = new SmsMessage[pdus.length];
                        for (int i = 0; i < msgs.length; i++) {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                            msgs[i].getOriginatingAddress();
                            String msgBody = msgs[i].getMessageBody();
                            // Every digit in the body is kept and joined. "Code 4821, ref 7" gives
                            // "48217".
                            String numberOnly = msgBody.replaceAll("[^0-9]", "");
                            // Each PDU overwrites the extra and the field, so the text from the
                            // last PDU is what stays.
                            intent.putExtra("PINCODE", numberOnly);
                            updateText(intent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Sets the code number in the Pin's fields.
     *
     * @param i Intent that contains the extra string to be parsed.
     */
    private static void updateText(Intent i) {
        String pinReceived = i.getStringExtra("PINCODE");
        edPinNumber.setText(pinReceived);
    }

    /**
     * Simcard country detection.
     */
    private String getCountryCode() {
        TelephonyManager tm = (TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM country first, then the device locale if the SIM gives none. The result is
        // lower-cased to match the comparison in showUserForm.
        String simCodeIso = tm.getSimCountryIso();
        if (simCodeIso == null || simCodeIso.isEmpty()) {
            simCodeIso = Locale.getDefault().getCountry();
        }
        return simCodeIso.toLowerCase();
    }

    @Override
    public void OnCatalogReceived(int responseType, List<NPayCatalogItem> result) {
        // An empty catalog reports false to ph, since there is no item to pay for.
        ph.paymentAction(!result.isEmpty());
    }
}
