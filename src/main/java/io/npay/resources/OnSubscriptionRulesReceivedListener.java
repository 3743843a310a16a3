/*
 * Receives true only when the subscription rules were stored.
 */
package io.npay.resources;

public interface OnSubscriptionRulesReceivedListener {
	void onRulesReceived(boolean result);
}
