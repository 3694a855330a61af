/*
 * Connects a web view to its HtmlView. Every link the user follows is put to HtmlView.shouldLoad,
 * and the start and the finish of each page each hide one of the HtmlView's indicators.
 */
package com.selbelix.engine.modules.view;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Lets the HtmlView decide about every link the user follows and tells it when a page starts and
 * finishes loading.
 */
final class HtmlWebViewClient extends WebViewClient {

	final HtmlView htmlView;

	HtmlWebViewClient(HtmlView htmlView) {
		this.htmlView = htmlView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// the web view loads the url itself only when the HtmlView lets it
		return !htmlView.shouldLoad(url, true);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		htmlView.hideLoadingIndicator();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Only a finished page clears the initial indicator, so it stays up until some page has
		// fully loaded.
		htmlView.hideInitialIndicator();
	}
}
