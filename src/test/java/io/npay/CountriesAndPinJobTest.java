/*
 * Drives the countries list and the PIN round trip through the launched activity's npay object.
 * Each test registers a listener that fills a field, starts the request, and polls with waitFor
 * until the field is non-null. The PIN test reads the PIN the test server recorded. It first
 * validates a different PIN and checks that no customer data is kept. Then it validates the real
 * one.
 */
package io.npay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.npay.countries.NPayCountry;
import io.npay.countries.OnCountriesReceivedListener;
import io.npay.pin.OnPinInfoReceivedListener;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The countries list and the PIN requests
 */
public class CountriesAndPinJobTest extends JobTestBase {

	private ArrayList<NPayCountry> countries;
	/**
	 * Null means the send callback has not fired yet.
	 */
	private Integer pinId;
	/**
	 * Boxed so null can mean that no verdict has arrived yet.
	 */
	private Boolean valid;

	@Test
	public void countriesArriveWithTheirCarriers() throws Exception {
		launch();
		activity.npay.setOnCountriesReceivedListener(new OnCountriesReceivedListener() {
			public void onCountriesDataReceive(ArrayList<NPayCountry> result) {
				countries = result;
			}
		});
		activity.npay.getCountriesList();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countries != null;
			}
		});
		assertEquals("MX", countries.get(0).getCountryCode());
		// The cast picks assertEquals(long, long) instead of the Object overload.
		assertEquals(10, (int) countries.get(0).getMaxLength());
		assertEquals("Telcel", countries.get(0).getCarriers().get(0).getName());
	}

	private void validate(String pin) throws Exception {
		// The reset is needed so waitFor waits for this call's reply and not a verdict left by an
		// earlier one.
		valid = null;
		activity.npay.validatePin(pinId, pin, "5512345678", "334020");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return valid != null;
			}
		});
	}

	@Test
	public void sentPinIsValidatedOnlyWithItsValue() throws Exception {
		launch();
		activity.npay.setOnPinResponseReceivedListener(new OnPinInfoReceivedListener() {
			public void onSendPinResponseReceive(Integer idPin) {
				pinId = idPin;
			}

			public void onValidatePinResponseReceive(boolean isValid) {
				valid = isValid;
			}
		});
		activity.npay.sendPin("334020", "5512345678");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pinId != null;
			}
		});
		// The server's record of the PIN sent to this msisdn gives the correct value without
		// reading an SMS.
		String pin = server.sentPin("5512345678");
		// This picks a PIN that is sure to differ: "0001" when the real PIN is "0000", otherwise
		// "0000".
		validate(pin.equals("0000") ? "0001" : "0000");
		assertFalse(valid);
		// A rejected PIN must leave no customer credentials stored.
		assertFalse(activity.npay.hasValidCustomerData());
		validate(pin);
		assertTrue(valid);
		// Only the accepted PIN stores the customer that the reply carries.
		assertTrue(activity.npay.hasValidCustomerData());
	}
}
