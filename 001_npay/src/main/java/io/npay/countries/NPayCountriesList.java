package io.npay.countries;

import android.content.Context;

import io.npay.resources.NPayDeviceInfo;
import io.npay.user_credentials.NPayProcessHandler;

public class NPayCountriesList extends NPayProcessHandler {
	
	NPayDeviceInfo deviceInfo;
	private Context context;
	private OnCountriesReceivedListener onCountriesReceivedListener;
	
	 /**
     * Constructor
     * @param ctx
     * 			  App Context
     * @param listener
     * 			  Countries listener
     */
	public NPayCountriesList(Context ctx, OnCountriesReceivedListener listener) {
        context = ctx;
        deviceInfo = new NPayDeviceInfo(context);
        onCountriesReceivedListener = listener;
    }
	
	 
	/**
     * Get countries list from npay api
     */
    public void getCountriesList() {

        String sdk_key = "";
        try {
        	sdk_key = deviceInfo.getSdkKey();
        	String url = "https://api.payments.example/config/v1/countries/";
            NPayAsyncCountriesTask ob = new NPayAsyncCountriesTask(onCountriesReceivedListener);
            ob.execute(url, "sdk_key=" + sdk_key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
	
	@Override
	public void paymentAction(boolean action) {

	}
	
	@Override
	public void getSubscriptionStatus() {
		
	}

}
