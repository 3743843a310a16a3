package io.npay.resources;

/**
 * Constants shared by the npay flows: credential processes, dialog buttons, network types,
 * payment models and the offline rule keys.
 */
public class NPayConstants {

	// Credential requests (NPayParseCredentialsJson.setRequestJSon)
	public static final int HEADERS = 1;
	public static final int TIGO_HEADERS = 2;
	public static final int MSISDN = 3;
	public static final int LOG_IN = 4;

	// Dialog buttons (NPayCustomView)
	public static final int EMPTY_BUTTON = 0;
	public static final int ACCEPTANCE_BUTTON = 1;
	public static final int GENERIC_BUTTON = 2;
	public static final int CANCEL_BUTTON = 3;
	public static final int EXIT_BUTTON = 4;

	// Network types (NPayNetworkHelper), any value above 0 is connected
	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	// Payment models
	public static final int ON_DEMAND_MODEL = 1;
	public static final int SUBSCRIPTION_MODEL = 2;

	// Offline subscription rules stored in susc_preferences
	public static final String OFFLINE_ALLOW_KEY = "offline_allow";
	public static final String OFFLINE_DENY_KEY = "offline_deny";

	/**
	 * Terms and conditions page for the given country code
	 */
	public static String getUrlFromCountryCode(String countryCode) {
		return "https://api.billing.example/legal/terms/?country=" + (countryCode == null ? "" : countryCode.toLowerCase());
	}
}
