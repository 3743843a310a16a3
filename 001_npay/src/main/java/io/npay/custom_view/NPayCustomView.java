package io.npay.custom_view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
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

import io.npay.catalog.NPayCatalog;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.purchase_payment.NPayRequestPurchase;
import io.npay.resources.NPayConstants;
import io.npay.subscriptions.OnSubscriptionStatusReceivedListener;
import io.npay.user_credentials.NPayParseCredentialsJson;
import io.npay.user_credentials.NPayWebViewClient;
import io.npay.user_credentials.OnJSCredentialsInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPayCustomView {

	public Context context;
	NPayQueryHandler baseContext;
	public Dialog dialog_view;
	ProgressDialog progress_dialog;
	Spinner spinner;
	ArrayList<JSONObject> methodsArray;
	public NPayRequestPurchase requestPurchase;
	NPayRequestPurchase purchase;
	NPayCatalog catalog;
	private boolean methodSelector = false;
	NPayDialogTexts dialogTexts;
	public NPayParseCredentialsJson pcjson;
			
	public NPayCustomView(Context context, NPayQueryHandler baseContext) {
		this.context = context;
		this.baseContext = baseContext;
		progress_dialog = new ProgressDialog(this.context);
		dialogTexts = new NPayDialogTexts();
	}

	public void dialog() {
		LinearLayout dialog_layout = new LinearLayout(context);
		dialog_layout.setOrientation(LinearLayout.VERTICAL);
		dialog_layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		Dialog dialog = new Dialog(context);
		dialog.setContentView(dialog_layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void pruchaseDialog(int positive, int neutral, int cancel, int exit, String message, String title, NPayRequestPurchase processHandler) {
		requestPurchase = processHandler;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setPadding(5, 5, 5, 5);

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				android.app.ActionBar.LayoutParams.MATCH_PARENT,
				android.app.ActionBar.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(10, 10, 10, 10);

		TextView tv = new TextView(context);
		tv.setPadding(10, 10, 10, 10);
		layout.addView(tv);
		tv.setText(Html.fromHtml(message));
		
		JSONArray methods = processHandler.getPaymentMethods();
		int amountMethods = methods != null ? methods.length() : 0;
		
		if(methods != null && amountMethods > 0){
			try{
			
				if(amountMethods != 1){
					methodSelector = true;
					
					spinner = new Spinner(context);
					spinner.setLayoutParams(lparams);
					List<String> list = new ArrayList<String>();
					methodsArray = new ArrayList<JSONObject>();
					for(int i = 0; i < amountMethods; i++){
						JSONObject method = methods.getJSONObject(i);
						methodsArray.add(method);
						String methodName = method.getString("name");
						list.add(methodName);
						if(i == 0){
							String m = (String) methods.getJSONObject(i).getString("code");
							processHandler.setPaymentProfile(m);
						}
					}
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					spinner.setAdapter(dataAdapter);
					spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
					layout.addView(spinner);
					
				}else{
					String m = (String) methods.getJSONObject(0).getString("code");
					processHandler.setPaymentProfile(m);
				}
			}catch (JSONException e) {
				e.printStackTrace();
				processHandler.setPaymentProfile(null);
			}
		}else{
			processHandler.setPaymentProfile(null);
		}
		
		// this is set your layout to Alertdialog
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
								dialog.cancel();
							}
						});

		builder.setTitle(title);

		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();

	}

	public void alertDialog(int positive, int neutral, int cancel, int exit, String message, String title, Object processHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(Html.fromHtml(message))
			.setTitle(title)
			.setCancelable(false);
		
		if(positive == NPayConstants.ACCEPTANCE_BUTTON)
				builder.setPositiveButton(dialogTexts.getDialogText("btn_accept"),new DialogInterface.OnClickListener() {
			
					public void onClick(DialogInterface dialog, int id) {
						if(processHandler instanceof NPayRequestPurchase)				
							((NPayRequestPurchase) processHandler).SendData();
					}
			});
		
		if(neutral == NPayConstants.GENERIC_BUTTON)
			builder.setNeutralButton(dialogTexts.getDialogText("btn_login"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							NPayParseCredentialsJson pcj = null;
							
							if(processHandler instanceof NPayRequestPurchase) 
								pcj = new NPayParseCredentialsJson(context, baseContext, (NPayRequestPurchase) processHandler, NPayCustomView.this);
							else if(processHandler instanceof NPayCatalog) 
								pcj = new NPayParseCredentialsJson(context, baseContext, (NPayCatalog) processHandler, NPayCustomView.this);
							pcj.setRequestJSon(NPayConstants.LOG_IN);
						}
					});
		
		if(cancel == NPayConstants.CANCEL_BUTTON)
				builder.setNegativeButton(dialogTexts.getDialogText("btn_cancel"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
				}
			});

		if(exit == NPayConstants.EXIT_BUTTON)
				builder.setNegativeButton(dialogTexts.getDialogText("btn_exit"), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void alertDialogGeneric(int positive, String message, String title, String butonName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(Html.fromHtml(message))
			.setTitle(title)
			.setCancelable(false);
		
		if(positive == NPayConstants.ACCEPTANCE_BUTTON)
				builder.setPositiveButton(butonName,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
			}
		});
		
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void progressDialog(String message) {
		progress_dialog.setMessage(message);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setCancelable(false);
		progress_dialog.show();
	}

	public void dismissProgressDialog() {
		progress_dialog.dismiss();
	}

	public void webview(String url, int id_webview, NPayParseCredentialsJson pcj) {
		final int id_webview_fin = id_webview;
		
		pcjson = pcj;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		dialog_view = new Dialog(context);
		dialog_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_view.setContentView(layout);

		WebView wb = new WebView(context);
		wb.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		wb.setId(id_webview_fin);
		layout.addView(wb);

		NPayNetworkHelper.c = context;

		if (NPayNetworkHelper.getConnectivityStatus() > 0) {
			WebSettings settings = wb.getSettings();
			settings.setJavaScriptEnabled(true);
			wb.addJavascriptInterface(new OnJSCredentialsInterface(context, pcj), "npayJson");
			wb.loadUrl(url);
			wb.setWebViewClient(new NPayWebViewClient(this));
			wb.getSettings().setBuiltInZoomControls(true);

			dialog_view.setCancelable(true);
			dialog_view.setCanceledOnTouchOutside(false);
			
			progressDialog(dialogTexts.getDialogText("msg_loading"));
		}
	}

	public void CancelDialog() {
		dialog_view.cancel();
	}
	
	public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
			JSONObject ms = methodsArray.get(pos);
			try {
				requestPurchase.setPaymentProfile(ms.getString("code"));
			} catch (JSONException e) {
				e.printStackTrace();
				requestPurchase.setPaymentProfile("");
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
		
	}
	
	public void alertSubscriptionListenerDialog(String message, String title, String buttonName, final OnSubscriptionStatusReceivedListener listener, final boolean value){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(Html.fromHtml(message))
			.setTitle(title)
			.setCancelable(false);
		
		builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
			
					public void onClick(DialogInterface dialog, int id) {
							listener.onSubscriptionStatusReceive(value);
							dialog.cancel();
					}
			});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

}
