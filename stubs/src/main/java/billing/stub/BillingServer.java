/*
 * Answers the library's HTTP calls from in-memory maps and the JSON files read at construction, so
 * start needs the stub.storepass and stub.keystore properties set, and tests call reset between
 * cases. handle merges query and POST form parameters, with POST values winning on a shared key.
 * It then dispatches by path prefix while holding the object's lock, the same lock the test calls
 * take. Every answer except a thrown exception goes out as HTTP 200, with failures shown only in
 * the envelope's meta.code. One nextId counter numbers PINs, customers, checkouts, subscriptions
 * and Tigo codes. A pending subscription becomes active only when currentSubscription next reads
 * it after setPaid.
 */
package billing.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the npay billing backend, which is a billing service and is not rebuilt here. It
 * serves every endpoint that the library requests, over HTTPS on 127.0.0.1:443 (tests resolve the
 * API hosts to this machine), with its own state: customers, PINs, purchases and subscriptions,
 * and the data files in stubs/data (apps with their catalog and rules, countries, services).
 *
 * It answers unpaid: a checkout is refused, a new subscription stays pending and a status check
 * says not subscribed, until a test calls setPaid. It can identify nobody from network headers,
 * so the header pages answer 404. Each PIN it sends is kept for sentPin, as an SMS would carry it.
 */
public class BillingServer implements HttpHandler {

	private static BillingServer instance;

	private final JSONObject apps;
	private final JSONArray countries;
	private final JSONArray services;
	private final SecureRandom random = new SecureRandom();

	/** msisdn -> customer */
	private final Map<String, JSONObject> customers = new HashMap<String, JSONObject>();
	/** msisdn -> the last PIN sent: {pin_id, pin} */
	private final Map<String, JSONObject> pins = new HashMap<String, JSONObject>();
	/** id_customer -> skus bought */
	private final Map<String, List<String>> purchases = new HashMap<String, List<String>>();
	/** id_subscription -> subscription */
	private final Map<String, JSONObject> subscriptions = new LinkedHashMap<String, JSONObject>();
	/** Tigo code -> {msisdn, country_code} */
	private final Map<String, JSONObject> tigoCodes = new HashMap<String, JSONObject>();
	private final Set<String> paid = new HashSet<String>();
	private final Map<String, Integer> inappProcess = new HashMap<String, Integer>();
	private final List<Map<String, String>> checkouts = new ArrayList<Map<String, String>>();
	private int nextId = 1000;

	private BillingServer(String dataDir) throws Exception {
		apps = new JSONObject(read(dataDir + "/apps.json"));
		countries = new JSONArray(read(dataDir + "/countries.json"));
		services = new JSONArray(read(dataDir + "/services.json"));
	}

	/**
	 * Starts the server once, with the key in the system property stub.keystore
	 */
	public static synchronized BillingServer start() throws Exception {
		if (instance != null)
			return instance;
		BillingServer server = new BillingServer("stubs/data");
		char[] password = System.getProperty("stub.storepass").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("stub.keystore"));
		keyStore.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", server);
		https.start();
		instance = server;
		return server;
	}

	// ---- calls a test makes, as the payer, the SMS or the carrier would ----

	public synchronized void setPaid(String msisdn, boolean isPaid) {
		if (isPaid)
			paid.add(msisdn);
		else
			paid.remove(msisdn);
	}

	/** The last PIN sent to msisdn, as its SMS carries it, or null */
	public synchronized String sentPin(String msisdn) {
		JSONObject pin = pins.get(msisdn);
		return pin == null ? null : pin.optString("pin");
	}

	/** A code that the Tigo page hands out once it has identified msisdn */
	public synchronized String issueTigoCode(String msisdn, String countryCode) throws Exception {
		String code = "tg" + (nextId++);
		tigoCodes.put(code, new JSONObject().put("msisdn", msisdn).put("country_code", countryCode));
		return code;
	}

	public synchronized void setInappProcess(String sdkKey, int process) {
		inappProcess.put(sdkKey, process);
	}

	public synchronized List<Map<String, String>> checkouts() {
		return new ArrayList<Map<String, String>>(checkouts);
	}

	/** Forgets customers, PINs, purchases, subscriptions and payments */
	public synchronized void reset() {
		customers.clear();
		pins.clear();
		purchases.clear();
		subscriptions.clear();
		tigoCodes.clear();
		paid.clear();
		inappProcess.clear();
		checkouts.clear();
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange exchange) {
		try {
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod()))
				params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
			String path = exchange.getRequestURI().getPath();
			String body;
			String type = "application/json";
			synchronized (this) {
				if (path.startsWith("/inapp/v1/customer/")) {
					body = page(customerPage(path.split("/")[4], params));
					type = "text/html";
				} else if (path.startsWith("/legal/terms") || path.startsWith("/config/v1/tigo/log")) {
					body = "<html><body><h1>" + path + "</h1><p>" + params + "</p></body></html>";
					type = "text/html";
				} else {
					body = route(path, params).toString();
				}
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	private JSONObject route(String path, Map<String, String> p) throws Exception {
		String[] parts = path.replaceAll("/+$", "").split("/");
		if (path.startsWith("/inapp/v1/catalog"))
			return catalog(p);
		if (path.startsWith("/inapp/v1/transaction/restore"))
			return restore(p);
		if (path.startsWith("/inapp/v1/checkout"))
			return checkout(p);
		if (path.startsWith("/inapp/v1/app/verification_info"))
			return verificationInfo(p);
		if (path.startsWith("/inapp/v1/pin/send"))
			return sendPin(p);
		if (path.startsWith("/inapp/v1/pin/validate"))
			return validatePin(p);
		if (path.startsWith("/subscriptions/v1/rules"))
			return rules(p);
		if (path.startsWith("/subscriptions/v1/parent_subscription/status"))
			return parentStatus(p);
		if (path.startsWith("/config/v1/countries"))
			return app(p.get("sdk_key")) == null ? error(401) : ok(new JSONObject().put("countries", countries));
		if (path.startsWith("/config/v1/tigo/token"))
			return tigoToken(p);
		if (path.startsWith("/config/v1/tigo/customer"))
			return tigoCustomer(p);
		if (path.startsWith("/subscriptions/v2/subscription/cb/msisdn"))
			return subscribe(p);
		if (path.startsWith("/subscriptions/v2/subscription/") && path.endsWith("/cancel/"))
			return cancel(parts[4], p);
		if (path.startsWith("/subscriptions/v2/service")) {
			if (app(p.get("client_secret")) == null)
				return error(401);
			if (parts.length == 4)
				return ok(new JSONObject().put("object", "list").put("data", services(p.get("client_secret"))));
			if (parts.length == 6 && parts[5].equals("msisdn"))
				return subscriptionsOf(parts[4], p.get("msisdn"));
			JSONObject service = service(parts[4], p.get("client_secret"));
			return service == null ? error(404) : ok(service);
		}
		return error(404);
	}

	// ---- in-app ----

	private JSONObject catalog(Map<String, String> p) throws Exception {
		JSONObject app = app(p.get("sdk_key"));
		if (app == null)
			return error(404);
		return ok(new JSONObject().put("consumable", app.getJSONArray("consumable")).put("non_consumable", app.getJSONArray("non_consumable")));
	}

	private JSONObject restore(Map<String, String> p) throws Exception {
		JSONObject app = app(p.get("sdk_key"));
		List<String> bought = purchases.get(p.get("id_customer"));
		if (app == null || bought == null)
			return error(404);
		JSONArray items = new JSONArray();
		JSONArray nonConsumable = app.getJSONArray("non_consumable");
		for (int i = 0; i < nonConsumable.length(); i++) {
			if (bought.contains(nonConsumable.getJSONObject(i).getString("sku")))
				items.put(nonConsumable.getJSONObject(i));
		}
		return items.length() == 0 ? error(404) : ok(items);
	}

	private JSONObject checkout(Map<String, String> p) throws Exception {
		checkouts.add(p);
		JSONObject app = app(p.get("sdk_key"));
		JSONObject customer = customers.get(p.get("msisdn"));
		JSONObject item = app == null ? null : item(app, p.get("sku"));
		if (customer == null || item == null || !customer.getString("id_customer").equals(p.get("id_customer"))
				|| !customer.getString("mobile_account_token").equals(p.get("mobile_account_token")))
			return error(401).put("data", new JSONObject().put("status", "failed"));
		if (!paid.contains(customer.getString("msisdn")))
			return error(402).put("data", new JSONObject().put("status", "failed"));
		String idCustomer = customer.getString("id_customer");
		if (!purchases.containsKey(idCustomer))
			purchases.put(idCustomer, new ArrayList<String>());
		purchases.get(idCustomer).add(p.get("sku"));
		return ok(new JSONObject().put("id_tx", "tx" + (nextId++)).put("id_checkout", "co" + (nextId++))
				.put("currency_code", item.getJSONObject("billing").getString("currency_code"))
				.put("mobile_account_token", customer.getString("mobile_account_token")).put("id_customer", idCustomer)
				.put("uuid", customer.getString("uuid")).put("sku", p.get("sku")).put("status", "success"));
	}

	private JSONObject verificationInfo(Map<String, String> p) throws Exception {
		String sdkKey = p.get("sdk_key");
		JSONObject app = app(sdkKey);
		if (app == null)
			return error(404);
		int process = inappProcess.containsKey(sdkKey) ? inappProcess.get(sdkKey) : app.getInt("inapp_process");
		return ok(new JSONObject().put("inapp_process", process));
	}

	private JSONObject sendPin(Map<String, String> p) throws Exception {
		if (app(p.get("sdk_key")) == null || p.get("msisdn") == null || !p.get("msisdn").matches("[0-9]+"))
			return error(400);
		JSONObject pin = new JSONObject().put("pin_id", nextId++).put("pin", String.format("%04d", random.nextInt(10000)))
				.put("carrier", p.get("identifier_carrier"));
		pins.put(p.get("msisdn"), pin);
		return ok(new JSONObject().put("pin_id", pin.getInt("pin_id")));
	}

	private JSONObject validatePin(Map<String, String> p) throws Exception {
		JSONObject pin = pins.get(p.get("msisdn"));
		boolean valid = app(p.get("sdk_key")) != null && pin != null && String.valueOf(pin.getInt("pin_id")).equals(p.get("pin_id"))
				&& pin.getString("pin").equals(p.get("pin"));
		JSONObject data = new JSONObject().put("valid", valid);
		if (valid) {
			pins.remove(p.get("msisdn"));
			data.put("customer", customer(p.get("msisdn"), countryOfCarrier(p.get("identifier_carrier")), p.get("identifier_carrier")));
		}
		return ok(data);
	}

	/** The customer pages: msisdn and login know a stored customer by msisdn or uuid */
	private JSONObject customerPage(String page, Map<String, String> p) throws Exception {
		if (app(p.get("sdk_key")) == null || page.equals("headers") || page.equals("tigo_headers"))
			return error(404);
		for (JSONObject customer : customers.values()) {
			String uuid = p.get("uuid");
			if (customer.getString("msisdn").equals(p.get("msisdn")) || (uuid != null && uuid.length() > 0 && customer.getString("uuid").equals(uuid)))
				return ok(customer);
		}
		return error(404);
	}

	// ---- subscriptions ----

	private JSONObject rules(Map<String, String> p) throws Exception {
		JSONObject app = app(p.get("sdk_key"));
		if (app == null)
			return error(404);
		JSONObject rules = new JSONObject(app.getJSONObject("rules").toString());
		rules.put("expiration_date", System.currentTimeMillis() + rules.getLong("valid_hours") * 3600000L);
		return ok(rules);
	}

	private JSONObject parentStatus(Map<String, String> p) throws Exception {
		if (app(p.get("sdk_key")) == null || !customers.containsKey(p.get("msisdn")))
			return error(404);
		return ok(new JSONObject().put("msisdn", p.get("msisdn")).put("status", paid.contains(p.get("msisdn")) ? "active" : "inactive"));
	}

	// ---- Tigo ----

	private JSONObject tigoToken(Map<String, String> p) throws Exception {
		JSONObject identified = app(p.get("sdk_key")) == null ? null : tigoCodes.remove(p.get("code"));
		return identified == null ? error(404) : ok(identified);
	}

	/** Tigo has identified the msisdn, so the customer is registered when new */
	private JSONObject tigoCustomer(Map<String, String> p) throws Exception {
		JSONObject app = app(p.get("sdk_key"));
		String msisdn = p.get("msisdn");
		if (app == null || msisdn == null || msisdn.length() == 0)
			return error(404);
		JSONObject customer = new JSONObject(customer(msisdn, p.get("country"), "").toString());
		return ok(customer.put("profiles", app.getJSONArray("tigo_profiles")));
	}

	// ---- hub ----

	private JSONArray services(String sdkKey) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < services.length(); i++) {
			if (services.getJSONObject(i).getString("sdk_key").equals(sdkKey))
				list.put(services.getJSONObject(i));
		}
		return list;
	}

	private JSONObject service(String idService, String sdkKey) throws Exception {
		JSONArray list = services(sdkKey);
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id_service").equals(idService))
				return list.getJSONObject(i);
		}
		return null;
	}

	private JSONObject subscribe(Map<String, String> p) throws Exception {
		JSONObject service = service(p.get("id_service"), p.get("client_secret"));
		String msisdn = p.get("msisdn");
		if (service == null || msisdn == null || msisdn.length() == 0)
			return error(404);
		JSONObject current = currentSubscription(p.get("id_service"), msisdn);
		if (current != null)
			return ok(current);
		String now = now();
		JSONObject subscription = new JSONObject().put("object", "subscription").put("id_subscription", "sub" + (nextId++))
				.put("id_service", p.get("id_service")).put("id_customer", customer(msisdn, service.getString("country"), service.getString("carrier")).getString("id_customer"))
				.put("msisdn", msisdn).put("keyword", p.get("keyword")).put("media", p.get("media")).put("created", now)
				.put("first_charge", "").put("last_charge", "").put("next_charge", "").put("canceled", "").put("status", "pending");
		subscriptions.put(subscription.getString("id_subscription"), subscription);
		return ok(subscription);
	}

	private JSONObject subscriptionsOf(String idService, String msisdn) throws Exception {
		JSONArray list = new JSONArray();
		JSONObject current = currentSubscription(idService, msisdn);
		if (current != null)
			list.put(current);
		JSONObject entry = new JSONObject().put("msisdn", msisdn).put("id_service", idService).put("subscriptions", list);
		return ok(new JSONObject().put("object", "list").put("data", new JSONArray().put(entry)));
	}

	private JSONObject cancel(String idSubscription, Map<String, String> p) throws Exception {
		JSONObject subscription = subscriptions.get(idSubscription);
		if (subscription == null || service(subscription.getString("id_service"), p.get("client_secret")) == null
				|| subscription.getString("status").equals("cancelled"))
			return error(404);
		subscription.put("status", "cancelled").put("canceled", now());
		return ok(subscription);
	}

	/** The msisdn's last subscription to the service that is not cancelled, made active once paid */
	private JSONObject currentSubscription(String idService, String msisdn) throws Exception {
		JSONObject current = null;
		for (JSONObject subscription : subscriptions.values()) {
			if (subscription.getString("id_service").equals(idService) && subscription.getString("msisdn").equals(msisdn)
					&& !subscription.getString("status").equals("cancelled"))
				current = subscription;
		}
		if (current != null && paid.contains(msisdn) && current.getString("status").equals("pending")) {
			String now = now();
			current.put("status", "active").put("first_charge", now).put("last_charge", now);
		}
		return current;
	}

	// ---- helpers ----

	private JSONObject app(String sdkKey) {
		return sdkKey == null ? null : apps.optJSONObject(sdkKey);
	}

	private JSONObject item(JSONObject app, String sku) throws Exception {
		for (String type : new String[] { "consumable", "non_consumable" }) {
			JSONArray items = app.getJSONArray(type);
			for (int i = 0; i < items.length(); i++) {
				if (items.getJSONObject(i).getString("sku").equals(sku))
					return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** The customer with this msisdn, registered when new */
	private JSONObject customer(String msisdn, String countryCode, String carrier) throws Exception {
		JSONObject customer = customers.get(msisdn);
		if (customer == null) {
			customer = new JSONObject().put("msisdn", msisdn).put("id_customer", "cu" + (nextId++))
					.put("mobile_account_token", "tk" + Long.toHexString(random.nextLong())).put("uuid", "uu" + (nextId++))
					.put("country_code", countryCode == null ? "" : countryCode).put("id_carrier", carrier == null ? "" : carrier)
					.put("register", "1");
			customers.put(msisdn, customer);
		}
		return customer;
	}

	private String countryOfCarrier(String carrier) throws Exception {
		for (int i = 0; i < countries.length(); i++) {
			JSONArray carriers = countries.getJSONObject(i).getJSONArray("carriers");
			for (int j = 0; j < carriers.length(); j++) {
				if (carriers.getJSONObject(j).getString("vc_carrier_identifier").equals(carrier))
					return countries.getJSONObject(i).getString("vc_country_code");
			}
		}
		return "";
	}

	private static JSONObject ok(Object data) throws Exception {
		return new JSONObject().put("meta", new JSONObject().put("code", 200).put("status", "OK")).put("data", data);
	}

	private static JSONObject error(int code) throws Exception {
		return new JSONObject().put("meta", new JSONObject().put("code", code).put("status", "Error"))
				.put("data", new JSONObject().put("message", ""));
	}

	/** A page whose script hands its JSON to the "npayJson" interface of the web view */
	private static String page(JSONObject json) {
		return "<html><body><script id=\"npay\" type=\"application/json\">" + json + "</script>"
				+ "<script>npayJson.send(document.getElementById('npay').textContent);</script></body></html>";
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static Map<String, String> parse(String query) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.length() == 0)
			return params;
		for (String pair : query.split("&")) {
			int split = pair.indexOf('=');
			if (split < 0)
				params.put(URLDecoder.decode(pair, "UTF-8"), "");
			else
				params.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}
}
