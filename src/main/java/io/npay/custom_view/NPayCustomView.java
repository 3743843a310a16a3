/*
 * Builds the SDK's dialogs. These are the purchase confirmation with its payment-method choice,
 * alerts whose buttons call back into NPayRequestPurchase or NPayCatalog, a shared progress dialog
 * and the credentials WebView dialog. purchaseDialog stores the purchase in requestPurchase and
 * fills methodsArray. The Accept and Cancel buttons and CustomOnItemSelectedListener read these
 * later, when the user acts. webview stores dialog_view and pcjson, and CancelDialog closes that
 * dialog_view, so webview has to run before CancelDialog. Texts come from NPayDialogTexts and
 * LanguageHelper in the device language.
 */
package io.npay.custom_view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import io.npay.activity.NPay;
import io.npay.catalog.NPayCatalog;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.hub.language.LanguageHelper;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.purchase_payment.NPayRequestPurchase;
import io.npay.resources.NPayConstants;
import io.npay.subscriptions.OnSubscriptionStatusReceivedListener;
import io.npay.user_credentials.NPayParseCredentialsJson;
import io.npay.user_credentials.NPayWebViewClient;
import io.npay.user_credentials.OnJSCredentialsInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPayCustomView {

	public Context context;
	public Dialog dialog_view;
	public NPayParseCredentialsJson pcjson;
	public NPayRequestPurchase requestPurchase;
	private boolean methodSelector = false;
	Spinner spinner;
	/**
	 * Runs parallel to the spinner's adapter list: the entry at spinner position i is
	 * methodsArray.get(i), which is why both are filled in the same loop.
	 */
	ArrayList<JSONObject> methodsArray;
	NPayRequestPurchase purchase;
	NPayCatalog catalog;
	NPayQueryHandler queryHandler;
	ProgressDialog progress_dialog;
	NPayDialogTexts dialogTexts;
	
	/**
	 * Holds only the last purchase dialog; the other dialog methods use local AlertDialogs, so
	 * getAlertDialog never returns those.
	 */
	private AlertDialog alert;

	public NPayCustomView(Context context, NPayQueryHandler queryHandler) {
		this.context = context;
		this.queryHandler = queryHandler;
		// One ProgressDialog per view, shared by progressDialog and dismissProgressDialog.
		progress_dialog = new ProgressDialog(this.context);
		dialogTexts = new NPayDialogTexts();

	}

	public void dialog() {
		LinearLayout dialog_layout = new LinearLayout(context);
		dialog_layout.setOrientation(LinearLayout.VERTICAL);
		dialog_layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Dialog dialog = new Dialog(context);
		dialog.setContentView(dialog_layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

	}

	public void purchaseDialog(int acceptance_action, int neutral_action,
			int close_action, int exit_action, String body, String title,
			final NPayRequestPurchase processHandler) {

		// The button and spinner listeners read this field when clicked, not the parameter. A
		// later purchaseDialog call therefore also redirects the buttons of an earlier purchase
		// dialog still on screen.
		requestPurchase = processHandler;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setPadding(5, 5, 5, 5);

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(10, 10, 10, 10);

		TextView textTerms = new TextView(context);
		textTerms.setText(new LanguageHelper().getTerms());
		textTerms.setLinkTextColor(Color.BLACK);
		textTerms.setTextColor(Color.BLACK);
		textTerms.setGravity(Gravity.CENTER);
		textTerms.setPaintFlags(textTerms.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		layout.addView(textTerms);

		JSONArray methods = processHandler.getPaymentMethods();

		// Dialog status is set to 0 when this dialog opens; the Cancel button sets it to 1.
		NPay.setDialogStatus(0);
		Log.v("--NPAY-Test", "Status should be 0");

		// Payment profile rule: null when there are no methods, the code of the only method when
		// there is one, and otherwise the first method's code until the spinner changes it.
		// Example: methods [{code "A", name "Card"}, {code "B", name "Bill"}] set "A" and show a
		// spinner listing Card, Bill.
		int amountMethods = (methods != null) ? methods.length() : 0;

		if (methods == null || amountMethods <= 0) {
			processHandler.setPaymentProfile(null);
		} else {
			try {
				if (amountMethods == 1) {
					String m = methods.getJSONObject(0).getString("code");
					processHandler.setPaymentProfile(m);
				} else {
					// spnner
					methodSelector = true;
					spinner = new Spinner(context);
					spinner.setLayoutParams(lparams);

					List<String> list = new ArrayList<String>();
					methodsArray = new ArrayList<JSONObject>();

					for (int i = 0; i < amountMethods; i++) {
						JSONObject method = methods.getJSONObject(i);
						methodsArray.add(method);

						String methodName = method.getString("name");

						list.add(methodName);

						// Preselecting method 0 matches the item the spinner shows first.
						if (i == 0) {
							String m = methods.getJSONObject(i)
									.getString("code");
							processHandler.setPaymentProfile(m);
						}
					}

					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
							context, android.R.layout.simple_spinner_item, list);

					dataAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					// attaching data adapter to spinner
					spinner.setAdapter(dataAdapter);

					spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());

					layout.addView(spinner);
				}
			} catch (JSONException e) {
				// A method missing "code" or "name" lands here and resets the profile to null,
				// even if an earlier method already set it. A spinner left half built is never
				// added to the layout.
				e.printStackTrace();

				processHandler.setPaymentProfile(null);
			}
		}
		// Accept sends the purchase through the requestPurchase field. Cancel sets dialog status
		// 1, closes the dialog and then reports the cancellation to the purchase.
		builder.setView(layout)
				.setPositiveButton(dialogTexts.getDialogText("btn_accept"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								requestPurchase.SendData();
							}
						})
				.setNegativeButton(dialogTexts.getDialogText("btn_cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								NPay.setDialogStatus(1);
								Log.v("--NPAY-Test", "Status should be 1");
								dialog.cancel();
								requestPurchase.processCancelDialog();

							}
						});

		builder.setTitle(title);
		builder.setMessage(body);

		// Not cancelable, so the back key does not close it; only the two buttons do.
		builder.setCancelable(false);

		alert = builder.create();
		alert.show();

		// Attached after show. The terms URL is chosen from the default locale's country, not from
		// the language used for the link text.
		textTerms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogWebView dialog = new DialogWebView(context);
				dialog.showWebviewInDialog(NPayConstants
						.getUrlFromCountryCode(Locale.getDefault().getCountry()));
			}
		});

		
	}
	
	public AlertDialog getAlertDialog(){
		return alert;
		
	}

	/**
	 * Each action argument adds its button only when it equals the matching NPayConstants value.
	 * Accept sends data only when the handler is an NPayRequestPurchase. The login button builds
	 * an NPayParseCredentialsJson for a purchase or catalog handler and starts the LOG_IN request.
	 * The message is parsed as HTML.
	 */
	public void alertDialog(int acceptance_action, int neutral_action,
			int close_action, int exit_action, String message,
			String title_text, final Object processHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(Html.fromHtml(message))
		.setTitle(title_text).setCancelable(false);

		if (acceptance_action == NPayConstants.ACCEPTANCE_BUTTON) {
			builder.setPositiveButton(dialogTexts.getDialogText("btn_accept"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (processHandler instanceof NPayRequestPurchase) {
								((NPayRequestPurchase) processHandler).SendData();
							} 
						}
					});
		}

		if (neutral_action == NPayConstants.GENERIC_BUTTON) {
			builder.setNeutralButton(dialogTexts.getDialogText("btn_login"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							NPayParseCredentialsJson pcj = null;
							if (processHandler instanceof NPayRequestPurchase) {
								pcj = new NPayParseCredentialsJson(
										context,
										queryHandler,
										(NPayRequestPurchase) processHandler,
										NPayCustomView.this);
							} else if (processHandler instanceof NPayCatalog) {
								pcj = new NPayParseCredentialsJson(
										context,
										queryHandler,
										(NPayCatalog) processHandler,
										NPayCustomView.this);
							}

							pcj.setRequestJSon(NPayConstants.LOG_IN);

						}
					});
		}

		if (close_action == NPayConstants.CANCEL_BUTTON) {

			builder.setNegativeButton(dialogTexts.getDialogText("btn_cancel"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}

		// Cancel and exit share the builder's single negative button, so when both are requested
		// the later OK button replaces Cancel.
		if (exit_action == NPayConstants.EXIT_BUTTON) {

			builder.setNegativeButton(dialogTexts.getDialogText("button_ok"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}

		AlertDialog alert = builder.create();

		alert.show();
	}

	/*
	 * Show Generic alert dialog
	 */
	public void alertDialogGeneric(int acceptance_action,
			String message, String title_text, String buttonName) {
		// Only acceptance_action equal to ACCEPTANCE_BUTTON adds a button, and that button only
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(Html.fromHtml(message))
		.setTitle(title_text).setCancelable(false);

		if (acceptance_action == NPayConstants.ACCEPTANCE_BUTTON) {
			builder.setPositiveButton(buttonName,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Shows the same ProgressDialog instance each time, so one dismissProgressDialog call closes
	 * it whatever message it carries.
	 */
	public void progressDialog(String msg) {
		progress_dialog.setMessage(msg);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setCancelable(false);
		progress_dialog.show();
	}

	public void dismissProgressDialog() {
		progress_dialog.dismiss();
	}

	/**
	 * Builds a title-less dialog holding a WebView with the given id. JavaScript, the npayJson
	 * bridge, the url load, the client and the loading progress are set up only when
	 * getConnectivityStatus returns more than 0. Otherwise the dialog holds an empty WebView. This
	 * method never calls show on dialog_view.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void webview(String content, int id_webview,
			NPayParseCredentialsJson pcj) {

		// Stored so that CancelDialog can close this dialog and other code can reach the
		// credentials parser.
		pcjson = pcj;
		LinearLayout dialog_layout = new LinearLayout(context);
		dialog_layout.setOrientation(LinearLayout.VERTICAL);
		dialog_layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		dialog_view = new Dialog(context);
		dialog_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_view.setContentView(dialog_layout);

		WebView wb = new WebView(context);
		wb.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		wb.setId(id_webview);
		dialog_layout.addView(wb);

		// The static helper is given this context before its connectivity check runs.
		NPayNetworkHelper.c = this.context;
		int network = NPayNetworkHelper.getConnectivityStatus();

		if (network > 0) {
			WebSettings webSettings = wb.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// The page's JavaScript reaches OnJSCredentialsInterface under the name npayJson.
			wb.addJavascriptInterface(new OnJSCredentialsInterface(context, pcj),
					"npayJson");

			wb.loadUrl(content);

			/*
			 * enable zoom controls
			 */
			wb.setWebViewClient(new NPayWebViewClient(this));
			wb.getSettings().setBuiltInZoomControls(true);
			dialog_view.setCancelable(true);
			dialog_view.setCanceledOnTouchOutside(false);
			// The loading dialog shown here stays until dismissProgressDialog is called.
			progressDialog(dialogTexts.getDialogText("msg_loading"));


		}
	}

	public void CancelDialog() {
		Log.i("NPAY_DEBUG", "CancelDialog() called");
		dialog_view.cancel();
	}


	/**
	 * Maps the chosen spinner position back to the method's code through methodsArray and stores
	 * it on requestPurchase. A method without "code" sets an empty string here, where
	 * purchaseDialog would set null.
	 */
	public class CustomOnItemSelectedListener implements
	AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			JSONObject ms = methodsArray.get(pos);
			try {
				requestPurchase.setPaymentProfile(ms.getString("code"));
			} catch (JSONException e) {
				e.printStackTrace();
				requestPurchase.setPaymentProfile("");
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

	/**
	 * One-button, non-cancelable dialog; its button passes the preset value to the listener and
	 * then closes the dialog.
	 */
	public void alertSubscriptionListenerDialog(String message, String title_text,
			String buttonName,
			final OnSubscriptionStatusReceivedListener l, final boolean value) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(Html.fromHtml(message))
		.setTitle(title_text).setCancelable(false);

		builder.setPositiveButton(buttonName,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						l.onSubscriptionStatusReceive(value);
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
		
	}

}
