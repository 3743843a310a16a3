/*
 * Builds a full-size WebView for the url and shows it as the only content of a cancelable dialog.
 * A new dialog is created on each call.
 */
package io.npay.custom_view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page, such as the terms and conditions, in a dialog
 */
public class DialogWebView {

	private Context context;

	public DialogWebView(Context context) {
		this.context = context;
	}

	public void showWebviewInDialog(String url) {
		WebView webView = new WebView(context);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A plain WebViewClient keeps followed links inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		Dialog dialog = new Dialog(context);
		dialog.setContentView(webView);
		dialog.setCancelable(true);
		dialog.show();
	}
}
