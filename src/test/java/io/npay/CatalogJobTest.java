/*
 * Launches the example app and waits until its activity holds a catalog, then checks the parsed
 * items and their formatted prices. A second test swaps in an sdk_key the test server does not
 * know and waits for the catalog-not-found alert.
 */
package io.npay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.npay.catalog.NPayCatalog;
import io.npay.custom_view.NPayDialogTexts;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The example app's catalog request
 */
public class CatalogJobTest extends JobTestBase {

	@Test
	public void catalogArrivesInTheExampleApp() throws Exception {
		launch();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// waitFor polls this until the catalog callback has filled the field.
				return activity.catalog != null;
			}
		});
		assertEquals(1, activity.catalogType);
		assertEquals(2, activity.catalog.size());
		NPayCatalog catalog = activity.npay.getNpayCatalog();
		assertEquals("Premium", catalog.getItemInfo("premium").getName());
		// Prices are formatted with two decimals and the currency code, e.g. 49 becomes "49.00
		// MXN".
		assertEquals("49.00 MXN", catalog.getItemInfo("premium").getformattedLocalPrice());
		assertEquals("15.50 MXN", catalog.getItemInfo("coins_100").getformattedLocalPrice());
		assertFalse(catalog.isPurchased("premium"));
	}

	@Test
	public void unknownAppGetsTheCatalogNotFoundDialog() throws Exception {
		// The key is set before launch so the very first catalog request carries it.
		setSdkKey("unknown-key");
		launch();
		waitForAlert(new NPayDialogTexts().getDialogText("title_catalog_not_found"));
	}
}
