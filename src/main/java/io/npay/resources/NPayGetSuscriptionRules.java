/*
 * Downloads the subscription rules off the UI thread and writes them to preferences in one editor.
 * It then reports whether they were stored. Offline messages are saved under one key per rule and
 * language. The commit happens only after every value was read, so a reply missing any required
 * field leaves the earlier rules untouched.
 */
package io.npay.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Fetches the app's subscription rules and stores them in the "susc_preferences" preferences:
 * rules_obtained, expiration_date (ms), allowed_accesses and the offline messages per language.
 */
public class NPayGetSuscriptionRules extends AsyncTask<Void, Void, String> {

	private Context context;
	private OnSubscriptionRulesReceivedListener listener;

	public NPayGetSuscriptionRules(Context context, OnSubscriptionRulesReceivedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		String sdk_key = new NPayDeviceInfo(context).getSdkKey();
		return NPayHttpHelper.executeHttpGet("https://api.billing.example/subscriptions/v1/rules/", "sdk_key=" + sdk_key);
	}

	@Override
	protected void onPostExecute(String result) {
		// The flag becomes true only after a successful commit; the listener hears it on every
		// path.
		boolean stored = false;
		if (!result.equals("")) {
			try {
				JSONObject root = new JSONObject(result);
				if (root.getJSONObject("meta").getInt("code") == 200) {
					JSONObject data = root.getJSONObject("data");
					SharedPreferences.Editor editor = context.getSharedPreferences("susc_preferences", Context.MODE_PRIVATE).edit();
					editor.putInt("rules_obtained", 1);
					editor.putLong("expiration_date", data.getLong("expiration_date"));
					editor.putInt("allowed_accesses", data.getInt("allowed_accesses"));
					// For example, offline_allow {"es":"a","en":"b"} stores offline_allow_msj_es =
					// "a" and offline_allow_msj_en = "b".
					for (String key : new String[] { NPayConstants.OFFLINE_ALLOW_KEY, NPayConstants.OFFLINE_DENY_KEY }) {
						JSONObject messages = data.optJSONObject(key);
						// A missing message object is skipped, and keys stored by earlier runs for
						// it are left in place.
						if (messages == null)
							continue;
						Iterator<String> languages = messages.keys();
						while (languages.hasNext()) {
							String language = languages.next();
							editor.putString(key + "_msj_" + language, messages.getString(language));
						}
					}
					// This is reached only when expiration_date and allowed_accesses parsed;
					// otherwise the exception skips the commit and nothing is written.
					editor.commit();
					stored = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		listener.onRulesReceived(stored);
	}
}
