package store;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the app store, not the real one: an HTTPS server on 127.0.0.1 that answers the
 * details page of any package it is asked for (/store/apps/details?id=PACKAGE) with the line the
 * app looks for, itemprop="softwareVersion">VERSION<, and prints each request. Its certificate,
 * made here with keytool for play.google.com, is play.google.com.p12 beside this file; the tests'
 * JVM resolves play.google.com to 127.0.0.1 (hosts) and trusts that certificate (see pom.xml).
 *
 * Start (port 443, so as root): java stubs/store/StoreStandIn.java VERSION [PORT]
 */
public class StoreStandIn {

	static final String KEYSTORE = "stubs/store/play.google.com.p12";
	static final char[] PASSWORD = "changeit".toCharArray();

	private final String version;
	private final PrintStream log;
	private HttpsServer server;

	public StoreStandIn(String version, PrintStream log) {
		this.version = version;
		this.log = log;
	}

	/** Listens on 127.0.0.1:port. */
	public void start(int port) throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().toString();
			log.println("store: GET " + path);
			String query = exchange.getRequestURI().getQuery();
			boolean details = exchange.getRequestURI().getPath().equals("/store/apps/details")
					&& query != null && query.startsWith("id=") && query.length() > 3;
			byte[] body = (details
					? "<html><body><h1>" + query.substring(3) + "</h1>\n<div itemprop=\"softwareVersion\">" + version + "</div>\n</body></html>\n"
					: "not found\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(details ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		log.println("store listening on 127.0.0.1:" + port + ", version " + version);
	}

	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new StoreStandIn(args[0], System.out).start(args.length > 1 ? Integer.parseInt(args[1]) : 443);
	}
}
