package io.npay.hub_subscriptions;

/**
 * Listener used to subscribe a customer and retrieve parameters
 */
public interface OnSubscriptionCreatedListener {
	/**
	 * Subscribe
	 * @param result the created subscription, or null when the request failed
	 */
	public void onSubscriptionCreatedListener(SubscriptionResponse result);
    /**
     * Called when the user presses Cancel on the subscription summary dialog.
     */
    public void onCancel();
}
