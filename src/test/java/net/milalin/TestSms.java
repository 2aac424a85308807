package net.milalin;

import stubs.sms.SmsGateway;

/**
 * The SMS gateway the program sends its texts to (milalin.system.sms.chuanglan), for the tests: the stand-in
 * stubs.sms.SmsGateway, started once per test JVM on 127.0.0.1 at the port of the shipped config (a free one
 * with -Dtest.port=0, put into the test webapp's copy of the config) with the account of the config.
 */
public final class TestSms {
	/** As config/milalin.xml names them under milalin.system.sms.chuanglan. */
	public static final int PORT = 7862;
	public static final String ACCOUNT = "milalin";
	public static final String PASSWORD = "milalin";

	private static SmsGateway gateway;

	private TestSms() {
	}

	/** Starts the gateway (once) and returns the config text with its port. */
	static synchronized String start(String config) throws Exception {
		if (gateway == null) {
			SmsGateway g = new SmsGateway(ACCOUNT, PASSWORD);
			int port = g.start(Integer.getInteger("test.port", 8080) == 0 ? 0 : PORT);
			gateway = g;
			config = config.replace("127.0.0.1:" + PORT + "/", "127.0.0.1:" + port + "/");
		}
		return config;
	}

	/** The started gateway with the texts it was sent. */
	public static SmsGateway gateway() throws Exception {
		TestWebapp.baseUrl();
		return gateway;
	}
}
