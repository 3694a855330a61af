// Stand-in for the Mobile Notifications Service's registrations endpoint (the push server, which
// can't be had here): POST <base>registrations?app-instance-id=<id>&version=1.0.0 with the body
// {"androidRegistrationId": "<token>"} stores the token for a known app instance (listed in
// stubs/data/push/apps.txt) and answers its installation id as plain text (201). The same token
// keeps its installation id. An unknown app instance gives 404, a bad request 400.
package com.selbelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PushRegistrations implements HttpHandler {
	private static final Pattern TOKEN = Pattern.compile("\"androidRegistrationId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	/** app instance id -> (token -> installation id) */
	private static final Map<String, Map<String, String>> installations = new LinkedHashMap<String, Map<String, String>>();
	/** app instance id -> number of registration requests, accepted or not */
	private static final Map<String, Integer> requests = new LinkedHashMap<String, Integer>();

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServer.params(exchange);
		String instance = params.get("app-instance-id");
		byte[] body = StubServer.body(exchange);
		synchronized (PushRegistrations.class) {
			if (instance != null) {
				Integer n = requests.get(instance);
				requests.put(instance, n == null ? 1 : n + 1);
			}
		}
		if (!"POST".equals(exchange.getRequestMethod())) {
			StubServer.reply(exchange, 405, "text/plain", "POST only");
			return;
		}
		if (instance == null || !"1.0.0".equals(params.get("version"))) {
			StubServer.reply(exchange, 400, "text/plain", "app-instance-id and version 1.0.0 required");
			return;
		}
		if (!knownInstances().contains(instance)) {
			StubServer.reply(exchange, 404, "text/plain", "unknown app instance " + instance);
			return;
		}
		Matcher m = TOKEN.matcher(new String(body, StandardCharsets.UTF_8));
		if (!m.find() || m.group(1).length() == 0) {
			StubServer.reply(exchange, 400, "text/plain", "androidRegistrationId required");
			return;
		}
		String token = m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
		String id;
		synchronized (PushRegistrations.class) {
			Map<String, String> tokens = installations.get(instance);
			if (tokens == null) {
				tokens = new LinkedHashMap<String, String>();
				installations.put(instance, tokens);
			}
			id = tokens.get(token);
			if (id == null) {
				id = UUID.nameUUIDFromBytes((instance + "\n" + token).getBytes(StandardCharsets.UTF_8)).toString();
				tokens.put(token, id);
			}
		}
		StubServer.reply(exchange, 201, "text/plain", id);
	}

	private static List<String> knownInstances() throws IOException {
		List<String> ids = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(StubServer.DATA, "push/apps.txt").toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#"))
				ids.add(line);
		}
		return ids;
	}

	/** The tokens stored for the app instance, with their installation ids. */
	public static synchronized Map<String, String> installations(String instance) {
		Map<String, String> tokens = installations.get(instance);
		return tokens == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(tokens);
	}

	/** How many registration requests came for the app instance. */
	public static synchronized int requests(String instance) {
		Integer n = requests.get(instance);
		return n == null ? 0 : n;
	}
}
