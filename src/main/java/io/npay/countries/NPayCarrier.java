/*
 * Carrier entry of a country: an identifier and a display name, filled through setters.
 */
package io.npay.countries;

public class NPayCarrier {

	private String identifier;
	private String name;

	public String getIdentifier() { return identifier; }
	public void setIdentifier(String identifier) { this.identifier = identifier; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
