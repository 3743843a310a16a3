/*
 * Callback contract for async request results and dialog cancellation.
 */
package io.npay.purchase_payment;

public interface NPayAsyncResponse {
    public void processResult(String s);
    public void processCancelDialog();
}
