/*
 * Checks each Cart API fetcher of the bundled conf straight through CartManager, without any
 * screen. A test gets a fresh fetcher by key and hands it its input through the source interface
 * the fetcher implements, such as onDetail, onString or onMap. run then starts the fetcher and
 * waits for it. A Run listener records every batch, the completion flag and any error; a null flag
 * together with an error means the fetcher failed without completing. A fetcher may be run again:
 * the second run either continues the same list or repeats the request with its input changed in
 * place.
 */
package com.selbelix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selbelix.engine.cart.ActionCartSource;
import com.selbelix.engine.cart.CartException;
import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.DetailCartSource;
import com.selbelix.engine.cart.GroupCartSource;
import com.selbelix.engine.cart.GroupResultCartSource;
import com.selbelix.engine.cart.GroupUpdateCartSource;
import com.selbelix.engine.cart.ItemDetailCartSource;
import com.selbelix.engine.cart.ListCartSource;
import com.selbelix.engine.cart.MapCartSource;
import com.selbelix.engine.cart.StringCartSource;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.cart.model.GenericRecord;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.modules.root.TabBarController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** Each Cart API fetcher of the bundled conf, through CartManager.getFetcher, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class CartApiTest {

	/** Records what a fetcher reports: each onItems batch (copied), onComplete's flag, onError. */
	static final class Run implements CartListener {
		/**
		 * Each onItems call adds one batch, so a test can tell one whole answer from several
		 * partial ones.
		 */
		final List<List<Object>> batches = new ArrayList<List<Object>>();
		/**
		 * Boxed, so that null means onComplete has not been called yet; run polls on it.
		 */
		Boolean more;
		Throwable error;

		@Override public void onError(Throwable e) { error = e; }
		/**
		 * Copied, so that any later change to the passed list leaves the recorded batch as it was.
		 */
		@Override public void onItems(CartFetcher f, ArrayList items) { batches.add(new ArrayList<Object>(items)); }
		@Override public void onComplete(CartFetcher f, boolean flag) { more = flag; }

		/** The records of all batches. */
		List<Object> records() {
			List<Object> all = new ArrayList<Object>();
			for (List<Object> b : batches)
				all.addAll(b);
			return all;
		}
	}

	@Before
	public void launch() throws Exception {
		TestApp.launch(TabBarController.class);
	}

	private static CartFetcher fetcher(String key) {
		CartFetcher fetcher = CartManager.getInstance().getFetcher(key);
		// The key serves as the assertion message, naming the fetcher that the conf lacks.
		assertNotNull(key, fetcher);
		return fetcher;
	}

	/** Starts the fetcher and waits (bounded) until it completes or fails. */
	private static Run run(CartFetcher fetcher) throws InterruptedException {
		Run run = new Run();
		fetcher.listener = run;
		fetcher.start();
		// At most 500 rounds of 10 ms, about 5 s. The loop stops as soon as either a completion or
		// an error has been recorded.
		for (int i = 0; i < 500 && run.more == null && run.error == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle delivers anything posted right after the answer.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("no answer", run.more != null || run.error != null);
		return run;
	}

	private static Object field(Object record, String key) {
		return ((DataMap) record).data.get(key);
	}

	private static FieldEntry entry(String... pairs) {
		FieldEntry entry = new FieldEntry();
		// Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException on the
		// missing value.
		for (int i = 0; i < pairs.length; i += 2)
			entry.data.put(pairs[i], pairs[i + 1]);
		return entry;
	}

	@Test
	public void categoryListGivesTopThenSubCategories() throws Exception {
		Run top = run(fetcher("CategoryList"));
		assertEquals(3, top.records().size());
		assertEquals("Shoes", field(top.records().get(0), "Title"));
		assertEquals("1", field(top.records().get(0), "ContainsCategories"));
		assertFalse(top.more);

		// A new fetcher for the same key, given ParentId 1, lists the sub-categories of Shoes
		// instead of the top level.
		CartFetcher sub = fetcher("CategoryList");
		((ItemDetailCartSource) sub).onDetail(entry("ParentId", "1"));
		Run run = run(sub);
		assertEquals("Sneakers", field(run.records().get(0), "Title"));
		assertEquals("Boots", field(run.records().get(1), "Title"));
	}

	@Test
	public void itemListPagesAndFormatsPrices() throws Exception {
		CartFetcher list = fetcher("ItemList");
		((DetailCartSource) list).onDetailResult(entry("CategoryId", "11"));
		// Category 11 holds ten items, and the stub pages them by eight. The first run gets 8 with
		// more set, and the second run of the same fetcher gets the remaining 2, ending with item
		// 110.
		Run first = run(list);
		assertEquals(8, first.records().size());
		assertTrue("a second page", first.more);
		// formatPrice takes the record's price parsed as a float together with the fetcher's
		// result, so 59.90 becomes "59.90 €".
		assertEquals("59.90 €", CartManager.getInstance().formatPrice(Float.parseFloat((String) field(first.records().get(0), "Price")), list.getResult()));

		Run second = run(list);
		assertEquals(2, second.records().size());
		assertEquals("110", field(second.records().get(1), "Id"));
		assertFalse(second.more);
	}

	@Test
	public void itemListSearchStaysInItsCategory() throws Exception {
		CartFetcher list = fetcher("ItemList");
		((DetailCartSource) list).onDetailResult(entry("Title", "run", "CategoryId", "3"));
		// A title search with a CategoryId stays in that category. "run" matches four items across
		// the catalog in CatalogTest.searchListsMatchingItems, but only Running Socks in category
		// 3.
		Run run = run(list);
		assertEquals(1, run.records().size());
		assertEquals("Running Socks", field(run.records().get(0), "Title"));
	}

	@Test
	public void currencyByLocaleWithoutCountryRequestsNone() throws Exception {
		((HashMap) ConfigManager.getInstance().languageConf.get("Cart")).put("RequestCurrencyByDeviceLocale", true);
		// The flag is switched on in the live language conf, and reload then derives the currency
		// from the default locale. Locale.ENGLISH has a language but no country, so no currency
		// follows from it and currencyCode stays null. Locale.US has the country US, which gives
		// USD.
		Locale.setDefault(Locale.ENGLISH);
		CartManager.getInstance().reload();
		assertNull(CartManager.getInstance().currencyCode);
		Locale.setDefault(Locale.US);
		CartManager.getInstance().reload();
		assertEquals("USD", CartManager.getInstance().currencyCode);
	}

	@Test
	public void itemListVer2SendsIndexedFilters() throws Exception {
		CartFetcher list = fetcher("ItemList_ver2");
		ArrayList<FieldEntry> filters = new ArrayList<FieldEntry>();
		// Each filter is a Field, Relation and Value: subtitle equal to Running, and price below
		// 50. The stub answers with the two items that meet both.
		filters.add(entry("Field", "Subtitle", "Relation", "Equal", "Value", "Running"));
		filters.add(entry("Field", "Price", "Relation", "Less", "Value", "50"));
		((ListCartSource) list).onList(filters);
		Run run = run(list);
		assertEquals(2, run.records().size());
		assertEquals("Running Shirt", field(run.records().get(0), "Title"));
	}

	@Test
	public void singleItemCarriesVariationsAndUnknownIdFails() throws Exception {
		CartFetcher item = fetcher("Item");
		((StringCartSource) item).onString("101");
		// Item 101 comes with two Variation groups and a Customization map in its data.
		Run run = run(item);
		assertEquals(1, run.records().size());
		HashMap<String, Object> data = ((DataMap) run.records().get(0)).data;
		assertEquals(2, ((List) data.get("Variation")).size());
		assertEquals("Engraving", ((HashMap) data.get("Customization")).get("Name"));

		CartFetcher missing = fetcher("Item");
		((StringCartSource) missing).onString("999");
		// An unknown id reports a CartException with the stub's message through onError.
		// onComplete is never called, so more stays null.
		Run failed = run(missing);
		assertTrue(failed.error instanceof CartException);
		assertEquals("The item 999 is not in the catalog", failed.error.getMessage());
		assertNull(failed.more);
	}

	@Test
	public void buyerLoginStartsSessionAndWrongPasswordFails() throws Exception {
		CartFetcher login = fetcher("BuyerLogin");
		HashMap<String, Object> form = new HashMap<String, Object>();
		form.put("Username", "demo");
		// The same form map is changed in place below and the fetcher is run again. The test
		// expects the second run to send the new password.
		form.put("Password", "wrong");
		((MapCartSource) login).onMap(form);
		assertEquals("Wrong user name or password", run(login).error.getMessage());

		form.put("Password", "demo123");
		Run run = run(login);
		// Login records are read as plain HashMaps here, not through the DataMap field helper.
		String session = (String) ((HashMap) run.records().get(0)).get("SessionId");
		assertNotNull(session);
		CartManager.getInstance().login(session);
		assertTrue(CartManager.getInstance().isLoggedIn());
		// the session rides on later calls
		assertNull(run(fetcher("PaymentMethods")).error);
		// Logging out clears the singleton's session, so later tests start signed out.
		CartManager.getInstance().logout();
		assertFalse(CartManager.getInstance().isLoggedIn());
	}

	@Test
	public void buyerRegisterKeepsBuyerOnce() throws Exception {
		GenericRecord buyer = new GenericRecord();
		// A fresh name on each run, because the stub keeps the buyers registered by earlier runs.
		buyer.data.put("Username", "ann" + System.nanoTime());
		buyer.data.put("Password", "secret");
		CartFetcher register = fetcher("BuyerRegister");
		((ActionCartSource) register).onAction(buyer);
		assertNotNull(((HashMap) run(register).records().get(0)).get("SessionId"));

		// Running the same fetcher with the same buyer again is refused, and the message names the
		// taken user name.
		CartException taken = (CartException) run(register).error;
		assertTrue(taken.getMessage().startsWith("The user name ann"));
	}

	@Test
	public void orderUpdatePricesOrderAndConfirmsIt() throws Exception {
		// An order of one line (two of item 101, with the quantity as a Float), coupon SAVE10 and
		// shipping method exp.
		Cart order = new Cart();
		HashMap<String, Object> line = new HashMap<String, Object>();
		line.put("Id", "1");
		line.put("ItemId", "101");
		line.put("Quantity", 2.0f);
		ArrayList<Object> lines = new ArrayList<Object>();
		lines.add(line);
		order.data.put("OrderItem", lines);
		HashMap<String, Object> coupon = new HashMap<String, Object>();
		coupon.put("Code", "SAVE10");
		ArrayList<Object> coupons = new ArrayList<Object>();
		coupons.add(coupon);
		order.data.put("Coupon", coupons);
		HashMap<String, Object> shipping = new HashMap<String, Object>();
		shipping.put("Id", "exp");
		order.data.put("ShippingMethod", shipping);

		CartFetcher update = fetcher("OrderUpdate");
		((GroupCartSource) update).onGroup(order);
		Run run = run(update);
		// the whole answer in one batch, no empty flush after it
		assertEquals(1, run.batches.size());
		CartAction action = (CartAction) run.batches.get(0).get(0);
		// The answer is a CartAction whose Value map holds the priced order.
		HashMap value = (HashMap) action.data.get("Value");
		// The line total of 119.80 is 2 × 59.90, the price of item 101. The order total of 117.72
		// comes back separately from it.
		assertEquals("119.80", ((HashMap) value.get("OrderItem")).get("TotalPrice"));
		assertEquals("117.72", value.get("TotalPrice"));
		// Merging the answer into the order carries the order's Id into the next update, which the
		// last assertion compares.
		DataMap.mergeMaps(order.data, value, false, false);

		HashMap<String, Object> payment = new HashMap<String, Object>();
		payment.put("Id", "inv");
		order.data.put("PaymentMethod", payment);
		// With a payment method set and the status Submitted, the second update on the same
		// fetcher comes back Confirmed.
		order.data.put("Status", "Submitted");
		((GroupCartSource) update).onGroup(order);
		HashMap done = (HashMap) ((CartAction) run(update).records().get(0)).data.get("Value");
		assertEquals("Confirmed", done.get("Status"));
		assertEquals(value.get("Id"), done.get("Id"));
	}

	@Test
	public void shippingAndPaymentMethodsArriveInOneBatch() throws Exception {
		// Both method lists arrive in a single batch, even for an empty Cart. Shipping has three
		// methods, the first priced 4.90, and Invoice is the second payment method.
		CartFetcher shipping = fetcher("ShippingMethods");
		((GroupResultCartSource) shipping).onGroupResult(new Cart());
		Run ships = run(shipping);
		assertEquals(1, ships.batches.size());
		assertEquals("4.90", field(ships.records().get(0), "Price"));
		assertEquals(3, ships.records().size());

		CartFetcher payment = fetcher("PaymentMethods");
		((GroupUpdateCartSource) payment).onGroupUpdate(new Cart());
		Run pays = run(payment);
		assertEquals(1, pays.batches.size());
		assertEquals("Invoice", field(pays.records().get(1), "Title"));
	}
}
