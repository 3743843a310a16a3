package com.naranya.smo;

/**
 * Stand-in for the maker's silent-MO SDK, which is outside code and not available here. It holds
 * the device token that the SDK would register; none is registered on this machine, so the token
 * is "".
 */
public class SilentMo {

	private static SilentMo instance;
	private String deviceToken = "";

	public static synchronized SilentMo getInstance() {
		if (instance == null)
			instance = new SilentMo();
		return instance;
	}

	public String getDeviceToken() {
		return deviceToken;
	}
}
