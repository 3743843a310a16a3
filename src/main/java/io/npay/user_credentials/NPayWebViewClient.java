/*
 * Drives the in-app payment web view by watching page loads and acting on specific hosts and
 * paths. shouldOverrideUrlLoading keeps every navigation inside the web view and closes the dialog
 * on the close or storefront addresses. onPageFinished counts finished loads in one shared counter
 * and acts only on even counts: it shows the dialog on login pages, hides the progress dialog, or,
 * on the operator redirect, reads the code from the query string and starts an async token
 * request. The token and customer callbacks chain: a token result starts a customer lookup, and
 * every outcome ends in a JSON string sent through customView.pcjson.
 */
package io.npay.user_credentials;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.npay.custom_view.NPayCustomView;
import io.npay.resources.NPayDeviceInfo;
import io.npay.tigo.NPayAsyncTigoCustomer;
import io.npay.tigo.NPayAsyncTigoToken;
import io.npay.tigo.OnNPayTigoAPIResponsesListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NPayWebViewClient extends WebViewClient implements OnNPayTigoAPIResponsesListener{

	NPayCustomView customView;
	/**
	 * One counter for all watched URLs, so loads from different branches add to the same count
	 * before it is reset to 0.
	 */
	Integer loaded_times = 0;
	
	public NPayWebViewClient(NPayCustomView customView) {
		this.customView = customView;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url.equalsIgnoreCase("http://www.storefront.example/") || url.equalsIgnoreCase("https://www.storefront.example/") || url.equalsIgnoreCase("https://api.payhub.example/inapp/?action=close_dialog"))
		{
			view.stopLoading();
			customView.dialog_view.dismiss();
		}
		else
			view.loadUrl(url);
		// Returning true means the WebView never loads the URL itself; it is either loaded
		// explicitly or dropped after dismissing the dialog.
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{ 
		// On login and mode pages the dialog is shown and the progress dialog removed only on
		// every second finished load.
		if(url.contains("http://id.accounts.example/Modes.php") && url.contains("gw=1") && !url.contains("mod=3") || url.contains("http://id.accounts.example/login.php") || url.contains("https://id.accounts.example/Modes.php") && url.contains("gw=1") && !url.contains("mod=3") || url.contains("https://id.accounts.example/login.php"))
		{
			loaded_times++;
			if (loaded_times % 2 == 0) {
				loaded_times = 0;
				customView.dialog_view.show();
				super.onPageFinished(view, url);
				customView.dismissProgressDialog();
			}
		}
		if(url.contains("https://api.payhub.example/inapp") && url.contains("sandbox_mode"))
		{
			loaded_times++;
			if (loaded_times % 2 == 0) {
				loaded_times = 0;
				customView.dismissProgressDialog();
			}
		}
		// On this path the flow is ended with a fixed 404-style JSON message instead of waiting
		// for an authorization code.
		if(url.contains("prod.api.tigo.com/v1/tigo/mobile/msisdnAuth/net_code"))
		{
			loaded_times++;
			if (loaded_times % 2 == 0) {
				loaded_times = 0;
				customView.pcjson.send("{\"meta\":{\"code\":404,\"status\":\"Not Found\",\"description\":\"The resource you are trying to reach is unavailable or does not exist.\"},\"data\":{\"message\":\"\"}}");
			}
		}
		else if (url.contains("api.appmarket.tigo.com.gt/tigo/hen"))
		{
			// After a single load, jump to 3 so the next load gives an even count
			if (loaded_times == 1) loaded_times = 3;
			else loaded_times++;
			// Starting from 0 the count runs 1, 3, 4, so the third finished load of this address
			// is the one that acts.
			if (loaded_times % 2 == 0) {
				loaded_times = 0;
				if (url.contains("code="))
				{
					// The code parameter falls back to an empty string when absent or unreadable,
					// and the token request is still sent.
					JSONObject getVars = parseGetVars(url);
					String code = "";
					if(getVars.isNull("code"))
						code = "";
					else
						try {
							code = getVars.getString("code");
						} catch (JSONException e) {
							code = "";
						}
					NPayDeviceInfo deviceInfo = new NPayDeviceInfo(customView.context);
					String sdk_key = deviceInfo.getSdkKey();
					NPayAsyncTigoToken tigoTokenRequest = new NPayAsyncTigoToken(this, customView.context);
					// The reply arrives in onNPayTigoAPITokenResponseReceived on this object.
					tigoTokenRequest.execute("https://api.payhub.example/config/v1/tigo/token/", "code="+code, "sdk_key="+sdk_key);
				}
				else if(url.contains("error="))
				{
					// Error redirects forward their whole query string to the log endpoint without
					// closing the dialog.
					String getVarsString = parseGetVarsString(url);
					view.loadUrl("https://api.payhub.example/config/v1/tigo/log/?"+getVarsString);
				}
				else
				{
					// Any other redirect closes the dialog before logging its query string.
					customView.dialog_view.dismiss();
					String getVarsString = parseGetVarsString(url);
					view.loadUrl("https://api.payhub.example/config/v1/tigo/log/?"+getVarsString);
				}
			}
		}
	}
	
	/**
	 * The greedy pattern captures the text after the last question mark; for a=1&b=2=3&c it yields
	 * a as 1, b as 2 and c as empty, and a repeated key keeps its last value.
	 */
	private JSONObject parseGetVars (String url)
	{
		JSONObject getVars = new JSONObject();
		Pattern uri = Pattern.compile(".*\\?(.+)");
		Matcher m = uri.matcher(url);
		if (m.find())
		{
			String params = m.group(1);
			String [] splitGetVars = params.split("&");
			for (int i = 0; i < splitGetVars.length; ++i)
			{
				String [] keyVals = splitGetVars[i].split("=");
				try {
					getVars.put(keyVals[0], keyVals.length > 1 ? keyVals[1] : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return getVars;
	}
	
	/**
	 * Returns an empty string when the URL has no question mark or nothing follows it.
	 */
	private String parseGetVarsString (String url)
	{
		String getVars = "";
		Pattern uri = Pattern.compile(".*\\?(.+)");
		Matcher m = uri.matcher(url);
		if (m.find())
		{
			getVars = m.group(1);
		}
		return getVars;
	}

	@Override
	public void onNPayTigoAPITokenResponseReceived(String msisdn,
			String countryCode)
	{
		// An empty MSISDN or country code ends the flow with the same 404-style JSON; otherwise a
		// customer lookup starts and reports to onNPayTigoAPICustomerResponseReceived.
		if (msisdn.equals("") || countryCode.equals(""))
		{
			customView.pcjson.send("{\"meta\":{\"code\":404,\"status\":\"Not Found\",\"description\":\"The resource you are trying to reach is unavailable or does not exist.\"},\"data\":{\"message\":\"\"}}");
		}
		else
		{
			NPayAsyncTigoCustomer tigoCustomer = new NPayAsyncTigoCustomer(customView.context, this);
			tigoCustomer.execute(msisdn, countryCode);
		}
	}

	@Override
	public void onNPayTigoAPICustomerResponseReceived(boolean success,
			String customer_data)
	{
		// Customer data is forwarded unchanged on success; failure sends the 404-style JSON.
		if (success)
		{
			customView.pcjson.send(customer_data);
		}
		else
		{
			customView.pcjson.send("{\"meta\":{\"code\":404,\"status\":\"Not Found\",\"description\":\"The resource you are trying to reach is unavailable or does not exist.\"},\"data\":{\"message\":\"\"}}");
		}
	}
}
