/*
 * A singleton that holds a client object and ties Java networking cookies to the Android WebView
 * cookie store. Construction enables cookie acceptance in the WebView store and installs a
 * WebViewCookieHandler, which reads and writes that store, as the process-wide default
 * CookieHandler. loadUrl passes a URL to the held client together with a handler built from a
 * StreamCallback, and any exception raised while issuing the call is passed to that handler as
 * well.
 */
package com.selbelix.engine.cookies;

import android.content.Context;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.FileHelper;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookiePolicy;

public final class WebSession {

	private static WebSession instance = null;
	private com.a.a.a.b httpClient;
	private android.webkit.CookieManager webCookieManager;
	private java.net.CookieManager javaCookieManager;

	private WebSession() {
		this.httpClient = new com.a.a.a.b();
		CookieSyncManager.createInstance(AppDelegate.getInstance().getApplicationContext());
		this.webCookieManager = android.webkit.CookieManager.getInstance();
		this.webCookieManager.setAcceptCookie(true);
		this.javaCookieManager = new WebViewCookieHandler(CookiePolicy.ACCEPT_ALL);
		// Replaces the JVM-wide default handler, so HttpURLConnection requests in the process read
		// and write WebView cookies from here on.
		CookieHandler.setDefault(this.javaCookieManager);
	}

	public synchronized static WebSession getInstance() {
		if (WebSession.instance == null)
			WebSession.instance = new WebSession();
		return WebSession.instance;
	}

	public static void warmUp() {
	}

	/**
	 * Deletes the app cache directory recursively, then has a throwaway WebView clear its cache,
	 * including disk files; errors while creating the WebView are ignored.
	 */
	public static void clearCache() {
		Context context = AppDelegate.getInstance().getApplicationContext();
		File directory = context.getCacheDir();
		if (directory != null) {
			if (directory.isDirectory()) {
				FileHelper.deleteRecursive(directory);
			}
		}
		try {
			WebView webview = new WebView(context);
			webview.clearCache(true);
		} catch (Exception e) {
		}
	}

	public final void loadUrl(String url, StreamCallback callback) {
		final com.a.a.a.a handler = new com.a.a.a.a(callback);
		try {
			// forget the redirects of earlier requests
			this.httpClient.a().removeAttribute("http.protocol.redirect-locations");
			this.httpClient.a(url, handler);
		} catch (Exception e) {
			handler.a(e);
		}
	}

	/**
	 * Only the WebView store is cleared, but the Java handler reads from that store, so Java
	 * requests lose the cookies too.
	 */
	public final void clearCookies() {
		this.webCookieManager.removeAllCookie();
	}
}
