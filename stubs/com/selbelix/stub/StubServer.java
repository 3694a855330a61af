// Stand-in for the store's servers, which can't be had here: one small HTTP server on
// 127.0.0.1:8765 (the address that the bundled plists name) for provisioning, the visualizer
// dashboard, the Cart API, analytics, push registrations and content files. Each reply is
// computed from the request and the data files in stubs/data. Tests and the README start run it
// in-process.
package com.selbelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StubServer {
	public static final int PORT = 8765;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	/** The folder of the stub's data files. */
	public static final File DATA = new File("stubs/data");

	private static StubServer running;
	private final HttpServer server;

	private StubServer() throws IOException {
		// A test runner may load this class again in another class loader: the server that an
		// earlier loader started is kept JVM-wide and stopped before this one binds the port.
		Object earlier = System.getProperties().get(StubServer.class.getName());
		if (earlier instanceof HttpServer)
			((HttpServer) earlier).stop(0);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		System.getProperties().put(StubServer.class.getName(), server);
		//region provisioning, dashboard, analytics
		server.createContext(ProvisionHandler.PATH, new ProvisionHandler());
		server.createContext(DashboardHandler.PATH, new DashboardHandler());
		server.createContext(AnalyticsHandler.PATH, new AnalyticsHandler());
		//endregion
		//region cart api
		server.createContext(CartApiHandler.PATH, new CartApiHandler());
		server.createContext(CartImageHandler.PATH, new CartImageHandler());
		server.createContext("/checkout", new CheckoutPagesHandler());
		//endregion
		//region content
		server.createContext(ContentHandler.PATH, new ContentHandler());
		//endregion
		//region push
		server.createContext("/push/registrations", new PushRegistrations());
		//endregion
		server.start();
	}

	/** Starts the server once for the process; later calls return the running one. */
	public static synchronized StubServer start() throws IOException {
		if (running == null)
			running = new StubServer();
		return running;
	}

	//region helpers

	/** The decoded query parameters of the request (the body's too, for a form POST). */
	public static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		addPairs(result, exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			addPairs(result, new String(body(exchange), "UTF-8"));
		return result;
	}

	private static void addPairs(Map<String, String> result, String raw) throws IOException {
		if (raw == null || raw.length() == 0)
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			result.put(key, value);
		}
	}

	public static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public static void reply(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		reply(exchange, status, contentType + "; charset=utf-8", text.getBytes("UTF-8"));
	}

	/** Escapes text for an XML or plist element. */
	public static String xml(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	//endregion
}
