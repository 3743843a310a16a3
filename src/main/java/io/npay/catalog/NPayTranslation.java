package io.npay.catalog;

/**
 * Name and description of a catalog item in one language
 */
public class NPayTranslation {

	private String language_code;
	private String name;
	private String description;

	public NPayTranslation(String language_code, String name, String description) {
		this.language_code = language_code;
		this.name = name;
		this.description = description;
	}

	public String getLanguage_code() {
		return language_code;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
