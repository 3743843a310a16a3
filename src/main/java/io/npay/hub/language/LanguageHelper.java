/*
 * Supplies the hub's subscription and purchase texts in Spanish, Portuguese or English. The
 * constructor maps the device language once to a label. Each getter passes its three translations
 * to text, which picks one by that label, so the getters of one instance all answer in the same
 * language.
 */
package io.npay.hub.language;

import java.util.Locale;

/**
 * Texts of the hub dialogs in the device's language: Spanish, Portuguese, or English for any other
 * language.
 */
public class LanguageHelper {

	/**
	 * Holds a label from getSystemLanguage, not a locale code. text compares it with the exact
	 * labels "español" and "portugués", so changing either string in one method but not the other
	 * sends everything to English.
	 */
	private String language;

	public LanguageHelper() {
		language = getSystemLanguage();
	}

	/**
	 * Only the exact codes "es" and "pt" map to their labels. The region does not matter, because
	 * getLanguage returns only the language, and any other code, such as "fr", becomes "english".
	 */
	public String getSystemLanguage() {
		String code = Locale.getDefault().getLanguage();
		if (code.equals("es"))
			return "español";
		if (code.equals("pt"))
			return "portugués";
		return "english";
	}

	/**
	 * Argument order is Spanish, Portuguese, English; a pair swapped in any getter shows the wrong
	 * language without any error.
	 */
	private String text(String es, String pt, String en) {
		if (language.equals("español"))
			return es;
		if (language.equals("portugués"))
			return pt;
		return en;
	}

	public String getTerms() {
		return text("Términos y condiciones", "Termos e condições", "Terms and conditions");
	}

	public String getPrice() {
		return text("Precio:", "Preço:", "Price:");
	}

	public String getTaxes() {
		return text("IVA incluido", "impostos incluídos", "taxes included");
	}

	public String getConfirmPurchase() {
		return text("¿Confirmas la compra de este artículo?", "Confirma a compra deste item?", "Do you confirm the purchase of this item?");
	}

	public String getChargeSubscription() {
		return text("El cargo se hará a tu saldo o factura telefónica.", "A cobrança será feita no seu saldo ou fatura telefônica.",
				"The charge will be made to your phone balance or bill.");
	}

	public String getDigits() {
		return text("Dígitos del PIN", "Dígitos do PIN", "PIN digits");
	}

	public String getTitleRecivedPin() {
		return text("Escribe el PIN que recibiste por SMS", "Digite o PIN que você recebeu por SMS", "Enter the PIN you received by SMS");
	}

	public String getJoinTo() {
		return text("Suscribirte a", "Assinar", "Subscribe to");
	}

	public String getSubscribedTo() {
		return text("Te suscribiste a", "Você assinou", "You subscribed to");
	}

	public String getInfoCancel() {
		return text("Puedes cancelar tu suscripción en cualquier momento.", "Você pode cancelar sua assinatura a qualquer momento.",
				"You can cancel your subscription at any time.");
	}

	public String getPinSubscription() {
		return text("Ya estás suscrito a este servicio", "Você já assina este serviço", "You are already subscribed to this service");
	}

	public String getCretingSubMessage() {
		return text("Creando suscripción...", "Criando assinatura...", "Creating subscription...");
	}

	public String getCancellingSubMessage() {
		return text("Cancelando suscripción...", "Cancelando assinatura...", "Cancelling subscription...");
	}

	public String getServiceMessage() {
		return text("El servicio no está disponible", "O serviço não está disponível", "The service is not available");
	}

	public String getTitleDialog() {
		return text("Suscripción", "Assinatura", "Subscription");
	}

	public String getTitleDialogDetailSuscription() {
		return text("Detalle de la suscripción", "Detalhes da assinatura", "Subscription details");
	}

	public String getTitleDialogCancelSuscription() {
		return text("Cancelar suscripción", "Cancelar assinatura", "Cancel subscription");
	}

	public String getAskCancelSuscription() {
		return text("¿Quieres cancelar tu suscripción a", "Deseja cancelar sua assinatura de", "Do you want to cancel your subscription to");
	}

	public String getTitleDialogoCancel() {
		return text("Suscripción cancelada", "Assinatura cancelada", "Subscription cancelled");
	}

	/**
	 * The name is appended after the localized phrase, which ends with a space: "You cancelled
	 * your subscription to " plus "Gold" gives "You cancelled your subscription to Gold".
	 */
	public String getBaja(String name) {
		return text("Cancelaste tu suscripción a ", "Você cancelou sua assinatura de ", "You cancelled your subscription to ") + name;
	}

	/**
	 * The charge frequency for a service interval: day, week, month or year
	 */
	public String getFrecuency(String interval) {
		// The interval match ignores case. Under Spanish, "Month" gives "Frecuencia: mensual". An
		// unknown "hour" is used unchanged, giving "Frequency: hour", and a null interval gives
		// "Frequency: null".
		String frequency;
		if ("day".equalsIgnoreCase(interval))
			frequency = text("diario", "diário", "daily");
		else if ("week".equalsIgnoreCase(interval))
			frequency = text("semanal", "semanal", "weekly");
		else if ("month".equalsIgnoreCase(interval))
			frequency = text("mensual", "mensal", "monthly");
		else if ("year".equalsIgnoreCase(interval))
			frequency = text("anual", "anual", "yearly");
		else
			frequency = interval;
		return text("Frecuencia: ", "Frequência: ", "Frequency: ") + frequency;
	}
}
