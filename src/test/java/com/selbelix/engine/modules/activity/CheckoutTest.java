/*
 * Drives the cart module and the checkout through their real screens against a stub store. The
 * stub answers on worker threads, so most steps poll the main looper with waitFor until a total or
 * a screen appears. openCart must run first: it launches the tab bar root and fills root and cart,
 * which the helpers read. Items enter the cart as messages to module 30, and the steps after it
 * are pushed onto the cart's navigation controller, which top() reads. Payment and carrier pages
 * are fetched over HTTP, and their links are fed back as UrlEvent messages.
 */
package com.selbelix.engine.modules.activity;

import static com.selbelix.engine.TestApp.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.selbelix.engine.TestApp;
import com.selbelix.engine.ViewController;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.StringCartSource;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.helpers.MaskTriggers;
import com.selbelix.engine.helpers.QueryStringCodec;
import com.selbelix.engine.helpers.SelectField;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.root.TabBarController;
import com.selbelix.engine.modules.view.CheckoutFormView;
import com.selbelix.engine.modules.view.OrderCouponView;
import com.selbelix.engine.modules.view.OrderItemView;
import com.selbelix.engine.modules.view.OrderStaticBlocksView;
import com.selbelix.engine.modules.view.OrderTotalView;
import com.selbelix.engine.modules.view.PaymentMethodListView;
import com.selbelix.engine.modules.view.ShippingMethodListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The cart tab (module 30 of the bundled conf) and the checkout from it, against the stub store.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

	/**
	 * Set by openCart. Its action bar holds the cart tab read by badge() and openCart, and it
	 * builds the options menu.
	 */
	private TabBarController root;
	/**
	 * The module resolved from target 30. Its order data holds the TotalPrice values that the
	 * waits check.
	 */
	private BasicCartActivity cart;

	@Test
	public void cartEditCouponsAndCheckout() throws Exception {
		openCart();

		// two items, added the way the item screen adds them
		addToCart("102");
		addToCart("301");
		// Two lines, each of quantity 1, come to 72.50.
		waitFor(() -> "72.50".equals(cart.order.data.get("TotalPrice")));
		OrderItemView lines = find(cart.getCurrentView(), OrderItemView.class);
		// The adapter also counts footer views, so they are subtracted to get the number of order
		// lines.
		assertEquals(2, lines.getAdapter().getCount() - lines.getFooterViewsCount());
		assertEquals("72.50 €", totalText());
		assertEquals("2", badge());

		// one more of the first line, then delete the second one through the action mode
		View first = row(lines, 0);
		// One more of the first line adds 69.00, turning 72.50 into 141.50. Deleting the second
		// line then takes off 3.50 and leaves 138.00.
		first.findViewById(ViewIdResources.buttonUp).performClick();
		waitFor(() -> "141.50".equals(cart.order.data.get("TotalPrice")));
		// A long click on a row starts the action mode with that row selected, as its title shows.
		assertTrue(row(lines, 1).performLongClick());
		ActionMode mode = cart.navigationController.getActiveActionMode();
		assertNotNull(mode);
		assertEquals("1 selected", mode.getTitle().toString());
		// The delete item goes through the list's own action handler.
		assertTrue(lines.onActionItemClicked(mode, mode.getMenu().findItem(ViewIdResources.delete)));
		waitFor(() -> "138.00".equals(cart.order.data.get("TotalPrice")));
		// The mode is finished here, and afterwards no action mode is active.
		mode.finish();
		assertNull(cart.navigationController.getActiveActionMode());
		assertEquals(1, lines.getAdapter().getCount() - lines.getFooterViewsCount());
		assertEquals("138.00 €", totalText());
		StringBuilder summary = new StringBuilder();
		collectTexts(find(cart.getCurrentView(), OrderStaticBlocksView.class), summary);
		assertTrue(summary.toString(), summary.toString().contains("138.00 €"));

		// a good coupon takes 10% off the items and closes the dialog
		OrderCouponView coupon = find(cart.getCurrentView(), OrderCouponView.class);
		// 10% of 138.00 is 13.80, which leaves 124.20. The dialog closing marks a code the store
		// accepted.
		AlertDialog dialog = redeem(coupon, "save10");
		waitFor(() -> !dialog.isShowing());
		assertEquals("124.20", cart.order.data.get("TotalPrice"));
		assertEquals("Coupon: 10% off", spinnerText(coupon));

		// a bad one is refused with the store's message, the dialog stays open, the discount goes
		AlertDialog again = redeem(coupon, "BOGUS");
		// Each redeem opens a new dialog.
		assertTrue(again != dialog);
		waitFor(() -> "138.00".equals(cart.order.data.get("TotalPrice")));
		// The discount is gone once the refused code is processed. Idling lets the store's notice
		// show over the coupon dialog, which stays open.
		idle();
		assertTrue(again.isShowing());
		assertTrue(message().contains("The coupon code BOGUS is not valid"));
		assertEquals("Got a Coupon Code?", spinnerText(coupon));
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(again.isShowing());

		// checkout: the step with shipping, payment and the address form
		find(cart.getCurrentView(), OrderTotalView.class).findViewById(ViewIdResources.buttonCheckout).performClick();
		// Checkout pushes the step onto the cart's navigation stack.
		BasicCheckoutActivity step = (BasicCheckoutActivity) top();
		ShippingMethodListView shipping = find(step.getCurrentView(), ShippingMethodListView.class);
		PaymentMethodListView payment = find(step.getCurrentView(), PaymentMethodListView.class);
		// More than three children means the methods have arrived from the stub. The views with id
		// 10002 then pick the methods that the next two assertions name.
		waitFor(() -> shipping.getChildCount() > 3 && payment.getChildCount() > 3);
		shipping.findViewById(10002).performClick();
		payment.findViewById(10002).performClick();
		assertEquals("pick", map(step.order.data.get("ShippingMethod")).get("Id"));
		assertEquals("card", map(step.order.data.get("PaymentMethod")).get("Id"));

		// A malformed address brings a notice and no navigation.
		CheckoutFormView form = submitForm(step, "joe.example.org");
		assertTrue(message().contains("The e-mail address is not valid."));
		assertTrue(top() == step);

		submitForm(step, "joe@example.org");
		waitFor(() -> top() instanceof WebPaymentActivity);
		WebPaymentActivity web = (WebPaymentActivity) top();
		assertEquals("joe@example.org", map(step.order.data.get("Buyer")).get("Email"));
		assertEquals("FR", map(step.order.data.get("BillingAddress")).get("Country"));
		// Once shipping and payment are chosen, the total is 3.90 above the 138.00 of the items.
		assertEquals("141.90", step.order.data.get("TotalPrice"));

		// the provider's page: its "Pay now" link is the complete trigger of the payment method
		String pageUrl = (String) map(map(step.order.data.get("PaymentMethod")).get("ModuleParameters")).get("Url");
		// The provider page comes from the stub over HTTP and must show the amount being paid.
		String page = get(pageUrl);
		assertTrue(page, page.contains("141.90 EUR"));
		// The href is HTML text, so &amp; is turned back into & before the URL is delivered as a
		// UrlEvent to the step.
		Matcher pay = Pattern.compile("id=\"pay\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(pay.find());
		ModuleManager.deliverMessage("UrlEvent", pay.group(1).replace("&amp;", "&"), null, web);

		// the order is confirmed, then the carrier's page of the pick-up shipping asks for a point
		waitFor(() -> top() instanceof WebShippingActivity);
		WebShippingActivity carrier = (WebShippingActivity) top();
		// The order is read from the checkout action that owns each web step. It is Confirmed
		// before the carrier's step asks for a pick-up point.
		assertEquals("Confirmed", paidOrder(web).get("Status"));
		page = get((String) map(map(paidOrder(carrier).get("ShippingMethod")).get("ModuleParameters")).get("Url"));
		Matcher point = Pattern.compile("id=\"point1\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(point.find());
		ModuleManager.deliverMessage("UrlEvent", point.group(1).replace("&amp;", "&"), null, carrier);

		// the after-checkout page shows; the cart is empty again
		waitFor(() -> top() instanceof BasicAfterCheckoutActivity);
		// The chosen point is stored in ShippingDetails of the paid order.
		assertEquals("Post Office Main Street", map(paidOrder(carrier).get("ShippingDetails")).get("PickupPoint"));
		// After checkout the cart order has no lines, the list shows none and the tab has no
		// count.
		assertEquals(0, DataMap.getOrCreateList(cart.order.data, "OrderItem", true).size());
		assertEquals(0, lines.getAdapter().getCount() - lines.getFooterViewsCount());
		assertNull(badge());
	}

	@Test
	public void emptyCartUnpaidAndCancelledPayment() throws Exception {
		openCart();

		// an empty cart is not checked out
		find(cart.getCurrentView(), OrderTotalView.class).findViewById(ViewIdResources.buttonCheckout).performClick();
		idle();
		assertTrue(message().contains("No items for checkout"));
		assertTrue(top() == cart);

		// with an item, the default shipping and the web payment, up to the provider's page
		addToCart("221");
		waitFor(() -> "19.90".equals(cart.order.data.get("TotalPrice")));
		OrderStaticBlocksView summary = find(cart.getCurrentView(), OrderStaticBlocksView.class);
		// This time checkout starts from the first button of the summary block. No shipping view
		// is clicked, so the default shipping stays.
		find(summary, android.widget.Button.class).performClick();
		BasicCheckoutActivity step = (BasicCheckoutActivity) top();
		PaymentMethodListView payment = find(step.getCurrentView(), PaymentMethodListView.class);
		waitFor(() -> payment.getChildCount() > 3);
		payment.findViewById(10002).performClick();
		submitForm(step, "ann@example.org");
		waitFor(() -> top() instanceof WebPaymentActivity);
		WebPaymentActivity web = (WebPaymentActivity) top();

		// "Done" in the action bar without paying: the store refuses the order, the page stays
		MenuBuilder menu = new MenuBuilder(root);
		root.onCreateOptionsMenu(menu);
		MenuItem done = menu.getItem(menu.size() - 1);
		assertEquals("Done", done.getTitle().toString());
		menu.performItemAction(done, 0);
		waitFor(() -> message().contains("The payment was not completed"));
		assertTrue(top() == web);
		// The store keeps the order as Submitted, not Confirmed.
		assertEquals("Submitted", paidOrder(web).get("Status"));

		// the page's cancel link closes the web step and leads back to the checkout step
		String page = get((String) map(map(step.order.data.get("PaymentMethod")).get("ModuleParameters")).get("Url"));
		Matcher cancel = Pattern.compile("id=\"cancel\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(cancel.find());
		// The cancel link pops the web step, and the item stays in the cart.
		ModuleManager.deliverMessage("UrlEvent", cancel.group(1).replace("&amp;", "&"), null, web);
		idle();
		assertTrue(top() == step);
		assertEquals(1, DataMap.getOrCreateList(cart.order.data, "OrderItem", true).size());
	}

	@Test
	public void webStepTriggersOfEqualLengthKeepTheirOwnActions() {
		// Both URLs have the same length, yet each keeps its own action, and a query string after
		// done still matches.
		MaskTriggers triggers = new MaskTriggers();
		triggers.addTrigger("https://pay.example.org/done", "Complete");
		triggers.addTrigger("https://pay.example.org/stop", "Cancel");
		assertEquals("Complete", triggers.getBestMatch("https://pay.example.org/done?Transaction=7", null));
		assertEquals("Cancel", triggers.getBestMatch("https://pay.example.org/stop", null));
	}

	@Test
	public void formPathsReadAnOrderLineInPlace() {
		// Each empty [] appends a new line, so 221 sits at index 0 and 102 at index 1.
		HashMap order = QueryStringCodec.parseQuery("OrderItem[][ItemId]=221&OrderItem[][ItemId]=102");
		assertEquals("102", QueryStringCodec.getValue("OrderItem[1][ItemId]", order));
		assertEquals(2, DataMap.getOrCreateList(order, "OrderItem", false).size());
	}

	@Test
	public void withoutOrderUpdatesSubmitLeavesTheStepUsable() throws Exception {
		openCart();
		addToCart("221");
		waitFor(() -> "19.90".equals(cart.order.data.get("TotalPrice")));
		// a store that takes no order updates: the order cannot be sent, the step is not blocked
		TestApp.withoutFetcher("OrderUpdate");
		find(cart.getCurrentView(), OrderTotalView.class).findViewById(ViewIdResources.buttonCheckout).performClick();
		BasicCheckoutActivity step = (BasicCheckoutActivity) top();
		submitForm(step, "ann@example.org");
		assertTrue(top() == step);
		assertFalse(TestApp.overlayShown(cart.navigationController));
	}

	//region helpers

	/** Fills the address form of the checkout step with the given e-mail and presses its Submit. */
	private static CheckoutFormView submitForm(BasicCheckoutActivity step, String email) {
		// Ids 10000 to 10004 take name, e-mail, street, city and country, and 10005 is clicked as
		// Submit. idle() then runs what the click posted, such as a notice dialog.
		CheckoutFormView form = find(step.getCurrentView(), CheckoutFormView.class);
		((EditText) form.findViewById(10000)).setText("Joe Buyer");
		((EditText) form.findViewById(10001)).setText(email);
		((EditText) form.findViewById(10002)).setText("Main Street 1");
		((EditText) form.findViewById(10003)).setText("Berlin");
		((SelectField) form.findViewById(10004)).selectValue("FR");
		form.findViewById(10005).performClick();
		idle();
		return form;
	}

	private void openCart() throws Exception {
		root = TestApp.launch(TabBarController.class);
		cart = (BasicCartActivity) ModuleManager.getInstance().resolveTarget(30, null);
		// Matching the tab text exactly as Cart works only while the tab shows no count, which
		// holds before anything is added.
		for (int i = 0; i < root.getSupportActionBar().getTabCount(); i++)
			if ("Cart".equals(String.valueOf(root.getSupportActionBar().getTabAt(i).getText()).trim()))
				root.getSupportActionBar().setSelectedNavigationItem(i);
		idle();
		// Selecting the tab and idling must have given the module its navigation controller.
		assertNotNull(cart.navigationController);
	}

	/** Fetches the item from the store and delivers Locale and OrderItem to the cart module. */
	private void addToCart(String id) throws Exception {
		final ArrayList<Object> found = new ArrayList<Object>();
		CartFetcher fetcher = CartManager.getInstance().getFetcher("Item");
		// The listener collects either the fetched items or an error, and the wait ends at the
		// first of either.
		fetcher.listener = new CartListener() {
			@Override public void onError(Throwable error) { found.add(error); }
			@Override public void onItems(CartFetcher f, ArrayList items) { found.addAll(items); }
			@Override public void onComplete(CartFetcher f, boolean success) { }
		};
		((StringCartSource) fetcher).onString(id);
		// The id is passed to the fetcher as its input string before start.
		fetcher.start();
		waitFor(() -> !found.isEmpty());
		// The first result is used as the product. The cart line refers to it by its Id, with
		// quantity 1.
		ProductState state = (ProductState) found.get(0);
		CartItem item = new CartItem();
		item.state = state;
		item.data.put("ItemId", state.data.get("Id"));
		item.data.put("Quantity", 1.0f);
		Module target = ModuleManager.getInstance().resolveTarget(30, null);
		// The fetcher's result, when there is one, is delivered as Locale ahead of the OrderItem.
		if (fetcher.getResult() != null)
			ModuleManager.deliverMessage("Locale", fetcher.getResult(), null, target);
		ModuleManager.deliverMessage("OrderItem", item, null, target);
	}

	private AlertDialog redeem(OrderCouponView coupon, String code) {
		// OK stays disabled until a code is typed. The dialog is returned possibly still open,
		// because whether it closes depends on the store's answer.
		assertTrue(coupon.performClick());
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(ViewIdResources.editText)).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private String totalText() {
		return ((TextView) find(cart.getCurrentView(), OrderTotalView.class).findViewById(ViewIdResources.textviewPrice))
				.getText().toString();
	}

	private static String spinnerText(OrderCouponView coupon) {
		android.widget.Spinner spinner = find(coupon, android.widget.Spinner.class);
		return String.valueOf(spinner.getSelectedItem());
	}

	private String badge() {
		for (int i = 0; i < root.getSupportActionBar().getTabCount(); i++) {
			CharSequence text = root.getSupportActionBar().getTabAt(i).getText();
			if (text != null && text.toString().trim().startsWith("Cart")) {
				// Whatever follows the four letters of Cart is reduced to its digits. When nothing
				// follows, there is no badge and null is returned.
				String rest = text.toString().trim().substring(4).trim();
				return rest.length() == 0 ? null : rest.replaceAll("[^0-9]", "");
			}
		}
		throw new AssertionError("no cart tab");
	}

	/** The texts of the latest dialog (a notice shows its title and message). */
	private static String message() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// The latest dialog must be showing. Its texts, without button labels, are joined with
		// '|'.
		assertTrue(latest.isShowing());
		StringBuilder texts = new StringBuilder();
		collectTexts(latest.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// Buttons are TextViews as well, so they are skipped to keep their labels out of the
		// collected text.
		if (view instanceof TextView && !(view instanceof android.widget.Button))
			texts.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	private ViewController top() {
		// Checkout steps are pushed onto the cart's navigation controller, so its top is the
		// current step.
		return cart.navigationController.getTopViewController();
	}

	/** The order of the checkout action that owns the web step, read by reflection from CheckoutAction. */
	private static HashMap paidOrder(WebCheckoutActivity web) throws Exception {
		// The step's parent module is the CheckoutAction, and its private order field holds the
		// order being paid.
		Object action = web.getModuleData().parentModule;
		java.lang.reflect.Field field = Class.forName("com.selbelix.engine.modules.action.CheckoutAction").getDeclaredField("order");
		field.setAccessible(true);
		return ((DataMap) field.get(action)).data;
	}

	private static HashMap map(Object value) {
		return ValueConverter.toMap(value);
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole body in one piece.
			return scanner.useDelimiter("\\A").next();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the stub answers on worker threads). */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 25 ms give about five seconds. Each round idles first, so results that
		// worker threads posted are handled before the check.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	//endregion
}
