/*
 * Requests the list of served countries. getCountriesList reads the sdk key from NPayDeviceInfo,
 * then starts an NPayAsyncCountriesTask with the countries endpoint and an "sdk_key=" parameter.
 * That task gets the listener passed to the constructor.
 */
package io.npay.countries;

import android.content.Context;

import io.npay.resources.NPayDeviceInfo;
import io.npay.user_credentials.NPayProcessHandler;

public class NPayCountriesList extends NPayProcessHandler{
	
	private Context context;
	private OnCountriesReceivedListener onCountriesReceivedListener;
	NPayDeviceInfo deviceInfo;
	
	public NPayCountriesList(Context context,OnCountriesReceivedListener listener){
		this.context = context;
		deviceInfo = new NPayDeviceInfo(this.context);
		this.onCountriesReceivedListener = listener;
		
	}
	
public void getCountriesList(){
	String sdk_key = "";
		try {
			
		    sdk_key = deviceInfo.getSdkKey();
			String url = "https://api.hub-payments.example/config/v1/countries/";
			NPayAsyncCountriesTask task = new NPayAsyncCountriesTask(onCountriesReceivedListener);
			task.execute(url,"sdk_key=" + sdk_key);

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

	@Override
	public void getParameters() {
		
		
	}

}
