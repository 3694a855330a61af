/*
 * Reports app events by requesting an analytics URL whose query string describes the app, device,
 * user, configuration, time and event. One lazily created instance builds the fixed part once from
 * ConfigManager's appPlist and a stored device id, and each event appends its own fields. logEvent
 * hands the URL to WebSession, while logEventNow blocks until a direct HTTP request finishes or
 * fails.
 */
package com.selbelix.engine.general;

import com.selbelix.engine.cookies.WebSession;
import com.selbelix.engine.helpers.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public final class Analytics {

	private static Analytics instance = null;
	
	private String analyticsUrl;
	
	private Analytics() {
		String baseUrl = ConfigManager.getInstance().appPlist.get("AnalyticsUrl").toString();
		// The prefix ends with an ampersand so sendEvent can append its fields directly, and the
		// app field joins AppUniqueId and AppConfType with a space.
		String queryParams = String.format(Locale.US, "?app=%s&ver=%s&model=%s&user=%s&",
			StringUtils.urlEncode(String.format(Locale.US, "%s %s", ConfigManager.getInstance().appPlist.get("AppUniqueId").toString(), ConfigManager.getInstance().appPlist.get("AppConfType").toString())),
			StringUtils.urlEncode(ConfigManager.getInstance().appPlist.get("CodebaseVersion").toString()),
			StringUtils.urlEncode(String.format(Locale.US, "%s %s Android %s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, AppDelegate.getInstance().getApplicationContext().getResources().getConfiguration().locale.getLanguage())),
			this.createUserId()
		);
		this.analyticsUrl = baseUrl + queryParams;
	}
	
	/**
	 * The id is created once and kept in the DeviceUUID preference, so later instances reuse it; a
	 * new one is the MD5 of a random UUID.
	 */
	private String createUserId() {
		// return the stored device UUID if it exists, or generate a new one and store it
		String deviceUUID = (String) ConfigManager.getInstance().getPreference("DeviceUUID", String.class);
		if (deviceUUID != null) {
			String.format("Analytics - found existing device UUID = %s", deviceUUID);
		} else {
			deviceUUID = StringUtils.md5(UUID.randomUUID().toString());
			String.format("Analytics - allocated a NEW device UUID = %s", deviceUUID);
			ConfigManager.getInstance().setPreference(deviceUUID, "DeviceUUID", String.class);
		}
		return deviceUUID;
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public synchronized static Analytics getInstance() {
		if (Analytics.instance == null) {
			Analytics.instance = new Analytics();
		}
		return Analytics.instance;
	}
	
	private void sendEvent(final String event, final String parameters, boolean sync) {
		String confId = "";
		ConfigManager configManager = ConfigManager.getInstance();
		// confId stays empty until both confId and languageConf are set; then it is the conf id
		// and ConfVersion joined by a space.
		if (configManager.confId != null && configManager.languageConf != null) {
			confId = String.format(Locale.US, "%s %s", ConfigManager.getInstance().confId, ConfigManager.getInstance().configMap.get("ConfVersion").toString());
		}
		
		// time is local seconds, the epoch time plus the zone's raw offset, which leaves out
		// daylight saving, so a UTC+2 zone adds 7200.
		final String analyticsUrl = this.analyticsUrl + String.format(Locale.US, "conf=%s&time=%d&event=%s&params=%s&",
			StringUtils.urlEncode(confId),
			(int)((System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000),
			StringUtils.urlEncode(event),
			StringUtils.urlEncode(parameters));
		
		// The async path goes through WebSession. The sync path blocks, and any error is
		// swallowed. Its request runs on a worker thread that the caller waits for, since the
		// network may not be used on the main thread.
		if (sync == false) {
			WebSession.getInstance().loadUrl(analyticsUrl, null);
		}
		else {
			Thread request = new Thread(new Runnable() {
				public void run() {
					try {
						final HttpURLConnection conn = (HttpURLConnection)(new URL(analyticsUrl)).openConnection();
						conn.setUseCaches(false);
						// getResponseCode sends the request and waits for the status line; the
						// response body is not read.
						conn.getResponseCode();
						conn.disconnect();
					}
					catch(Exception ex) {
						//pass
					}
				}
			});
			request.start();
			try {
				request.join();
			}
			catch(InterruptedException ex) {
				//pass
			}
		}
	}

	public final void logEvent(String name, String parameters) {
		this.sendEvent(name, parameters, false);
	}

	public final void logEventNow(String name, String parameters) {
		this.sendEvent(name, parameters, true);
	}
	
}
