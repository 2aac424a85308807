package net.milalin.example;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import flex.messaging.io.amf.client.AMFConnection;
import net.milalin.util.StringHash;

/**
 * Sets up an empty database the way the Flex client's supervisor does: the initial login
 * of milalin.system.login.initial, DatabaseRemoting.getTableNames and createTables, then the first
 * Client, Account and User rows through the ClientRm, AccountRm and UserRm destinations. It stands
 * for the Flex client and no more.
 * <p>
 * Run against a started webapp (default http://127.0.0.1:8080/ipsay) whose database milalin is empty:
 * {@code mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=net.milalin.example.Setup}
 * (another base URL: {@code -Dexec.args=<url>}).
 */
public class Setup {

	/** The servlets' client token (AbstractServlet), also milalin.system.login.initial@clientTokenCode. */
	public static final String CLIENT_TOKEN = "YOUR_CLIENT_TOKEN";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	/** milalin.system.login.initial@user and @password in config/milalin.xml. */
	public static final String INITIAL_USER = "milalin";
	public static final String INITIAL_PASSWORD = "milalin";
	/** The administrator that the setup creates. */
	public static final String ADMIN_LOGIN = "admin";
	public static final String ADMIN_PASSWORD = "admin1234";
	public static final String ADMIN_NAME = "Administrator";

	private static final String IP = "127.0.0.1";

	public static void main(String[] args) throws Exception {
		String baseUrl = args.length > 0 ? args[0] : "http://127.0.0.1:8080/ipsay";
		run(baseUrl);
		System.out.println("Set up " + baseUrl + ": administrator " + ADMIN_LOGIN + " / " + ADMIN_PASSWORD);
	}

	public static void run(String baseUrl) throws Exception {
		// Remoting works only after one request has reached a servlet (startup.md §1.3).
		HttpURLConnection http = (HttpURLConnection) new URL(baseUrl + "/http/login").openConnection();
		try (InputStream in = http.getInputStream()) {
			while (in.read() >= 0) {
			}
		}

		AMFConnection amf = connect(baseUrl);
		try {
			// The supervisor's login while the database is empty.
			Object login = check(amf.call("LoginRemoting.userLogin", CLIENT_TOKEN, INITIAL_USER, INITIAL_PASSWORD,
					"en", "Setup", IP, 32, 0L, null, null));
			String token = (String) prop(login, "tokenCode");

			String names = (String) prop(check(amf.call("DatabaseRemoting.getTableNames", token, IP)), "value");
			check(amf.call("DatabaseRemoting.createTables", token, IP, names.split(",")));

			// The Client of the servlets and of the Flex client. An added client gets a new random token,
			// and "edit" leaves out a system client's token, so the Client's "token" command sets it.
			StringHash client = new StringHash();
			client.put("client_name", "MilaLin");
			client.put("client_userName", "MilaLin");
			client.put("client_type", 1);
			client.put("client_status", 1);
			String clientId = value(check(amf.call("ClientRm.addInfo", token, IP, client)));
			client = new StringHash();
			client.put("command", "token");
			client.put("client_id", clientId);
			client.put("client_token", CLIENT_TOKEN);
			client.put("client_tokenSecret", CLIENT_SECRET);
			check(amf.call("ClientRm.setInfo", token, IP, client));

			// The account is registered as a visitor does; AccountOp adds its user.
			Object anonymous = check(amf.call("LoginRemoting.anonymousLogin", CLIENT_TOKEN, "en", "Setup", IP, null, null));
			StringHash account = new StringHash();
			account.put("account_name", ADMIN_NAME);
			account.put("account_login", ADMIN_LOGIN);
			account.put("account_password", ADMIN_PASSWORD);
			account.put("account_confirm", ADMIN_PASSWORD);
			String accountId = value(check(amf.call("AccountRm.addInfo", prop(anonymous, "tokenCode"), IP, account)));

			// The supervisor makes that user the administrator ("edit" cannot change user_security). The
			// initial supervisor is user id 1, and may write this record as its own: in an empty database
			// the first user is id 1 too.
			StringHash user = new StringHash();
			user.put("command", "security");
			user.put("user_id", userOf(amf, token, accountId));
			user.put("user_status", 1);
			user.put("user_security", 240);
			user.put("user_role", 31);
			check(amf.call("UserRm.setInfo", token, IP, user));
		} finally {
			amf.close();
		}
	}

	/** An AMF connection that reads results as untyped objects, as a Flex client without class aliases does. */
	public static AMFConnection connect(String baseUrl) throws Exception {
		AMFConnection amf = new AMFConnection();
		amf.setInstantiateTypes(false);
		amf.connect(baseUrl + "/messagebroker/amf");
		return amf;
	}

	/** The id of the user whose user_token is the account id. */
	private static String userOf(AMFConnection amf, String token, String accountId) throws Exception {
		StringHash condition = new StringHash();
		condition.put("user_token", accountId);
		Object list = check(amf.call("UserRm.getList", token, IP, condition));
		for (Object record : items(prop(list, "records"))) {
			for (Object field : items(prop(record, "fields"))) {
				if (field != null && "user_token".equals(prop(field, "name")) && accountId.equals(prop(field, "value"))) {
					return String.valueOf(((Number) prop(record, "id")).longValue());
				}
			}
		}
		throw new IllegalStateException("no user for account " + accountId);
	}

	/** "identity=id" of an addInfo result → id. */
	private static String value(Object result) {
		String value = (String) prop(result, "value");
		return value.substring(value.indexOf('=') + 1);
	}

	private static Object check(Object result) {
		Object code = prop(result, "code");
		if (code == null || ((Number) code).intValue() != 0) {
			throw new IllegalStateException("code " + code + ": " + prop(result, "message"));
		}
		return result;
	}

	private static Object[] items(Object array) {
		return array instanceof Collection ? ((Collection<?>) array).toArray() : (Object[]) array;
	}

	/** A property of a result, which arrives as an untyped object (a Map). */
	static Object prop(Object result, String name) {
		return ((Map<?, ?>) result).get(name);
	}
}
