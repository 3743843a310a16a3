/*
 * Exercises the hub service-detail, subscribe, check and cancel jobs against the billing server.
 * Each job starts with a listener that stores its result in the shared received field and sets
 * called, and waitForCall polls the main looper until called turns true. The subscribe and cancel
 * jobs first show a confirmation alert naming the service, which acceptTheDetails and cancel check
 * and confirm. When no credentials are stored, the jobs go through the credentials page and the
 * phone and PIN forms before they answer.
 */
package io.npay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import io.npay.check_subscription.HubCheckSubscription;
import io.npay.check_subscription.MsisdnManager;
import io.npay.check_subscription.OnCheckSubscriptionListener;
import io.npay.hub.language.LanguageHelper;
import io.npay.hub.service_detail.OnServiceDetailReceivedListener;
import io.npay.hub.service_detail.ServiceDetailItem;
import io.npay.hub_cancel_subscription.CancelResponse;
import io.npay.hub_cancel_subscription.HubCancelSubscription;
import io.npay.hub_cancel_subscription.OnSubscriptionCancelledListener;
import io.npay.hub_subscriptions.HubSubscriptions;
import io.npay.hub_subscriptions.OnSubscriptionCreatedListener;
import io.npay.hub_subscriptions.SubscriptionResponse;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Hub subscribe, check, cancel and service details
 */
public class HubJobsTest extends JobTestBase {

	private static final String MSISDN = "5512345678";
	private static final String SERVICE = "svc-news";
	private final LanguageHelper texts = new LanguageHelper();
	/**
	 * Holds whatever the latest listener received; each test casts it to the type its job reports.
	 */
	private Object received;
	/**
	 * Every listener here sets it and waitForCall waits on it; only acceptTheDetails clears it, so
	 * a second subscription in one test waits for its own answer.
	 */
	private boolean called;
	/**
	 * Set only by the subscription listener's onCancel.
	 */
	private boolean cancelled;

	private void waitForCall() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return called;
			}
		});
	}

	/**
	 * Subscribes MSISDN to SERVICE straight at the server, as another device would, and returns
	 * the data object that holds the subscription's id and status.
	 */
	private JSONObject subscribeAtStandIn() throws Exception {
		return post("https://api.payhub.example/subscriptions/v2/subscription/cb/msisdn/", "client_secret", SDK_KEY,
				"id_service", SERVICE, "keyword", "NEWS", "media", "sms", "msisdn", MSISDN).getJSONObject("data");
	}

	// ---- service details ----

	@Test
	public void serviceDetailsReachTheListener() throws Exception {
		launch();
		activity.npay.setOnServiceDetailReceivedListener(new OnServiceDetailReceivedListener() {
			public void onServiceDetailReceivedListener(ServiceDetailItem result) {
				received = result;
				called = true;
			}
		});
		activity.npay.getServiceDetails().getServiceDetails(SERVICE);
		waitForCall();
		ServiceDetailItem item = (ServiceDetailItem) received;
		assertEquals("Daily news", item.getName());
		assertEquals(1999, item.getAmount());
		assertEquals("MXN", item.getCurrency());
		assertEquals("week", item.getInterval());
	}

	// ---- subscribe ----

	private HubSubscriptions subscriptions() {
		// Each call builds a new job whose listener writes the shared fields, so a second call
		// overwrites the first result.
		return new HubSubscriptions(activity, new OnSubscriptionCreatedListener() {
			public void onSubscriptionCreatedListener(SubscriptionResponse result) {
				received = result;
				called = true;
			}

			public void onCancel() {
				cancelled = true;
			}
		});
	}

	private SubscriptionResponse acceptTheDetails() throws Exception {
		// Cleared before waiting, because an earlier job in the same test may already have set it.
		called = false;
		waitForAlert(texts.getTitleDialogDetailSuscription());
		// The summary alert's message must name the service before it is accepted.
		assertTrue(String.valueOf(shadowOf(alert()).getMessage()).contains("Daily news"));
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		waitForCall();
		return (SubscriptionResponse) received;
	}

	@Test
	public void subscribeWithCredentialsShowsTheSummaryThenAlreadySubscribed() throws Exception {
		launch();
		storeCustomer(registerAtStandIn(MSISDN));
		subscriptions().CreateSubscription(SERVICE, "NEWS", "sms", activity, activity, activity);
		// The customer is registered but unpaid, so the first subscription comes back pending and
		// the job then shows its plain dialog.
		assertEquals("pending", acceptTheDetails().getStatus());
		waitForAlert(texts.getTitleDialog());

		// Once the number is paid, the same request returns active and toasts the PIN-subscription
		// text.
		server.setPaid(MSISDN, true);
		subscriptions().CreateSubscription(SERVICE, "NEWS", "sms", activity, activity, activity);
		assertEquals("active", acceptTheDetails().getStatus());
		assertEquals(texts.getPinSubscription(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subscribeWithoutCredentialsGoesThroughThePin() throws Exception {
		launch();
		// No customer is stored, so after the details are accepted the job loads the credentials
		// page and needs the phone and PIN forms.
		subscriptions().CreateSubscription(SERVICE, "NEWS", "sms", activity, activity, activity);
		waitForAlert(texts.getTitleDialogDetailSuscription());
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		browseCredentialsPage();
		enterPhoneAndPin(MSISDN);
		assertEquals("pending", acceptTheDetails().getStatus());
		// The job also records the entered number through MsisdnManager.
		assertEquals(MSISDN, MsisdnManager.getMsisdn(activity));
	}

	@Test
	public void cancelOnTheDetailsCallsOnCancel() throws Exception {
		launch();
		subscriptions().CreateSubscription(SERVICE, "NEWS", "sms", activity, activity, activity);
		waitForAlert(texts.getTitleDialogDetailSuscription());
		click(alert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cancelled);
	}

	@Test
	public void startSubSubscribesThatNumber() throws Exception {
		launch();
		// StartSub reads the service from the static id_service, so that field is set first.
		HubSubscriptions.id_service = SERVICE;
		subscriptions().StartSub(MSISDN);
		assertEquals(SERVICE, acceptTheDetails().getIdService());
		// A second subscribe from another device still finds the subscription pending.
		assertEquals("pending", subscribeAtStandIn().getString("status"));
	}

	// ---- check ----

	private void check() {
		// The listener receives the raw response string, and the static HubCheckSubscription
		// helpers parse its status and id.
		new HubCheckSubscription(activity, new OnCheckSubscriptionListener() {
			public void onFinishCheckResponse(String result) {
				received = result;
				called = true;
			}
		}).initCheckSubscription(SERVICE);
	}

	@Test
	public void checkReportsTheSubscription() throws Exception {
		launch();
		storeCustomer(registerAtStandIn(MSISDN));
		String id = subscribeAtStandIn().getString("id_subscription");
		check();
		waitForCall();
		assertEquals("pending", HubCheckSubscription.getCurrentStatus((String) received));
		assertEquals(id, HubCheckSubscription.getIdSubscription((String) received));
	}

	@Test
	public void checkWithoutCredentialsGoesThroughThePin() throws Exception {
		launch();
		// The subscription exists at the server but the device has no customer, so the check must
		// collect the phone and PIN before it can answer with that subscription.
		String id = subscribeAtStandIn().getString("id_subscription");
		check();
		browseCredentialsPage();
		enterPhoneAndPin(MSISDN);
		waitForCall();
		assertEquals(id, HubCheckSubscription.getIdSubscription((String) received));
	}

	// ---- cancel ----

	private void cancel(String idSubscription) throws Exception {
		// Confirms the cancel alert, which must name the service, then waits for the listener; a
		// refused cancel still calls it, with null.
		new HubCancelSubscription(activity, new OnSubscriptionCancelledListener() {
			public void onSubscriptionCancelledListener(CancelResponse result) {
				received = result;
				called = true;
			}
		}).CancelSubscription(idSubscription, SERVICE);
		waitForAlert(texts.getTitleDialogCancelSuscription());
		assertTrue(String.valueOf(shadowOf(alert()).getMessage()).contains("Daily news"));
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		waitForCall();
	}

	@Test
	public void cancelConfirmsThenCancels() throws Exception {
		launch();
		cancel(subscribeAtStandIn().getString("id_subscription"));
		assertEquals("cancelled", ((CancelResponse) received).getStatus());
		// After the cancel, the job shows a second alert whose message is the text getBaja builds
		// from the service name.
		waitForAlert(texts.getTitleDialogoCancel());
		assertEquals(texts.getBaja("Daily news"), String.valueOf(shadowOf(alert()).getMessage()));
	}

	@Test
	public void refusedCancelToastsAndReportsNull() throws Exception {
		launch();
		// An id the server does not know is refused: the listener gets null and the
		// service-message toast is shown.
		cancel("sub-unknown");
		assertNull(received);
		assertEquals(texts.getServiceMessage(), ShadowToast.getTextOfLatestToast());
	}
}
