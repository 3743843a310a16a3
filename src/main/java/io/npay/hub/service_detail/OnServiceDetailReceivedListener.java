/*
 * NPayServiceDetails calls it only with a fully parsed item.
 */
package io.npay.hub.service_detail;

public interface OnServiceDetailReceivedListener {
	void onServiceDetailReceivedListener(ServiceDetailItem result);
}
