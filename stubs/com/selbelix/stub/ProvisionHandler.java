// Stand-in for the provisioning server (the store's configuration host), which can't be had here.
// GET /provision/<confId>/<confType>/conf.plist serves the conf.plist of the highest version folder
// in stubs/data/provision/<confId>/<confType>/; GET .../<version>/resources.plist lists the files of
// that version folder (all but conf.plist), each with a version computed from its content; GET
// .../<version>/<file> serves the file. A conf folder that holds a file named "unavailable" answers
// 503 (the server is down for that conf); an unknown conf, version or file answers 404.
package com.selbelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

public final class ProvisionHandler implements HttpHandler {
	public static final String PATH = "/provision/";
	private static final File ROOT = new File(StubServer.DATA, "provision");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getRawPath().substring(PATH.length()).split("/");
		for (int i = 0; i < parts.length; i++)
			parts[i] = URLDecoder.decode(parts[i], "UTF-8");
		for (String part : parts) {
			if (part.length() == 0 || part.equals("..") || part.contains("/") || part.contains("\\")) {
				StubServer.reply(exchange, 400, "text/plain", "bad path");
				return;
			}
		}
		File conf = parts.length >= 3 ? new File(new File(ROOT, parts[0]), parts[1]) : null;
		if (conf == null || !conf.isDirectory()) {
			StubServer.reply(exchange, 404, "text/plain", "no such conf");
			return;
		}
		if (new File(conf, "unavailable").exists()) {
			StubServer.reply(exchange, 503, "text/plain", "provisioning unavailable");
			return;
		}
		if (parts.length == 3 && parts[2].equals("conf.plist")) {
			int latest = latestVersion(conf);
			File file = new File(new File(conf, String.valueOf(latest)), "conf.plist");
			if (latest < 0 || !file.isFile())
				StubServer.reply(exchange, 404, "text/plain", "no conf version");
			else
				StubServer.reply(exchange, 200, "application/x-plist", Files.readAllBytes(file.toPath()));
			return;
		}
		File version = parts.length == 4 ? new File(conf, parts[2]) : null;
		if (version == null || !version.isDirectory()) {
			StubServer.reply(exchange, 404, "text/plain", "no such version");
			return;
		}
		if (parts[3].equals("resources.plist")) {
			StubServer.reply(exchange, 200, "application/x-plist", resources(version));
			return;
		}
		File file = new File(version, parts[3]);
		if (parts[3].equals("conf.plist") || !file.isFile())
			StubServer.reply(exchange, 404, "text/plain", "no such file");
		else
			StubServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	/** The highest numeric folder name in the conf folder, or -1. */
	private static int latestVersion(File conf) {
		int latest = -1;
		for (String name : conf.list()) {
			if (name.matches("\\d+") && new File(conf, name).isDirectory())
				latest = Math.max(latest, Integer.parseInt(name));
		}
		return latest;
	}

	/** The resources.plist of a version: each file but conf.plist, with an md5 of its content as the version. */
	private static String resources(File version) throws IOException {
		StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
		String[] names = version.list();
		Arrays.sort(names);
		for (String name : names) {
			File file = new File(version, name);
			if (name.equals("conf.plist") || !file.isFile())
				continue;
			plist.append("\t<key>").append(StubServer.xml(name)).append("</key><string>")
				.append(md5(Files.readAllBytes(file.toPath()))).append("</string>\n");
		}
		return plist.append("</dict>\n</plist>\n").toString();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
