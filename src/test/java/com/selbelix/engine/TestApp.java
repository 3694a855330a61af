/*
 * Helpers that run the app as a user would in Robolectric tests. reset clears the app's singletons
 * through reflection after any running conf load has ended. start runs the stub server and the
 * splash. follow then builds each started activity until the wanted class is reached. The
 * remaining helpers read dialog texts, find views in a tree, change the loaded conf and check the
 * loading overlay, using reflection where the state is private.
 */
package com.selbelix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbelix.engine.controllers.SplashScreenController;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.stub.StubServer;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Starts the app as its users do: the stub server, then the launcher, then each activity it starts. */
public final class TestApp {

	/** The app's singletons: each test starts with new ones, as a new process would. */
	private static final String[] SINGLETONS = {"general.ConfigManager", "modules.ModuleManager", "cart.CartManager",
		"cookies.WebSession", "general.Analytics", "general.ImageCache", "asset.AssetLoader", "helpers.GcmManager", "drawables.DrawableRegistry"};

	/** Forgets the singletons of an earlier test; Robolectric keeps static state between tests. */
	public static void reset() throws Exception {
		// an earlier test's config update would report to this test's app: let it end first
		Field loader = ConfigManager.class.getDeclaredField("confLoader");
		loader.setAccessible(true);
		for (int i = 0; i < 200 && loader.get(ConfigManager.getInstance()) != null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		for (String name : SINGLETONS) {
			// Names are relative to the com.selbelix.engine package.
			Field field = Class.forName("com.selbelix.engine." + name).getDeclaredField("instance");
			field.setAccessible(true);
			// The static field is set to null, so the next use of each class no longer sees the
			// earlier test's object.
			field.set(null, null);
		}
	}

	/** Runs the launcher and follows the started activities until one of the given class is resumed. */
	public static <T extends Activity> T launch(Class<T> wanted) throws Exception {
		// Reset happens before the stub starts and before the splash is shown.
		reset();
		return start(wanted);
	}

	/** As launch, with the singletons that the test has set up. */
	public static <T extends Activity> T start(Class<T> wanted) throws Exception {
		// Unlike launch, this keeps the singletons as they are, so changes a test made after reset
		// are still there at start.
		StubServer.start();
		return follow(splash(null), wanted);
	}

	/** Shows the launcher's splash and touches it, as a user does: it ends early and hands over to the main screen. */
	public static SplashScreenController splash(Intent intent) throws Exception {
		SplashScreenController splash = Robolectric.buildActivity(SplashScreenController.class, intent).setup().get();
		// A single touch-down at (0, 0) is enough to end the splash early.
		splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Waits up to 100 rounds of 20 ms for the splash to finish.
		for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return splash;
	}

	/** Starts the activities that the given one started, until one of the wanted class is resumed. */
	public static <T extends Activity> T follow(Activity from, Class<T> wanted) throws Exception {
		Activity current = from;
		// Follows at most 10 activities. Intents started through the application are looked at
		// first, then those started by the current activity itself.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(current.getApplication()).getNextStartedActivity();
			if (next == null)
				next = shadowOf(current).getNextStartedActivity();
			if (next == null)
				break;
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
			current = controller.get();
			if (wanted.isInstance(current) && !current.isFinishing())
				return wanted.cast(current);
		}
		throw new AssertionError("did not reach " + wanted.getSimpleName() + ", stopped at " + current);
	}

	/** The texts of a dialog's text views, a line each, in layout order. */
	public static String dialogText(Dialog dialog) {
		StringBuilder out = new StringBuilder();
		texts(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** Takes the Cart API fetcher of the key out of the loaded conf, as a store that does not offer it. */
	public static void withoutFetcher(String key) {
		// The loaded conf is changed in place, so only code that reads it afterwards sees the
		// fetcher as missing.
		HashMap cart = ValueConverter.toMap(ConfigManager.getInstance().languageConf.get("Cart"));
		ValueConverter.toMap(cart.get("Fetchers")).remove(key);
	}

	/** Whether a loading overlay blocks the container: one is in its tree and a show has not been hidden. */
	public static boolean overlayShown(View container) throws Exception {
		OverlayActivityIndicator overlay = find(container, OverlayActivityIndicator.class);
		if (overlay == null)
			return false;
		Field shows = OverlayActivityIndicator.class.getDeclaredField("referenceCount");
		shows.setAccessible(true);
		// The overlay counts as shown while its show count is above zero.
		return shows.getInt(overlay) > 0;
	}

	/** The first view of the type in the tree, depth first. */
	@SuppressWarnings("unchecked")
	public static <T> T find(View view, Class<T> type) {
		// The starting view itself is checked first, so a matching root is returned.
		if (type.isInstance(view))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
