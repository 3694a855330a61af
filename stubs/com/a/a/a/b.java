// Stand-in for the HTTP client that WebSession uses (outside code that can't be had): each GET
// runs on a worker thread on HttpURLConnection, and its body or error reaches the handler on the
// main looper.
package com.a.a.a;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class b {
	private final Context context = new Context();

	/** The client's request context: attributes that requests share. */
	public static class Context {
		private final HashMap<String, Object> attributes = new HashMap<String, Object>();

		public Object removeAttribute(String name) {
			return attributes.remove(name);
		}
	}

	public Context a() {
		return context;
	}

	public void a(final String url, final a handler) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					try {
						if (connection.getResponseCode() >= 400)
							throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + url);
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0; )
							out.write(buffer, 0, n);
						in.close();
						handler.a(out.toByteArray());
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					handler.a(e);
				}
			}
		}).start();
	}
}
