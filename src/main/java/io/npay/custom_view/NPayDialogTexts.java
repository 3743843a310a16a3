/*
 * Maps dialog text keys to strings in Spanish, Portuguese or English. The language is chosen once,
 * from the device language, when an instance is built. KEYS and each language array are parallel:
 * the text at index i of ES, PT or EN belongs to KEYS[i]. The constructor copies the chosen column
 * into a HashMap, and getDialogText looks keys up there.
 */
package io.npay.custom_view;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dialog texts in the device's language: Spanish, Portuguese, or English for any other language.
 */
public class NPayDialogTexts {

	/**
	 * All four arrays must keep the same length and order. The constructor walks KEYS.length, so a
	 * language array shorter than KEYS throws ArrayIndexOutOfBoundsException on construction, and
	 * a misplaced entry shows under the wrong key. Example: index 4 is msg_loading, which is
	 * "Loading..." in EN and "Cargando..." in ES.
	 */
	private static final String[] KEYS = { "btn_accept", "btn_cancel", "btn_login", "button_ok", "msg_loading",
			"title_catalog_not_found", "msg_catalog_not_found", "title_purchases_not_found", "msg_purchases_not_found",
			"title_register", "msg_register", "title_info_request", "msg_info_request", "title_purchase_details",
			"title_purchase_success", "msg_purchase_success", "title_purchase_failed", "msg_purchase_failed",
			"title_purchase_request_error", "msg_purchase_request_error", "title_network_not_found", "msg_network_not_found",
			"pin_dialog_title", "pin_dialog_msisdn", "pin_dialog_wrong_number_format", "pin_dialog_insert_pin",
			"pin_dialog_insert_pin_error", "pin_dialog_validate_pin_ok", "pin_dialog_validate_pin_error" };

	private static final String[] EN = { "Accept", "Cancel", "Log in", "OK", "Loading...",
			"Catalog not found", "There is no catalog for this application in your country.", "No purchases",
			"There are no purchases to restore.", "Register", "Log in to restore your purchases.",
			"Information", "The purchase could not be started. Please try again later.", "Purchase details",
			"Purchase completed", "Your purchase was successful.", "Purchase failed", "Your purchase could not be completed.",
			"Request error", "The request could not be processed. Please try again later.", "No connection",
			"There is no Internet connection.", "Phone number", "Enter your phone number",
			"The phone number has a wrong format", "Enter the PIN", "The PIN must contain digits only",
			"PIN validated", "The PIN is not valid" };

	private static final String[] ES = { "Aceptar", "Cancelar", "Iniciar sesión", "OK", "Cargando...",
			"Catálogo no encontrado", "No hay catálogo para esta aplicación en tu país.", "Sin compras",
			"No hay compras que restaurar.", "Registro", "Inicia sesión para restaurar tus compras.",
			"Información", "No se pudo iniciar la compra. Inténtalo más tarde.", "Detalles de la compra",
			"Compra realizada", "Tu compra se realizó con éxito.", "Compra fallida", "No se pudo completar tu compra.",
			"Error en la solicitud", "No se pudo procesar la solicitud. Inténtalo más tarde.", "Sin conexión",
			"No hay conexión a Internet.", "Número de teléfono", "Escribe tu número de teléfono",
			"El número de teléfono tiene un formato incorrecto", "Escribe el PIN", "El PIN sólo debe contener dígitos",
			"PIN validado", "El PIN no es válido" };

	private static final String[] PT = { "Aceitar", "Cancelar", "Entrar", "OK", "Carregando...",
			"Catálogo não encontrado", "Não há catálogo para este aplicativo no seu país.", "Sem compras",
			"Não há compras para restaurar.", "Cadastro", "Entre para restaurar suas compras.",
			"Informação", "Não foi possível iniciar a compra. Tente mais tarde.", "Detalhes da compra",
			"Compra realizada", "Sua compra foi realizada com sucesso.", "Compra falhou", "Não foi possível concluir sua compra.",
			"Erro na solicitação", "Não foi possível processar a solicitação. Tente mais tarde.", "Sem conexão",
			"Não há conexão com a Internet.", "Número de telefone", "Digite seu número de telefone",
			"O número de telefone tem um formato incorreto", "Digite o PIN", "O PIN deve conter apenas dígitos",
			"PIN validado", "O PIN não é válido" };

	private Map<String, String> texts = new HashMap<String, String>();

	public NPayDialogTexts() {
		String language = Locale.getDefault().getLanguage();
		// Only the exact codes "es" and "pt" select those arrays; "fr" or any other code gives EN.
		// The choice is fixed per instance, so following a language change needs a new
		// NPayDialogTexts.
		String[] values = language.equals("es") ? ES : language.equals("pt") ? PT : EN;
		for (int i = 0; i < KEYS.length; i++)
			texts.put(KEYS[i], values[i]);
	}

	/**
	 * The text for key, or the key itself when there is none
	 */
	public String getDialogText(String key) {
		String text = texts.get(key);
		// Example: "btn_accept" under Portuguese gives "Aceitar", while an unknown "btn_help"
		// returns "btn_help". A null key returns null, because HashMap accepts a null lookup.
		return text == null ? key : text;
	}
}
