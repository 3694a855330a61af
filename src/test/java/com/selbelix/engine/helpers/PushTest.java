/*
 * Robolectric tests of push messaging. At launch the device token is registered with the stub and
 * the installation id is stored. An incoming message is handled by GcmIntentService and posted as
 * a notification, which opens the splash and brings the running screen back to front. A
 * registration refused by the server is reported once as an error event and is not retried. The
 * last test wraps the default CookieHandler to record every URL the app requests and restores it
 * afterwards.
 */
package com.selbelix.engine.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selbelix.engine.TestApp;
import com.selbelix.engine.controllers.SplashScreenController;
import com.selbelix.engine.cookies.WebSession;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.modules.root.TabBarController;
import com.selbelix.stub.PushRegistrations;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: registration at launch, an incoming message as a notification, a failed registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** Runs the main looper until the check holds or 10 s have passed. */
	private static boolean await(java.util.concurrent.Callable<Boolean> check) throws Exception {
		// 200 rounds, each idling the looper and then sleeping 50 ms.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void launchRegistersTheTokenAndStoresTheInstallationId() throws Exception {
		TestApp.launch(TabBarController.class);
		// The installation id is stored only once the stub has answered the registration, so the
		// test waits for it.
		assertTrue(await(() -> ConfigManager.getPreference("MnsInstallationId", String.class) != null));

		String token = (String) ConfigManager.getPreference("GcmRegistrationId", String.class);
		// The stub keeps, per app instance, a map from token to installation id; the stored id
		// must be the one for this device's token.
		Map<String, String> stored = PushRegistrations.installations("demo-instance");
		assertEquals(stored.get(token), ConfigManager.getPreference("MnsInstallationId", String.class));
	}

	@Test
	public void pushMessagePostsANotificationThatOpensTheRunningApp() throws Exception {
		TabBarController running = TestApp.launch(TabBarController.class);
		Application app = RuntimeEnvironment.getApplication();
		// The action and the package's category are what let the app's receiver pick up the
		// message.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		push.putExtra("alert", "Summer sale starts today");
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();

		// The receiver hands the message to GcmIntentService as a started service. The test runs
		// the service's work directly with handleIntent.
		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, work).create().handleIntent();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Summer sale starts today", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Sending the notification's PendingIntent starts the activity it targets.
		posted.get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashScreenController.class.getName(), opened.getComponent().getClassName());

		// the splash hands over to the screen that the app shows, not to a new empty root
		TestApp.splash(opened);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(running.getClass().getName(), shown.getComponent().getClassName());
		// The reorder flag brings the existing screen to front instead of creating a new one.
		assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	@Test
	public void failedRegistrationIsLoggedAndNotRetried() throws Exception {
		TestApp.reset();
		// Set after reset and before start, so registration uses an instance the stub does not
		// know.
		ConfigManager.getInstance().appPlist.put("AppInstanceId", "unknown-instance");
		// records the URLs that the app requests (every HTTP request asks the cookie handler)
		WebSession.getInstance();
		// WebSession is created before the default handler is read, so the wrapper forwards to the
		// handler in place once WebSession exists.
		final CookieHandler cookies = CookieHandler.getDefault();
		final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
		CookieHandler.setDefault(new CookieHandler() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
				requested.add(uri.toString());
				return cookies.get(uri, headers);
			}

			public void put(URI uri, Map<String, List<String>> headers) throws IOException {
				cookies.put(uri, headers);
			}
		});
		try {
			TestApp.start(TabBarController.class);
			assertTrue(await(() -> {
				// A synchronized list still has to be locked by hand while it is iterated.
				synchronized (requested) {
					for (String url : requested)
						if (url.contains("event=registeredForPushError"))
							return true;
				}
				return false;
			}));
			String logged = null;
			synchronized (requested) {
				for (String url : requested)
					if (url.contains("event=registeredForPushError"))
						logged = url;
			}
			// The failure message is the logged URL itself, and the URL must carry the 404 status.
			assertTrue(logged, logged.contains("404"));

			// a while later there was still only the one attempt
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertEquals(1, PushRegistrations.requests("unknown-instance"));
			assertNull(ConfigManager.getPreference("MnsInstallationId", String.class));
		} finally {
			// Restoring the handler keeps the wrapper from recording requests in later tests.
			CookieHandler.setDefault(cookies);
		}
	}
}
