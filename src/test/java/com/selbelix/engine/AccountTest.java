/*
 * Drives the account tab end to end against the stub. setUp starts the tab bar app, logs out
 * through the CartManager singleton so every test starts signed out, selects the Account tab and
 * keeps its top screen. Tests press title bar buttons by calling onMenuItemClick directly, fill
 * forms with submit, and wait in bounded loops of pump. Those loops alternate idling the main
 * looper with short sleeps so that answers from background work can arrive. top re-reads the
 * navigation model's top screen each time, so assertions compare the current stack, not a
 * remembered screen.
 */
package com.selbelix.engine;

import static com.selbelix.engine.TestApp.dialogText;
import static com.selbelix.engine.TestApp.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.activity.BasicLoginActivity;
import com.selbelix.engine.modules.activity.BasicRegisterActivity;
import com.selbelix.engine.modules.root.TabBarController;
import com.selbelix.engine.modules.view.BasicFormView;
import com.selbelix.engine.modules.view.BasicTitlebarButton;
import com.selbelix.engine.modules.view.BasicToolbarView;

import java.time.Duration;

import org.holoeverywhere.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account tab of the bundled conf: its title bar login button, the login screen (BuyerLogin),
 * the register screen (BuyerRegister), the module opened after login and the logout button,
 * against the stub's Cart API (buyer demo / demo123 in stubs/data/cart-catalog.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private TabBarController root;
	private ViewController account;

	@Before
	public void setUp() throws Exception {
		root = TestApp.launch(TabBarController.class);
		// The login state lives in a singleton that outlives each test, so it is cleared before
		// anything is opened.
		CartManager.getInstance().logout();
		ActionBar bar = root.getSupportActionBar();
		// Tabs are matched by their trimmed text. If no tab matches, nothing is selected here and
		// the title assertion below fails.
		for (int i = 0; i < bar.getTabCount(); i++)
			if ("Account".equals(String.valueOf(bar.getTabAt(i).getText()).trim()))
				bar.selectTab(bar.getTabAt(i));
		// Idling lets the tab switch build the Account module before its screen is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// getTopViewController is looked up by reflection on the model's run-time class.
		account = (ViewController) root.getModel().getClass().getMethod("getTopViewController").invoke(root.getModel());
		assertEquals("Account", ((Module) account).getModuleData().title);
	}

	@Test
	public void loginOpensAfterLoginModuleAndLogoutRestores() throws Exception {
		// The same button object is kept through the whole test, and its title shows whether it
		// will log in or log out.
		BasicTitlebarButton button = (BasicTitlebarButton) account.lifecycle.menu;
		assertEquals("Log in", button.title);
		// Called with no menu item, since the handler is driven directly rather than through a
		// shown menu.
		button.onMenuItemClick(null);
		BasicLoginActivity login = (BasicLoginActivity) top();

		submit(login, "demo", "demo123");
		// Up to 400 pumps of at least 25 ms each, so the wait lasts about 10 s at most before the
		// assertion below reports the failure.
		for (int i = 0; i < 400 && !"My Account".equals(title(top())); i++)
			pump();
		assertEquals("My Account", title(top()));
		// Both the singleton and the Account button reflect the login, not only the pushed screen.
		assertTrue(CartManager.getInstance().isLoggedIn());
		assertEquals("Log out", button.title);
		assertShowsMyAccount(top());

		// the after-login screen's logout button
		((BasicTitlebarButton) top().lifecycle.menu).onMenuItemClick(null);
		assertFalse(CartManager.getInstance().isLoggedIn());
		assertEquals("Log in", button.title);

		// Back to Account; a login screen left with Back, then a second login: one My Account
		root.onBackPressed();
		assertTrue(top() == account);
		button.onMenuItemClick(null);
		assertTrue(top() instanceof BasicLoginActivity);
		root.onBackPressed();
		assertTrue(top() == account);
		button.onMenuItemClick(null);
		submit(top(), "demo", "demo123");
		for (int i = 0; i < 400 && !"My Account".equals(title(top())); i++)
			pump();
		// One Back from My Account lands on Account, so neither login screen stayed below it.
		root.onBackPressed();
		assertTrue(top() == account);
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		((BasicTitlebarButton) account.lifecycle.menu).onMenuItemClick(null);
		BasicLoginActivity login = (BasicLoginActivity) top();
		submit(login, "demo", "nope");
		// Waits for the alert dialog itself, because a failed login leaves no login state to poll.
		for (int i = 0; i < 400 && !(ShadowDialog.getLatestDialog() instanceof org.holoeverywhere.app.AlertDialog); i++)
			pump();
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Wrong user name or password"));
		assertFalse(CartManager.getInstance().isLoggedIn());
		// A failed login keeps the same login screen on top.
		assertTrue(top() == login);
	}

	@Test
	public void registerNewBuyerLogsIn() throws Exception {
		BasicTitlebarButton button = (BasicTitlebarButton) account.lifecycle.menu;
		button.onMenuItemClick(null);
		// the login screen's Register button opens the register screen
		((BasicTitlebarButton) top().lifecycle.menu).onMenuItemClick(null);
		BasicRegisterActivity register = (BasicRegisterActivity) top();

		// System.nanoTime gives a name that is new on each run. The stub refuses a user name that
		// is already taken, as CartApiTest.buyerRegisterKeepsBuyerOnce checks.
		String user = "buyer" + System.nanoTime();
		// Four values fill fields 10000 to 10003, and the submit button is 10004.
		submit(register, user, "pw1", user + "@example.com", "New");
		// Registration logs in by itself; the loop waits for the singleton to report it.
		for (int i = 0; i < 400 && !CartManager.getInstance().isLoggedIn(); i++)
			pump();
		assertTrue(CartManager.getInstance().isLoggedIn());
		assertEquals("Log out", button.title);
		// the login and register screens made way for My Account: Back reaches Account
		for (int i = 0; i < 400 && !"My Account".equals(title(top())); i++)
			pump();
		assertShowsMyAccount(top());
		root.onBackPressed();
		assertTrue(top() == account);
	}

	@Test
	public void toolbarTapMovesSelection() throws Exception {
		BasicToolbarView toolbar = find(account.view, BasicToolbarView.class);
		// Toolbar buttons have the id 10000 plus their index, and the rows they open have 20000
		// plus the index.
		View orders = toolbar.findViewById(10000), addresses = toolbar.findViewById(10001);
		assertEquals("Orders", ((TextView) orders).getText().toString());
		orders.performClick();
		assertEquals(View.VISIBLE, toolbar.findViewById(20000).getVisibility());
		// A selected button gets a ColorDrawable background.
		assertTrue(orders.getBackground() instanceof ColorDrawable);

		// the open Orders row collapses, then ToolbarAnimationListener selects Addresses
		addresses.performClick();
		// A second of looper time lets the collapse animation reach its end. Without it, the
		// assertions below would see the state from before onAnimationEnd.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, toolbar.findViewById(20000).getVisibility());
		assertEquals(View.VISIBLE, toolbar.findViewById(20001).getVisibility());
		// Orders lost its background in ToolbarAnimationListener.onAnimationEnd.
		assertEquals(null, orders.getBackground());
		assertEquals(0xff888888, ((ColorDrawable) addresses.getBackground()).getColor());
	}

	//region helpers

	private ViewController top() throws Exception {
		// Pumps first, so that a push or pop started by the previous step has landed before the
		// top is read.
		pump();
		return (ViewController) root.getModel().getClass().getMethod("getTopViewController").invoke(root.getModel());
	}

	/** My Account shows the account toolbar's buttons and its own Log out button. */
	private static void assertShowsMyAccount(ViewController screen) {
		BasicToolbarView toolbar = find(screen.view, BasicToolbarView.class);
		assertEquals("Orders", ((TextView) toolbar.findViewById(10000)).getText().toString());
		assertEquals("Addresses", ((TextView) toolbar.findViewById(10001)).getText().toString());
		assertEquals("Log out", ((BasicTitlebarButton) screen.lifecycle.menu).title);
	}

	private static String title(ViewController controller) {
		return ((Module) controller).getModuleData().title;
	}

	/** Fills the fields of the screen's form, in the views that BasicFormView built, and presses its submit button. */
	private static void submit(ViewController screen, String... values) {
		BasicFormView form = find(screen.view, BasicFormView.class);
		// Field i has the id 10000 + i, and the submit button takes the id after the last field,
		// for example 10002 for a two-field login.
		for (int i = 0; i < values.length; i++)
			((EditText) form.findViewById(10000 + i)).setText(values[i]);
		form.findViewById(10000 + values.length).performClick();
	}

	private static void pump() throws InterruptedException {
		// The first idle runs what is queued, the sleep gives background requests time to answer,
		// and the second idle delivers what they posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(25);
		shadowOf(Looper.getMainLooper()).idle();
	}

	//endregion
}
