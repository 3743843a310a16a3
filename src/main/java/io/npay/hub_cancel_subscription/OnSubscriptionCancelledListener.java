package io.npay.hub_cancel_subscription;

public interface OnSubscriptionCancelledListener {
	/**
	 * @param result the cancelled subscription, or null when the cancel failed
	 */
	void onSubscriptionCancelledListener(CancelResponse result);
}
