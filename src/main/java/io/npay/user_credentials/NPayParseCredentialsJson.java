package io.npay.user_credentials;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.naranya.smo.SilentMo;

import io.npay.catalog.NPayCatalog;
import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.NPayCatalogStorage;
import io.npay.catalog.OnCatalogReceivedListener;
import io.npay.check_subscription.HubCheckSubscription;
import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogUserData;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.hub_subscriptions.HubSubscriptions;
import io.npay.purchase_payment.NPayPurchasePayment;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;
import io.npay.subscriptions.NPaySubscription;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds credential request URLs for the web view and parses the JSON it returns. It stores the
 * result in user_credentials row 1, then resumes the waiting process handler.
 */
public class NPayParseCredentialsJson implements OnCatalogReceivedListener {
	
	private Context context;
	private NPayQueryHandler qh;
	private NPayCustomView cv;
	private NPayProcessHandler processHandler;
	private NPayDeviceInfo deviceInfo;
 
 
public NPayParseCredentialsJson (Context contextWebView, NPayQueryHandler _qh, NPayProcessHandler _processHandler, NPayCustomView _cv) {
		
		context = contextWebView;
		qh = _qh;
		processHandler = _processHandler;		
		deviceInfo = new NPayDeviceInfo(context);
		cv = _cv;		
	}

/**
 * This constructor leaves processHandler and cv null. Instances made with it can use only methods
 * that touch neither of them, such as setCredentials.
 */
public NPayParseCredentialsJson (Context contextWebView) {
	context = contextWebView;
	qh = new NPayQueryHandler(context);
	deviceInfo = new NPayDeviceInfo(context);
}

/**
 * process selects the endpoint. Any value other than the four constants sends no request.
 */
public void setRequestJSon (int process){
	
	String sh_sdk_key = deviceInfo.getSdkKey();
	String sh_imei = deviceInfo.getIMEI();
	String sh_imsi = deviceInfo.getIMSI();	
	String sh_msisdn = deviceInfo.getMSISDN();
			
	// Reads only row id 1, the single row that addCredentialsDBOnly writes.
	Cursor extraCredentials = qh.select("SELECT msisdn, uuid, registered FROM user_credentials WHERE id = 1");		
	
	if (process == NPayConstants.MSISDN){		
		if (extraCredentials.getCount()<1 ) {
			extraCredentials.close();			
			///Caso 1: No se encuentra el imsi en sqlite, registrar datos de usuario			
			cv.webview("https://api.billing.example/inapp/v1/customer/msisdn/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + "" +"&uuid="+"" , 100, this);		
		}		
		else if (extraCredentials.getCount()>0 && sh_msisdn.length()<1){
			// Only the uuid from column 1 is sent. The msisdn parameter is empty in every request
			// to this endpoint.
			String uuid = extraCredentials.getString(1);
			extraCredentials.close();
			///Caso 2: El usuario en sqlite tiene asignado un uuid, entonces solicitar msisdn			
			cv.webview("https://api.billing.example/inapp/v1/customer/msisdn/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + "" +"&uuid="+uuid , 100, this);
		}		
		else{		
			///Caso 3: El usuario ya se le ha asignado un UUID y un MSISDN, autorización directa	
			extraCredentials.close();
			cv.webview("https://api.billing.example/inapp/v1/customer/msisdn/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + "" +"&uuid="+"" , 100, this);
		}
	}
	
	if (process == NPayConstants.LOG_IN){		
		if (extraCredentials.getCount()<1 ) {
			extraCredentials.close();
			///Caso 1: No se encuentra el user en sqlite, registrar datos de usuario la primera vez			
			cv.webview("https://api.billing.example/inapp/v1/customer/login/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + ""+"&uuid="+"" , 101, this);		
		}
		else{
			String msisdn = extraCredentials.getString(0);
			String uuid = extraCredentials.getString(1);
			extraCredentials.close();		
			///Caso 2: Ya se encuentra registrado tiene asociado msisdn y uuid a la base de datos. Autorizacion
			cv.webview("https://api.billing.example/inapp/v1/customer/login/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + msisdn +"&uuid="+uuid , 101, this);
		}
	}
	
	if (process == NPayConstants.HEADERS){
		if (extraCredentials.getCount()<1 ) {
			extraCredentials.close();
			///Caso 1: No se encuentra el imsi en sqlite, registrar datos de usuario
			///	Caso donde tecnicamente no deberia suceder.			
			cv.webview("https://api.billing.example/inapp/v1/customer/headers/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + ""+"&uuid="+"" + "&token=" + SilentMo.getInstance().getDeviceToken(), 100, this);		
			Log.i("NPAY_HEADERS_1","https://api.billing.example/inapp/v1/customer/headers/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + ""+"&uuid="+"");
		}		
		else if (extraCredentials.getCount()>0 && sh_msisdn.length()<1){
			String uuid = extraCredentials.getString(1);
			extraCredentials.close();
			///Caso 2: El usuario en sqlite tiene asignado un uuid, entonces solicitar msisdn			
			cv.webview("https://api.billing.example/inapp/v1/customer/headers/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + ""+"&uuid="+uuid + "&token=" + SilentMo.getInstance().getDeviceToken(), 100, this);
			Log.i("NPAY_HEADERS_2","https://api.billing.example/inapp/v1/customer/headers/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + ""+"&uuid="+uuid);
			
		}		
		else{		
			///Caso 3: El usuario ya se le ha asignado un UUID y un MSISDN, autorización directa	
			extraCredentials.close();
			cv.webview("https://api.billing.example/inapp/v1/customer/headers/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + ""+"&uuid="+"" + "&token=" + SilentMo.getInstance().getDeviceToken(), 100, this);
			Log.i("NPAY_HEADERS_3","https://api.billing.example/inapp/v1/customer/headers/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + ""+"&uuid="+"");
		}
	}
	
	if (process == NPayConstants.TIGO_HEADERS){		
		if (extraCredentials.getCount()<1 ) {
			extraCredentials.close();
			///Caso 1: No se encuentra el imsi en sqlite, registrar datos de usuario			
			cv.webview("https://api.billing.example/inapp/v1/customer/tigo_headers/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + "" +"&uuid="+"" , 100, this);		
		}		
		else if (extraCredentials.getCount()>0 && sh_msisdn.length()<1){
			String uuid = extraCredentials.getString(1);
			extraCredentials.close();
			///Caso 2: El usuario en sqlite tiene asignado un uuid, entonces solicitar msisdn			
			cv.webview("https://api.billing.example/inapp/v1/customer/tigo_headers/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + "" +"&uuid="+uuid , 100, this);
		}		
		else{		
			///Caso 3: El usuario ya se le ha asignado un UUID y un MSISDN, autorización directa	
			extraCredentials.close();
			cv.webview("https://api.billing.example/inapp/v1/customer/tigo_headers/" + "?sdk_key=" + sh_sdk_key+ "&imsi=" + sh_imsi+ "&imei=" + sh_imei+ "&msisdn=" + "" +"&uuid="+"" , 100, this);
		}
	}
}

/**
 * jsonResponse is the web view's JSON body. Code "200" stores credentials and resumes the handler.
 * Any other code opens the user-data dialog for the handler's type. Null and a parse error report
 * paymentAction(false).
 */
public void send (String jsonResponse){
	JSONObject jsonRoot = new JSONObject();
	JSONObject jsonMeta = new JSONObject();		
	JSONObject jsonData = new JSONObject();
	
	try {
		if (jsonResponse!= null){			
			jsonRoot = new JSONObject(jsonResponse);		
			jsonMeta = jsonRoot.getJSONObject("meta");
			// meta.code is read as a string and must equal "200" exactly.
			String code = jsonMeta.getString("code");
			
			if (code.equals("200")){			
				jsonData = jsonRoot.getJSONObject("data");
				///CREDENCIALES DE USUARIO
				String msisdn = jsonData.getString("msisdn");
				String token_mobile = jsonData.getString("mobile_account_token");
				String id_user_npay = jsonData.getString("id_customer");
				String uuid = jsonData.getString("uuid");
				String country_code = jsonData.getString("country_code");
				String id_carrier = jsonData.getString("id_carrier");
				String register = jsonData.getString("register");
				
				// Stored before the handler resumes, because the resumed flow reads them back. For
				// example, checkSubscription reads msisdn from user_credentials.
				setCredentials(msisdn, token_mobile, id_user_npay, uuid, country_code, id_carrier, register);
				cv.CancelDialog();
				cv.dismissProgressDialog();
				// Types are tested in order, so the first match wins. The purchase flow loads the
				// catalog first, and paymentAction(true) is sent from OnCatalogReceived.
				if(processHandler instanceof NPayPurchasePayment){
					Log.i("NPAY_DEBUG","Es instancia de NPayPurchasePayment.");
                    NPayCatalog c = new NPayCatalog(context, this);
                    c.getCatalog();
				}		
				else if (processHandler instanceof NPaySubscription) {
					Log.i("NPAY_DEBUG","Es instancia de NPaySubscription.");
					processHandler.getSubscriptionStatus();
				}
				else if(processHandler instanceof HubCheckSubscription){
					Log.i("NPAY_DEBUG","Es instancia de HubCheckSubscription.");
					processHandler.getParameters();
				}
				else if(processHandler instanceof HubSubscriptions){
					Log.i("NPAY_DEBUG","Es instancia de HubSubscriptions");
					processHandler.getParameters();
				}
				else if(processHandler instanceof NPayCatalog){
					Log.i("NPAY_DEBUG","Es instancia de NPayCatalog");
					processHandler.getParameters();
				}
				else {
					Log.i("NPAY_DEBUG","NADA INSTANCIA");
				}
			}			
			else{
				Log.i("NPAY_DEBUG","Existe el Json, code:" + code);
				cv.dismissProgressDialog();
				cv.CancelDialog();
				if(processHandler instanceof NPayPurchasePayment){
					Log.i("NPAY_DEBUG","Es instancia de NPayPurchasePayment.");
					 new NPayDialogUserData(context, context, 0, NPayConstants.ON_DEMAND_MODEL, processHandler);
				}
				else if (processHandler instanceof NPaySubscription) {
					Log.i("NPAY_DEBUG","Es instancia de NPaySubscription.");
					 new NPayDialogUserData(context, context, 0, NPayConstants.SUBSCRIPTION_MODEL, (NPaySubscription) processHandler);
				}
				else if(processHandler instanceof HubCheckSubscription){
					new NPayDialogUserData(context, context, 0, NPayConstants.SUBSCRIPTION_MODEL, processHandler, true);
				Log.i("NPAY_DEBUG","fALLA LECTURA HubCheckSubscription");
				}
				else if(processHandler instanceof HubSubscriptions){
					new NPayDialogUserData(context, context, 0, NPayConstants.SUBSCRIPTION_MODEL, processHandler, true); 
					Log.i("NPAY_DEBUG","fALLA LECTURA HubSubscriptions");
				}
				else if(processHandler instanceof NPayCatalog){
					new NPayDialogUserData(context, context, 0, NPayConstants.SUBSCRIPTION_MODEL, processHandler, 1);
					Log.i("NPAY_DEBUG", "fALLA LECTURA NPayCatalog");
				}
				else {
					Log.i("NPAY_RESP", "No es instancia de nada.");
				}
			}
		}
		else {
			Log.i("NPAY_RESP", "No existe el Json.");
			cv.CancelDialog();
			processHandler.paymentAction(false);
		}
	} catch (JSONException e) {
		cv.CancelDialog();
		e.printStackTrace();
		processHandler.paymentAction(false);
	}		
}

public void setCredentials(String msisdn, String token_mobile, String id_user_npay, String uuid, String country_code, String id_carrier, String register){  
	
	addCredentialsDBOnly(msisdn, token_mobile, id_user_npay, uuid, country_code, id_carrier, register);
	
	// The default codes are overwritten only when both the country and the carrier are non-empty.
	if (country_code.length()>0 && id_carrier.length()>0){//Cuando se asignan códigos de país y operador por default
		NPayCatalogStorage cs = new NPayCatalogStorage(context);
		
		cs.updateDefaultCodes(country_code, id_carrier);
	}
}

// Escapes single quotes so a value can sit inside a quoted SQL literal
private static String sqlValue(String value) {
	return value == null ? null : value.replace("'", "''");
}

/**
 * Writes only row id 1. The first response inserts it, and later responses update it.
 */
private void addCredentialsDBOnly(String msisdn, String token_mobile, String id_user_npay,
		String uuid, String country_code, String id_carrier, String register) {
	String sh_sdk_key = deviceInfo.getSdkKey();
	String sh_imei = deviceInfo.getIMEI();
	String sh_imsi = deviceInfo.getIMSI();
	
	String registered;
	// The row counts as registered only with a non-empty uuid and register equal to "1".
	if (uuid.length()>0 && register.equals("1")){
		registered = "1";
	} else {registered = "0";}		
	
	Cursor findMsisdn = qh.select("SELECT msisdn from user_credentials WHERE id = 1");
	if (findMsisdn.getCount()<1){
		
		findMsisdn.close();
		
		//Registra la primera vez los datos del usuario
		qh.insert("INSERT INTO user_credentials (sdk_key, imei, imsi, msisdn, id_user_npay, token_mobile, uuid, registered)" + 
				" VALUES('"+sqlValue(sh_sdk_key)+"', '"+sqlValue(sh_imei)+"',"
				+ "'"+sqlValue(sh_imsi)+"',"
				+ "'"+sqlValue(msisdn)+"',"
				+ "'"+sqlValue(id_user_npay)+"', '"+sqlValue(token_mobile)+"', '"+sqlValue(uuid)+"', '"+registered+"')");
	}
	else{
		if(findMsisdn.getCount()==1 && msisdn.length()>0 && findMsisdn.getString(0)!=msisdn){
			
			findMsisdn.close();
			///Actualiza el MSISDN, id_user_npay y tken_mobile pero el usuario ya estaba registrado con uuid.
			qh.update("UPDATE user_credentials SET msisdn = '"+sqlValue(msisdn)+"', id_user_npay = '"+sqlValue(id_user_npay)+"', token_mobile = '"+sqlValue(token_mobile)+"' WHERE id = 1");
		}
		else findMsisdn.close();
	}		
	// When register is "1", id_user_npay, uuid and registered are rewritten, even on a row that
	// was just inserted.
	if(register.equals("1")){		
		qh.update("UPDATE user_credentials SET id_user_npay = '"+sqlValue(id_user_npay)+"', uuid = '"+sqlValue(uuid) +"', registered = '"+ registered+"' WHERE id = 1");			
	}
	// The device info msisdn is updated even when the new value is empty.
	deviceInfo.setMsisdn(msisdn);
}

@Override
public void OnCatalogReceived(int responseType, List<NPayCatalogItem> items) {
	// Reached after the catalog loads for the purchase flow. An empty catalog reports false.
	processHandler.paymentAction(!items.isEmpty());
	
}
	
}
