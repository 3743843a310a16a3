package io.npay.activity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.npay.catalog.NPayCatalog;
import io.npay.catalog.OnCatalogReceivedListener;
import io.npay.countries.NPayCountriesList;
import io.npay.countries.OnCountriesReceivedListener;
import io.npay.custom_view.NPayCustomView;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.hub.service_detail.NPayServiceDetails;
import io.npay.hub.service_detail.OnServiceDetailReceivedListener;
import io.npay.pin.NPayPin;
import io.npay.pin.OnPinInfoReceivedListener;
import io.npay.purchase_payment.NPayPurchasePayment;
import io.npay.purchase_payment.OnPurchaseDataListener;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;
import io.npay.subscriptions.NPaySubscription;
import io.npay.subscriptions.OnSubscriptionStatusReceivedListener;
import io.npay.user_credentials.NPayUserCredentials;

/**
 * Class to handle the main workflow for the npay interaction
 */
public class NPay{

    private NPayDeviceInfo npayDeviceInfo;
    private NPayCatalog npayCatalog;
    private NPayPurchasePayment payment;
    private NPayPin pin;
    private OnCatalogReceivedListener onCatalogReceivedListener;
    private OnCountriesReceivedListener onCountriesReceivedListener;
    private OnPurchaseDataListener onPurchaseDataListener;
    private OnPinInfoReceivedListener onPinResponseReceivedListener;
    private OnSubscriptionStatusReceivedListener onSubscriptionStatusReceivedListener;
    private NPayCountriesList countriesList;
    private NPayUserCredentials userCredentials;
    private NPaySubscription subscription;
    private OnServiceDetailReceivedListener onServiceDetailReceivedListener;
    private NPayServiceDetails serviceDetails;
    private static int dialogStatus;

	private Context externalContext;
	private Context baseContext;
	private Context applicationContext;
	protected Activity mainActivity;
	
    /**
     * Constructor 
     */
	public NPay(Activity activity) {
		//#################################### C O N S T R U C T O R ####################################
		externalContext = activity;
		baseContext = activity.getBaseContext();
		applicationContext = activity.getApplicationContext();
		mainActivity = activity;
		
		initializeNpay(activity, applicationContext, baseContext);
		Log.i("NPAY_DEBUG", "NPay V1.420150831");
	}
	
	/**
	 * Main method to create all needed classes to process npay's request
	 * @param activity 
	 * @param context 
	 * @param baseContext 
	 */
	public void initializeNpay(Context activity, Context context, Context baseContext){
        // Init device info helper
        npayDeviceInfo = new NPayDeviceInfo(context);
        npayDeviceInfo.getDeviceInfo();
        
        // Init payment helper
        if(activity instanceof OnPurchaseDataListener)
            payment = new NPayPurchasePayment(baseContext,activity,context,(OnPurchaseDataListener)activity);
        
        // Init catalog helper
        if(activity instanceof OnCatalogReceivedListener)
            npayCatalog = new NPayCatalog(activity, (OnCatalogReceivedListener)activity);
	}

    /**
     * Prepare and set listener for callback that returns catalog data
     * 
     * @param listen
     *            Listener to send the jsonObject
     */
    public void setOnCatalogReceivedListener(OnCatalogReceivedListener listen){
        onCatalogReceivedListener = listen;
        npayCatalog = new NPayCatalog(externalContext, onCatalogReceivedListener);
    }
    
    /**
     * Prepare and set listener for callback that sends purchase request data
     * 
     * @param listen
     *            Listener to send the jsonObject
     */
    public void setOnOnPurchaseDataListener(OnPurchaseDataListener listen){
        onPurchaseDataListener = listen;
        payment = new NPayPurchasePayment(baseContext,externalContext, applicationContext,onPurchaseDataListener);
    }

    /**
     * Prepare and set listener for callback that returns countries data
     * 
     * @param listen
     *            Listener to send the jsonObject
     */
    public void setOnCountriesReceivedListener(OnCountriesReceivedListener listen){
        onCountriesReceivedListener = listen;
        countriesList = new  NPayCountriesList(baseContext, onCountriesReceivedListener);
    }
    
    /**
     * Prepare and set listener for callback that returns pin data
     * 
     * @param listen
     *            Listener to send the jsonObject
     */
    public void setOnPinResponseReceivedListener(OnPinInfoReceivedListener listen)    {
        onPinResponseReceivedListener = listen;
        pin = new NPayPin(baseContext, onPinResponseReceivedListener);
    }
    
    
    /**
     * Prepare and set listener for callback that returns subscription status data
     * 
     * @param listen
     *            Listener to send the jsonObject
     */
    public void setSubscriptionStatusReceivedListener(OnSubscriptionStatusReceivedListener listen){
    	onSubscriptionStatusReceivedListener = listen;
    	subscription = new NPaySubscription(baseContext, onSubscriptionStatusReceivedListener, externalContext);
    }
          
    /**
     * Prepare and set listener for callback that returns a hub service's details
     * 
     * @param listen
     *            Listener to send the service details
     */
    public void setOnServiceDetailReceivedListener(OnServiceDetailReceivedListener listen){
    	onServiceDetailReceivedListener = listen;
    	serviceDetails = new NPayServiceDetails(externalContext, onServiceDetailReceivedListener);
    }

    /**
     * Get NPayServiceDetails instance
     *
     * @return serviceDetails instance
     */
    public NPayServiceDetails getServiceDetails() {
        return serviceDetails;
    }

    /**
     * Keeps the status of the purchase dialog: 0 shown, 1 cancelled
     */
    public static void setDialogStatus(int status) {
        dialogStatus = status;
    }

    /**
     * Requests a purchase of the given sku through the payment helper.
     *
     * @param sku
     *            The item sku to purchase
     */
    public void requestPurchase(String sku) {
        payment.requestPurchase(sku);
    }

    /**
     * Get NPayCatalog instance
     *
     * @return npaycatalog instance
     */
    public NPayCatalog getNpayCatalog() {
        return npayCatalog;
    }

    /**
     * Get NPayDeviceInfo instance
     *
     * @return npayDeviceInfo instance
     */
    public NPayDeviceInfo getNpayDeviceInfo() {
        return npayDeviceInfo;
    }

    /**
     * Get NPayPurchasePayment instance
     *
     * @return payment instance
     */
    public NPayPurchasePayment getPayment() {
        return payment;
    }
    
    /**
     * Calls method to get countries list information
     */
    public void getCountriesList(){
    	countriesList.getCountriesList();
    }

    /**
     * Checks customer data to determine whether a customer is already
     * registered or not.
     *
     * @return valid a boolean determining whether a customer is registered or
     *         not.
     */
    public boolean hasValidCustomerData() {
        NPayQueryHandler qh = new NPayQueryHandler(baseContext);
        NPayCustomView cv = new NPayCustomView(externalContext, qh);
        userCredentials = new NPayUserCredentials(applicationContext, baseContext, externalContext, subscription, cv);
        return userCredentials.hasValidCredentials();
    }
    
	/**
	 * Request to send pin to obtained msisdn
	 * @param carrierIdentifier carrier identifier code
	 * @param msisdnToValidate full msisdn with country code without spaces or symbols.
	 */
	public void sendPin(String carrierIdentifier, String msisdnToValidate)
	{
		pin.sendPin(msisdnToValidate, carrierIdentifier);
	}
    
	/**
	 * Request to check a pin for obtained msisdn
	 * 
	 * @param idPin Id of the sent pin
	 * @param pin Pin received from sms
	 * @param msisdnToValidate full msisdn with country code without spaces or symbols.
	 * @param carrierIdentifier carrier identifier code
	 */
	public void validatePin(Integer idPin, String pin, String msisdnToValidate, String carrierIdentifier)
	{
		this.pin.validatePin(idPin, pin, msisdnToValidate, carrierIdentifier);
	}
	
	private void getSubscriptionStatus(int iconID) {
		if (hasValidCustomerData()){
			subscription.getSubscriptionStatus();
		}else{
			userCredentials.getExtraCredentials(NPayConstants.HEADERS);
		}		
	}

    /**
     * Method to request subscription status
     *
     */
    public void getSubscriptionStatus(){
    	getSubscriptionStatus(0);
    }

    
}
