/*
 * Callback receiving the list of NPayCountry objects.
 */
package io.npay.countries;

import java.util.ArrayList;

public interface OnCountriesReceivedListener {
	void onCountriesDataReceive(ArrayList<NPayCountry> countries);
}
