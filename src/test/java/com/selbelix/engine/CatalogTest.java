/*
 * Walks the catalog tab of the bundled conf against the stub's catalog, step by step through its
 * screens. openCatalog starts the tab bar app and selects its second tab, whose model is a
 * NavigationController. Screens are pushed by tapping list rows through tapRow, or cells of a grid
 * row, and pushed polls until the top of the stack changes. Everything that depends on the stub is
 * awaited through poll, which idles the main looper and sleeps in rounds until a value is there.
 * Rows are read by building them from the list's adapter, the cart is read by reflection from the
 * cart module's order field, and analytics events are read from the stub's AnalyticsHandler.
 */
package com.selbelix.engine;

import static com.selbelix.engine.TestApp.dialogText;
import static com.selbelix.engine.TestApp.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.HorizontalImagePicker;
import com.selbelix.engine.helpers.RecyclablePhotoView;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.activity.BasicCategoryListActivity;
import com.selbelix.engine.modules.activity.BasicItemActivity;
import com.selbelix.engine.modules.activity.BasicItemListActivity;
import com.selbelix.engine.modules.activity.ImageGalleryActivity;
import com.selbelix.engine.modules.activity.ImageGridCategoryListActivity;
import com.selbelix.engine.modules.activity.ImageGridItemListActivity;
import com.selbelix.engine.modules.root.TabBarController;
import com.selbelix.engine.modules.view.BasicItemFeaturesView;
import com.selbelix.engine.modules.view.ItemBuySummaryView;
import com.selbelix.engine.modules.view.ItemCustomizationsView;
import com.selbelix.engine.modules.view.ItemImageGalleryView;
import com.selbelix.engine.modules.view.ItemStaticBlocksView;
import com.selbelix.engine.modules.view.ItemVariationsView;
import com.selbelix.stub.AnalyticsHandler;
import com.selbelix.stub.CartImageHandler;
import com.selbelix.stub.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The catalog tab of the bundled conf against the stub's catalog: categories, sub-categories, item
 * lists with paging, the search, the item screen, Add to cart and the full-screen photos.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/** The cart module that the item screen's CartModule names. */
	private static final int CART_MODULE = 30;

	private TabBarController root;
	private NavigationController nav;
	/** The analytics events recorded before this test. */
	private int eventMark;

	/** Starts the app and opens the catalog tab. */
	@Before
	public void openCatalog() throws Exception {
		// The stub's event record lives across tests, so the count taken before launch marks where
		// this test's events begin. event scans only from that mark.
		eventMark = AnalyticsHandler.recorded().size();
		root = TestApp.launch(TabBarController.class);
		// Index 1 is the second tab. idle lets its module build before the model is read.
		root.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		nav = (NavigationController) root.getModel();
	}

	@Test
	public void categoriesLeadToSubCategoriesAndItems() throws Exception {
		BasicCategoryListActivity top = (BasicCategoryListActivity) nav.getTopViewController();
		// loaded waits for the stub's category list before the rows are built.
		assertEquals(Arrays.asList("Shoes", "Clothing", "Accessories"), titles(loaded(top)));
		assertEquals("Catalog", root.getSupportActionBar().getTitle());
		// The browse event carries the number of listed categories and the screen title as query
		// parameters.
		assertEquals("num=3&title=Catalog&", event("categoryBrowse"));

		// Shoes has sub-categories: they show as a grid of two cells
		tapRow(top, 0);
		ImageGridCategoryListActivity sub = (ImageGridCategoryListActivity) pushed(top);
		assertEquals("Shoes", sub.getName());
		// Row 0 of the grid holds the first two sub-categories of Shoes; a visible second cell
		// means both cells are filled.
		ViewGroup row = (ViewGroup) rowView(loaded(sub), 0);
		assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());

		// the second cell is Boots, a leaf: its items show in the item grid
		row.getChildAt(1).performClick();
		ImageGridItemListActivity items = (ImageGridItemListActivity) pushed(sub);
		assertEquals("Boots", items.getName());
		assertEquals(Arrays.asList("Chelsea Boot", "Hiking Boot"), gridTitles(loaded(items)));

		// a top category without sub-categories opens the item list
		nav.popToRoot(false);
		// idle lets the pop finish, so the root list is on top again before the next tap.
		idle();
		tapRow(top, 2);
		BasicItemListActivity accessories = (BasicItemListActivity) pushed(top);
		assertEquals(Arrays.asList("Shoe Laces", "Running Socks", "Monogram Tote"), titles(loaded(accessories)));

		// the photo strip is a header row above the items: each row opens its own item
		assertEquals(1, loaded(accessories).getHeaderViewsCount());
		// Index 1 of the items sits at list position 2 after the single header, which tapRow adds.
		// So this opens Running Socks and not Shoe Laces.
		tapRow(accessories, 1);
		assertEquals("Running Socks", pushed(accessories).getName());
	}

	@Test
	public void aListThatFailsToLoadLiftsItsOverlay() throws Exception {
		BasicCategoryListActivity top = (BasicCategoryListActivity) nav.getTopViewController();
		loaded(top);
		// the buyer's session has ended at the store: the lists opened now fail to load
		CartManager.getInstance().login("ended");
		// Tapping Shoes pushes its list, and that list's load fails with the ended session.
		tapRow(top, 0);
		pushed(top);
		// Waits for the session-ended notice. Once the list has failed, the overlay over the
		// navigation must be gone.
		Dialog error = poll(() -> newError(null));
		assertFalse(TestApp.overlayShown(nav));

		// The first notice is dismissed, so the second failure has to bring up a notice of its
		// own, which newError tells apart by identity.
		error.dismiss();
		nav.popToRoot(false);
		idle();
		tapRow(top, 2);
		pushed(top);
		poll(() -> newError(error));
		assertFalse(TestApp.overlayShown(nav));
	}

	@Test
	public void scrollingLoadsTheNextPage() throws Exception {
		ImageGridItemListActivity sneakers = openSneakers();
		ListView list = loaded(sneakers);
		// the stub sends 8 items a page: 4 rows of 2, then the loading footer
		assertEquals(4, rows(list));
		assertEquals(1, list.getFooterViewsCount());

		// Selecting the last position and forcing a layout at the list's current size makes the
		// list report a scroll that reaches the loading footer.
		list.setSelection(list.getCount() - 1);
		layout(list);
		// Ten items in rows of two give five rows. The footer is removed once the stub reports no
		// further page.
		poll(() -> rows(list) == 5);
		assertEquals(Arrays.asList("Runner Sneaker", "Court Sneaker", "Trail Runner", "Canvas Sneaker", "High Top",
				"Slip-On", "Racing Flat", "Skate Shoe", "Walking Shoe", "Kids Sneaker"), gridTitles(list));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void searchListsMatchingItems() throws Exception {
		BasicItemListActivity search = openSearch();
		SearchView box = (SearchView) root.getSupportActionBar().getCustomView();
		// The second argument submits the query.
		box.setQuery("run", true);
		assertEquals(Arrays.asList("Runner Sneaker", "Trail Runner", "Running Shirt", "Running Socks"), titles(loaded(search)));
	}

	@Test
	public void aPickedVariationGoesToTheCart() throws Exception {
		BasicItemActivity item = openItem(openSneakers(), 0);
		assertEquals("Runner Sneaker", root.getSupportActionBar().getTitle());
		View screen = item.view;
		ItemVariationsView variations = find(screen, ItemVariationsView.class);
		// The variations view fills only after the item's details arrive, so both its visibility
		// and its picker are awaited.
		poll(() -> variations.getVisibility() == View.VISIBLE && find(variations, HorizontalImagePicker.class) != null);

		// the size tiles: Small has its own price
		HorizontalImagePicker sizes = find(variations, HorizontalImagePicker.class);
		// The first size tile is Small, whose own price replaces the item's 59.90 in the bottom
		// summary.
		valueView(sizes, 0).performClick();
		idle();
		TextView price = (TextView) bottom(screen).findViewById(ViewIdResources.textviewPrice);
		assertEquals("55.00 €", price.getText().toString());

		// The cart module's order is null until something is first added, and the line count then
		// starts at 0.
		Cart cart = cartOrder();
		int before = cart == null ? 0 : DataMap.getOrCreateList(cart.data, "OrderItem", true).size();
		addToCart(screen);
		CartItem line = lastLine();
		assertEquals(before + 1, DataMap.getOrCreateList(cartOrder().data, "OrderItem", true).size());
		assertEquals("101", line.data.get("ItemId"));
		// Color was not picked here, so blue is the value the item started with.
		assertEquals("S", variation(line, "size"));
		assertEquals("blue", variation(line, "color"));
	}

	@Test
	public void aHiddenValueIsLeftOutOfThePicker() throws Exception {
		BasicItemActivity item = openItem(openSneakers(), 0);
		ItemVariationsView variations = find(item.view, ItemVariationsView.class);
		poll(() -> find(variations, HorizontalImagePicker.class));
		// a width group whose Narrow value is not offered, and a fit group without values
		HashMap group = new HashMap();
		group.put("Id", "width");
		group.put("DefaultValueId", "X");
		group.put("Value", new ArrayList(Arrays.asList(value("N", "Hidden"), value("W", "HtmlColor"), value("X", "HtmlColor"))));
		HashMap fit = new HashMap();
		fit.put("Id", "fit");
		ProductState product = new ProductState();
		product.data.put("Variation", new ArrayList(Arrays.asList(group, fit)));
		// Hands these groups to the variations view as a new product; the poll below waits for the
		// picker built from them.
		ModuleManager.deliverMessage("Item", product, null, variations);
		// With Narrow left out, the tiles are W and then X, so tapping tile 0 picks W even though
		// X is the default.
		valueView(poll(() -> find(variations, HorizontalImagePicker.class)), 0).performClick();
		idle();
		addToCart(item.view);
		assertEquals("W", variation(lastLine(), "width"));
	}

	@Test
	public void aProductShownAgainKeepsItsLoadedThumbnail() throws Exception {
		BasicItemActivity item = openItem(openAccessories(), 0);
		ItemBuySummaryView summary = find(item.view, ItemBuySummaryView.class);
		ImageView thumbnail = (ImageView) summary.findViewById(ViewIdResources.imageviewThumbnail);
		// the product as an Item link brings it, without a loaded thumbnail
		ProductState product = new ProductState();
		product.data.put("Title", "Shoe Laces");
		product.data.put("ThumbnailUrl", StubServer.BASE + CartImageHandler.PATH + "301.png");
		// The first delivery starts loading the thumbnail from the stub's image handler, and the
		// poll waits until the placeholder is replaced.
		ModuleManager.deliverMessage("Item", product, null, summary);
		poll(() -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() != DrawableIds.placeholder);
		// Delivered a second time, the same product must keep the loaded image instead of the
		// placeholder.
		ModuleManager.deliverMessage("Item", product, null, summary);
		assertNotEquals(DrawableIds.placeholder, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aBlockThatOpensTheItemWaitsForTheItem() throws Exception {
		ViewController top = nav.getTopViewController();
		HashMap block = new HashMap();
		block.put("Type", "Text");
		block.put("Title", "See the item");
		block.put("HandleTaps", true);
		block.put("ItemModule", 8);
		// The Modules entry at index 15 gets an extra Text block that handles taps and names
		// module 8; createModule(15) below builds a view from it.
		HashMap conf = (HashMap) ((HashMap) ((ArrayList) ConfigManager.getInstance().languageConf.get("Modules")).get(15)).get("Conf");
		((ArrayList) conf.get("Blocks")).add(block);
		ItemStaticBlocksView blocks = (ItemStaticBlocksView) ModuleManager.getInstance().createModule(15, (Module) top, true, root);
		// tapped before any item has arrived
		blocks.findViewById(4).performClick();
		idle();
		// Without an item, the tap opens nothing and the catalog's top screen stays.
		assertEquals(top, nav.getTopViewController());

		ProductState product = new ProductState();
		product.data.put("Id", "301");
		product.data.put("Title", "Shoe Laces");
		ModuleManager.deliverMessage("Item", product, null, blocks);
		blocks.findViewById(4).performClick();
		// Once the item has arrived, the same tap pushes the item screen for Shoe Laces.
		assertEquals("Shoe Laces", pushed(top).getName());
	}

	@Test
	public void aRequiredOptionLeftEmptyIsRefused() throws Exception {
		// Index 2 of Accessories is Monogram Tote, item 303, whose Initials customization is
		// required.
		BasicItemActivity item = openItem(openAccessories(), 2);
		View screen = item.view;
		poll(() -> customizationField(screen) != null);
		addToCart(screen);
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Initials is a required field."));
		// The refused add leaves the cart empty, or with no order at all if nothing was added
		// before.
		assertTrue(cartOrder() == null || lines(cartOrder()).isEmpty());

		// entered, the customization goes along with the item
		TextView field = customizationField(screen);
		// Tapping the field opens a prompt dialog. Its EditText takes the value, and OK writes it
		// back into the field.
		field.performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		find(prompt.getWindow().getDecorView(), EditText.class).setText("JD");
		button(prompt, "OK").performClick();
		assertEquals("JD", field.getText().toString());
		addToCart(screen);
		CartItem line = lastLine();
		assertEquals("303", line.data.get("ItemId"));
		HashMap combination = (HashMap) line.data.get("Combination");
		HashMap customization = (HashMap) DataMap.getOrCreateList(combination, "Customization", false).get(0);
		assertEquals("initials", customization.get("Id"));
		assertEquals("JD", customization.get("Value"));
	}

	@Test
	public void withoutItemDetailsTheListedItemGoesToTheCart() throws Exception {
		// a store that offers no item details: the item screen shows what the list gave
		TestApp.withoutFetcher("Item");
		BasicItemListActivity list = openAccessories();
		loaded(list);
		tapRow(list, 0);
		BasicItemActivity item = (BasicItemActivity) pushed(list);
		idle();
		// With no Item fetcher there is nothing to await, so the loading overlay must not stay up.
		assertFalse(TestApp.overlayShown(nav));
		addToCart(item.view);
		// 301 is Shoe Laces, the first accessory, built from the list's record alone.
		assertEquals("301", lastLine().data.get("ItemId"));
	}

	@Test
	public void anItemPhotoOpensTheFullScreenGallery() throws Exception {
		BasicItemActivity item = openItem(openSneakers(), 0);
		ItemImageGalleryView photos = find(item.view, ItemImageGalleryView.class);
		HorizontalImagePicker strip = poll(() -> find(photos, HorizontalImagePicker.class));
		// Tapping the second photo of the strip pushes the full-screen gallery.
		valueView(strip, 1).performClick();
		ImageGalleryActivity gallery = (ImageGalleryActivity) pushed(item);
		ViewPager pager = (ViewPager) gallery.view.findViewById(ViewIdResources.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		// Pages load their images from the stub, so the poll waits for a photo view whose drawable
		// is set.
		RecyclablePhotoView page = poll(() -> {
			RecyclablePhotoView shown = find(pager, RecyclablePhotoView.class);
			return shown != null && shown.getDrawable() != null ? shown : null;
		});
		assertNotNull(page.getDrawable());
	}

	//region navigation

	private ImageGridItemListActivity openSneakers() throws Exception {
		ViewController top = nav.getTopViewController();
		loaded(top);
		tapRow(top, 0);
		// Row 0, cell 0 of the Shoes grid is Sneakers, whose item grid the tap below pushes.
		ViewController sub = pushed(top);
		((ViewGroup) rowView(loaded(sub), 0)).getChildAt(0).performClick();
		return (ImageGridItemListActivity) pushed(sub);
	}

	private BasicItemListActivity openAccessories() throws Exception {
		ViewController top = nav.getTopViewController();
		loaded(top);
		// Row 2 of the top list is Accessories, which has no sub-categories and so opens a plain
		// item list.
		tapRow(top, 2);
		return (BasicItemListActivity) pushed(top);
	}

	/** Opens the search through the Search button of the catalog's title bar. */
	private BasicItemListActivity openSearch() throws Exception {
		ViewController top = nav.getTopViewController();
		// A RoboMenu is filled through the activity's panel menu callback, the same path a shown
		// title bar uses, and its first item must be Search.
		Menu menu = new RoboMenu(root);
		root.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals("Search", menu.getItem(0).getTitle().toString());
		((RoboMenuItem) menu.getItem(0)).click();
		return (BasicItemListActivity) pushed(top);
	}

	/** Opens the item at the index of a list or grid and waits for its details. */
	private BasicItemActivity openItem(BasicItemListActivity list, int index) throws Exception {
		ListView view = loaded(list);
		// Grid rows hold two cells, so index 3 is row 1, cell 1.
		if (list instanceof ImageGridItemListActivity)
			((ViewGroup) rowView(view, index / 2)).getChildAt(index % 2).performClick();
		else
			tapRow(list, index);
		BasicItemActivity item = (BasicItemActivity) pushed(list);
		// the details (features, description) arrive from GetSingleItem
		poll(() -> item.view != null && find(item.view, BasicItemFeaturesView.class) != null);
		// A last idle settles the views filled from those details.
		idle();
		return item;
	}

	/** Taps the row at the index of the list's own items, at the position that the list reports for it. */
	private void tapRow(ViewController list, int index) {
		ListView view = (ListView) list.view;
		// The position counts the header rows; for example, index 1 under one header is position
		// 2. The item id is looked up at that same position, so the click listener gets the values
		// a real tap would pass.
		int position = index + view.getHeaderViewsCount();
		view.performItemClick(rowView(view, index), position, view.getItemIdAtPosition(position));
		idle();
	}

	/** The screen pushed on the catalog's stack above the given one. */
	private ViewController pushed(ViewController from) throws Exception {
		// Compares by identity. The poll keeps getting null until a different screen is on top,
		// and then returns that screen.
		return poll(() -> nav.getTopViewController() != from ? nav.getTopViewController() : null);
	}

	//endregion

	//region item screen and cart

	private static View bottom(View screen) {
		return screen.findViewById(ViewIdResources.linearLayoutBottom);
	}

	private void addToCart(View screen) {
		bottom(screen).findViewById(ViewIdResources.buttonAddToCart).performClick();
		idle();
	}

	/** The order of the module that the item screen's cart target resolves to. */
	private Cart cartOrder() throws Exception {
		// Target 30 resolves to the cart module that the item screen adds to.
		Module cart = ModuleManager.getInstance().resolveTarget(CART_MODULE, null);
		assertNotNull("the cart module", cart);
		// order is a private field, so it is read by reflection. It is null until the first line
		// is added.
		Field order = cart.getClass().getDeclaredField("order");
		order.setAccessible(true);
		return (Cart) order.get(cart);
	}

	private static List lines(Cart cart) {
		return DataMap.getOrCreateList(cart.data, "OrderItem", true);
	}

	private CartItem lastLine() throws Exception {
		List lines = lines(cartOrder());
		Object last = lines.get(lines.size() - 1);
		// Lines may be stored as CartItem objects or as plain maps, and a plain map is wrapped so
		// callers read both through data.
		return last instanceof CartItem ? (CartItem) last : new CartItem((HashMap) last);
	}

	private static String variation(CartItem line, String id) {
		HashMap combination = (HashMap) line.data.get("Combination");
		// Returns the ValueId of the variation with the given Id, or null when the line's
		// combination has no such variation.
		for (Object entry : DataMap.getOrCreateList(combination, "Variation", false))
			if (id.equals(((HashMap) entry).get("Id")))
				return (String) ((HashMap) entry).get("ValueId");
		return null;
	}

	/** A variation value with its own render type. */
	private static HashMap value(String id, String renderType) {
		HashMap value = new HashMap();
		value.put("Id", id);
		value.put("RenderType", renderType);
		// All values share one render value; only the render type differs between them.
		value.put("RenderValue", "#336699");
		return value;
	}

	/** The value field of the item's first customization, once it shows. */
	private static TextView customizationField(View screen) {
		ViewGroup view = find(screen, ItemCustomizationsView.class);
		// Child 1 is the value field. This returns null until the customizations view is visible,
		// which keeps a poll waiting.
		return view != null && view.getVisibility() == View.VISIBLE ? (TextView) view.getChildAt(1) : null;
	}

	//endregion

	//region views

	/** Waits until the list holds more than its header and footer rows. */
	private static ListView loaded(ViewController list) throws Exception {
		return poll(() -> {
			ListView view = (ListView) list.view;
			// Right after a push, the view may still be null or have no adapter; both count as not
			// loaded.
			return view != null && view.getAdapter() != null && rows(view) > 0 ? view : null;
		});
	}

	/** The rows of the list's own adapter, without header and footer. */
	private static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// A list with headers or footers wraps its adapter. For example, four grid rows plus the
		// loading footer give getCount 5 but rows 4.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() : adapter.getCount();
	}

	private static View rowView(ListView list, int position) {
		// Index 0 is the first row of the list's own items, after the headers, and no view is
		// given for reuse.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++)
			out.add(((TextView) rowView(list, i).findViewById(ViewIdResources.textviewTitle)).getText().toString());
		return out;
	}

	private static List<String> gridTitles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			ViewGroup row = (ViewGroup) rowView(list, i);
			// Only visible cells count, so a last row holding a single item adds one title.
			for (int c = 0; c < row.getChildCount(); c++)
				if (row.getChildAt(c).getVisibility() == View.VISIBLE)
					out.add(((TextView) row.getChildAt(c).findViewById(ViewIdResources.textviewTitle)).getText().toString());
		}
		return out;
	}

	/** The view of the picker's value at the index (the picker's pages are its clickable views). */
	private static View valueView(HorizontalImagePicker picker, int index) throws Exception {
		// Waits until the picker has built a child at the index.
		return poll(() -> picker.getChildCount() > index ? picker.getChildAt(index) : null);
	}

	private static void layout(View view) {
		// Measures exactly at the current size and lays out at the current bounds, which runs the
		// list's layout pass without changing its size.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	private static View button(Dialog dialog, String label) {
		List<View> found = new ArrayList<View>();
		// Collects the views whose text contains the label. The first one is returned, and an
		// IndexOutOfBoundsException follows when none matches.
		dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** The error notice that shows, once it is another than the given one. */
	private static Dialog newError(Dialog before) {
		Dialog latest = ShadowDialog.getLatestDialog();
		// Accepts only a showing dialog, other than the given one, that carries the session-ended
		// text. A null before accepts any such dialog.
		return latest != null && latest != before && latest.isShowing() && dialogText(latest).contains("Your session has ended") ? latest : null;
	}

	/** The parameters of the first event of the name that this test sent, once the stub has it. */
	private String event(String name) throws Exception {
		return poll(() -> {
			List<Map<String, String>> events = AnalyticsHandler.recorded();
			// Events before eventMark belong to earlier tests and are skipped. The first match's
			// params are returned, and null keeps the poll waiting.
			for (Map<String, String> recorded : events.subList(eventMark, events.size()))
				if (name.equals(recorded.get("event")))
					return recorded.get("params");
			return null;
		});
	}

	//endregion

	//region waiting

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the stub's answer has arrived and the value is there (10 s at most). */
	private static <T> T poll(Callable<T> value) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			T result = value.call();
			// Both null and Boolean.FALSE mean not yet, so a Callable may return either a
			// condition or the awaited object itself.
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			Thread.sleep(50);
		}
		// When every round has passed without a value, the test fails with this AssertionError.
		throw new AssertionError("timed out");
	}

	//endregion
}
