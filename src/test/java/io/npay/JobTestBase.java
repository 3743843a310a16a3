package io.npay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import billing.stub.BillingServer;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.example.ExampleActivity;
import io.npay.user_credentials.NPayParseCredentialsJson;
import io.npay.user_credentials.OnJSCredentialsInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the jobs from the example app against the billing stand-in, and acts as the browser of the
 * credentials pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobTestBase.RecordingWebView.class)
public abstract class JobTestBase {

	protected static final String SDK_KEY = "example-sdk-key";
	protected BillingServer server;
	protected ExampleActivity activity;

	/** Remembers the last web view that loaded a page */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		static WebView last;
		@RealObject WebView real;

		@Implementation
		protected void loadUrl(String url) {
			last = real;
			super.loadUrl(url);
		}
	}

	@Before
	public void startStandIn() throws Exception {
		server = BillingServer.start();
		server.reset();
		RecordingWebView.last = null;
	}

	protected ExampleActivity launch() {
		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		return activity;
	}

	protected void setSdkKey(String sdkKey) throws Exception {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name)
				.applicationInfo.metaData.putString("sdk_key", sdkKey);
	}

	/** Runs the main looper until the condition holds, while the tasks reach the stand-in */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	/** Waits for the credentials web view to load its page */
	protected void waitForWebView() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return RecordingWebView.last != null;
			}
		});
	}

	/** Waits for the example app's catalog listener to receive a response of this type */
	protected void waitForCatalog(final int type) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.catalog != null && activity.catalogType == type;
			}
		});
	}

	protected AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void waitForAlert(final String title) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alert() != null && alert().isShowing() && title.equals(String.valueOf(shadowOf(alert()).getTitle()));
			}
		});
	}

	protected void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The first view of the given type, and with the given text unless it is null */
	protected static <T extends View> T find(View view, Class<T> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(String.valueOf(((TextView) view).getText()))))
			return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	protected static EditText field(AlertDialog dialog) {
		return find(dialog.getWindow().getDecorView(), EditText.class, null);
	}

	/** Fills NPayDialogUserData's phone form (first carrier of Mexico), then the PIN form from the SMS */
	protected void enterPhoneAndPin(String msisdn) throws Exception {
		waitForAlert(new NPayDialogTexts().getDialogText("pin_dialog_title"));
		field(alert()).setText(msisdn);
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		waitForAlert(new NPayDialogTexts().getDialogText("pin_dialog_insert_pin"));
		receiveSms("Your npay PIN: " + server.sentPin(msisdn));
		click(alert(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Broadcasts an incoming SMS as the telephony layer does: one SMS-DELIVER PDU, UCS-2 text */
	protected void receiveSms(String text) throws Exception {
		byte[] body = text.getBytes("UTF-16BE");
		byte[] head = { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, 0x71, 0x00, 0x00, 0x00, 0x00, (byte) body.length };
		byte[] pdu = new byte[head.length + body.length];
		System.arraycopy(head, 0, pdu, 0, head.length);
		System.arraycopy(body, 0, pdu, head.length, body.length);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu });
		sms.putExtra("format", "3gpp");
		activity.sendBroadcast(sms);
		ShadowLooper.idleMainLooper();
	}

	/** Posts a form to the stand-in as another device would */
	protected static JSONObject post(String url, String... nameValues) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2)
			form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body);
	}

	/** A customer registered at the stand-in with a PIN, from another device */
	protected JSONObject registerAtStandIn(String msisdn) throws Exception {
		JSONObject sent = post("https://api.npay.io/inapp/v1/pin/send", "sdk_key", SDK_KEY, "msisdn", msisdn, "identifier_carrier", "334020");
		String pinId = String.valueOf(sent.getJSONObject("data").getInt("pin_id"));
		return post("https://api.npay.io/inapp/v1/pin/validate", "sdk_key", SDK_KEY, "msisdn", msisdn, "identifier_carrier", "334020",
				"pin_id", pinId, "pin", server.sentPin(msisdn)).getJSONObject("data").getJSONObject("customer");
	}

	/** The customer pays for sku at the stand-in, from another device */
	protected void buyAtStandIn(JSONObject customer, String sku) throws Exception {
		server.setPaid(customer.getString("msisdn"), true);
		post("https://api.npay.io/inapp/v1/checkout", "sdk_key", SDK_KEY, "sku", sku, "msisdn", customer.getString("msisdn"),
				"id_customer", customer.getString("id_customer"), "mobile_account_token", customer.getString("mobile_account_token"));
		server.setPaid(customer.getString("msisdn"), false);
	}

	/** Stores the customer on this device, as the credentials flow does */
	protected void storeCustomer(JSONObject c) throws Exception {
		new NPayParseCredentialsJson(activity).setCredentials(c.getString("msisdn"), c.getString("mobile_account_token"),
				c.getString("id_customer"), c.getString("uuid"), c.getString("country_code"), c.getString("id_carrier"), c.getString("register"));
	}

	/** Fetches the page that the credentials web view loaded and hands its JSON to "npayJson" */
	protected String browseCredentialsPage() throws Exception {
		ShadowWebView web = shadowOf(RecordingWebView.last);
		InputStream in = new URL(web.getLastLoadedUrl()).openStream();
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		int start = page.indexOf('>', page.indexOf("id=\"npay\"")) + 1;
		String json = page.substring(start, page.indexOf("</script>", start));
		((OnJSCredentialsInterface) web.getJavascriptInterface("npayJson")).send(json);
		ShadowLooper.idleMainLooper();
		return json;
	}
}
