package io.npay.resources;

import java.util.Locale;

public class NPayInfoHelper {

	/**
	 * Two letter code of the device language, as used in the offline rule keys ("es", "en"...)
	 */
	public static String getSystemLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
