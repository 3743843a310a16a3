/*
 * Checks that getPurchasedNonConsumableItems brings back an item bought from another device.
 * launchWithPurchase buys premium at the server, launches, keeps the catalog object and clears
 * activity.catalog, so waitForCatalog(2) can only match the restore response. The tests differ in
 * what the device knows of the customer: the full stored record, only its msisdn, or nothing. The
 * last two cases go through the register alert and the credentials page.
 */
package io.npay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import io.npay.catalog.NPayCatalog;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.resources.NPayDeviceInfo;
import io.npay.user_credentials.NPayUserCredentials;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Restoring the purchased non-consumables
 */
public class RestoreJobTest extends JobTestBase {

	private NPayCatalog catalog;

	private void launchWithPurchase(JSONObject customer) throws Exception {
		buyAtStandIn(customer, "premium");
		launch();
		waitForCatalog(1);
		catalog = activity.npay.getNpayCatalog();
		activity.catalog = null;
	}

	private void assertRestored() throws Exception {
		waitForCatalog(2);
		assertEquals(1, activity.catalog.size());
		assertEquals("premium", activity.catalog.get(0).getSku());
		assertTrue(catalog.isPurchased("premium"));
	}

	@Test
	public void storedCustomerGetsPurchasedItems() throws Exception {
		JSONObject customer = registerAtStandIn("5512345678");
		launchWithPurchase(customer);
		storeCustomer(customer);
		catalog.getPurchasedNonConsumableItems();
		assertRestored();
		// a catalog refresh keeps the restored purchase
		catalog.getCatalog();
		// Type 1 is the plain catalog response, and the purchased flag must survive it.
		waitForCatalog(1);
		assertTrue(catalog.isPurchased("premium"));
	}

	@Test
	public void unregisteredCustomerLogsInThenRestores() throws Exception {
		launchWithPurchase(registerAtStandIn("5512345678"));
		// the row that NPayUserCredentials writes for a device that knows its msisdn
		new NPayDeviceInfo(activity).setMsisdn("5512345678");
		new NPayUserCredentials(activity, activity).getSdkKey();
		catalog.getPurchasedNonConsumableItems();
		waitForAlert(new NPayDialogTexts().getDialogText("title_register"));
		// The neutral button of the register alert starts the credentials flow.
		click(alert(), DialogInterface.BUTTON_NEUTRAL);
		browseCredentialsPage();
		assertRestored();
	}

	@Test
	public void unknownCustomerRestoresAfterPin() throws Exception {
		launchWithPurchase(registerAtStandIn("5512345678"));
		catalog.getPurchasedNonConsumableItems();
		waitForAlert(new NPayDialogTexts().getDialogText("title_register"));
		click(alert(), DialogInterface.BUTTON_NEUTRAL);
		browseCredentialsPage();
		enterPhoneAndPin("5512345678");
		assertRestored();
	}
}
