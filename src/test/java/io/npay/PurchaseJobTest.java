/*
 * Runs purchases of the premium item through the example app's npay object and checks the dialogs,
 * stored state and checkouts that each path leaves behind. Most tests launch and wait for the
 * first catalog response before requesting a purchase, then answer the credentials page, the phone
 * and PIN forms and the purchase-details confirmation in the order the flow shows them. Payment is
 * toggled per number on the billing server, and it decides whether a confirmed checkout fails or
 * succeeds.
 */
package io.npay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import io.npay.custom_view.NPayDialogTexts;
import io.npay.hub.language.LanguageHelper;
import io.npay.resources.NPayConstants;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A purchase from the example app
 */
public class PurchaseJobTest extends JobTestBase {

	private static final String MSISDN = "5512345678";
	private final NPayDialogTexts texts = new NPayDialogTexts();

	private void waitForConfirmation() throws Exception {
		waitForAlert(texts.getDialogText("title_purchase_details"));
	}

	/**
	 * Waits for catalog type 1 first, so the purchase starts from a loaded catalog.
	 */
	private void requestPurchaseOnceLaunched() throws Exception {
		launch();
		waitForCatalog(1);
		activity.npay.requestPurchase("premium");
	}

	@Test
	public void firstPurchaseGoesThroughPinAndIsRefusedUntilPaid() throws Exception {
		requestPurchaseOnceLaunched();
		// no credentials: the headers page answers 404 and the phone and PIN forms open
		waitForWebView();
		browseCredentialsPage();
		enterPhoneAndPin(MSISDN);
		// Finishing the credentials flow also records that app info was obtained, as the flag 1 in
		// app_data.
		assertEquals(1, activity.getSharedPreferences("app_data", Context.MODE_PRIVATE).getInt("app_info_obtained", 0));
		waitForConfirmation();
		String message = String.valueOf(shadowOf(alert()).getMessage());
		// The confirmation must show the item's name and its price with the currency.
		assertTrue(message, message.contains("Premium") && message.contains("49.00 MXN"));

		click(alert(), DialogInterface.BUTTON_POSITIVE);
		// The number is not paid yet, so the checkout is refused and no purchase reaches the
		// activity.
		waitForAlert(texts.getDialogText("title_purchase_failed"));
		assertNull(activity.purchase);
		assertFalse(activity.npay.getNpayCatalog().isPurchased("premium"));

		// a second purchase goes straight to the confirmation, and succeeds once paid
		server.setPaid(MSISDN, true);
		// Credentials are stored now, so no web view or PIN is needed this time.
		activity.npay.requestPurchase("premium");
		waitForConfirmation();
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		waitForAlert(texts.getDialogText("title_purchase_success"));
		assertEquals("premium", activity.purchase.getSku());
		assertEquals("success", activity.purchase.getStatus());
		assertTrue(activity.npay.getNpayCatalog().isPurchased("premium"));
	}

	@Test
	public void anotherSimDropsTheStoredCustomer() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The stored customer is registered under this subscriber id; changing it and the line
		// number below makes the stored data invalid for the next purchase.
		shadowOf(tm).setSubscriberId("334020000000001");
		launch();
		storeCustomer(registerAtStandIn(MSISDN));
		shadowOf(tm).setSubscriberId("334020000000002");
		shadowOf(tm).setLine1Number("5598765432");
		activity.npay.requestPurchase("premium");
		// the new SIM's number has no token yet, so the credentials flow starts
		waitForWebView();
		assertFalse(activity.npay.hasValidCustomerData());
	}

	@Test
	public void wrongNumberFormatKeepsThePhoneForm() throws Exception {
		requestPurchaseOnceLaunched();
		waitForWebView();
		browseCredentialsPage();
		waitForAlert(texts.getDialogText("pin_dialog_title"));
		Spinner countries = find(alert().getWindow().getDecorView(), Spinner.class, null);
		// The country spinner starts on Mexico, and a five-digit number fails its format check, so
		// the form stays open and shows a format toast.
		assertEquals("Mexico", countries.getSelectedItem());
		field(alert()).setText("55123");
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(texts.getDialogText("pin_dialog_wrong_number_format"), ShadowToast.getTextOfLatestToast());
		assertTrue(alert().isShowing());
	}

	@Test
	public void termsOpenAndCancelCallsOnCancel() throws Exception {
		launch();
		storeCustomer(registerAtStandIn(MSISDN));
		activity.npay.requestPurchase("premium");
		waitForConfirmation();
		find(alert().getWindow().getDecorView(), TextView.class, new LanguageHelper().getTerms()).performClick();
		// Tapping the terms text loads the URL chosen from the default locale's country.
		assertEquals(NPayConstants.getUrlFromCountryCode(Locale.getDefault().getCountry()), shadowOf(RecordingWebView.last).getLastLoadedUrl());

		click(alert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.cancelled);
		// Cancelling must leave the server without any checkout.
		assertTrue(server.checkouts().isEmpty());
	}

	@Test
	public void offlineShowsTheNoNetworkAlert() throws Exception {
		launch();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the test puts the device offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.npay.requestPurchase("premium");
		ShadowLooper.idleMainLooper();
		assertEquals(texts.getDialogText("title_network_not_found"), String.valueOf(shadowOf(alert()).getTitle()));
	}

	@Test
	public void tigoProfilesFillTheSpinnerAndTheChosenOneIsSent() throws Exception {
		// With in-app process 1 for this key, the confirmation offers billing profiles; the number
		// is paid beforehand so that the checkout succeeds.
		server.setInappProcess(SDK_KEY, 1);
		server.setPaid(MSISDN, true);
		requestPurchaseOnceLaunched();
		waitForWebView();
		browseCredentialsPage();
		enterPhoneAndPin(MSISDN);
		waitForConfirmation();
		Spinner profiles = find(alert().getWindow().getDecorView(), Spinner.class, null);
		assertEquals(2, profiles.getCount());
		// Selecting the second of the two profiles must send its name, bill, with the checkout.
		profiles.setSelection(1);
		ShadowLooper.idleMainLooper();
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		waitForAlert(texts.getDialogText("title_purchase_success"));
		assertEquals("bill", server.checkouts().get(0).get("profile"));
	}
}
