package io.npay.catalog;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Loads the catalog (type "1": sdk_key, imsi, country, carrier, "1") or restores the purchased
 * non-consumables (type "2": sdk_key, imsi, id_customer, country, carrier, "2") into the local
 * storage, then hands the stored items to the listener.
 */
public class NPayAsyncCatalogTask extends AsyncTask<String, String, List<NPayCatalogItem>> {

	private OnCatalogReceivedListener listener;
	private Context context;
	private int responseType;

	public NPayAsyncCatalogTask(OnCatalogReceivedListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected List<NPayCatalogItem> doInBackground(String... params) {
		NPayCatalogStorage storage = new NPayCatalogStorage(context);
		responseType = Integer.parseInt(params[params.length - 1]);
		if (responseType == 2) {
			storage.recoverPurchasedItems(params[2], params[0], params[1], params[3], params[4]);
			return storage.getItemsFromDB(true);
		}
		storage.requestCatalog(params[0], params[1], params[2], params[3]);
		return storage.getItemsFromDB(false);
	}

	@Override
	protected void onPostExecute(List<NPayCatalogItem> items) {
		listener.OnCatalogReceived(responseType, items);
	}
}
