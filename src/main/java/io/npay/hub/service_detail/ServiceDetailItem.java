/*
 * Holds one service's details as plain fields. NPayServiceDetails fills them directly, and callers
 * read them through getters.
 */
package io.npay.hub.service_detail;

/**
 * Details of a hub service. Amounts are in hundredths of the currency.
 */
public class ServiceDetailItem {

	/**
	 * These fields are package-private so NPayServiceDetails can assign them without setters; the
	 * optional strings hold "" when the reply leaves them out.
	 */
	String name, description, country, carrier, interval, currency, referenceCode, type;
	/**
	 * Optional ints stay 0 when absent; amount 4900 is shown by Subscribe as 49.00.
	 */
	int amount, subTotal, tax, intervalCount, intervalExpire, doubleOptIn;

	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getCountry() { return country; }
	public String getCarrier() { return carrier; }
	public int getAmount() { return amount; }
	public int getSubTotal() { return subTotal; }
	public int getTax() { return tax; }
	public String getInterval() { return interval; }
	public int getIntervalCount() { return intervalCount; }
	public int getIntervalExpire() { return intervalExpire; }
	public String getCurrency() { return currency; }
	public String getReferenceCode() { return referenceCode; }
	public int getDoubleOptIn() { return doubleOptIn; }
	public String getType() { return type; }
}
