/*
 * Tests getSubscriptionStatus online and offline, and hasValidCustomerData, through a listener
 * that writes the status field. Online, the status follows the stored credentials and the payment
 * state at the billing server, and the first answer also saves rules in the susc_preferences file.
 * Offline, those saved rules set how many accesses are still allowed and which messages the allow
 * and deny alerts show. Without saved rules, the no-network alert appears instead.
 */
package io.npay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.resources.NPayConstants;
import io.npay.subscriptions.OnSubscriptionStatusReceivedListener;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/**
 * The subscription status and the stored customer's validity
 */
public class SubscriptionStatusJobTest extends JobTestBase {

	private static final String MSISDN = "5512345678";
	private final NPayDialogTexts texts = new NPayDialogTexts();
	private Boolean status;

	private void launchWithListener() {
		launch();
		activity.npay.setSubscriptionStatusReceivedListener(new OnSubscriptionStatusReceivedListener() {
			public void onSubscriptionStatusReceive(boolean isActive) {
				status = isActive;
			}
		});
	}

	private boolean statusOnline() throws Exception {
		// Reset first so the wait only ends on this call's answer.
		status = null;
		activity.npay.getSubscriptionStatus();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status != null;
			}
		});
		return status;
	}

	private SharedPreferences rules() {
		return activity.getSharedPreferences("susc_preferences", Context.MODE_PRIVATE);
	}

	private void goOffline() {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void statusFollowsCredentialsAndPayment() throws Exception {
		launchWithListener();
		assertFalse(activity.npay.hasValidCustomerData());
		activity.npay.getSubscriptionStatus();
		waitForWebView();
		browseCredentialsPage();
		enterPhoneAndPin(MSISDN);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status != null;
			}
		});
		assertFalse(status);
		assertTrue(activity.npay.hasValidCustomerData());
		assertEquals(1, rules().getInt("rules_obtained", 0));

		// rules still valid are not fetched again
		rules().edit().putInt("allowed_accesses", 7).commit();
		server.setPaid(MSISDN, true);
		assertTrue(statusOnline());
		assertEquals(7, rules().getInt("allowed_accesses", 0));
	}

	@Test
	public void customerDataNeedsIdMsisdnAndToken() throws Exception {
		launch();
		new NPayQueryHandler(activity).getWritableDatabase().execSQL(
				"INSERT INTO user_credentials (id, id_user_npay, msisdn) VALUES (1, ?, ?)", new Object[] { "cu1", MSISDN });
		assertFalse(activity.npay.hasValidCustomerData());
	}

	@Test
	public void offlineSpendsAllowedAccessesThenDenies() throws Exception {
		launchWithListener();
		storeCustomer(registerAtStandIn(MSISDN));
		assertFalse(statusOnline());
		goOffline();
		String allow = rules().getString(NPayConstants.OFFLINE_ALLOW_KEY + "_msj_en", null);
		String deny = rules().getString(NPayConstants.OFFLINE_DENY_KEY + "_msj_en", null);
		// With the rules saved by the online check, two offline calls are allowed and the third is
		// denied, which leaves zero accesses.
		String[] messages = { allow, allow, deny };
		boolean[] answers = { true, true, false };
		for (int i = 0; i < messages.length; i++) {
			status = null;
			activity.npay.getSubscriptionStatus();
			ShadowLooper.idleMainLooper();
			assertEquals(messages[i], String.valueOf(shadowOf(alert()).getMessage()));
			// The status reaches the listener only once the alert is confirmed.
			click(alert(), DialogInterface.BUTTON_POSITIVE);
			assertEquals(answers[i], status);
		}
		assertEquals(0, rules().getInt("allowed_accesses", -1));

		// without a deny message the answer is a plain false
		rules().edit().remove(NPayConstants.OFFLINE_DENY_KEY + "_msj_en").commit();
		status = null;
		activity.npay.getSubscriptionStatus();
		// No alert is waited for here: the false answer is already set when the call returns.
		assertFalse(status);
	}

	@Test
	public void offlineWithoutRulesShowsTheNoNetworkAlert() throws Exception {
		launchWithListener();
		storeCustomer(registerAtStandIn(MSISDN));
		// Offline before any online check, so no rules are stored yet.
		goOffline();
		activity.npay.getSubscriptionStatus();
		ShadowLooper.idleMainLooper();
		assertEquals(texts.getDialogText("title_network_not_found"), String.valueOf(shadowOf(alert()).getTitle()));
	}
}
