// Stand-in for the visualizer dashboard's login service, which can't be had here.
// GET /dashboard/login?user=<u>&pass=<p> checks the pair against stubs/data/dashboard/users.txt
// (one account a line: user, password, conf id, conf type, separated by tabs) and answers a plist:
// success 1 with the account's confId and confType, or success 0 with an error text.
package com.selbelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public final class DashboardHandler implements HttpHandler {
	public static final String PATH = "/dashboard/login";
	private static final File USERS = new File(StubServer.DATA, "dashboard/users.txt");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServer.params(exchange);
		String user = params.get("user");
		String pass = params.get("pass");
		String[] account = null;
		for (String line : Files.readAllLines(USERS.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t");
			if (fields.length == 4 && fields[0].equals(user))
				account = fields;
		}
		StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
		if (account == null)
			plist.append("\t<key>success</key><integer>0</integer>\n\t<key>error</key><string>")
				.append(StubServer.xml("No dashboard account for " + user)).append("</string>\n");
		else if (!account[1].equals(pass))
			plist.append("\t<key>success</key><integer>0</integer>\n\t<key>error</key><string>")
				.append(StubServer.xml("Wrong password for " + user)).append("</string>\n");
		else
			plist.append("\t<key>success</key><integer>1</integer>\n\t<key>confId</key><string>")
				.append(StubServer.xml(account[2])).append("</string>\n\t<key>confType</key><string>")
				.append(StubServer.xml(account[3])).append("</string>\n");
		StubServer.reply(exchange, 200, "application/x-plist", plist.append("</dict>\n</plist>\n").toString());
	}
}
