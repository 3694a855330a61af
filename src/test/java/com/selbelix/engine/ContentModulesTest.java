/*
 * Robolectric tests drive the content tab of the launched app against a stub server, checking that
 * CMS, category and item carousels and grids, static blocks and HTML bridge links load their
 * records and lead to the right screens. Each test launches TabBarController, reaches the content
 * screen, then navigates by pressing CrystalButtons, tapping carousel cells or feeding bridge URLs
 * to the WebView client. After each step it reads the top ViewController of the
 * NavigationController. Answers arrive off the main thread, so await alternates idling the main
 * looper, relaying out and sleeping until a condition holds. Every helper reads the shared root
 * field, so a test must launch before calling any of them.
 */
package com.selbelix.engine;

import static com.selbelix.engine.TestApp.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.actionbarsherlock.app.ActionBar;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.controllers.MoviePlayerController;
import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.IconListItem;
import com.selbelix.engine.helpers.iCarousel;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.activity.CmsCarouselActivity;
import com.selbelix.engine.modules.root.TabBarController;
import com.selbelix.engine.modules.view.CategoryCarouselView;
import com.selbelix.engine.modules.view.CategoryGridView;
import com.selbelix.engine.modules.view.CmsGridView;
import com.selbelix.engine.modules.view.HtmlView;
import com.selbelix.engine.modules.view.HorizontalContainerView;
import com.selbelix.engine.modules.view.ItemCarouselView;
import com.selbelix.engine.modules.view.ItemGridView;
import com.selbelix.engine.modules.view.StaticBlocksView;
import com.selbelix.engine.widget.CrystalButton;
import com.selbelix.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The content tab: CMS carousel and grid, category and item carousels and grids, static blocks, HTML with bridge links, the movie player. */
@RunWith(RobolectricTestRunner.class)
public class ContentModulesTest {

	/**
	 * Set at the start of each test; top, press, layout and the navigation pops all read it.
	 */
	private TabBarController root;

	//region helpers

	/** Starts the app and selects the content tab (a tab, or an entry of the More tab). */
	private ViewController openContentTab() throws Exception {
		root = TestApp.launch(TabBarController.class);
		return selectContentTab();
	}

	/**
	 * Selects the action bar tab whose trimmed text is Content; if there is none, it selects the
	 * last tab and clicks each row of its list whose IconListItem label is Content.
	 */
	private ViewController selectContentTab() {
		ActionBar bar = root.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			if ("Content".equals(String.valueOf(bar.getTabAt(i).getText()).trim())) {
				bar.getTabAt(i).select();
				return top();
			}
		// No Content tab, so the last tab is taken as the More tab.
		bar.getTabAt(bar.getTabCount() - 1).select();
		// The More list must be built before its adapter is read.
		idle();
		ListView more = (ListView) top().view.findViewById(ViewIdResources.listView);
		for (int i = 0; i < more.getAdapter().getCount(); i++)
			if ("Content".equals(((IconListItem) more.getAdapter().getItem(i)).label))
				more.performItemClick(null, i, i);
		return top();
	}

	/** The Conf of the bundled conf's module, as the app reads it. */
	private static HashMap moduleConf(int id) {
		// Modules is indexed by list position, not by any id field, and the returned map is the
		// one ConfigManager holds, so edits made before selectContentTab shape the screens built
		// afterwards.
		return (HashMap) ((HashMap) ((ArrayList) ConfigManager.getInstance().languageConf.get("Modules")).get(id)).get("Conf");
	}

	private ViewController top() {
		// Idling first lets pending pushes finish, so the returned controller is the one really on
		// top.
		idle();
		ViewController top = ((NavigationController) root.getModel()).getTopViewController();
		// Laid out after the read so the views the test searches or taps have real bounds.
		layout();
		return top;
	}

	private void layout() {
		View decor = root.getWindow().getDecorView();
		// Gives the decor view an exact 480 by 800 size; without it, children can stay at zero
		// size and tap coordinates and width checks would be meaningless.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the stub's answers have arrived on the main looper. */
	private void await(Callable<Boolean> condition) throws Exception {
		// At most 100 rounds with a 50 ms sleep each, so roughly five seconds before the
		// AssertionError.
		for (int i = 0; i < 100; i++) {
			idle();
			layout();
			if (condition.call())
				return;
			// The sleep gives work running off the main thread time to post its results to the
			// looper drained on the next round.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Depth-first search returning the first TextView whose text equals the string exactly, or
	 * null when none does.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private void press(String button) {
		// The top controller's view is searched as it stands, without idling, so the screen must
		// already be settled by an earlier top or await.
		View content = ((NavigationController) root.getModel()).getTopViewController().view;
		// The cast throws if the first view with this text is not a CrystalButton.
		CrystalButton target = (CrystalButton) withText(content, button);
		assertNotNull(button, target);
		target.performClick();
		// Settles the screen the button opened, so the next top call sees it.
		top();
	}

	/** Taps the carousel where the centre of the cell that shows the text is drawn. */
	private void tap(iCarousel carousel, String text) throws Exception {
		// Climbs from the matched TextView to the carousel's direct child, because the carousel
		// transforms only its direct children.
		View cell = withText(carousel, text);
		while (cell.getParent() != carousel)
			cell = (View) cell.getParent();
		// getChildStaticTransformation is protected in ViewGroup, so it is called by reflection to
		// get the matrix the carousel draws the cell with.
		Method transform = ViewGroup.class.getDeclaredMethod("getChildStaticTransformation", View.class, Transformation.class);
		transform.setAccessible(true);
		Transformation drawn = new Transformation();
		transform.invoke(carousel, cell, drawn);
		float[] centre = {cell.getWidth() / 2f, cell.getHeight() / 2f};
		// Example: a 200 by 100 cell has its centre at (100, 50); with an identity matrix and the
		// cell at left 40, top 10, the tap lands at (140, 60), while a scaled or shifted side cell
		// moves the point to where it is drawn.
		drawn.getMatrix().mapPoints(centre);
		float x = cell.getLeft() + centre[0], y = cell.getTop() + centre[1];
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a plain tap rather than a drag.
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		top();
	}

	/**
	 * Reads the whole body of the page the WebView loaded and decodes it as UTF-8, so tests can
	 * find bridge link targets in the HTML.
	 */
	private static String fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Stops when read returns -1 at end of stream, or 0.
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	private static String link(String page, String id) {
		// The id attribute must come right before href with one space between; the href is
		// returned as written, with no HTML entity decoding.
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(id, m.find());
		return m.group(1);
	}

	//endregion

	@Test
	public void carouselShowsPagesAndOpensHtml() throws Exception {
		openContentTab();
		press("Pages");
		CmsCarouselActivity pages = (CmsCarouselActivity) top();
		final iCarousel carousel = find(pages.view, iCarousel.class);
		// The three pages come from the stub, so the count is awaited rather than asserted at
		// once.
		await(() -> carousel.numberOfItems == 3);
		assertNotNull(withText(carousel, "About the store"));
		assertNotNull(withText(carousel, "Intro film"));

		// Tapping a page cell pushes a screen named after the page whose HtmlView loads that
		// page's URL.
		tap(carousel, "About the store");
		ViewController page = top();
		assertEquals("About the store", page.getName());
		WebView web = find(find(page.view, HtmlView.class), WebView.class);
		assertEquals(StubServer.BASE + "/content/about.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void categoryAndItemCarouselsShowRecordsAndLeadOn() throws Exception {
		openContentTab();
		press("Carousels");
		final ViewController screen = top();
		final CategoryCarouselView categories = find(screen.view, CategoryCarouselView.class);
		final ItemCarouselView items = find(screen.view, ItemCarouselView.class);
		// Both carousels load separately; the item carousel only needs more than one record here.
		await(() -> categories.numberOfItems == 3 && items.numberOfItems > 1);
		assertNotNull(withText(items, "Runner Sneaker"));

		// a category with sub-categories opens the category grid of its children
		tap(categories, "Shoes");
		final CategoryGridView grid = find(top().view, CategoryGridView.class);
		await(() -> grid.getChildCount() > 0 && withText(grid, "Boots") != null);
		assertNotNull(withText(grid, "Sneakers"));
		// a leaf category opens the product grid of its items
		View cell = (View) withText(grid, "Sneakers").getParent();
		cell.performClick();
		final ViewController products = top();
		final ItemGridView itemGrid = find(products.view, ItemGridView.class);
		await(() -> withText(itemGrid, "Trail Runner") != null);
		// the category reaches the text above the grid
		assertNotNull(withText(products.view, "Sneakers"));
		View item = (View) withText(itemGrid, "Court Sneaker").getParent();
		item.performClick();
		ViewController product = top();
		assertEquals("Court Sneaker", product.getName());
		assertNotNull(withText(product.view, "Court Sneaker"));
	}

	@Test
	public void itemCarouselTapOpensTheProduct() throws Exception {
		openContentTab();
		press("Carousels");
		final ItemCarouselView items = find(top().view, ItemCarouselView.class);
		await(() -> items.numberOfItems > 1);
		// a cell beside the centre one
		tap(items, "Court Sneaker");
		ViewController product = top();
		assertEquals("Court Sneaker", product.getName());
		assertNotNull(withText(product.view, "Court Sneaker"));
	}

	@Test
	public void aFilterAfterLoadingRelistsTheItemCarousel() throws Exception {
		openContentTab();
		press("Carousels");
		ViewController screen = top();
		final ItemCarouselView items = find(screen.view, ItemCarouselView.class);
		await(() -> items.numberOfItems > 1);
		FieldEntry hats = new FieldEntry();
		// Category 22 is expected to list Wool Hat and no Runner Sneaker.
		hats.data.put("CategoryId", "22");
		ModuleManager.deliverMessage("Filter", hats, null, items);
		// the screen shows again after the next one is closed
		tap(find(screen.view, CategoryCarouselView.class), "Shoes");
		((NavigationController) root.getModel()).pop(false);
		await(() -> withText(items, "Wool Hat") != null);
		assertNull(withText(items, "Runner Sneaker"));
		// leaving the screen, so the cells' images still on their way reach no screen of the next test
		((NavigationController) root.getModel()).pop(false);
	}

	@Test
	public void aFilterAfterLoadingRelistsTheCategoryGrid() throws Exception {
		openContentTab();
		press("Grids");
		final CategoryGridView grid = find(top().view, CategoryGridView.class);
		await(() -> withText(grid, "Accessories") != null);
		((View) withText(grid, "Accessories").getParent()).performClick();
		top();
		FieldEntry shoes = new FieldEntry();
		// Parent 1 is expected to hold Boots.
		shoes.data.put("ParentId", "1");
		ModuleManager.deliverMessage("Filter", shoes, null, grid);
		// the grid shows again when the next screen is closed
		((NavigationController) root.getModel()).pop(false);
		await(() -> withText(grid, "Boots") != null);
		// the earlier list's third category shows no more
		View accessories = withText(grid, "Accessories");
		// Either outcome passes: the Accessories cell is removed, or its cell is hidden with GONE.
		assertTrue(accessories == null || ((View) accessories.getParent()).getVisibility() == View.GONE);
		// leaving the screen, so the cells' images still on their way reach no screen of the next test
		((NavigationController) root.getModel()).pop(false);
	}

	@Test
	public void aFailedLoadLeavesNoOverlayOverTheGrids() throws Exception {
		openContentTab();
		// the server has ended the buyer's session: its Cart API answers are errors
		CartManager.getInstance().login("ended-session");
		press("Grids");
		await(() -> ShadowDialog.getLatestDialog() != null);
		// The failed load must leave no loading overlay over the screen.
		assertFalse(TestApp.overlayShown(root.getWindow().getDecorView()));

		// Kept so the second check can wait for a dialog other than this one.
		final Dialog first = ShadowDialog.getLatestDialog();
		first.dismiss();
		((NavigationController) root.getModel()).pop(false);
		top();
		press("Products");
		await(() -> ShadowDialog.getLatestDialog() != first);
		assertFalse(TestApp.overlayShown(root.getWindow().getDecorView()));
	}

	@Test
	public void cmsGridShowsResourcesAndPlaysTheVideo() throws Exception {
		openContentTab();
		press("Grids");
		final CmsGridView grid = find(top().view, CmsGridView.class);
		// Waits until the first row exists and its third child is visible.
		await(() -> grid.getChildCount() > 0 && ((ViewGroup) grid.getChildAt(0)).getChildAt(2).getVisibility() == View.VISIBLE);
		// the second cell is the video resource
		((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
		// The video cell starts an activity rather than pushing a controller, so its intent is
		// read from the started activities.
		Intent started = shadowOf(root).getNextStartedActivity();
		assertEquals(MoviePlayerController.class.getName(), started.getComponent().getClassName());
		assertEquals(StubServer.BASE + "/content/intro.mp4", started.getStringExtra("ContentUrl"));
	}

	@Test
	public void bridgeLinksSendMessagesAndOpenModules() throws Exception {
		// The content screen itself holds the HtmlView whose page carries the bridge links greet,
		// news, video and pages.
		ViewController content = openContentTab();
		HtmlView html = find(content.view, HtmlView.class);
		WebView web = find(html, WebView.class);
		String page = fetch(shadowOf(web).getLastLoadedUrl());

		// SendMessageToParent: the Dictionary reaches the static blocks beside the page
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "greet")));
		// Delivers the message to the static blocks so the new title shows.
		idle();
		assertNotNull(withText(content.view, "Hello from the page"));

		// the Url value is decoded once: its '+' stays
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "news")));
		idle();
		// A second decoding would turn '+' into a space, giving a different URL.
		assertEquals(StubServer.BASE + "/content/news.html?from=bridge+page", shadowOf(web).getLastLoadedUrl());

		// SendMessageToModuleByConf: the video action starts the movie player
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "video")));
		MoviePlayerController player = TestApp.follow(root, MoviePlayerController.class);
		VideoView video = (VideoView) player.findViewById(ViewIdResources.videoView);
		assertEquals(StubServer.BASE + "/content/intro.mp4", shadowOf(video).getVideoURIString());

		// DisplayActivityModuleByConf: the pages module opens
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "pages")));
		assertTrue(top() instanceof CmsCarouselActivity);
	}

	@Test
	public void aBridgeValueKeepsItsEscapedAmpersand() throws Exception {
		ViewController content = openContentTab();
		WebView web = find(find(content.view, HtmlView.class), WebView.class);
		String page = fetch(shadowOf(web).getLastLoadedUrl());
		// The sale link's value contains an escaped ampersand that must reach the screen as a
		// single '&'.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "sale")));
		idle();
		assertNotNull(withText(content.view, "Hats & caps"));
	}

	@Test
	public void aPhoneLinkWithoutADialerKeepsThePage() throws Exception {
		ViewController content = openContentTab();
		WebView web = find(find(content.view, HtmlView.class), WebView.class);
		String page = shadowOf(web).getLastLoadedUrl();
		// no app on this device takes tel: links
		shadowOf(root.getApplication()).checkActivities(true);
		// The link must still count as handled, and the WebView must stay on the page it had
		// loaded.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+49301234567"));
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aViewWithoutAWidthSharesTheRow() throws Exception {
		// Launched without selecting the tab, so the configuration can be edited before the
		// content screen is built.
		root = TestApp.launch(TabBarController.class);
		// the page beside the cell is configured without a Width
		((HashMap) ((ArrayList) moduleConf(62).get("Views")).get(0)).remove("Width");
		HorizontalContainerView row = find(selectContentTab().view, HorizontalContainerView.class);
		// Both children of the row must get a positive width after layout, even the one with no
		// Width in its configuration.
		assertTrue(row.getChildAt(0).getWidth() > 0);
		assertTrue(row.getChildAt(1).getWidth() > 0);
	}

	@Test
	public void aFilterLinkRelistsTheGridBesideThePage() throws Exception {
		openContentTab();
		press("Products");
		ViewController products = top();
		final ItemGridView grid = find(products.view, ItemGridView.class);
		await(() -> withText(grid, "Runner Sneaker") != null);
		WebView web = find(find(products.view, HtmlView.class), WebView.class);
		String page = fetch(shadowOf(web).getLastLoadedUrl());

		// The hats link relists the item grid beside the page, which must drop the shoe records.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "hats")));
		await(() -> withText(grid, "Wool Hat") != null && withText(grid, "Sun Cap") != null);
		assertNull(withText(grid, "Runner Sneaker"));
	}

	@Test
	public void staticBlocksShowAndTheFilmButtonPlaysTheVideo() throws Exception {
		ViewController content = openContentTab();
		StaticBlocksView blocks = find(content.view, StaticBlocksView.class);
		assertNotNull(withText(blocks, "Pages, carousels and grids from the store's content and catalogue."));
		press("Intro film");
		MoviePlayerController player = TestApp.follow(root, MoviePlayerController.class);
		// The film button must ask the player to loop the video.
		assertTrue(player.getIntent().getBooleanExtra("VideoLoop", false));
	}

	@Test
	public void aBlockOfAnotherTypeWithOptionalVisibilityIsLeftOut() throws Exception {
		// The configuration is edited before the tab is selected, so the added block is part of
		// the screen as built.
		root = TestApp.launch(TabBarController.class);
		// the cell beside the page names a block type that this app doesn't draw, shown for one title
		HashMap visibility = new HashMap();
		// The block is shown only when the Title field equals Hello from the page, which the greet
		// link sets.
		visibility.put("Field", "Title");
		visibility.put("Value", "Hello from the page");
		HashMap block = new HashMap();
		block.put("Type", "Video");
		block.put("OptionalVisibility", visibility);
		((ArrayList) moduleConf(69).get("Blocks")).add(block);
		ViewController content = selectContentTab();
		WebView web = find(find(content.view, HtmlView.class), WebView.class);
		// The greet message makes the optional block's condition true.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(fetch(shadowOf(web).getLastLoadedUrl()), "greet")));
		idle();
		// The title still showing means the undrawn block type is skipped and the other blocks
		// keep working.
		assertNotNull(withText(content.view, "Hello from the page"));
	}
}
