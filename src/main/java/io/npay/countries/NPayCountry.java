/*
 * Data holder for one country of the countries list: its name, code, prefix, msisdn length bounds
 * and regex, and its carriers, all set through setters.
 */
package io.npay.countries;

import java.util.ArrayList;

/**
 * A country served by npay, with its msisdn rules and carriers
 */
public class NPayCountry {

	private String countryName;
	private String countryCode;
	/**
	 * These boxed Integer fields stay null until they are set, so unboxing getMinLength or
	 * getMaxLength into an int throws when they were never set.
	 */
	private Integer prefix;
	private Integer minLength;
	private Integer maxLength;
	private String msisdnRegex;
	private ArrayList<NPayCarrier> carriers;

	public String getCountryName() { return countryName; }
	public void setCountryName(String countryName) { this.countryName = countryName; }
	public String getCountryCode() { return countryCode; }
	public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
	public void setPrefix(Integer prefix) { this.prefix = prefix; }
	public Integer getMinLength() { return minLength; }
	public void setMinLength(Integer minLength) { this.minLength = minLength; }
	public Integer getMaxLength() { return maxLength; }
	public void setMaxLength(Integer maxLength) { this.maxLength = maxLength; }
	public void setMsisdnRegex(String msisdnRegex) { this.msisdnRegex = msisdnRegex; }
	/**
	 * Returns the stored list itself, so changes made through it alter this country.
	 */
	public ArrayList<NPayCarrier> getCarriers() { return carriers; }
	public void setCarriers(ArrayList<NPayCarrier> carriers) { this.carriers = carriers; }
}
