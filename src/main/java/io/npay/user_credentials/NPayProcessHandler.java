/*
 * Base type for flows that resume after credentials load: subclasses implement the payment-result,
 * subscription-status and parameter steps, while the subscription-creation and check hooks default
 * to no-ops.
 */
package io.npay.user_credentials;

import android.content.Context;

public abstract class NPayProcessHandler { 
	   
	    public abstract void paymentAction(boolean result);  
	    
		public abstract void getSubscriptionStatus();
		public void CreateSubscription(String id_service, String keyword, String media, Context applicationContext, Context baseContext, Context externalContext) {}	
		public void initCheckSubscription(String id_service) {}
		public abstract void getParameters();
}
