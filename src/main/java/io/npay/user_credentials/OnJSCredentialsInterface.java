package io.npay.user_credentials;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The "npayJson" JavaScript interface of the credentials web view: the page hands its JSON to
 * send, which passes it on to NPayParseCredentialsJson on the UI thread.
 */
public class OnJSCredentialsInterface {

	private Context context;
	private NPayParseCredentialsJson pcj;

	public OnJSCredentialsInterface(Context context, NPayParseCredentialsJson pcj) {
		this.context = context;
		this.pcj = pcj;
	}

	@JavascriptInterface
	public void send(final String json) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				pcj.send(json);
			}
		});
	}
}
