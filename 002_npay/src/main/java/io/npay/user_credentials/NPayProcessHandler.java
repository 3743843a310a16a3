package io.npay.user_credentials;

import android.content.Context;

/**
 * Base of every flow that resumes after credentials are stored. NPayParseCredentialsJson picks
 * which method to call from the concrete subclass.
 */
public abstract class NPayProcessHandler { 
	   
	    public abstract void paymentAction(boolean result);  
	    
		public abstract void getSubscriptionStatus();
		public void CreateSubscription(String sdk_key, String msisdn, String service, Context context, Context extcont, Context menuContext) {}	
		public void initCheckSubscription(String sdk_key) {}
		public abstract void getParameters();
}
