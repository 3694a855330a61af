package com.selbelix.engine.modules.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.selbelix.engine.ViewController;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.OverlayStyle;
import com.selbelix.engine.helpers.Releasable;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.BridgeUrlHandler;
import com.selbelix.engine.modules.FrameViewModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Web content module. Link handling, external-app hand-off, analytics and URL-event reporting are
 * read from module data once, in initialize().
 */
public class HtmlView extends FrameViewModule implements Releasable {

	protected WebView webView;
	protected String currentUrl;
	protected String linkHandling; //null, Disabled, SystemBrowser, Module
	protected boolean allowExternalApps;
	protected boolean reportUrls;
	protected boolean reportUrlEvents;

	public HtmlView(Context context) {
		super(context);
	}
	public HtmlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public HtmlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void release() {
		// The null check makes repeated release() calls a no-op. The view is detached before it is
		// stopped and destroyed, and nulling the field keeps later calls from touching a destroyed
		// WebView.
		if (webView != null) {
			removeView(webView);
			webView.stopLoading();
			webView.freeMemory();
			webView.destroy();
			webView = null;
		}
	}
	
	@Override
	protected final void initView(Context context) {
		super.initView(context);

		// The WebView is created here, and initialize() and loadContent() use it without a null
		// check, so initView must run first.
		webView = new WebView(context);
		addView(webView);
	}

	private void loadContent(String url) {
		// A null URL hides the whole module instead of loading a blank page.
		if (url == null)
			setVisibility(View.GONE);
		else {
			setVisibility(View.VISIBLE);
			// Asking again for the URL already shown does nothing, so repeated Url or Item
			// messages do not reload the page.
			if ((currentUrl == null) || !currentUrl.equals(url)) {
				// currentUrl is updated before loading. If an asset URL fails to resolve, nothing
				// loads, but a later request for the same URL is still skipped.
				currentUrl = url;
				
				// show loading indicator for initial loading
				Boolean loadingIndicator = ValueConverter.toBoolean(getModuleData().conf.get("InitialLoadingIndicator"));
				if ((loadingIndicator != null) && loadingIndicator)
					OverlayActivityIndicator.showForModule(this, OverlayStyle.SimpleWithWhiteBackground);
				
				// load the file normally if this is an asset url
				String configPath = AssetLoader.stripConfPrefix(url);
				if (configPath != null) {
					Uri uri = AssetLoader.resolveUri(configPath, getContext());
					if (uri != null)
						webView.loadUrl(uri.toString());
				}
				else
					webView.loadUrl(url); // default case
			}
		}
	}
	
	/**
	 * This hides the overlay, not shows it, and only when InitialLoadingIndicator is true,
	 * matching the condition under which loadContent showed it.
	 */
	final void hideInitialIndicator() {
		Boolean loadingIndicator = ValueConverter.toBoolean(getModuleData().conf.get("InitialLoadingIndicator"));
		if ((loadingIndicator != null) && loadingIndicator)
			OverlayActivityIndicator.hideForModule(this);
	}
	
	/**
	 * This also hides the overlay, under the same InitialLoadingIndicator condition as
	 * hideInitialIndicator.
	 */
	final void hideLoadingIndicator() {
		Boolean loadingIndicator = ValueConverter.toBoolean(getModuleData().conf.get("InitialLoadingIndicator"));
		if ((loadingIndicator != null) && loadingIndicator)
			OverlayActivityIndicator.hideForModule(this);
	}
	
	// forwards the url to the parent module as a UrlEvent if configured
	final void reportUrlEvent(String url) {
		// Nothing is sent unless ReportUrlEvents was enabled, parentRef is non-null and its get() is
		// non-null.
		if (reportUrlEvents &&
			(getModuleData().parentRef != null) && (getModuleData().parentRef.get() != null)) {
			ModuleManager.getInstance().deliverMessage("UrlEvent", url, this, getModuleData().parentRef.get());
		}
	}

	// messages: Url/HttpRequest/Item/Category
	@Override
	public final void dispatchMessage(String message, Object data, Module sender) {
		String contentUrl = (String)getModuleData().conf.get("ContentUrl");
		String resourceId = (String)getModuleData().conf.get("ResourceId");
		
		// if we are looking for a particular resource then we ignore Url messages and
		// rely on a Resource Id in Item/Category messages
		if (message.equals("Url")) {
			// If ResourceId is configured, Url messages are ignored entirely.
			if (resourceId == null) {
				String url = (String)data;
				loadContent(url);
			}
		}
		else if (message.equals("HttpRequest")) {
			
		}
		else if (message.equals("Item") || message.equals("Category")) {
			// If ContentUrl is configured, Item and Category messages never replace the configured
			// page.
			if (contentUrl == null) {
				DataMap dict = (DataMap)data;
				if (resourceId != null) {
					String url = null;
					ArrayList resources = DataMap.getOrCreateList(dict.data, "Resource", false);
					if (resources != null) {
						for (Object resourceObj : resources) {
							HashMap resource = ValueConverter.toMap(resourceObj);
							if (resource != null) {
								String id = ValueConverter.toText(resource.get("Id"));
								if ((id != null) && id.equals(resourceId)) {
									url = (String)resource.get("ContentUrl");
									// The first resource whose Id matches wins, and later
									// duplicates are ignored.
									break; // stop searching for resource
								}
							}
						}
					}
					// If there is no Resource list or no matching Id, url stays null and the view
					// is hidden.
					loadContent(url);
				}
			}
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public final void initialize() {
		// Resetting currentUrl makes the configured ContentUrl load even if the same URL was shown
		// before.
		currentUrl = null;
		webView.setWebViewClient(new HtmlWebViewClient(this));
		webView.setWebChromeClient(new HtmlChromeClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		// When embedded the WebView wraps its content; otherwise it fills the frame.
		if (getModuleData().embedded) {
			webView.setLayoutParams(new FrameLayout.LayoutParams(
			        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));															
		}
		else {
			webView.setLayoutParams(new FrameLayout.LayoutParams(
			        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		
		Boolean transparentBackground = ValueConverter.toBoolean(getModuleData().conf.get("TransparentBackground"));
		if ((transparentBackground != null) && transparentBackground)
			webView.setBackgroundColor(0x00FFFFFF);

		// make WebView behave like desktop browsers when scaling to fit
		Boolean scaleToFit = ValueConverter.toBoolean(getModuleData().conf.get("ScaleToFit"));
		boolean enable = false;
		if ((scaleToFit != null) && scaleToFit)
			enable = true;
		// All three settings share one flag, so they are either all on or all off. A missing or
		// false ScaleToFit leaves all three off.
		webView.getSettings().setLoadWithOverviewMode(enable);
		webView.getSettings().setUseWideViewPort(enable);
		webView.getSettings().setSupportZoom(enable);
		
		// if ShowBackForward set then insert in control bar
		Number showBackForward = (Number)getModuleData().conf.get("ShowBackForward");
		// Any non-zero number enables the back/forward handler.
		if ((showBackForward != null) && (showBackForward.intValue() != 0)) {
			ViewController controller = ModuleManager.getInstance().findActivityModule(this);
			// The handler is added only while the controller has no menu item.
			if ((controller != null) && (controller.lifecycle != null) && (controller.lifecycle.menu == null)) {
				HtmlMenuHandler handler = new HtmlMenuHandler(this, "BB");
				controller.lifecycle.setMenu(handler);
			}
		}

		// cached link handling behavior
		linkHandling = (String)getModuleData().conf.get("LinkHandling"); // null, Disabled, SystemBrowser, Module
	
		// whether unrecognised URLs may be opened by external apps
		allowExternalApps = false;
		Boolean external = ValueConverter.toBoolean(getModuleData().conf.get("AllowExternalApps"));
		if ((external != null) && external)
			allowExternalApps = true;
			
		// whether to report loaded URLs to analytics engine
		reportUrls = false;
		Boolean report = ValueConverter.toBoolean(getModuleData().conf.get("AnalyticsReportUrls"));
		if ((report != null) && report)
			reportUrls = true;
			
		// whether to report url-load events to upstream modules
		reportUrlEvents = false;
		report = ValueConverter.toBoolean(getModuleData().conf.get("ReportUrlEvents"));
		if ((report != null) && report)
			reportUrlEvents = true;

		// initialize with configured url regardless of whether we are using resources
		// to allow for placeholder content before we get actionable data
		// this also ensures that views without message streams don't get stranded with no content
		String url = (String)getModuleData().conf.get("ContentUrl");
		if (url != null)
			loadContent(url);
	}
	
	/**
	 * Returns true to let the WebView load the URL and false when the URL is consumed here.
	 */
	final boolean shouldLoad(String url, boolean isUserInitiated) {
		if (!BridgeUrlHandler.handleBridgeUrl(url, this)) {
			// send notifications to upstream modules
			reportUrlEvent(url);
			
			// Link handling applies only to user-initiated navigation. Other loads fall through to
			// the checks below.
			if ((linkHandling != null) && isUserInitiated) {// only take links selected by user
				if (linkHandling.equals("Disabled"))
					return false; // don't load anything
				else if (linkHandling.equals("SystemBrowser")) {
					// open the link in the system browser
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startExternal(i);
					return false; // don't load anything here
				} else if (linkHandling.equals("Module")) {
					// navigate to target module
					Integer targetId = ValueConverter.toInteger(getModuleData().conf.get("LinkHandlingModule"));
					if (targetId != null) {
						Module target = ModuleManager.getInstance().getModule(targetId, this);
						// Navigation comes before delivery, so the target is already shown when it
						// receives the Url message.
						ModuleManager.getInstance().navigateTo(target, this, true, null);
						ModuleManager.getInstance().deliverMessage("Url", url, this, target);
					}
					// In Module mode the link is blocked even when LinkHandlingModule is missing
					// and nothing is opened.
					return false; // don't load anything directly here
				}
			}

			// let html view continue loading (does not check that it's a valid URL type)
			boolean ret = true;
			// Only URLs that get past link handling are logged, including tel, sms and mailto.
			if (reportUrls)
				Analytics.getInstance().logEvent("webLoad", url);
			
			// detect tel, sms and mailto requests by their prefix
			if (url.startsWith("tel:")) {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startExternal(i);
				ret = false;
			} else if (url.startsWith("sms:")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startExternal(i);
				ret = false;
			} else if (url.startsWith("mailto:")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startExternal(i);
				ret = false;
			} else {
				// hand non-http urls to external apps if allowed
				if (allowExternalApps && !url.startsWith("http:") && !url.startsWith("https:")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startExternal(i);
					ret = false;
				}
			}
			
			return ret; // just load the content here
		}
		else // handled by the bridge handler, nothing to load
			return false;
	}	
	
	/**
	 * Hands the link to another app. A link that no app on the device takes is dropped, and the
	 * page stays.
	 */
	private void startExternal(Intent intent) {
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// nothing to open it with
		}
	}

}
