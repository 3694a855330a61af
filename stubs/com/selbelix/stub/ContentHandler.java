// Stand-in for the store's content server, which can't be had here: answers /content/<name> with
// the file of that name in stubs/data/content (plists, HTML pages, PNG images, videos). In plists
// and pages, ${base} is replaced with the address the request was sent to, so the links they hold
// lead back to this server.
package com.selbelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class ContentHandler implements HttpHandler {
	public static final String PATH = "/content/";
	public static final File FOLDER = new File(StubServer.DATA, "content");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(PATH.length());
		File file = new File(FOLDER, name);
		if (name.length() == 0 || name.contains("/") || name.startsWith(".") || !file.isFile()) {
			StubServer.reply(exchange, 404, "text/plain", "no content " + name);
			return;
		}
		String type = typeOf(name);
		byte[] data = Files.readAllBytes(file.toPath());
		if (type.startsWith("text/") || type.endsWith("xml")) {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			StubServer.reply(exchange, 200, type, new String(data, "UTF-8").replace("${base}", base));
		} else {
			StubServer.reply(exchange, 200, type, data);
		}
	}

	private static String typeOf(String name) {
		if (name.endsWith(".plist"))
			return "application/xml";
		if (name.endsWith(".html"))
			return "text/html";
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".mp4"))
			return "video/mp4";
		return "application/octet-stream";
	}
}
