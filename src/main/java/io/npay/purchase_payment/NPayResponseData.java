/*
 * Holds a finished checkout's five values. The constructor sets them once, and with no setters
 * they can only be read.
 */
package io.npay.purchase_payment;

/**
 * The result of a successful checkout
 */
public class NPayResponseData {

	private String id_trx;
	private String sku;
	private String status;
	private String id_checkout;
	private String id_customer;

	/**
	 * Arguments are stored as given, with no null or format check.
	 */
	public NPayResponseData(String id_trx, String sku, String status, String id_checkout, String id_customer) {
		this.id_trx = id_trx;
		this.sku = sku;
		this.status = status;
		this.id_checkout = id_checkout;
		this.id_customer = id_customer;
	}

	public String getId_trx() { return id_trx; }
	public String getSku() { return sku; }
	public String getStatus() { return status; }
	public String getId_checkout() { return id_checkout; }
	public String getId_customer() { return id_customer; }
}
