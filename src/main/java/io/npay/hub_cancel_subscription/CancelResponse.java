package io.npay.hub_cancel_subscription;

import io.npay.hub_subscriptions.SubscriptionResponse;

/**
 * A cancelled hub subscription, as the backend returns it
 */
public class CancelResponse extends SubscriptionResponse {
}
