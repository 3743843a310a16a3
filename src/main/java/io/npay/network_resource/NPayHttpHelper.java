package io.npay.network_resource;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP requests to the npay backend. Each returns the response body, or "" when the
 * request fails.
 */
public class NPayHttpHelper {

	/**
	 * GET url?query, where query is already in name=value&name=value form
	 */
	public static String executeHttpGet(String url, String query) {
		try {
			return execute(new HttpGet(url + "?" + query));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * POST of "name=value" strings, as the async tasks receive them
	 */
	public static String executeHttpPost(String url, String... nameValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String nameValue : nameValues) {
			int split = nameValue.indexOf('=');
			if (split < 0)
				params.add(new BasicNameValuePair(nameValue, ""));
			else
				params.add(new BasicNameValuePair(nameValue.substring(0, split), nameValue.substring(split + 1)));
		}
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return execute(post);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String execute(HttpUriRequest request) throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(request);
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
