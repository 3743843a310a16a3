package io.npay.catalog;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.network_resource.NPayHttpHelper;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a local database copy of the product catalog, keyed by SKU, with per-language translations
 * and a purchased flag per item. Rows missing from the latest catalog are kept but marked with
 * status 0.
 */
public class NPayCatalogStorage implements OnCatalogReceivedListener {

	private Context context;
	private NPayQueryHandler dbHandler;
	
	public NPayCatalogStorage (Context context){
		this.context= context;
		this.dbHandler = new NPayQueryHandler(context);
	}
	
	/**
	 * requestCatalog
	 * <p>
	 * Sends the request to the backend to get the catalog of products corresponding to the country and carrier network of 
	 * the device's customer.<br />
	 * </p>
	 * @param sdk_key The key of the seller to identify in the backend.
	 * @param imsi The IMSI number of the SIM card of the customers device.
	 * @param country_code The default country code of the customers SIM card.
	 * @param id_carrier The default network carrier of the customers SIM card.
	 */
	public boolean requestCatalog(final String sdk_key, final String imsi, final String country_code, final String id_carrier){
		
		JSONObject json_response= new JSONObject();
		JSONObject meta = new JSONObject();
		JSONArray consumable = new JSONArray();
		JSONArray nonConsumable = new JSONArray();
				
		String catalog=null;
		// Callers must pass non-null strings. An empty imsi, country_code or id_carrier leaves
		// that parameter out rather than sending it blank.
		String urlParameters= "sdk_key="+sdk_key+
							  (imsi.length()>0 ? "&imsi="+imsi : "")+
							  (country_code.length()>0 ? "&country_code="+country_code : "")+
							  (id_carrier.length()>0 ? "&id_carrier="+id_carrier : "");		
		
		NPayNetworkHelper.c=context;
		// Without connectivity the method returns false before any request, and the stored catalog
		// is left unchanged.
		if(NPayNetworkHelper.getConnectivityStatus()>0){
		
			try{
				catalog = NPayHttpHelper.executeHttpGet("https://api.payments.example/inapp/v1/catalog", urlParameters);
			}
			catch(Exception ex){
				ex.printStackTrace();
				return false;
			}
			
			if(catalog==null) return false;
				
			try {
				
				// Parse the response and put everything into the database
				json_response= new JSONObject(catalog);
				meta=json_response.getJSONObject("meta");
				String code=meta.getString("code");
				
				// The request was successful
				if(code.equals("200")){
					
					List<String> active_sku= new ArrayList<String>();
					consumable = json_response.getJSONObject("data").getJSONArray("consumable");
					nonConsumable = json_response.getJSONObject("data").getJSONArray("non_consumable");
		
					// Update the database with the new data (i_type 0 = consumable, 1 = non-consumable)
					for(int i=0;i<consumable.length();i++){
						jsonToDB(consumable.getJSONObject(i),0, 0);
						// The SKU is read again after jsonToDB, which swallows its own
						// JSONException. An item without "sku" therefore throws here and the outer
						// catch returns false. Earlier items stay written and the status reset
						// below never runs.
						active_sku.add("'"+escapeSql(consumable.getJSONObject(i).getString("sku"))+"'");
					}
					
					for(int i=0;i<nonConsumable.length();i++){
						jsonToDB(nonConsumable.getJSONObject(i),1, 0);
						active_sku.add("'"+escapeSql(nonConsumable.getJSONObject(i).getString("sku"))+"'");
					}
					
					// Update the status of the item that are not present in the new catalog to make them signify an "deleted" item
					dbHandler.update("UPDATE catalog SET status = 0 "+
									 "WHERE sku NOT IN "+active_sku.toString().replace("[", "(").replace("]", ")")+" ;");
					return true;
					
				// There were no items in the catalog
				}else{
					
					final NPayDialogTexts dialogTexts = new NPayDialogTexts();
					// The context given to the constructor must be an Activity here, or the cast
					// throws ClassCastException. The dialog is posted to the UI thread, and the
					// method returns false without waiting for it.
					Activity activity = (Activity)context;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run () {
							NPayCustomView view = new NPayCustomView(NPayCatalogStorage.this.context, null);
							view.alertDialogGeneric(NPayConstants.ACCEPTANCE_BUTTON, dialogTexts.getDialogText("msg_catalog_not_found"), dialogTexts.getDialogText("title_catalog_not_found"), dialogTexts.getDialogText("btn_accept"));
						}
					});					
					return false;
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
		}else
		
		return false;	
		
	}
	
	
	/**
	 * recoverPurchasedItems
	 * <p>
	 * Sends the request to the backend to get the catalog of products that where already purchased by the same user.<br />
	 * The purpose is for the user to recover already purchased non-consumable items.<br />
	 * For this the request needs to include also the user identifier.<br />
	 * With the response from the server the purchases are stored as "purchased" in the local instance of the catalog (database).
	 * </p>
	 * @param id_customer The unique identifier of the anonymous user of the app.
	 * @param sdk_key The key of the seller to identify in the backend.
	 * @param imsi The IMSI number of the SIM card of the customers device.
	 * @param country_code The default country code of the customers SIM card.
	 * @param id_carrier The default network carrier of the customers SIM card.
	 */
	public boolean recoverPurchasedItems(final String id_customer, final String sdk_key, final String imsi, final String country_code, final String id_carrier){

		boolean wasCatalogLoadedPreviously=false;
		
		JSONObject json_response= new JSONObject();
		JSONObject meta = new JSONObject();
		JSONArray purchases = new JSONArray();
		
		String purchased_items=null;
		String urlParameters= "sdk_key="+sdk_key+"&id_customer="+id_customer+
							  (imsi.length()>0 ? "&imsi="+imsi : "")+
							  (country_code.length()>0 ? "&country_code="+country_code : "")+
							  (id_carrier.length()>0 ? "&id_carrier="+id_carrier : "");		
		
		// Download the catalog first if none is stored yet
		if(!isCatalogAvailable()){
			// The restore continues even when this download fails. Restored items are then
			// inserted as new rows by jsonToDB.
			wasCatalogLoadedPreviously=requestCatalog(sdk_key, imsi, country_code, id_carrier);
		}
		
		NPayNetworkHelper.c=context;
		if(NPayNetworkHelper.getConnectivityStatus()>0){
	
			try{
				purchased_items = NPayHttpHelper.executeHttpGet("https://api.payments.example/inapp/v1/transaction/restore", urlParameters);
			}
			catch(Exception ex){
				ex.printStackTrace();
				return false;
			}
			
			if(purchased_items==null) return false;
						
			try{
				
				// Parse the response and put everything into the database
				json_response= new JSONObject(purchased_items);
				meta= json_response.getJSONObject("meta");
				String code=meta.getString("code");
				
				// The request was successful
				if(code.equals("200")){
				
					purchases= json_response.getJSONArray("data");
									
					for(int i=0;i<purchases.length();i++){
						// Every restored purchase is written as a non-consumable (i_type 1) with
						// purchased 1 and status 1, whatever type it had in the catalog.
						jsonToDB(purchases.getJSONObject(i),1, 1);
					}
					return true;				
					
					// There were no purchased items or an error occurred
				}else{
					
					final NPayDialogTexts dialogTexts = new NPayDialogTexts();
					// As in requestCatalog, the context must be an Activity for this cast to
					// succeed.
					Activity activity = (Activity)context;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run () {
							NPayCustomView view = new NPayCustomView(NPayCatalogStorage.this.context, null);
							view.alertDialogGeneric(NPayConstants.ACCEPTANCE_BUTTON, dialogTexts.getDialogText("msg_purchases_not_found"), dialogTexts.getDialogText("title_purchases_not_found"), dialogTexts.getDialogText("btn_accept"));
						}
					});										
					return false;
				}
				
			}catch(JSONException e){
				e.printStackTrace();
				return false;
			}
			
		}else
		return false;	
	}
	
	
	/**
	 * getPurchasedStatus
	 * <p>
	 * Returns the current purchase status of an item defined by the sku.<br />
	 * This method should be used everytime before making a purchase since the purchase status of 
	 * the catalog is reliable.<br />
	 * The purchase status is automatically updated by the class.<br />
	 * </p>
	 * @param sku The unique identifier of the item whose purchase status needs to be verified.
	 * @return Returns the current purchase status retrieved from the database (true = already purchased).
	 */
	public boolean getPurchasedStatus(String sku){
		
		boolean answer=false;
		
		// Verify the purchase status of the requested item
		Cursor response= dbHandler.select("SELECT purchased "+
										  "FROM catalog "+
										  "WHERE sku = '"+escapeSql(sku)+"' "+
										  "LIMIT 1;");
		
		// No row for the SKU yields false. Only a stored value of exactly 1 counts as purchased.
		if(response!=null && response.getCount()>0){
			response.moveToFirst();
			answer=response.getInt(0)==1;
		}
		response.close();
			
		return answer;
	}
	
	
	
	/**
	 * updatePurchaseStatus
	 * <p>
	 * Sets an item as purchased every time a purchase of an item is confirmed successfully by the server after the NPayTransactionValidator was called.<br />
	 * </p>
	 * @param sku
	 * @return Returns true to signaize the item was successfully set as purchased.
	 */
	public boolean updatePurchaseStatus(String sku){
		
		boolean answer=false;
		
		// Update the database field "purchased" to 1 meaning the item was already purchased
		dbHandler.update("UPDATE catalog "+
						 "SET purchased = 1 "+
						 "WHERE sku = '"+escapeSql(sku)+"';");
		
		// Reading the flag back makes the result false when no catalog row has this SKU, since the
		// UPDATE then matches nothing.
		answer=getPurchasedStatus(sku);
		return answer;
	}
	
	
	/**
	 * Returns a new empty NPayCatalogItem, never null, when the SKU is unknown or its row has
	 * status 0. Translations are set only when a row is found.
	 */
	public NPayCatalogItem getItemBySku(String sku){
		
		NPayCatalogItem current = new NPayCatalogItem();
		
		Cursor cursor_catalog= dbHandler.select("SELECT id_item, sku, country_code, base_price, base_currency_code, "+
												"id_carrier,id_rate, amount,currency_code,i_type,purchased "+
												"FROM catalog "+
												"WHERE status = 1 AND sku = '"+escapeSql(sku)+"'"+
												"LIMIT 1;");
			
		if(cursor_catalog!=null && cursor_catalog.getCount()>0){
			
			cursor_catalog.moveToFirst();
			current = cursorToItem(cursor_catalog);
			cursor_catalog.close();		
						
			List<NPayTranslation> translations = new ArrayList<NPayTranslation>();
			Cursor cursor_translations= dbHandler.select("SELECT language_code, name, description "+
														 "FROM catalog_translations "+
														 "WHERE sku = '"+escapeSql(sku)+"';");
			
			if(cursor_translations!=null && cursor_translations.getCount()>0){
				
				cursor_translations.moveToFirst();
				while(!cursor_translations.isAfterLast()){
					translations.add(cursorToTranslation(cursor_translations));
					cursor_translations.moveToNext();
				}			
			}
			cursor_translations.close();
			
			current.setTranslations(translations);
			
		}else
			cursor_catalog.close();
		
		
		return current;		
	}


	
	/**
	 * getItemsFromDB
	 * <p>
	 * Returns a list of NPayCatalogItem objects read from the database, based on the parameter onlyPurchased.<br />
	 * If the value is true, only the purchased non-consumable items are returned to restore purchases.<br />
	 * If false all active items of the catalog are returned.
	 * @param onlyPurchased Whether only the purchased non-consumable items are requested.
	 * @return The list of available items.
	 */
	
	public List<NPayCatalogItem> getItemsFromDB(boolean onlyPurchased){
		
		List<NPayCatalogItem> catalog = new ArrayList<NPayCatalogItem>();
		String query = "SELECT id_item, sku, country_code, base_price, base_currency_code, "+
				       "id_carrier,id_rate, amount,currency_code,i_type,purchased "+
				       "FROM catalog ";
		
		// Answer for a purchase restore recovery request
		if(onlyPurchased){
			// A restore ignores status, so purchased non-consumables stay listed after a refresh
			// marks them deleted.
			query = query+"WHERE purchased = 1 AND " +
						  "i_type = 1";
		}
		// Answer for a traditional opening of the catalog
		else{
			query = query+"WHERE status = 1";
		}
		
		Cursor cursor_catalog= dbHandler.select(query);
		
		if(cursor_catalog!=null && cursor_catalog.getCount()>0){
			
			cursor_catalog.moveToFirst();	
			while(!cursor_catalog.isAfterLast()){
				
				NPayCatalogItem current = cursorToItem(cursor_catalog);
						
				// One translation query runs per catalog row.
				Cursor cursor_translations= dbHandler.select("SELECT language_code, name, description "+
															 "FROM catalog_translations "+
															 "WHERE sku = '"+escapeSql(current.getSku())+"';");
				List<NPayTranslation> translations = new ArrayList<NPayTranslation>();
				
				if(cursor_translations!=null && cursor_translations.getCount()>0){
					
					cursor_translations.moveToFirst();
					while(!cursor_translations.isAfterLast()){
						translations.add(cursorToTranslation(cursor_translations));
						cursor_translations.moveToNext();
					}			
				}
				cursor_translations.close();
				
				current.setTranslations(translations);
				catalog.add(current);	
				cursor_catalog.moveToNext();
			}
			cursor_catalog.close();
			
		}else
		cursor_catalog.close();
		
		return catalog;				
	}
		
	
	
	/**
	 * updateDefaultCode
	 * <p>
	 * Changes the user's country_code and id_carrier default values and requests the catalog again.
	 * @param country_code The new default country value.
	 * @param id_carrier The new default carrier value.
	 */
	public void updateDefaultCode (String country_code, String id_carrier){
		
		new NPayDeviceInfo(context).setDefaultCountryCode(country_code);
		new NPayDeviceInfo(context).setDefaultCarrierCode(id_carrier);

		// Unlike updateDefaultCodes, this also starts a new catalog request with this object as
		// the listener.
		NPayCatalog c = new NPayCatalog(context, NPayCatalogStorage.this);
		c.getCatalog();		
	}

	
	public void updateDefaultCodes (String country_code, String id_carrier){
		
		new NPayDeviceInfo(context).setDefaultCountryCode(country_code);
		new NPayDeviceInfo(context).setDefaultCarrierCode(id_carrier);
	}
	
	
	
	/**
	 * isCatalogAvailable
	 * <p>
	 * Verifies whether a catalog has been downloaded or not.<br />
	 * @return <b>True</b> If the catalog was downloaded or <b>False</b> if it is unavailable
	 * 
	 */
	public boolean isCatalogAvailable() {
		
		// Rows marked deleted (status 0) also count, so a catalog whose items were all removed
		// still reads as available.
		Cursor cursor = dbHandler.select("SELECT sku FROM catalog;");
			
		if(cursor.getCount()>0){
			cursor.close();
			return true;
		}
		
		cursor.close();
		return false;		
	}
	
	
	
	/**
	 * Column indexes follow the SELECT order shared by getItemBySku and getItemsFromDB. Changing
	 * either column list means changing these indexes.
	 */
	private NPayCatalogItem cursorToItem (Cursor cursor){
		
		NPayCatalogItem current = new NPayCatalogItem();
		       	
        current.setId_item(cursor.getString(0));
        current.setSku(cursor.getString(1));
        current.setCountry_code(cursor.getString(2));
        current.setBase_price(cursor.getInt(3));
        current.setBase_currency_code(cursor.getString(4));
        current.setId_carrier(cursor.getString(5));
        current.setId_rate(cursor.getString(6));
        current.setAmount(cursor.getDouble(7));
        current.setCurrency_code(cursor.getString(8));
        current.setI_type(cursor.getInt(9));
        current.setPurchased(cursor.getInt(10));
        
        return current;
	}
	
	
	
	/**
	 * cursorToTranslation
	 * <p>
	 * Converts a Cursor in ResultSet format to an NPayTranslation object.<br />
	 * 
	 * @param cursor The Cursor object containing the String values for the language_code, name and description.<br />
	 * @return The corresponding NPayTranslation object containing all necessary data.<br />
	 */
	private NPayTranslation cursorToTranslation (Cursor cursor){
		return new NPayTranslation(cursor.getString(0), cursor.getString(1), cursor.getString(2));
	}
	
	
	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String escapeSql (String value){
		// For example, it's becomes it''s. Every string value placed in this class's SQL passes
		// through here, while numbers go through getInt or numericLiteral.
		return value==null ? null : value.replace("'", "''");
	}
	
	
	// Renders a numeric value as a plain SQL number literal
	private static String numericLiteral (String value) throws JSONException {
		// toPlainString keeps the literal free of exponent notation, so "1E+2" becomes "100" and "
		// 9.90 " becomes "9.90". Anything unparseable is rethrown as JSONException, so jsonToDB
		// skips the item instead of building the statement.
		try {
			return new BigDecimal(value.trim()).toPlainString();
		} catch (NumberFormatException e) {
			throw new JSONException("Not a number: "+value);
		}
	}
	
	
	/**
	 * Converts an item as a JSONObject to the corresponding database entries (catalog and translations),
	 * updating existing rows or inserting new ones.<br />
	 * 
	 * @param object The current object from the JSONArray written in JSONObject format, containing the specific data of the item received.
	 * @param iType The type of the item being entered (0=consumable | 1=non-consumable).
	 * @param wasPurchased The purchase status stored for the item (1=purchased | 0=not purchased).
	 */
	private void jsonToDB (JSONObject object, int iType, int wasPurchased){

		String insert="";
		String update="";
		
		try {			
			
			// All required keys are read before the first query. An item missing sku, id_item,
			// billing or details is skipped by the catch below with nothing written.
			String current_sku= object.getString("sku");
			String current_id= object.getString("id_item");
			
			JSONObject billing = object.getJSONObject("billing");
			JSONArray details = object.getJSONArray("details");
			
			Cursor existing_item = dbHandler.select("SELECT sku "+
					                                "FROM catalog "+
					                                "WHERE sku = '"+escapeSql(current_sku)+"' "+
						                            "LIMIT 1;");
			
			// If item exists in database (UPDATE)
			if(existing_item!=null && existing_item.getCount()>0){
				existing_item.close();
				
				// Both catalog refreshes and restores reach this update. A refresh passes 0, so a
				// non-consumable keeps the purchased flag it already has.
				update="UPDATE catalog "+
						"SET id_item = '"+escapeSql(current_id)+"', "+
						"country_code = '"+escapeSql(billing.getString("country_code"))+"', "+
						"base_price = "+billing.getInt("base_price")+", "+
						"base_currency_code = '"+escapeSql(billing.getString("base_currency_code"))+"', "+
						"id_carrier = '"+escapeSql(billing.getString("id_carrier"))+"', "+
						"id_rate = '"+escapeSql(billing.getString("id_rate"))+"', "+
						"amount = "+numericLiteral(billing.getString("amount"))+", "+
						"currency_code = '"+escapeSql(billing.getString("currency_code"))+"', "+
						"i_type = "+iType+", "+
						"purchased="+(iType==1 ? "MAX(purchased, "+wasPurchased+")" : wasPurchased)+", "+
						"status = 1 "+
						"WHERE sku = '"+escapeSql(current_sku)+"';";
				
				dbHandler.update(update);
				
			}else{
				
				// If item does not exists in database (INSERT)
				existing_item.close();
				insert="INSERT INTO catalog "+
						"(id_item, sku, country_code, base_price, base_currency_code, "+
						"id_carrier, id_rate, amount, currency_code, i_type, purchased) "+
						"VALUES ('"+escapeSql(current_id)+"', "+"'"+escapeSql(current_sku)+"', "+"'"+escapeSql(billing.getString("country_code"))+"', "+billing.getInt("base_price")+", "+"'"+escapeSql(billing.getString("base_currency_code"))+"', "+
						"'"+escapeSql(billing.getString("id_carrier"))+"', "+"'"+escapeSql(billing.getString("id_rate"))+"', "+numericLiteral(billing.getString("amount"))+", "+"'"+escapeSql(billing.getString("currency_code"))+"',"+iType+","+wasPurchased+");";
				
				dbHandler.insert(insert);				
			}
			
			// The item translations need to be handled too for both INSERT and UPDATE of each current item
			for(int i=0;i<details.length();i++){
				
				JSONObject translation = details.getJSONObject(i);
				
				Cursor existing_translations = dbHandler.select("SELECT sku "+
		                                				   		"FROM catalog_translations "+
						                                   		"WHERE sku = '"+escapeSql(current_sku)+"' "+
						                                   		"AND language_code = '"+escapeSql(translation.getString("language_code"))+"' "+
						                                   		"LIMIT 1;");
								
				// If item's translation exists in database (UPDATE)
				if(existing_translations!=null && existing_translations.getCount()>0){
					
					existing_translations.close();
					
					update="UPDATE catalog_translations "+
							"SET name = '"+escapeSql(translation.getString("name"))+"', "+
							"description = '"+escapeSql(translation.getString("description"))+"' "+
							"WHERE sku = '"+escapeSql(current_sku)+"' "+
							"AND language_code = '"+escapeSql(translation.getString("language_code"))+"';";
					
					dbHandler.update(update);					
					
				}else{
					
					// If item's translation does not exists in database (INSERT)
					existing_translations.close();
					insert="INSERT INTO catalog_translations "+
							"(sku, language_code, name, description) "+
							"VALUES ('"+escapeSql(current_sku)+"', "+"'"+escapeSql(translation.getString("language_code"))+"', "+"'"+escapeSql(translation.getString("name"))+"', "+"'"+escapeSql(translation.getString("description"))+"');";
					
					dbHandler.insert(insert);
				}	
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}


	@Override
	public void OnCatalogReceived(int responseType, List<NPayCatalogItem> result) {
		
	}
	
}
