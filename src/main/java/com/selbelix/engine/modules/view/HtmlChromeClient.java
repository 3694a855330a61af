/*
 * Plain WebChromeClient subclass for an HtmlView's web view, adding no overrides of its own.
 */
package com.selbelix.engine.modules.view;

import android.webkit.WebChromeClient;

/**
 * Chrome client of an HtmlView's web view; with it the page's JavaScript dialogs and progress are
 * handled by the web view.
 */
final class HtmlChromeClient extends WebChromeClient {

	HtmlChromeClient(HtmlView htmlView) {
	}
}
