/*
 * Drives NPayParseCredentialsJson directly against the billing server. Each test builds a fresh
 * query handler and custom view through credentialsFor, starts a credentials process with
 * setRequestJSon, then plays the browser, either by loading the recorded web view's page or by
 * firing its client's page-finished callbacks. In most tests a subscription from
 * waitingSubscription acts as the process handler, and its listener writes the shared status
 * field, so waitForStatus polls until that field turns non-null. The qh and cv fields are replaced
 * on every credentialsFor call, so storedMsisdn and the dialog checks read the objects of the
 * latest flow.
 */
package io.npay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.webkit.WebViewClient;

import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.custom_view.NPayDialogUserData;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.resources.NPayConstants;
import io.npay.subscriptions.NPaySubscription;
import io.npay.subscriptions.OnSubscriptionStatusReceivedListener;
import io.npay.user_credentials.NPayParseCredentialsJson;
import io.npay.user_credentials.NPayProcessHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/**
 * The credentials flow, with a subscription status check waiting on it
 */
public class CredentialsFlowTest extends JobTestBase {

	private static final String MSISDN = "5512345678";
	/**
	 * Null until a listener answers; the boxed type lets waitForStatus tell "no answer yet" apart
	 * from false.
	 */
	private Boolean status;
	/**
	 * Set by credentialsFor, so they belong to the most recently built flow.
	 */
	private NPayCustomView cv;
	private NPayQueryHandler qh;

	private NPayParseCredentialsJson credentialsFor(NPayProcessHandler handler) {
		qh = new NPayQueryHandler(activity);
		cv = new NPayCustomView(activity, qh);
		return new NPayParseCredentialsJson(activity, qh, handler, cv);
	}

	/**
	 * The listener only records the answer, and the subscription itself is handed to the
	 * credentials flow as its NPayProcessHandler, so the status arrives once the flow resumes the
	 * job.
	 */
	private NPaySubscription waitingSubscription() {
		return new NPaySubscription(activity, new OnSubscriptionStatusReceivedListener() {
			public void onSubscriptionStatusReceive(boolean isActive) {
				status = isActive;
			}
		}, activity);
	}

	private void waitForStatus() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status != null;
			}
		});
	}

	/**
	 * Reads row id 1 only, and returns null when there is no such row rather than failing.
	 */
	private String storedMsisdn() {
		Cursor row = qh.select("SELECT msisdn FROM user_credentials WHERE id = 1");
		return row.getCount() == 1 ? row.getString(0) : null;
	}

	@Test
	public void eachProcessLoadsItsPage() throws Exception {
		launch();
		// The two arrays are parallel: processes[i] must load pages[i], which is checked as a
		// prefix because the query string goes on past the key.
		int[] processes = { NPayConstants.MSISDN, NPayConstants.LOG_IN, NPayConstants.HEADERS, NPayConstants.TIGO_HEADERS };
		String[] pages = { "/customer/msisdn/?sdk_key=" + SDK_KEY, "/customer/login/?sdk_key=" + SDK_KEY,
				"/customer/headers/?sdk_key=" + SDK_KEY, "/customer/tigo_headers/?sdk_key=" + SDK_KEY };
		for (int i = 0; i < processes.length; i++) {
			credentialsFor(waitingSubscription()).setRequestJSon(processes[i]);
			assertTrue(pages[i], shadowOf(RecordingWebView.last).getLastLoadedUrl().startsWith("https://api.billing.example/inapp/v1" + pages[i]));
		}
	}

	@Test
	public void knownCustomerPageStoresRowOneAndResumesTheJob() throws Exception {
		launch();
		JSONObject customer = registerAtStandIn(MSISDN);
		NPayParseCredentialsJson pcj = credentialsFor(waitingSubscription());
		// a device that only kept the customer's uuid
		qh.getWritableDatabase().execSQL("INSERT INTO user_credentials (id, uuid) VALUES (1, ?)", new Object[] { customer.getString("uuid") });
		pcj.setRequestJSon(NPayConstants.MSISDN);
		// browseCredentialsPage returns the JSON it handed to the page's interface, so its meta
		// code is the server's answer; the test expects 200 for a uuid the server knows.
		assertEquals(200, new JSONObject(browseCredentialsPage()).getJSONObject("meta").getInt("code"));
		assertEquals(MSISDN, storedMsisdn());
		waitForStatus();
		// The customer registered but never paid, so the resumed status check reports inactive.
		assertFalse(status);
	}

	private WebViewClient tigoPage(NPayProcessHandler handler) {
		credentialsFor(handler).setRequestJSon(NPayConstants.TIGO_HEADERS);
		return shadowOf(RecordingWebView.last).getWebViewClient();
	}

	private void finishLoading(WebViewClient client, String url) {
		// the client acts on the third load of the Tigo page
		for (int i = 0; i < 3; i++)
			client.onPageFinished(RecordingWebView.last, url);
		// Runs the work that the page callbacks posted to the main looper before the test checks
		// its effects.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tigoCodeIsExchangedForTheCustomer() throws Exception {
		launch();
		String code = server.issueTigoCode("50255551234", "GT");
		// The code issued for this number and country comes back in the page URL, and the flow
		// exchanges it for the customer and stores that customer's msisdn.
		finishLoading(tigoPage(waitingSubscription()), "https://api.appmarket.tigo.com.gt/tigo/hen?state=1&code=" + code);
		waitForStatus();
		assertEquals("50255551234", storedMsisdn());
	}

	@Test
	public void unknownTigoCodeOpensThePhoneForm() throws Exception {
		launch();
		// A code the server never issued yields no customer, so the flow falls back to the phone
		// form and no msisdn is stored.
		finishLoading(tigoPage(waitingSubscription()), "https://api.appmarket.tigo.com.gt/tigo/hen?code=unknown");
		waitForAlert(new NPayDialogTexts().getDialogText("pin_dialog_title"));
		assertNull(storedMsisdn());
	}

	@Test
	public void tigoErrorLoadsTheLogPage() throws Exception {
		launch();
		finishLoading(tigoPage(waitingSubscription()), "https://api.appmarket.tigo.com.gt/tigo/hen?error=denied");
		// The error parameter is carried unchanged into the log page's query.
		assertEquals("https://api.payhub.example/config/v1/tigo/log/?error=denied", shadowOf(RecordingWebView.last).getLastLoadedUrl());
	}

	@Test
	public void nullAndMalformedBodiesReportFailure() throws Exception {
		launch();
		// A truncated JSON and a null body must both count as a failed credentials response.
		String[] bodies = { "{\"meta\":", null };
		for (String body : bodies) {
			// The purchase handler is used here so that the failure shows up as its alert.
			NPayParseCredentialsJson pcj = credentialsFor(activity.npay.getPayment());
			pcj.setRequestJSon(NPayConstants.HEADERS);
			// Shown first, so the assertion below proves that send dismissed it.
			cv.dialog_view.show();
			pcj.send(body);
			ShadowLooper.idleMainLooper();
			assertFalse(cv.dialog_view.isShowing());
			// paymentAction(false) of the purchase shows the info-request alert
			waitForAlert(new NPayDialogTexts().getDialogText("title_info_request"));
			// Dismissed so the next round of the loop waits for its own alert and not this one.
			alert().dismiss();
		}
	}

	@Test
	public void onDemandPinFormResumesTheSubscriptionHandler() throws Exception {
		launch();
		// Built directly with an ON_DEMAND_MODEL subscription whose paymentAction is overridden,
		// so the result of the PIN forms lands in status even though the listener is null.
		new NPayDialogUserData(activity, activity, 0, NPayConstants.ON_DEMAND_MODEL, new NPaySubscription(activity, null, activity) {
			public void paymentAction(boolean result) {
				status = result;
			}
		});
		enterPhoneAndPin(MSISDN);
		waitForStatus();
		// A completed phone and PIN entry resumes the handler with true.
		assertTrue(status);
	}
}
