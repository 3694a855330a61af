package com.selbelix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.activity.BasicLoginActivity;
import com.selbelix.engine.modules.activity.BasicRegisterActivity;
import com.selbelix.engine.modules.root.TabBarController;
import com.selbelix.engine.modules.view.BasicTitlebarButton;
import com.selbelix.stub.StubServer;

import java.net.BindException;
import java.util.HashMap;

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
		for (String name : new String[] {"general.ConfigManager", "general.Analytics", "cookies.WebSession", "asset.AssetLoader", "general.ImageCache"}) {
			java.lang.reflect.Field field = Class.forName("com.selbelix.engine." + name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		for (int i = 0; ; i++) {
			try {
				StubServer.start();
				break;
			} catch (BindException e) {
				if (i == 300)
					throw e;
				Thread.sleep(200);
			}
		}
		root = TestApp.launch(TabBarController.class);
		CartManager.getInstance().logout();
		ActionBar bar = root.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			if ("Account".equals(String.valueOf(bar.getTabAt(i).getText()).trim()))
				bar.selectTab(bar.getTabAt(i));
		shadowOf(Looper.getMainLooper()).idle();
		account = (ViewController) root.getModel().getClass().getMethod("getTopViewController").invoke(root.getModel());
		assertEquals("Account", ((Module) account).getModuleData().title);
	}

	@Test
	public void loginOpensAfterLoginModuleAndLogoutRestores() throws Exception {
		BasicTitlebarButton button = (BasicTitlebarButton) account.lifecycle.menu;
		assertEquals("Log in", button.title);
		button.onMenuItemClick(null);
		BasicLoginActivity login = (BasicLoginActivity) top();

		submit(login, login, "Username", "demo", "Password", "demo123");
		for (int i = 0; i < 400 && !"My Account".equals(title(top())); i++)
			pump();
		assertEquals("My Account", title(top()));
		assertTrue(CartManager.getInstance().isLoggedIn());
		assertEquals("Log out", button.title);

		// the after-login screen's logout button
		((BasicTitlebarButton) top().lifecycle.menu).onMenuItemClick(null);
		assertFalse(CartManager.getInstance().isLoggedIn());
		assertEquals("Log in", button.title);
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		((BasicTitlebarButton) account.lifecycle.menu).onMenuItemClick(null);
		BasicLoginActivity login = (BasicLoginActivity) top();
		submit(login, login, "Username", "demo", "Password", "nope");
		for (int i = 0; i < 400 && !(ShadowDialog.getLatestDialog() instanceof org.holoeverywhere.app.AlertDialog); i++)
			pump();
		assertTrue(text(ShadowDialog.getLatestDialog()).contains("Wrong user name or password"));
		assertFalse(CartManager.getInstance().isLoggedIn());
		assertTrue(top() == login);
	}

	@Test
	public void registerNewBuyerLogsIn() throws Exception {
		BasicTitlebarButton button = (BasicTitlebarButton) account.lifecycle.menu;
		button.onMenuItemClick(null);
		// the login screen's Register button opens the register screen
		((BasicTitlebarButton) top().lifecycle.menu).onMenuItemClick(null);
		BasicRegisterActivity register = (BasicRegisterActivity) top();

		// the register form is a view inside the register screen
		Module form = ModuleManager.getInstance().createModule(3, register, true, root);
		String user = "buyer" + System.nanoTime();
		submit(register, form, "Username", user, "Password", "pw1", "Email", user + "@example.com", "FirstName", "New");
		for (int i = 0; i < 400 && !CartManager.getInstance().isLoggedIn(); i++)
			pump();
		assertTrue(CartManager.getInstance().isLoggedIn());
		assertEquals("Log out", button.title);
	}

	//region helpers

	private ViewController top() throws Exception {
		pump();
		return (ViewController) root.getModel().getClass().getMethod("getTopViewController").invoke(root.getModel());
	}

	private static String title(ViewController controller) {
		return ((Module) controller).getModuleData().title;
	}

	/** Sends the form's submit as BasicFormView does: a FormUpdate CartAction with the field values. */
	private static void submit(Module receiver, Module form, String... fields) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < fields.length; i += 2)
			values.put(fields[i], fields[i + 1]);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("Type", "Update");
		data.put("Value", values);
		data.put("Cause", "Submit");
		ModuleManager.getInstance().deliverMessage("FormUpdate", new CartAction(data), form, receiver);
	}

	private static void pump() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(25);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog) {
		StringBuilder out = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	//endregion
}
