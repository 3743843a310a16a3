/*
 * Fetches a service's details, shows them in a confirmation dialog, and starts the subscription
 * only when the user accepts. The detail listener is registered on an NPay instance before the
 * request is made. The dialog is built inside that callback, so it appears only if details arrive.
 * Accept hands the original arguments to HubSubscriptions with the same listener, and Cancel
 * reports onCancel to that listener.
 */
package io.npay.hub_subscriptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import io.npay.activity.NPay;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.hub.language.LanguageHelper;
import io.npay.hub.service_detail.OnServiceDetailReceivedListener;
import io.npay.hub.service_detail.ServiceDetailItem;

import java.text.DecimalFormat;

/**
 * Shows the service's details for confirmation before a subscription is created: Accept creates
 * it, Cancel reports onCancel.
 */
public class Subscribe {

	public void SubscribeDetails(final Activity context, final String client_secret, final String msisdn, final String id_service,
			final String keyword, final String media, final OnSubscriptionCreatedListener listener) {

		NPay npay = new NPay(context);
		npay.setOnServiceDetailReceivedListener(new OnServiceDetailReceivedListener() {
			@Override
			public void onServiceDetailReceivedListener(ServiceDetailItem result) {
				// the amount is given in cents
				double total = result.getAmount() / 100.0;
				// The pattern "0.00" always gives two decimals, e.g. amount 1550 gives 15.5,
				// printed as "15.50".
				DecimalFormat f = new DecimalFormat("0.00");
				// The message has four lines: the join text, the name, then price, amount,
				// currency and tax text, and last the frequency worded from the interval.
				String message = new LanguageHelper().getJoinTo() + "\n" + result.getName() + "\n"
						+ new LanguageHelper().getPrice() + " " + f.format(total) + " " + result.getCurrency() + " "
						+ new LanguageHelper().getTaxes() + "\n" + new LanguageHelper().getFrecuency(result.getInterval());

				// setCancelable(false) keeps the back key from closing the dialog, so one of the
				// two buttons always decides.
				new AlertDialog.Builder(context)
						.setTitle(new LanguageHelper().getTitleDialogDetailSuscription())
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(new NPayDialogTexts().getDialogText("btn_accept"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// A new HubSubscriptions is created for each accept, and it
								// receives the same listener that handles onCancel.
								new HubSubscriptions(context, listener).CreateSub(client_secret, msisdn, id_service, keyword, media);
							}
						})
						.setNegativeButton(new NPayDialogTexts().getDialogText("btn_cancel"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// The listener hears onCancel after the dialog closes, and no
								// subscription request is made.
								listener.onCancel();
							}
						}).show();
			}
		});
		// This starts the request only after the listener above is set.
		npay.getServiceDetails().getServiceDetails(id_service);
	}
}
