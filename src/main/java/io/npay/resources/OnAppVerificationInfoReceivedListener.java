/*
 * Receives the in-app process value after it has been stored.
 */
package io.npay.resources;

public interface OnAppVerificationInfoReceivedListener {
	void onAppVerificationInfoReceived(int inappProcess);
}
