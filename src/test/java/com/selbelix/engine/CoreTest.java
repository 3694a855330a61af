/*
 * Robolectric tests that start the app from its splash screen against the stub server and check
 * what follows: dialogs, tab titles, stored preferences, files in the conf folder, broadcasts and
 * the analytics events that the stub records. Each test begins in setUp with fresh singletons, a
 * running stub and a mark at the end of the recorded event list, so waitForEvent only matches
 * events from this test. The helpers pump the main looper with short sleeps so that background
 * HTTP work can post its results. Each wait gives up after a fixed number of rounds and fails with
 * an AssertionError. next follows started intents until an activity of the wanted class is built
 * and not finishing.
 */
package com.selbelix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.ResourceType;
import com.selbelix.engine.controllers.ModalDialog;
import com.selbelix.engine.controllers.SelbelixLoginController;
import com.selbelix.engine.controllers.VisualizerMenuDialog;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.general.ImageCache;
import com.selbelix.engine.general.ImageCallback;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.selbelix.engine.modules.root.TabBarController;
import com.selbelix.stub.AnalyticsHandler;
import com.selbelix.stub.StubServer;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Config update, visualizer login and menu, analytics: each from the app's start against the stub
 * server (provisioning data in stubs/data/provision, dashboard accounts in stubs/data/dashboard).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	/**
	 * Index into AnalyticsHandler.recorded() where waitForEvent starts looking. Tests move it
	 * forward partway through so that an earlier event with the same name, such as the
	 * confUpdateError from launch, is not matched again.
	 */
	private int eventMark;

	@Before
	public void setUp() throws Exception {
		// Reset comes before the stub starts and before the mark is taken. Anything an earlier
		// test's update still records lands before eventMark, so this test ignores it.
		TestApp.reset();
		StubServer.start();
		eventMark = AnalyticsHandler.recorded().size();
	}

	@Test
	public void updateAtLaunchRenamesTabAfterReload() throws Exception {
		// Committed before the launch, so the app reads this conf type from its first screen on.
		pref("AppConfType", "preview");
		// the update runs while the first screens start; the bundled conf has no "Spring Sale"
		TabBarController root = launch().get();

		// The dialog's first visible, non-empty text is its message.
		ModalDialog dialog = waitForDialog(ModalDialog.class);
		assertEquals(root.getString(StringResourceIds.store_design_updated), text(dialog).get(0));
		// Advancing the looper clock by 2 s runs delayed work posted within that time. The message
		// dialog is expected to close on its own in that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(dialog.isShowing());

		// The reload starts a new tab bar activity, which next builds and returns.
		TabBarController reloaded = next(TabBarController.class).get();
		assertTrue(tabs(reloaded).contains("Spring Sale"));
		assertTrue(new File(root.getFilesDir(), "conf/conf_en.plist").exists());
		// The event's params carry the conf id and its version, here "demo" and "preview 2".
		assertEquals("demo preview 2", waitForEvent("confUpdated").get("params"));
	}

	@Test
	public void aDialogDismissedBeforeItShowsCloses() throws Exception {
		TabBarController root = launch().get();
		ModalDialog dialog = new ModalDialog("Please wait", "OK", root);
		// dismissSafely is called before show. The check below requires that the later show does
		// not leave the dialog open.
		dialog.dismissSafely();
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void typeChangeAskedDuringAnUpdateRunsAfterIt() throws Exception {
		launch();
		ConfigManager config = ConfigManager.getInstance();
		// a refresh, and while it runs another conf type of the same conf
		config.startUpdate(null, null);
		// Asked for while the refresh is still running. waitForEvent returns the first confUpdated
		// after the mark, so this also requires that the refresh records no earlier confUpdated
		// with other params.
		config.startUpdate(null, "preview");
		assertEquals("demo preview 2", waitForEvent("confUpdated").get("params"));
	}

	@Test
	public void newerCodebaseAsksToUpdateUnlessDeclined() throws Exception {
		pref("AppConfType", "next");
		ActivityController<TabBarController> controller = launch();
		// during the launch the plain error is shown, not the update dialog
		assertTrue(waitForEvent("userNotification").get("params").contains("newer engine"));

		// Leaving the app and coming back; the return is where the update dialog is expected.
		controller.pause().stop().restart().start().resume();
		ModalDialog dialog = waitForDialog(ModalDialog.class);
		assertEquals(controller.get().getString(StringResourceIds.newer_version_required), text(dialog).get(0));
		// The cancel button declines the update, which the appUpdateDialog event records as
		// "cancel".
		dialog.findViewById(ViewIdResources.cancelButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("cancel", waitForEvent("appUpdateDialog").get("params"));

		// not asked again within 7 days
		eventMark = AnalyticsHandler.recorded().size();
		controller.pause().stop().restart().start().resume();
		waitForEvent("confUpdateError");
		// The latest dialog is still the dismissed one, so no new dialog was created on this
		// second return.
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}

	@Test
	public void visualizerLoginShowsServerErrorThenLoadsConf() throws Exception {
		SelbelixLoginController login = visualizerLogin("owner", "wrong");
		// This wait fails unless the server's message is shown in this dialog class.
		waitForDialog(org.holoeverywhere.app.AlertDialog.class);
		assertTrue(text(ShadowDialog.getLatestDialog()).contains("Wrong password for owner"));

		// loginAgain reuses the same login screen and changes only the password.
		TabBarController root = loginAgain(login, "secret");
		assertTrue(tabs(root).contains("Spring Sale"));
		// Once the conf is loaded, the progress bar is full and hidden.
		assertEquals(100, ((ProgressBar) login.findViewById(ViewIdResources.progressBar)).getProgress());
		assertEquals(View.GONE, login.findViewById(ViewIdResources.progressBar).getVisibility());
		assertEquals("demo", PreferenceManager.getDefaultSharedPreferences(login).getString("AppConfId", null));
	}

	@Test
	public void visualizerLoginKeepsTheUserButNotThePassword() throws Exception {
		SelbelixLoginController login = visualizerLogin("owner", "secret");
		next(TabBarController.class).get();
		// containsValue searches every stored preference, whatever its key.
		Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(login).getAll();
		assertTrue(prefs.containsValue("owner"));
		assertFalse(prefs.containsValue("secret"));
	}

	@Test
	public void visualizerMalformedConfShowsError() throws Exception {
		visualizerLogin("broken", "secret");
		waitForDialog(org.holoeverywhere.app.AlertDialog.class);
		assertTrue(text(ShadowDialog.getLatestDialog()).contains("A configuration error in your current app is preventing it from being loaded."));
		// The error params name the ConfVersion field of the malformed conf.
		assertTrue(waitForEvent("confUpdateError").get("params").contains("ConfVersion"));
	}

	@Test
	public void visualizerMenuRefreshClearCookiesSignOut() throws Exception {
		SelbelixLoginController login = visualizerLogin("owner", "secret");
		TabBarController root = next(TabBarController.class).get();

		// refresh: an update of the current conf
		ListView list = openMenu(root);
		// Old broadcasts are cleared so that get(0) below is the first one sent by this click.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		// Menu rows 0, 1 and 2 are refresh, clear cookies and sign out, in that order.
		list.performItemClick(list, 0, 0);
		// Picking any row closes the menu, which is why the menu is opened again before each row.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("com.selbelix.confUpdateStart", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		// At most 200 pump rounds, about 5 s of sleeps, for the update to broadcast its
		// completion.
		for (int i = 0; i < 200 && !broadcast("com.selbelix.confUpdateComplete"); i++)
			pump();
		assertTrue(broadcast("com.selbelix.confUpdateComplete"));

		// clear cookies
		CookieManager.getInstance().setCookie(StubServer.BASE, "session=1");
		list = openMenu(root);
		list.performItemClick(list, 1, 1);
		assertNull(CookieManager.getInstance().getCookie(StubServer.BASE));

		// sign out: back to the login
		list = openMenu(root);
		list.performItemClick(list, 2, 2);
		next(SelbelixLoginController.class).get();
		// Signing out removes the stored conf id and deletes the conf folder.
		assertNull(PreferenceManager.getDefaultSharedPreferences(root).getString("AppConfId", null));
		assertFalse(new File(root.getFilesDir(), "conf").exists());
		waitForEvent("visualizerLogout");
	}

	@Test
	public void analyticsEventsReachServer() throws Exception {
		ActivityController<TabBarController> controller = launch();
		Map<String, String> launch = waitForEvent("launch");
		// Launch params are a query string of key=value pairs, each with a trailing ampersand.
		assertEquals("lang=en&vm=0&", launch.get("params"));
		assertEquals("com.selbelix.demo live", launch.get("app"));
		assertEquals("1", launch.get("ver"));
		assertEquals("demo 1", launch.get("conf"));
		// Only the length of the user id is checked, since its value differs on every run.
		assertEquals(32, launch.get("user").length());

		// Each lifecycle step reports its own event: stop, then the return, then destroy.
		controller.pause().stop();
		waitForEvent("enterBackground");
		controller.restart().start().resume();
		waitForEvent("enterForeground");
		controller.pause().stop().destroy();
		waitForEvent("terminate");
	}

	@Test
	public void unreachableProvisioningReportsConfUpdateError() throws Exception {
		pref("AppConfType", "down");
		launch();
		// The stub answers this conf type with HTTP 503, and the status shows up in the error
		// params.
		assertTrue(waitForEvent("confUpdateError").get("params").contains("503"));
		assertTrue(waitForEvent("userNotification").get("params").contains("Network connectivity error"));
	}

	@Test
	public void confWithoutTypeVersionOrIdEndsItsUpdate() throws Exception {
		pref("AppConfType", "untyped");
		launch();
		assertTrue(waitForEvent("confUpdateError").get("params").contains("Unknown resource type"));
		// Moved so that the confUpdateError from launch does not satisfy the next wait.
		eventMark = AnalyticsHandler.recorded().size();
		ConfigManager.getInstance().startUpdate(null, "nocodebase");
		assertTrue(waitForEvent("confUpdateError").get("params").contains("RequiredCodebaseVersion"));
		// a conf without its own ConfId installs as well
		ConfigManager.getInstance().startUpdate(null, "noid");
		waitForEvent("confUpdatedButNoChange");
	}

	@Test
	public void imagesAndPlistsByConfAndHttpUrl() throws Exception {
		TabBarController root = launch().get();
		// conf:// is read at once from the conf folder or, as here, the bundled assets
		AssetImageView icon = new AssetImageView(root);
		icon.setImageFromUrl("conf://account@2x.png", CachePolicy.Cache);
		assertTrue(icon.getDrawable() instanceof RecyclableBitmapDrawable);
		assertTrue(ImageCache.getInstance().getImage("conf://cart@2x.png", null, null).getWidth() > 0);
		assertTrue(AssetLoader.getInstance().loadPlist("conf://conf_en.plist", CachePolicy.Cache, null, null, root).containsKey("Modules"));

		// an http image comes from the stub later; CacheImportant keeps it for the next view
		String url = StubServer.BASE + "/content/banner.png";
		AssetImageView banner = new AssetImageView(root);
		banner.setImageFromUrl(url, CachePolicy.CacheImportant);
		// Pumps until the drawable reaches the banner's width of 64, giving up after 400 rounds.
		for (int i = 0; i < 400 && banner.getDrawable().getIntrinsicWidth() != 64; i++)
			pump();
		// the stub's banner.png is 64 x 16
		Bitmap loaded = ((RecyclableBitmapDrawable) banner.getDrawable()).getBitmap();
		assertEquals(16, loaded.getHeight());
		AssetImageView again = new AssetImageView(root);
		again.setImageFromUrl(url, CachePolicy.Cache);
		// Reference equality shows that the second view got the cached bitmap rather than a new
		// decode.
		assertTrue(((RecyclableBitmapDrawable) again.getDrawable()).getBitmap() == loaded);
	}

	@Test
	public void clearedImageViewIgnoresItsEarlierLoad() throws Exception {
		TabBarController root = launch().get();
		// an address that no screen has loaded yet
		String url = StubServer.BASE + "/content/banner.png?cleared";
		AssetImageView view = new AssetImageView(root);
		view.setLoadingStyleFromString("ActivityIndicatorLight");
		view.setImageFromUrl(url, CachePolicy.Cache);
		// A null URL clears the view while its download is still running.
		view.setImageFromUrl(null, CachePolicy.Cache);
		// a second view on the same download is answered after the first
		AssetImageView other = new AssetImageView(root);
		other.setLoadingStyleFromString("Transparent");
		other.setImageFromUrl(url, CachePolicy.Cache);
		// Once the other view has its image, the shared download has finished. The cleared view
		// must still show nothing and must have hidden its progress bar.
		for (int i = 0; i < 400 && other.getDrawable() == null; i++)
			pump();
		assertNull(view.getDrawable());
		assertEquals(View.GONE, TestApp.find(view, ProgressBar.class).getVisibility());
	}

	@Test
	public void confDataIsReadable() throws Exception {
		TabBarController root = launch().get();
		// With ResourceType.Data the loader returns the raw stream. The first byte of the plist's
		// XML is '<'.
		InputStream data = (InputStream) AssetLoader.loadSync("conf://conf_en.plist", ResourceType.Data, root, 0, 0);
		assertEquals('<', data.read());
		data.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void undecodableImageIsLoadedAgainWhenAskedAgain() throws Exception {
		launch();
		String url = StubServer.BASE + "/content/about.html";
		List<Object> answered = new ArrayList<Object>();
		ImageCallback callback = (bitmap, argument) -> answered.add(argument);
		// Not cached, so getImage returns null and the callback later receives the argument 1.
		assertNull(ImageCache.getInstance().getImage(url, callback, 1));
		for (int i = 0; i < 400 && answered.size() < 1; i++)
			pump();
		// Because the failed decode is not kept, this second request loads again and answers with
		// 2. Both answers together give [1, 2].
		ImageCache.getInstance().getImage(url, callback, 2);
		for (int i = 0; i < 400 && answered.size() < 2; i++)
			pump();
		assertEquals(Arrays.asList(1, 2), answered);
	}

	//region helpers

	private static void pref(String key, Object value) {
		// A Boolean is stored as a boolean. Any other value is cast to String, and a value of
		// another type throws ClassCastException.
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		// commit writes synchronously, so the value is in place before the app starts reading
		// preferences.
		editor.commit();
	}

	/** Launches the app as TestApp does and returns the controller of its tab bar. */
	private static ActivityController<TabBarController> launch() throws Exception {
		// Does not reset the singletons; setUp has already done that.
		TestApp.splash(null);
		return next(TabBarController.class);
	}

	private SelbelixLoginController visualizerLogin(String user, String password) throws Exception {
		// With this flag set, the splash hands over to the login screen instead of the tab bar.
		pref("Visualizer", true);
		TestApp.splash(null);
		SelbelixLoginController login = next(SelbelixLoginController.class).get();
		((TextView) login.findViewById(ViewIdResources.textfieldUsername)).setText(user);
		((TextView) login.findViewById(ViewIdResources.textfieldPassword)).setText(password);
		login.findViewById(ViewIdResources.buttonLogin).performClick();
		return login;
	}

	private TabBarController loginAgain(SelbelixLoginController login, String password) throws Exception {
		((TextView) login.findViewById(ViewIdResources.textfieldPassword)).setText(password);
		login.findViewById(ViewIdResources.buttonLogin).performClick();
		return next(TabBarController.class).get();
	}

	private static ListView openMenu(TabBarController root) {
		// Selecting the home item is what opens the visualizer menu.
		root.onOptionsItemSelected(new ActionMenuItem(root, 0, android.R.id.home, 0, 0, "home"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof VisualizerMenuDialog && dialog.isShowing());
		ListView list = (ListView) dialog.findViewById(ViewIdResources.listView);
		// Gives the list a size and lays out its rows, as it would be laid out on screen, before
		// rows are clicked.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static List<String> tabs(TabBarController root) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < root.getSupportActionBar().getTabCount(); i++)
			result.add(String.valueOf(root.getSupportActionBar().getTabAt(i).getText()).trim());
		return result;
	}

	private static boolean broadcast(String action) {
		// Looks through every broadcast recorded since the last clear, not only the most recent
		// one.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	private static void pump() throws InterruptedException {
		// Idle, then sleep 25 ms so background threads can post their results, then idle again so
		// those posts run.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(25);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the stub's work arrived and a dialog of the type is showing. */
	private static <T extends Dialog> T waitForDialog(Class<T> type) throws InterruptedException {
		// 400 rounds of at least 25 ms each, so roughly 10 s before failing.
		for (int i = 0; i < 400; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (type.isInstance(dialog) && dialog.isShowing())
				return type.cast(dialog);
			pump();
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Waits until the stub recorded the event (since this test began) and returns its parameters. */
	private Map<String, String> waitForEvent(String event) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			List<Map<String, String>> events = AnalyticsHandler.recorded();
			// Only events from eventMark on are searched, and the first match is returned.
			for (Map<String, String> recorded : events.subList(eventMark, events.size()))
				if (event.equals(recorded.get("event")))
					return recorded;
			pump();
		}
		throw new AssertionError("event " + event + " not recorded");
	}

	/** The texts of a dialog's text views, in layout order. */
	private static List<String> text(Dialog dialog) {
		List<String> result = new ArrayList<String>();
		collect(dialog.getWindow().getDecorView(), result);
		return result;
	}

	private static void collect(View view, List<String> result) {
		// Hidden and empty text views are skipped, so index 0 is the first text a user actually
		// sees.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
			result.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), result);
	}

	/**
	 * Starts the activities that the app started until one of the wanted class runs. An intent
	 * that closes the old root goes, as on a device, to the running root itself.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> next(Class<T> wanted) throws Exception {
		for (int i = 0; i < 400; i++) {
			// no sleep before a started activity is built: the app's HTTP work must not overtake it
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// No intent yet: pump, which does sleep, and look again.
			if (next == null) {
				pump();
				continue;
			}
			// An intent carrying the exit extra is not built into an activity; the loop simply
			// takes the next started intent.
			if (next.getBooleanExtra("com.selbelix.engine.BaseRootActivity.exit", false))
				continue;
			// setup runs create, start and resume on the new activity.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			// An activity that finishes right away, such as one that only forwards, is passed
			// over.
			if (wanted.isInstance(controller.get()) && !controller.get().isFinishing())
				return (ActivityController<T>) controller;
		}
		throw new AssertionError("did not reach " + wanted.getSimpleName());
	}

	//endregion
}
