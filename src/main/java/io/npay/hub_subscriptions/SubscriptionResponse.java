/*
 * Holds a hub subscription as plain fields with one getter and one setter each; CancelResponse
 * reuses it unchanged for cancelled subscriptions. Nothing here parses or checks values, so every
 * field stays null until something sets it.
 */
package io.npay.hub_subscriptions;

/**
 * A hub subscription as the backend returns it
 */
public class SubscriptionResponse {

	/**
	 * All ten fields are strings, including created, the charge fields, cancelled and status, so
	 * any date or state comparison is left to the caller.
	 */
	private String object, idSubscription, idService, idCustomer, created, firstCharge, lastCharge, nextCharge, cancelled, status;

	public String getObject() { return object; }
	public void setObject(String object) { this.object = object; }
	public String getIdSubscription() { return idSubscription; }
	public void setIdSubscription(String idSubscription) { this.idSubscription = idSubscription; }
	public String getIdService() { return idService; }
	public void setIdService(String idService) { this.idService = idService; }
	public String getIdCustomer() { return idCustomer; }
	public void setIdCustomer(String idCustomer) { this.idCustomer = idCustomer; }
	public String getCreated() { return created; }
	public void setCreated(String created) { this.created = created; }
	public String getFirstCharge() { return firstCharge; }
	public void setFirstCharge(String firstCharge) { this.firstCharge = firstCharge; }
	public String getLastCharge() { return lastCharge; }
	public void setLastCharge(String lastCharge) { this.lastCharge = lastCharge; }
	public String getNextCharge() { return nextCharge; }
	public void setNextCharge(String nextCharge) { this.nextCharge = nextCharge; }
	public String getCancelled() { return cancelled; }
	public void setCancelled(String cancelled) { this.cancelled = cancelled; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}
