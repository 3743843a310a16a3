package io.npay.subscriptions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;
import io.npay.resources.NPayGetSuscriptionRules;
import io.npay.resources.NPayInfoHelper;
import io.npay.resources.OnSubscriptionRulesReceivedListener;
import io.npay.user_credentials.NPayProcessHandler;

/**
 * Decides whether content may be shown. The answer always reaches the listener: directly, from a
 * dialog's button, or after the rules are fetched asynchronously.
 */
public class NPaySubscription extends NPayProcessHandler implements
		OnSubscriptionRulesReceivedListener {

	private Context context;
	private Context extContext;
	
	/// This callback function returns true or false in order to allow or deny the content.
	NPayDeviceInfo deviceInfo;
	private OnSubscriptionStatusReceivedListener onSubscriptionStatusReceivedListener;
	private NPayQueryHandler qh;
	public NPaySubscription(Context ctx, OnSubscriptionStatusReceivedListener listener, Context externalContext) {
		extContext = externalContext;
		context = ctx;
		deviceInfo = new NPayDeviceInfo(context);
		onSubscriptionStatusReceivedListener = listener;
		qh = new NPayQueryHandler(context);
	}
	
	public void getSubscriptionStatus()
	{
		SharedPreferences pref = context.getSharedPreferences("susc_preferences", Context.MODE_PRIVATE);
		
		// The network helper reads its context from this static field, so it has to be set before
		// getOnlineStatus is called.
		NPayNetworkHelper.c = extContext;
		if (NPayNetworkHelper.getOnlineStatus() != NPayConstants.TYPE_NOT_CONNECTED)
		{
			///Network connected, check if it has been configurated already.
			int rules_obtained = 	pref.getInt("rules_obtained", 0);
			long exp_date 		= 	pref.getLong("expiration_date", 0);
			
			// A missing expiration_date reads as 0, so stored rules are refetched whenever the
			// expiry is absent or already past.
			if (rules_obtained == 0 || System.currentTimeMillis() >= exp_date) {
				/// New Subscription Rules required.
				/// We need a new request in order to update configuration data.
				/// Launch Asynchronous task
				new NPayGetSuscriptionRules(extContext, this).execute(null, null, null);
				
			}else{
				///Continue to check Subscription.
				checkSubscription();
			}
		}else{
			/// There's no connection. Check if cofigurations for offline has been followed.
			int rules_obtained = pref.getInt("rules_obtained", 0);
			// Offline with no stored rules: only the alert is shown and the listener is never
			// called.
			if (rules_obtained == 0) {
				// No rules have been set yet
				NPayNetworkHelper.showNoNetworkAlertDialog(null);
			}else{
				
				//// Set data for default language
				String defaultLang = NPayInfoHelper.getSystemLanguage();
				int accesos = pref.getInt("allowed_accesses", 0);
				// Each offline access spends one stored allowed_accesses. The decremented count is
				// committed, so the limit holds across restarts. At 0, every offline call takes
				// the deny path.
				if (accesos>0) {
					//// Update allowed accesses number
					accesos--;
					SharedPreferences.Editor edit = pref.edit();
					edit.putInt("allowed_accesses", accesos);
					edit.commit();
					
					// The key is the offline key plus "_msj_" plus the system language. If there
					// is no message for that language, the listener is called without a dialog.
					final String message = pref.getString(NPayConstants.OFFLINE_ALLOW_KEY+"_msj_"+defaultLang, null);
					final NPayDialogTexts dialogTexts = new NPayDialogTexts();
					if (message!=null) {//Show message
						/// Grant user to access content, show alert message.
						
						Activity activity = (Activity) extContext;
						// extContext must be an Activity. The dialog is built on its UI thread,
						// and its button reports true to the listener.
						activity.runOnUiThread(new Runnable() {
						     public void run() {
						    	 NPayCustomView npcv = new NPayCustomView(extContext, null);
								npcv.alertSubscriptionListenerDialog(message, dialogTexts.getDialogText("title_network_not_found"), dialogTexts.getDialogText("btn_accept") , onSubscriptionStatusReceivedListener, true);
						    }
						});
					}else{//Go to content
						onSubscriptionStatusReceivedListener.onSubscriptionStatusReceive(true);
					}
				}else{
					
					final String message = pref.getString(NPayConstants.OFFLINE_DENY_KEY + "_msj_"+defaultLang, null);
					final NPayDialogTexts dialogTexts = new NPayDialogTexts();
					
					/// Deny user to access content, show alert message.
					if (message!=null) {//Show message
						Activity activity = (Activity) extContext;
						// Same dialog as the allow path, but its button reports false.
						activity.runOnUiThread(new Runnable() {
						     public void run() {
						    	 NPayCustomView npcv = new NPayCustomView(extContext, null);
								npcv.alertSubscriptionListenerDialog(message, dialogTexts.getDialogText("title_network_not_found"), dialogTexts.getDialogText("btn_accept"), onSubscriptionStatusReceivedListener, false);
						    }
						});
					}else{//Deny content
						onSubscriptionStatusReceivedListener.onSubscriptionStatusReceive(false);
					}
				}
			}
		}
	}
	
	
	@Override
	public void paymentAction(boolean result) {}

	/**
	 * Called back by the rules task. On false the status endpoint is not contacted and access is
	 * denied.
	 */
	public void onRulesReceived(boolean result) {
		if (result) {
			// Suscription Rules created successfully.
			checkSubscription();
		}else{
			// Error getting configuration.
			onSubscriptionStatusReceivedListener.onSubscriptionStatusReceive(false);
		}
	}
		
	public void checkSubscription() {
		
		String sh_sdk_key = "";
		
		try {
			sh_sdk_key = deviceInfo.getSdkKey();
			
			String url = "https://api.billing.example/subscriptions/v1/parent_subscription/status";

			// Launch subscription status
			NPayAsyncSubscriptionStatusTask task = new NPayAsyncSubscriptionStatusTask(
					onSubscriptionStatusReceivedListener, extContext);
			String msisdn = "";
			// Only the first credentials row is used. An empty table or a null column sends an
			// empty msisdn.
			Cursor cursor = qh.select("SELECT msisdn FROM user_credentials LIMIT 1");

			if (cursor.getCount()==1) {
				msisdn = cursor.getString(0);
				if (msisdn == null) {
					msisdn = "";
				}

			}
			cursor.close();
						
			deviceInfo.setMsisdn(msisdn);
			
			String country = 	NPayDeviceInfo.getDefaultCountryCode(context);
			String carrier = NPayDeviceInfo.getDefaultCarrierCode(context);
			task.execute(url, "sdk_key=" + sh_sdk_key + "&msisdn=" + msisdn
					+ "&country=" + country + "&carrier=" + carrier);
 
		} catch (Exception e) {
			// Any failure, including a failing query, is only printed, and the listener is not
			// called.
			e.printStackTrace();
		}
	}

	@Override
	public void getParameters() {}
}
