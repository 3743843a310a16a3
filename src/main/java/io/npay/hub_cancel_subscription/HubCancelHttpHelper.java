package io.npay.hub_cancel_subscription;

import io.npay.network_resource.NPayHttpHelper;

public class HubCancelHttpHelper {

	/**
	 * Posts the cancel of a subscription; returns the body, or "" when the request fails
	 */
	public static String HttpPostCancel(String url, String client_secret, String id_subscription) {
		return NPayHttpHelper.executeHttpPost(url, "client_secret=" + client_secret, "id_subscription=" + id_subscription);
	}
}
