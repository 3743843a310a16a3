package io.npay.hub_subscriptions;

import io.npay.network_resource.NPayHttpHelper;

public class HubSubscriptionHttpHelper {

	/**
	 * Posts a new subscription of msisdn to the service; returns the body, or "" when the request
	 * fails
	 */
	public static String HttpPost(String url, String client_secret, String id_service, String keyword, String media, String msisdn) {
		return NPayHttpHelper.executeHttpPost(url, "client_secret=" + client_secret, "id_service=" + id_service,
				"keyword=" + keyword, "media=" + media, "msisdn=" + msisdn);
	}
}
