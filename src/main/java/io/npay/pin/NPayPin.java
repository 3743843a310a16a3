/*
 * Sends a PIN to a phone number and later checks the PIN the user typed, using the npay PIN send
 * and validate endpoints. Each call stores the msisdn and carrier in fields, reads the SDK key
 * from device info, and passes a URL plus "name=value" strings to an async task built with the
 * shared listener. If anything throws before the task starts, the stack trace is printed and no
 * request goes out. The three process-handler hooks have empty bodies here.
 */
package io.npay.pin;

import android.content.Context;

import io.npay.resources.NPayDeviceInfo;
import io.npay.user_credentials.NPayProcessHandler;

public class NPayPin extends NPayProcessHandler  {

    private Context c;
    NPayDeviceInfo deviceInfo;
    /**
     * The same listener is handed to both the send task and the validate task.
     */
    private OnPinInfoReceivedListener onPinSentListener;
    private String msisdnToValidate;
    private String identifier_carrier;

    public NPayPin(Context context, OnPinInfoReceivedListener pinListener){
        c = context;
        deviceInfo = new NPayDeviceInfo(c);
        onPinSentListener = pinListener;
    }

    public void sendPin(String msisdn, String carrier_identifier) {
        //Copy values from request to be validated
        msisdnToValidate = msisdn;
        identifier_carrier = carrier_identifier;
        String sdk_key = "";
        try{
            sdk_key = deviceInfo.getSdkKey();
            String url = "https://api.npay.io/inapp/v1/pin/send";
            NPayAsyncSendPinTask task = new NPayAsyncSendPinTask(onPinSentListener,c);
            // Each argument after the URL is a ready-made "name=value" pair, built by plain
            // concatenation, so a null msisdn is sent as "msisdn=null".
            task.execute(url, "sdk_key=" + sdk_key,
                    "msisdn=" + msisdn, "identifier_carrier=" + carrier_identifier);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void validatePin(Integer pinId, String pinValue, String msisdn, String carrier_identifier){
        //Copy values from request to be validated
        msisdnToValidate = msisdn;
        identifier_carrier = carrier_identifier;
        try{

            String sdk_key = deviceInfo.getSdkKey();
            String url = "https://api.npay.io/inapp/v1/pin/validate";
            NPayAsyncValidatePinTask task = new NPayAsyncValidatePinTask(onPinSentListener,c);
            // pinId is a boxed Integer, so a null id is concatenated as "pin_id=null".
            task.execute(url, "sdk_key=" + sdk_key, "msisdn=" + msisdnToValidate,
                    "identifier_carrier=" + identifier_carrier, "pin_id="+pinId, "pin="+pinValue);
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * These overrides have empty bodies in the PIN flow.
     */
    @Override
    public void getParameters() {

    }

    @Override
    public void paymentAction(boolean resultRequest) {

    }

    @Override
    public void getSubscriptionStatus() {

    }

}
