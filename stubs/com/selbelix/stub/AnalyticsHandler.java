// Stand-in for the analytics collector, which can't be had here.
// GET /analytics?app=..&ver=..&model=..&user=..&conf=..&time=..&event=..&params=..& records the
// event with its decoded query parameters and answers 200. Tests read the record through
// recorded().
package com.selbelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AnalyticsHandler implements HttpHandler {
	public static final String PATH = "/analytics";
	private static final List<Map<String, String>> EVENTS = new ArrayList<Map<String, String>>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServer.params(exchange);
		if (params.get("event") == null) {
			StubServer.reply(exchange, 400, "text/plain", "no event");
			return;
		}
		synchronized (EVENTS) {
			EVENTS.add(params);
		}
		StubServer.reply(exchange, 200, "text/plain", "recorded " + params.get("event"));
	}

	/** The events recorded so far, oldest first: each is the request's query parameters. */
	public static List<Map<String, String>> recorded() {
		synchronized (EVENTS) {
			return new ArrayList<Map<String, String>>(EVENTS);
		}
	}
}
