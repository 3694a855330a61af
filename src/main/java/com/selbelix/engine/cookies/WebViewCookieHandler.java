/*
 * Bridges java.net cookie handling to the Android WebView cookie store. Outgoing requests get a
 * Cookie header built from the WebView cookies for the URL. Set-Cookie and Set-Cookie2 response
 * headers are written back into that store. The parent's own store is bypassed, and getCookieStore
 * refuses access.
 */
package com.selbelix.engine.cookies;

import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class WebViewCookieHandler extends java.net.CookieManager {
	private android.webkit.CookieManager webCookies;

	public WebViewCookieHandler() {
		this(null);
	}

	WebViewCookieHandler(CookiePolicy cookiePolicy) {
		// A null store makes the parent create its default in-memory store, which these overrides
		// never use.
		super(null, cookiePolicy);
		this.webCookies = android.webkit.CookieManager.getInstance();
	}

	@Override
	public final Map get(URI uri, Map requestHeaders) {
		if (uri == null || requestHeaders == null) {
			throw new IllegalArgumentException("Argument is null");
		}
		String url = uri.toString();
		Map res = new HashMap();
		// The WebView returns all cookies for the URL as one semicolon-separated string, which is
		// sent as a single header value.
		String cookie = this.webCookies.getCookie(url);
		if (cookie != null) {
			res.put("Cookie", Arrays.asList(cookie));
		}
		return res;
	}

	@Override
	public final CookieStore getCookieStore() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void put(URI uri, Map responseHeaders) {
		// Unlike get, null arguments are ignored here rather than rejected.
		if (uri == null || responseHeaders == null) {
			return;
		}
		String url = uri.toString();
		Iterator iterator = responseHeaders.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			// The null check covers the status-line entry that HttpURLConnection keys under null;
			// header names match regardless of case.
			if (key != null && (key.equalsIgnoreCase("Set-Cookie2") || key.equalsIgnoreCase("Set-Cookie"))) {
				Iterator valueIterator = ((List) responseHeaders.get(key)).iterator();
				while (valueIterator.hasNext()) {
					String value = (String) valueIterator.next();
					this.webCookies.setCookie(url, value);
				}
			}
		}
	}
}
