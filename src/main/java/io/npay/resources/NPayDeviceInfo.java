/*
 * Reads the app's sdk_key from its manifest and device values from the telephony service. msisdn,
 * country and carrier can be overridden by values saved in private preferences, and a saved value
 * wins over the SIM's. Every getter turns null, a missing permission or a lookup failure into "".
 * The country and carrier lookups are static and take a context, so they work without an instance.
 */
package io.npay.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Device identifiers, the app's sdk_key and the default country and carrier codes. Any value the
 * device withholds is returned as "".
 */
public class NPayDeviceInfo {

	/**
	 * This file holds the msisdn, country_code and id_carrier overrides.
	 */
	private static final String PREFS = "npay_device_info";
	private Context context;

	public NPayDeviceInfo(Context context) {
		this.context = context;
	}

	public String getDeviceInfo() {
		// The result is space-separated name=value pairs, and a value the device withholds shows
		// as empty, e.g. "imei=".
		String info = "sdk_key=" + getSdkKey() + " imei=" + getIMEI() + " imsi=" + getIMSI() + " msisdn=" + getMSISDN()
				+ " country=" + getDefaultCountryCode(context) + " carrier=" + getDefaultCarrierCode(context);
		Log.i("NPAY_DEBUG", info);
		return info;
	}

	/**
	 * The sdk_key meta-data of the app's manifest
	 */
	public String getSdkKey() {
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none; toString also covers values
			// Android stores as numbers.
			Object key = ai.metaData == null ? null : ai.metaData.get("sdk_key");
			return key == null ? "" : key.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getIMEI() {
		try {
			// The catch also covers the SecurityException thrown when the phone-state permission
			// is missing.
			return value(telephony(context).getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	public String getIMSI() {
		try {
			return value(telephony(context).getSubscriberId());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The msisdn stored by setMsisdn, else the SIM's line number
	 */
	public String getMSISDN() {
		// A saved msisdn is returned before the SIM is asked.
		String msisdn = prefs(context).getString("msisdn", "");
		if (msisdn.length() > 0)
			return msisdn;
		try {
			return value(telephony(context).getLine1Number());
		} catch (Exception e) {
			return "";
		}
	}

	public void setMsisdn(String msisdn) {
		// value() stores null as "", which getMSISDN treats as unset, so setMsisdn(null) falls
		// back to the SIM number; commit writes synchronously.
		prefs(context).edit().putString("msisdn", value(msisdn)).commit();
	}

	public void setDefaultCountryCode(String countryCode) {
		prefs(context).edit().putString("country_code", value(countryCode)).commit();
	}

	public void setDefaultCarrierCode(String carrierCode) {
		prefs(context).edit().putString("id_carrier", value(carrierCode)).commit();
	}

	public static String getDefaultCountryCode(Context context) {
		String code = prefs(context).getString("country_code", "");
		if (code.length() > 0)
			return code;
		try {
			// The SIM gives a lower-case ISO code, e.g. "mx" becomes "MX"; a saved code is
			// returned as saved, without upper-casing.
			return value(telephony(context).getSimCountryIso()).toUpperCase();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDefaultCarrierCode(Context context) {
		String code = prefs(context).getString("id_carrier", "");
		if (code.length() > 0)
			return code;
		try {
			// This is the SIM operator's MCC and MNC digits as one string.
			return value(telephony(context).getSimOperator());
		} catch (Exception e) {
			return "";
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}
}
