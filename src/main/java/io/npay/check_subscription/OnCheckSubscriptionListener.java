/*
 * Callback receiving the subscription-check JSON text, or null, when the request ends.
 */
package io.npay.check_subscription;

public interface OnCheckSubscriptionListener {
	void onFinishCheckResponse(String result);
}
