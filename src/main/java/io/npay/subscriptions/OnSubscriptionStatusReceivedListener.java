/*
 * Receives whether the subscription status read as active.
 */
package io.npay.subscriptions;

public interface OnSubscriptionStatusReceivedListener {
	void onSubscriptionStatusReceive(boolean isActive);
}
