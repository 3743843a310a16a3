/*
 * One catalog row as kept in local storage, filled through setters. Name and description are not
 * stored directly. Each call to getName or getDescription looks again through the translations for
 * the device's current language. The locale field is computed only once, in setTranslations. The
 * local price is formatted from amount and currency_code.
 */
package io.npay.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An item of the stored catalog. Name and description come from the translation in the device's
 * language, else the first one; locale holds that translation's language code.
 */
public class NPayCatalogItem {

	private String id_item;
	private String sku;
	private String country_code;
	private int base_price;
	private String base_currency_code;
	private String id_carrier;
	private String id_rate;
	private double amount;
	private String currency_code;
	private int i_type;
	private int purchased;
	private List<NPayTranslation> translations = new ArrayList<NPayTranslation>();
	/**
	 * Public, and set only inside setTranslations. It keeps the language that matched at that
	 * moment, so a later change of the default locale updates getName but not this field.
	 */
	public String locale;

	public String getId_item() { return id_item; }
	public void setId_item(String id_item) { this.id_item = id_item; }
	public String getSku() { return sku; }
	public void setSku(String sku) { this.sku = sku; }
	public void setCountry_code(String country_code) { this.country_code = country_code; }
	public void setBase_price(int base_price) { this.base_price = base_price; }
	public void setBase_currency_code(String base_currency_code) { this.base_currency_code = base_currency_code; }
	public void setId_carrier(String id_carrier) { this.id_carrier = id_carrier; }
	public String getId_rate() { return id_rate; }
	public void setId_rate(String id_rate) { this.id_rate = id_rate; }
	public void setAmount(double amount) { this.amount = amount; }
	public void setCurrency_code(String currency_code) { this.currency_code = currency_code; }
	public int getI_type() { return i_type; }
	public void setI_type(int i_type) { this.i_type = i_type; }
	public void setPurchased(int purchased) { this.purchased = purchased; }

	public void setTranslations(List<NPayTranslation> translations) {
		this.translations = translations;
		NPayTranslation translation = getTranslation();
		locale = translation == null ? null : translation.getLanguage_code();
	}

	public String getName() {
		NPayTranslation translation = getTranslation();
		return translation == null ? null : translation.getName();
	}

	public String getDescription() {
		NPayTranslation translation = getTranslation();
		return translation == null ? null : translation.getDescription();
	}

	/**
	 * The local price with two decimals: 15.5 MXN gives "15.50 MXN"
	 */
	public String getformattedLocalPrice() {
		// Locale.US keeps a point as the decimal separator whatever the device locale is, and %.2f
		// rounds half up, so 9.999 gives "10.00". A null currency_code prints as "null".
		return String.format(Locale.US, "%.2f", amount) + " " + currency_code;
	}

	/**
	 * The language match ignores case. With device language "pt" and translations en, pt, the pt
	 * one is returned. With only en and es, the first one (en) is used. With an empty list the
	 * result is null, which getName, getDescription and locale pass on as null.
	 */
	private NPayTranslation getTranslation() {
		String language = Locale.getDefault().getLanguage();
		for (NPayTranslation translation : translations) {
			if (language.equalsIgnoreCase(translation.getLanguage_code()))
				return translation;
		}
		return translations.isEmpty() ? null : translations.get(0);
	}
}
