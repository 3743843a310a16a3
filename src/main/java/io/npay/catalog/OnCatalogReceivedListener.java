package io.npay.catalog;

import java.util.List;

/**
 * Receives the catalog: responseType 1 for the whole catalog, 2 for the restored purchases.
 */
public interface OnCatalogReceivedListener {
	void OnCatalogReceived(int responseType, List<NPayCatalogItem> result);
}
