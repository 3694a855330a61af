package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.widget.SearchView;
import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.DetailCartSource;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.general.ImageCache;
import com.selbelix.engine.general.ImageCallback;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.OverlayStyle;
import com.selbelix.engine.helpers.Releasable;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.ActivityModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewIdResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

/**
 * Displays a list of items loaded by the <code>ItemList</code> cart fetcher.
 * <h6>Available parameters:</h6>
 * <table><tr><th>Parameter</th><th>Data type</th><th>Description</th></tr>
 * 
 * <tr><td>TopViews</td><td>list of objects holding a <code>Module</code> field</td><td>Defines additional views to be displayed on top of the list.</td></tr>
 * <tr><td>ItemModule</td><td>int</td><td>Holds index of module to navigate to to display item details for the item selected on list.</td></tr>
 * <tr><td>TitleSearch</td><td>bool</td><td>Determines whether search input field is displayed to allow user to specify part of title to be used to filter items.</td></tr>
 * <tr><td>Filter</td><td>map</td><td>Initial filter used to load items.</td></tr>
 * 
 * <tr><td>Background</td><td>String</td><td>List background.</td></tr>
 * <tr><td>Border</td><td>String</td><td>Divider between list rows.</td></tr>
 * 
 * <tr><td>Text</td><td>String</td><td>Footer label text color.</td></tr></table>
 * 
 * <h6>Handled messages:</h6>
 * <table><tr><th>Message name</th><th>Data</th><th>Description</th></tr>
 * <tr><td>Filter</td><td>FieldEntry</td><td>Tells list to use passed filter to load items.</td></tr>
 * </table>
 * 
 * <p>This module dispatches all messages it receives to all modules listed in <code>TopViews</code> list.</p>
 */

public class BasicItemListActivity extends ActivityModule implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CartListener, ImageCallback {

    protected ListView listView;    //reference to view
    protected ArrayList topViews;    //list of modules displayed as list headers
    protected View footerView;    //list footer view
    protected boolean footerAdded;    //tells if list is displaying footer view
    protected ArrayList items;    //list of items currently displayed
    protected DetailCartSource itemListController;    //cart fetcher generating items list
    protected FieldEntry filter;        //current filter to be used to fetch items
    protected boolean loading;    //tells if further items can be loaded when list is scrolled to its end
    protected int pageOffset;    //base of view IDs for currently displayed items
    protected ArrayAdapter adapter;    //adapter feeding list to display current item
    protected SearchView searchView;    //search field, used to filter items

    /**
     * Called by module to send a module-message to modules listed in <code>topViews</code> array.
     * <p>This is used to allow top view modules to react to screen events.</p>
     *
     * @param name  Name of message to send
     * @param value Data to define message
     */

    private void broadcastEvent(String name, Object value) {

        if (topViews != null) {
            // topViews only ever receives modules that are also Views (see onViewCreated), so
            // every entry is a Module.
            for (Module module : (ArrayList<Module>)topViews) {
                ModuleManager.getInstance().deliverMessage(name, value, this, module);
            }
        }
    }

    /**
     * Tells adapter to refresh list view.
     */

    private void refreshAdapter() {

        // Both are null until onViewCreated runs, so this is a no-op when fetcher callbacks arrive
        // before the view exists.
        if (listView != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes all items from current list and shifts view IDs used for new items.
     */

    private void resetItems() {

        // Cleared so onScroll cannot start another page for the old filter before onComplete
        // reports on the new one.
        loading = false;
        items.clear();

        if (footerAdded) {
            listView.removeFooterView(footerView);
            footerAdded = false;
        }

        refreshAdapter();
        // Shifting the offset gives rows of the new result set view IDs that differ from rows
        // still attached from the previous set. A late lookup by an old ID then finds nothing. For
        // example, item 3 has ID 10003 before a reset and 20003 after it. The ID ranges stay apart
        // only while the list holds fewer than 10000 items.
        pageOffset += 10000;    //starting row ID for new item
    }

    /**
     * Used by list adapter to feed an item image to associated view.
     * <p>If related image is available straight away, bitmap object is returned. Otherwise,
     * <code>ImageCache.getImage</code> is invoked to asynchronously load such image,
     * passing identifier for view that requested image.</p>
     * <p>When requested image is delivered to view controller, <code>onLoaded</code> is invoked
     * with loaded bitmap, allowing view controller to link delivered bitmap to associated item.</p>
     *
     * @param path Path of thumbnail image for item associated with view.
     * @param index Identifier used by <code>onLoaded</code> to reference view requesting image.
     * @return Loaded thumbnail image if already available. Null otherwise.
     */

    final Bitmap loadThumbnail(String path, int index) {
        // The row id (index + pageOffset) goes along, so onLoaded can drop a request made before a
        // reset.
        return ImageCache.getInstance().getImage(path, this, index + pageOffset);
    }

    /**
     * Called by list view when user taps an item.
     * <p>Method gets product instance associated with item, then invokes module specified by <code>ItemModule</code>
     * parameter, passing it following messages for details screen to work properly.</p>
     * <ul><li><code>Locale</code> if available</li>
     * <li><code>Item</code></li></ul>
     *
     * @param index Index identifying item for which details are to be presented.
     */

    final void openItem(int index) {

        // Indices outside the current items list are ignored.
        if (index >= 0 && index < items.size()) {
            ProductState item = (ProductState)items.get(index);
            Integer targetId = ValueConverter.toInteger(getModuleData().conf.get("ItemModule"));

            if (targetId != null) {
                Module target = ModuleManager.getInstance().resolveTarget(targetId, this);
                // The target is navigated to first; Locale is then delivered before Item, so the
                // target already has the locale when it handles the item.
                ModuleManager.getInstance().navigateTo(target, this, true, (String)item.data.get("Title"));

                if (itemListController.getResult() != null) {
                    ModuleManager.getInstance().deliverMessage("Locale", itemListController.getResult(), this, target);
                }

                ModuleManager.getInstance().deliverMessage("Item", item, this, target);
                // Example payload: "id=42&title=Shoes&", with both values passed through
                // StringUtils.sanitize.
                Analytics.getInstance().logEvent("itemSelected", String.format(Locale.US, "id=%s&title=%s&", StringUtils.sanitize((String)item.data.get("Id")), StringUtils.sanitize((String)item.data.get("Title"))));
            }
        }
    }

    /**
     * Creates and configures an adapter to feed items to associated view.
     * <p>Override this method to use a different adapter implementation.</p>
     *
     * @param context  Context used to operate view.
     * @param inflater Facility used to create view instances.
     */

    protected void setupAdapter(Context context, LayoutInflater inflater) {

        adapter = new BasicItemListAdapter(this, context, items, inflater);
        listView.setAdapter(adapter);
    }

    /**
     * Called by image cache when a request for given image has been completed.
     * <p>This method updates model of loaded product with given bitmap image.
     * Bitmap data is then shown on corresponding view inside list.</p>
     * <p>If item associated to given bitmap is not in view currently, only the model is updated.</p>
     *
     * @param image       Bitmap sent by image cache containing item thumbnail image.
     * @param contextInfo Row id (position + pageOffset) identifying item model that requested image.
     */

    @Override public final void onLoaded(Bitmap image, Object contextInfo) {

        // contextInfo is the Integer row id that loadThumbnail passed to ImageCache.getImage. A
        // request made before a reset carries the older offset, so its index comes out negative.
        int index = (Integer)contextInfo - pageOffset;

        if (index >= 0 && index < items.size()) {
            ProductState item = (ProductState)items.get(index);

            // Only the first delivered bitmap is kept for an item; later deliveries for the same
            // item are dropped.
            if (item.bitmap == null) {
                item.bitmap = image;
                // Rows are tagged with index + pageOffset. The lookup returns null when the row is
                // off screen, and then only the model is updated so the adapter shows the bitmap
                // when the row is next built.
                View view = listView.findViewById(index + pageOffset);

                if (view != null) {
                    ((ImageView)view.findViewById(ViewIdResources.imageviewThumbnail)).setImageBitmap(image);
                }
            }
        }
    }

    /**
     * Called when main view has been created.
     * <p>This method uses passed view to setup list view.</p>
     * <p>First <code>TopViews</code> is parsed to build up list of views to use as header.
     * Modules that are not views are ignored.</p>
     * <p>Next, listener is attached to list, footer view is added and adapter configured.
     * Footer view is then removed again once adapter is set.</p>
     * <p>If <code>TitleSearch</code> parameter is set to true, this method proceeds to create a <code>SearchView</code>
     * instance, then uses it as custom view for module's navigation item.</p>
     *
     * @param mainView View created for module.
     * @param icicle   Most recently supplied saved state.
     */

    @Override public final void onViewCreated(View mainView, Bundle icicle) {
        super.onViewCreated(mainView, icicle);

        Context context = mainView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        listView = (ListView)mainView;
        ArrayList lists = ValueConverter.toList(getModuleData().conf.get("TopViews"));

        // Header views are added here, before setupAdapter installs the adapter, as ListView
        // requires on older platform versions.
        if (lists != null && lists.size() > 0) {
            topViews = new ArrayList();

            for (Object element : lists) {
                HashMap entry = ValueConverter.toMap(element);

                if (entry != null) {
                    Integer moduleId = ValueConverter.toInteger(entry.get("Module"));

                    if (moduleId != null) {
                        Module topModule = ModuleManager.getInstance().createModule(moduleId, this, true, context);

                        // Modules that are not Views cannot be list headers and are neither added
                        // nor kept in topViews.
                        if (topModule != null && topModule instanceof View) {
                            View topView = (View)topModule;
                            listView.addHeaderView(topView);
                            topViews.add(topModule);
                        }
                    }
                }
            }
        }

        // The first item row gets view ID 10000; each resetItems adds another 10000.
        pageOffset = 10000;
        mainView.setBackgroundDrawable(getModuleData().getDrawable("Background", Color.WHITE));
        footerView = inflater.inflate(LayoutResources.list_footer, null);
        ((TextView)footerView.findViewById(ViewIdResources.textviewLabel)).setTextColor(getModuleData().getColor("Text", 0xff999999));
        footerAdded = false;
        // The footer is attached before setAdapter so ListView wraps the adapter in a
        // header/footer adapter. On older platform versions, adding a footer after setAdapter
        // otherwise fails. It is detached again right after and re-added by onComplete when
        // needed.
        listView.addFooterView(footerView);

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        setupAdapter(context, inflater);
        listView.removeFooterView(footerView);
        listView.setFooterDividersEnabled(false);
        listView.setDivider(getModuleData().getDrawable("Border", 0xffd0d0d0));
        listView.setDividerHeight(1);

        Boolean titleSearch = ValueConverter.toBoolean(getModuleData().conf.get("TitleSearch"));

        if (titleSearch != null && titleSearch) {
            SearchView search = new SearchView(getActivity().getSupportActionBarContext());

            search.setIconifiedByDefault(false);
            search.setQueryHint("Search here");
            SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete)search.findViewById(ViewIdResources.abs__search_src_text);
            // 0x80 alpha draws the hint at about 50% opacity white.
            searchText.setHintTextColor(0x80ffffff);
            search.setOnQueryTextListener(new SearchQueryListener(this));
            searchView = search;

            // The search field replaces the module's navigation item content; refreshNavigation
            // applies the change.
            lifecycle.customView = searchView;
            lifecycle.refreshNavigation();
        }

        else {
            // A null searchView marks the plain browse mode; onComplete and onScrollStateChanged
            // check for it.
            searchView = null;
        }
    }

    /**
     * Adds items returned by cart fetcher to local list and updates list view.
     *
     * @param fetcher     Cart fetcher providing <code>items</code> argument.
     * @param itemsList List of items resolved by cart fetcher.
     */

    @Override public final void onItems(CartFetcher fetcher, ArrayList itemsList) {

        // Hides the overlay shown by search or logAppear when a load starts.
        OverlayActivityIndicator.hideForModule(this);

        // Each page is appended; only resetItems empties the list.
        items.addAll(itemsList);
        refreshAdapter();
    }

    /**
     * Updates loading state and offers either a "no items found" message if list is empty
     * or a "loading more items" once list is not empty and <code>loading</code> is true.
     * <p>Method tells number of items expected by next load in case list is not empty
     * and loading is true.</p>
     * <p>Items list is always refreshed once invoked, and an analytics event is logged.</p>
     *
     * @param fetcher  Cart fetcher notifying completion.
     * @param loading Tells if further items remain to be loaded.
     */

    @Override public final void onComplete(CartFetcher fetcher, boolean loading) {

        // This callback is what re-arms onScroll after it cleared loading to start a page.
        this.loading = loading;
        int maxItems;

        // An empty result always shows "no items found" without the spinner, even when the fetcher
        // reports more to load.
        if (items.size() == 0) {
            ((TextView)footerView.findViewById(ViewIdResources.textviewLabel)).setText(StringResourceIds.no_items_found);
            ((ProgressBar)footerView.findViewById(ViewIdResources.activityIndicator)).setVisibility(View.GONE);
            // footerAdded prevents the same footer from being attached twice.
            if (!footerAdded) {
                listView.addFooterView(footerView);
                footerAdded = true;
            }
        }

        else if (this.loading) {
            // The fetcher's maxItems fills the count in the "loading next" label, e.g. "20" when
            // pages hold 20 items.
            maxItems = fetcher.maxItems;
            ((TextView)footerView.findViewById(ViewIdResources.textviewLabel)).setText(String.format(Locale.US, view.getContext().getString(StringResourceIds.loading_next_x), maxItems));
            ((ProgressBar)footerView.findViewById(ViewIdResources.activityIndicator)).setVisibility(View.VISIBLE);
            if (!footerAdded) {
                listView.addFooterView(footerView);
                footerAdded = true;
            }
        }

        else {
            if (footerAdded) {
                listView.removeFooterView(footerView);
                footerAdded = false;
            }
        }

        refreshAdapter();

        // The event name tells search results apart from plain browsing; num is the total item
        // count so far.
        if (searchView != null) {
            Analytics.getInstance().logEvent("searchResults", String.format(Locale.US, "num=%d&title=%s&", items.size(), StringUtils.sanitize(name)));
        }

        else {
            Analytics.getInstance().logEvent("itemBrowse", String.format(Locale.US, "num=%d&title=%s&", items.size(), StringUtils.sanitize(name)));
        }
    }

    /**
     * Forwards every message to top view modules, then handles <code>Filter</code>.
     * <p>For <code>Filter</code>, list controller is stopped first if not finished, then passed filter
     * replaces current one and is handed to list controller.</p>
     * <p>When view is available, method also resets items list, making way for new data.</p>
     *
     * @param name  Message name
     * @param value Message data
     * @param src   Optional object that generated message.
     */

    @Override public final void dispatchMessage(String name, Object value, Module src) {

        // Top views see every message, including Filter, before this module handles it.
        broadcastEvent(name, value);

        if (name.equals("Filter")) {
            if (itemListController != null) {
                if (!itemListController.isFinished()) {
                    itemListController.stop();
                }

                // value must be a FieldEntry. The filter is only replaced when a controller
                // exists.
                filter = (FieldEntry)value;
                itemListController.onDetailResult(filter);
            }

            // No load starts here. logAppear starts one when the list is empty and TitleSearch is
            // off.
            if (view != null) {
                resetItems();
            }
        }
    }

    /**
     * Controller errors are passed on to <code>NotificationHelper</code>.
     *
     * @param error Any throwable thrown by controller.
     */

    @Override public final void onError(Throwable error) {
        // Hides the overlay shown by search or logAppear for the load that failed.
        OverlayActivityIndicator.hideForModule(this);
        NotificationHelper.showException(error);
    }

    /**
     * Initializes items array.
     * <p>First list controller, that is cart fetcher with id <code>ItemList</code> is retrieved, and its listener field is updated.
     * If found controller is of DetailCartSource type, then controller instance is exposed to <code>itemListController</code></p>
     * <p>Then a brand new filter is instanced and filled in with supplied <code>Filter</code> parameter.
     * If controller has been found, then it is assigned newly created filter.</p>
     */

    @Override public void initialize() {

        items = new ArrayList();
        // The listener is set on any fetcher found, even one that is not a DetailCartSource and so
        // is never driven by this module.
        CartFetcher fetcher = CartManager.getInstance().getFetcher("ItemList");

        if (fetcher != null) {
            fetcher.listener = this;
        }

        if (fetcher instanceof DetailCartSource) {
            itemListController = (DetailCartSource)fetcher;
        }

        filter = new FieldEntry();
        filter.replaceData(ValueConverter.toMap(getModuleData().conf.get("Filter")));

        // The initial filter is handed over now, so the first start in logAppear already uses it.
        if (itemListController != null) {
            itemListController.onDetailResult(filter);
        }

        setName(getModuleData().title);
    }

    /**
     * Creates view from <code>list_view</code> resource.
     *
     * @param inflater Inflater used to create view.
     * @param root     Root view group.
     * @return List view just inflated.
     */

    @Override public final View createView(LayoutInflater inflater, ViewGroup root) {
        // The layout root must be a ListView, since onViewCreated casts the created view to one.
        return (ViewGroup)inflater.inflate(LayoutResources.list_view, root, false);
    }

    /**
     * Loads items whose title matches given text.
     * <p>Search field loses focus and keyboard is hidden. List controller is stopped if not finished,
     * given text is put as <code>Title</code> into filter, items list is reset, then loading is
     * started again while activity indicator is shown.</p>
     *
     * @param text Text entered in search field.
     */

    final void search(String text) {

        // Focus is cleared before hiding the keyboard so the field does not reopen it.
        searchView.clearFocus();
        hideKeyboard();

        if (itemListController != null) {
            if (!itemListController.isFinished()) {
                itemListController.stop();
            }

            // Only the Title entry changes; other filter entries from the Filter parameter or
            // message are kept.
            filter.data.put("Title", text);
            itemListController.onDetailResult(filter);
            // The list is emptied after the filter is set and before start, so the new results
            // fill an empty list.
            resetItems();
            // onItems hides this overlay.
            OverlayActivityIndicator.showForModule(this, OverlayStyle.BlackOverlay);
            itemListController.start();
            Analytics.getInstance().logEvent("search", text);
        }
    }

    /**
     * Sends <code>DisplayEvent</code> and, if list is empty, either focuses search field or starts list controller.
     * <p>If list controller is started, overlay activity indicator is shown while loading.</p>
     */

    @Override public final void logAppear() {
        super.logAppear();
        broadcastEvent("DisplayEvent", null);

        // Loading only starts on an empty list, so returning to this screen keeps items already
        // loaded.
        if (items.size() == 0) {

            Boolean titleSearch = ValueConverter.toBoolean(getModuleData().conf.get("TitleSearch"));

            // With TitleSearch on, onViewCreated created searchView, and nothing loads until the
            // user searches.
            if (titleSearch != null && titleSearch) {
                searchView.requestFocus();
                ((InputMethodManager)searchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            }

            else if (itemListController != null) {
                OverlayActivityIndicator.showForModule(this, OverlayStyle.BlackOverlay);
                // Kept false during the first fetch so scrolling cannot start a second one before
                // onComplete.
                loading = false;
                itemListController.start();
            }
        }
    }

    /**
     * Invokes release method on all modules registered as <code>topViews</code> items.
     */

    @Override public final void clearView() {

        OverlayActivityIndicator.hideForModule(this);

        if (topViews != null) {
            for (Module module : (ArrayList<Module>)topViews) {
                if (module instanceof Releasable) {
                    ((Releasable)module).release();
                }
            }

            // The list is emptied after releasing so the modules are not released again.
            topViews.clear();
        }

        super.clearView();
    }

    /**
     * Delegates call to <code>openItem</code> method.
     *
     * @param parent   List view containing tapped item.
     * @param itemView View tapped by user.
     * @param index    List position of tapped item, header rows included.
     * @param id       Identifier of item associated with tapped view.
     */

    @Override public void onItemClick(AdapterView parent, View itemView, int index, long id) {
        openItem(index - listView.getHeaderViewsCount());
    }

    /**
     * Attempts to load an additional page if need be.
     *
     * @param view             List view sending message.
     * @param firstVisibleItem Index of first visible item.
     * @param visibleItemCount Number of visible items.
     * @param totalItemCount   Total number of items in list.
     */

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Fires when the last visible position is within one row of the end. totalItemCount counts
        // headers and footer. For example, first 12, visible 8, total 21 gives 20 >= 20.
        if (loading && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
            // Cleared before start so repeated scroll events start only one fetch per page.
            loading = false;
            itemListController.start();
        }
    }

    /**
     * Hides keyboard when user starts scrolling if search field is in use.
     *
     * @param view  List view sending message.
     * @param state New scroll state.
     */

    @Override public void onScrollStateChanged(AbsListView view, int state) {
        // Only a finger-driven scroll hides the keyboard, and only in search mode.
        if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && searchView != null) {
            hideKeyboard();
        }
    }
}
