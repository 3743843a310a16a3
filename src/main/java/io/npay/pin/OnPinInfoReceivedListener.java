/*
 * Callbacks for the PIN flow: the sent PIN's id, and the validation verdict.
 */
package io.npay.pin;

public interface OnPinInfoReceivedListener {
	void onSendPinResponseReceive(Integer idPin);
	void onValidatePinResponseReceive(boolean isValid);
}
