/*
 * Callbacks for Tigo replies: the exchanged msisdn and country, and customer results.
 */
package io.npay.tigo;

public interface OnNPayTigoAPIResponsesListener {
	void onNPayTigoAPITokenResponseReceived(String msisdn, String countryCode);
	void onNPayTigoAPICustomerResponseReceived(boolean success, String customer_data);
}
