/*
 * Drives app launch and lifecycle on top of BaseApplication. requestExit loads the configs for the
 * current app conf id and, if that succeeds, starts the main application and, outside visualizer
 * mode, a config update; otherwise it loads resources and restarts into the login screen. Coming
 * to the foreground starts a fresh config update, and going to the background or exiting logs an
 * analytics event synchronously.
 */
package com.selbelix.engine.general;

import android.content.Intent;
import android.text.TextUtils;

import com.selbelix.engine.BaseApplication;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.controllers.SelbelixLoginController;
import com.selbelix.engine.cookies.WebSession;
import com.selbelix.engine.helpers.GcmManager;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.modules.ModuleManager;

public class AppDelegate extends BaseApplication {
	
	/**
	 * True while the launch-time config update runs; it is set false again at each requestExit.
	 */
	protected boolean launching;
	
	public final void startLogin(boolean showWebView) {
		//clear all modules first
		ModuleManager.getInstance().clearAll();
		
		//make sure the memory is clear as well
		System.gc();

		//start the login controller
		Intent intent = new Intent(this, SelbelixLoginController.class);
		// When showWebView is false, the login activity starts without a transition animation.
		if(!showWebView) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		this.restartWithIntent(intent);
	}
		
	@Override
	public final void requestExit() {
		super.requestExit();
		this.launching = false;

		boolean vizMode = ConfigManager.getInstance().isVisualizerMode();
		
		// configsOk stays false when there is no app conf id, so that case also ends at login.
		boolean configsOk = false;
		if (ConfigManager.getInstance().getAppConfId(vizMode) != null) {
			configsOk = ConfigManager.getInstance().loadConfigs(false);
			if (configsOk) {
				this.startMainApplication();
				if (vizMode == false) {
					ConfigManager.getInstance().startUpdate(null, null);
					// The launch lasts while the update started here runs; ConfigManager clears
					// the flag when it reports.
					this.launching = ConfigManager.getInstance().confLoader != null;
				}
			}
		}

		if (configsOk == false) {
			ConfigManager.getInstance().loadResources();
			this.startLogin(false);
		}
		
		// For language en in visualizer mode, params is lang=en&vm=1&.
		String params = java.lang.String.format(java.util.Locale.US, "lang=%s&vm=%d&", ConfigManager.getInstance().language, (vizMode ? 1 : 0));
		Analytics.getInstance().logEvent("launch", params);
	}

	@Override
	public final void onBackground() {
		// Sent synchronously, so the request has finished or failed before this returns.
		Analytics.getInstance().logEventNow("enterBackground", "");
	}
	
	@Override
	public final void onForeground() {
		ConfigManager configManager = ConfigManager.getInstance();
		// An existing language config is reset when there is no app conf id; outside visualizer
		// mode, an id restarts the config update.
		String appConfId = configManager.getAppConfId(configManager.isVisualizerMode());
		if (appConfId != null) {
			if (configManager.isVisualizerMode() == false) {
				configManager.startUpdate(appConfId, configManager.getConfType());
			}
		} else {
			if (configManager.languageConf != null) {
				configManager.reset();
			}
		}
		
		Analytics.getInstance().logEvent("enterForeground", "");
	}

	@Override
	public final void onExit() {
		Analytics.getInstance().logEventNow("terminate", "");
	}

	public final void startMainApplication() {
		WebSession.getInstance();
		WebSession.warmUp();
		
		//release module and cart memory
		ModuleManager.getInstance().clearAll();
		CartManager.getInstance().reload();
		System.gc();
		
		String instanceId = (String) ConfigManager.getInstance().appPlist.get("AppInstanceId");
		String notifyUrl = (String) ConfigManager.getInstance().appPlist.get("NotificationsUrl");
		String projectNumber = (String) ConfigManager.getInstance().appPlist.get("GoogleApiProjectNumber");
		// Push notifications are set up only if AppInstanceId, NotificationsUrl and
		// GoogleApiProjectNumber are all non-null and non-empty.
		if(!TextUtils.isEmpty(instanceId) && !TextUtils.isEmpty(notifyUrl) && !TextUtils.isEmpty(projectNumber)) {
			GcmManager.getInstance().configure(notifyUrl, instanceId, projectNumber);
			GcmManager.getInstance().start(this.getCurrentActivity());
		}
		
		//create the intent
		Intent intent = ModuleManager.getInstance().createRootIntent(getCurrentActivity());
		// A null root intent leaves the current activity in place and shows an error notification
		// instead of restarting.
		if(intent == null) {
			NotificationHelper.showIfEnabled("Fatal error, application could not be loaded", "Error");
		} else {
			restartWithIntent(intent);
		}
	}

}
