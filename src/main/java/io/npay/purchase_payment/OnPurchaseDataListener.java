/*
 * Client callback for completed purchase data or for cancellation.
 */
package io.npay.purchase_payment;

public interface OnPurchaseDataListener {
    void onPurchaseDataReceive(NPayResponseData npayResponseData);
    void onCancel();
}
