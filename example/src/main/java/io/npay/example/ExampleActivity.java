/*
 * Example host activity: on creation it builds an NPay for itself and requests the catalog. Its
 * three listener callbacks then keep the last catalog, purchase result or cancellation in public
 * fields and print them to standard output.
 */
package io.npay.example;

import android.app.Activity;
import android.os.Bundle;

import io.npay.activity.NPay;
import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.OnCatalogReceivedListener;
import io.npay.purchase_payment.NPayResponseData;
import io.npay.purchase_payment.OnPurchaseDataListener;

import java.util.List;

/**
 * The host app's part: creates NPay, asks for the catalog and prints what its listeners receive.
 */
public class ExampleActivity extends Activity implements OnCatalogReceivedListener, OnPurchaseDataListener {

	public NPay npay;
	public int catalogType;
	public List<NPayCatalogItem> catalog;
	public NPayResponseData purchase;
	public boolean cancelled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		npay = new NPay(this);
		npay.getNpayCatalog().getCatalog();
	}

	@Override
	public void OnCatalogReceived(int responseType, List<NPayCatalogItem> result) {
		// The type is stored next to the items so that a reader of these fields can tell which
		// list catalog holds: 1 for the whole catalog, 2 for restored purchases.
		catalogType = responseType;
		catalog = result;
		for (NPayCatalogItem item : result)
			System.out.println("catalog " + responseType + ": " + item.getSku() + " " + item.getName() + " " + item.getformattedLocalPrice());
	}

	@Override
	public void onPurchaseDataReceive(NPayResponseData data) {
		purchase = data;
		System.out.println("purchase: " + data.getSku() + " " + data.getStatus() + " " + data.getId_trx());
	}

	@Override
	public void onCancel() {
		cancelled = true;
		System.out.println("purchase cancelled");
	}
}
