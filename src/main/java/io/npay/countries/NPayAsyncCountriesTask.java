/*
 * Fetches the country list in the background and turns the JSON reply into NPayCountry objects,
 * each with its NPayCarrier list. The result goes to OnCountriesReceivedListener on the UI thread.
 * The listener gets null for an empty reply or any parsing failure, and an empty list when
 * meta.code is not 200.
 */
package io.npay.countries;

import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NPayAsyncCountriesTask extends
AsyncTask<String, String, String> {

	/**
	 * Holds meta.code from the last parsed reply and stays 0 until onPostExecute parses one.
	 */
	public int response_code;


	private OnCountriesReceivedListener onCountriesReceivedListener;

	//Constructor.
	public NPayAsyncCountriesTask(OnCountriesReceivedListener listener){
		this.onCountriesReceivedListener = listener;
	}

	@Override
	protected String doInBackground(String... params) {

		//First parameter should be URL
		String response = "";
		String[] tmp = new String[2];
		String url = params[0];
		ArrayList<NameValuePair> posts = new ArrayList<NameValuePair>(
				params.length - 1);
		for (int i = 1; i < params.length; i++) {
			tmp = params[i].split("=");

			String value;
			if (tmp.length > 1)
				value = tmp[1];
			else
				value = "";
			posts.add(new BasicNameValuePair(tmp[0], value));
		}

		try {
			// Only params[1] is sent, as the raw query string. If the request throws, response
			// stays the empty string, which onPostExecute reports as null.
			response = NPayHttpHelper.executeHttpGet(url, params[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	@Override
	protected void onPostExecute(String result) {

		if (result.equals("")) {
			onCountriesReceivedListener.onCountriesDataReceive(null);
		} else {
			try {
				JSONObject ob_response = new JSONObject(result);
				JSONObject meta = ob_response.getJSONObject("meta");
				response_code = meta.getInt("code");
				
				ArrayList<NPayCountry> countries = new ArrayList<NPayCountry>();

				// Any other code gives an empty list, so callers can tell a rejected request
				// (empty) from a failure (null).
				if (response_code == 200) {
					// Vamos procesar el JSON
					JSONObject data = ob_response.getJSONObject("data");
					JSONArray countries_json = data.getJSONArray("countries");
					for (int i = 0; i < countries_json.length(); i++){
						JSONObject country = countries_json.getJSONObject(i);

						String countryName = country.getString("country_name");
						String countryCode = country.getString("vc_country_code");
						// getInt throws if the field is missing or not numeric. The catch below
						// then reports null for the whole list, dropping countries already parsed.
						Integer minLength  = country.getInt("i_min_length");
						Integer maxLength  = country.getInt("i_max_length");
						Integer prefix  = country.getInt("i_country_prefix");
						String msisdnRegex  = country.getString("vc_msisdn_regex");
						ArrayList<NPayCarrier> carriersToSet = new ArrayList<NPayCarrier>();
						JSONArray carriers  = country.getJSONArray("carriers");
						for (int j = 0; j < carriers.length(); j++){
							JSONObject carrier = carriers.getJSONObject(j);
							String carrierIdentifier = carrier.getString("vc_carrier_identifier");
							String carrierName = carrier.getString("vc_name");
							NPayCarrier carrierToSet = new NPayCarrier();
							carrierToSet.setIdentifier(carrierIdentifier);
							carrierToSet.setName(carrierName);
							carriersToSet.add(carrierToSet);
						}
						NPayCountry countryToSet = new NPayCountry();
						countryToSet.setCountryName(countryName);
						countryToSet.setCountryCode(countryCode);
						countryToSet.setPrefix(prefix);
						countryToSet.setMinLength(minLength);
						countryToSet.setMaxLength(maxLength);
						countryToSet.setMsisdnRegex(msisdnRegex);
						countryToSet.setCarriers(carriersToSet);
						countries.add(countryToSet);

					}
					onCountriesReceivedListener.onCountriesDataReceive(countries);
				} else {
					onCountriesReceivedListener.onCountriesDataReceive(countries);	
				}

			} catch (Exception e) {
				e.printStackTrace();
				onCountriesReceivedListener.onCountriesDataReceive(null);
			}
		}
	}

}
