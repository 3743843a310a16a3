package io.npay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import billing.stub.BillingServer;
import io.npay.example.ExampleActivity;
import io.npay.user_credentials.OnJSCredentialsInterface;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the jobs from the example app against the billing stand-in, and acts as the browser of the
 * credentials pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobTestBase.RecordingWebView.class)
public abstract class JobTestBase {

	protected BillingServer server;
	protected ExampleActivity activity;

	/** Remembers the last web view that loaded a page */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		static WebView last;
		@RealObject WebView real;

		@Implementation
		protected void loadUrl(String url) {
			last = real;
			super.loadUrl(url);
		}
	}

	@Before
	public void startStandIn() throws Exception {
		server = BillingServer.start();
		server.reset();
		RecordingWebView.last = null;
	}

	protected ExampleActivity launch() {
		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		return activity;
	}

	protected void setSdkKey(String sdkKey) throws Exception {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name)
				.applicationInfo.metaData.putString("sdk_key", sdkKey);
	}

	/** Runs the main looper until the condition holds, while the tasks reach the stand-in */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	protected AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void waitForAlert(final String title) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alert() != null && alert().isShowing() && title.equals(String.valueOf(shadowOf(alert()).getTitle()));
			}
		});
	}

	protected void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Fetches the page that the credentials web view loaded and hands its JSON to "npayJson" */
	protected String browseCredentialsPage() throws Exception {
		ShadowWebView web = shadowOf(RecordingWebView.last);
		InputStream in = new URL(web.getLastLoadedUrl()).openStream();
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		int start = page.indexOf('>', page.indexOf("id=\"npay\"")) + 1;
		String json = page.substring(start, page.indexOf("</script>", start));
		((OnJSCredentialsInterface) web.getJavascriptInterface("npayJson")).send(json);
		ShadowLooper.idleMainLooper();
		return json;
	}
}
