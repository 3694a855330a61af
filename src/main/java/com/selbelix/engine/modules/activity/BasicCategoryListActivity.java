package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.ItemDetailCartSource;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.cart.model.ImageRecord;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.general.ImageCache;
import com.selbelix.engine.general.ImageCallback;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.OverlayStyle;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.ActivityModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

/**
 * Basic category list modules display a list of categories, which
 * either navigate to another category list module or to the item
 * list module. The source of the category list must return any ImageRecord
 * instances, where values in the "data" dictionary, such as Id and Title
 * of the category, must at least be included.
 *
 */
public class BasicCategoryListActivity extends ActivityModule implements
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        CartListener,
        ImageCallback {

    /**
     * Offset added to an item position to find the view of that item in the list.
     */
    protected int itemIdOffset;

    /**
     * Holds the Android widget for displaying list of category items.
     */
    protected ListView listView;

    /**
     * Holds the Android list adapter which stores category items for the category list.
     */
    protected ArrayAdapter adapter;

    /**
     * Holds all the category items in the category list.
     */
    protected ArrayList items;

    /**
     * The item detail cart source associated with the category list.
     * If this is not available, then this is null and filter options
     * cannot be applied to the list.
     */
    protected ItemDetailCartSource cartList;

    /**
     * Set to true if the category list has more items to display
     * beyond what is displayed right now.
     */
    protected boolean hasMore;

    /**
     * The footer view showing the loading or "no categories" state.
     */
    protected View footerView;

    /**
     * Set to true while the footer view is attached to the list.
     */
    protected boolean footerAdded;

    /**
     * Refreshes the list adapter to display the new items in the list.
     * 
     * This method has no effect if the list and adapter have not been created.
     */
    @SuppressWarnings("unchecked")
    private void refreshList() {
        // Cart callbacks and filter changes can arrive before onViewCreated has built the list.
        // The records still collect in `items`, which the adapter shares, so they show once the
        // adapter exists.
        if (listView == null || adapter == null) {
            return;
        }

        adapter.notifyDataSetChanged();
    }

    /* Retrieves a category item thumbnail for the given image resource url.
     *
     * Once the image is available, the `onLoaded` method will be called with
     * the thumbnail image and the position index as a parameter.
     *
     * @param imageResource the image resource to fetch the thumbnail for
     * @param pos the index of the list item that corresponds to the category item
     * @return the bitmap thumbnail of the category item
     */
    final Bitmap loadThumbnail(String imageResource, int pos) {
        // The row id (position + itemIdOffset) is boxed as the callback data. onLoaded takes the
        // offset off again to find both the record and the row.
        return ImageCache.getInstance().
                getImage(imageResource, this, Integer.valueOf(pos + itemIdOffset));
    }

    /**
     * Opens a category item with the given position in the category list. 
     * If the category item contains categories, then this category will be
     * presented using a category list module with a reference to this category.
     * Otherwise this category will be presented using the item list module
     * with a reference to this category.
     * This method has no effect if the index is out of bounds.
     * @param pos the zero-based index of the category item
     */
    @SuppressWarnings("unchecked")
    final void openCategory(int pos) {
        // This also rejects the footer row: its click position equals items.size(). The
        // selectedIndex passed from initialize gets the same check, so an out-of-range value opens
        // nothing.
        if (pos < 0 || pos >= items.size()) {
            return;
        }

        ImageRecord rec = (ImageRecord)items.get(pos);
        String selectedId = (String)rec.data.get("Id");
        String selectedTitle = (String)rec.data.get("Title");

        Boolean containsCategoriesObj = ValueConverter.toBoolean(rec.data.get("ContainsCategories"));
        if (containsCategoriesObj != null && containsCategoriesObj.booleanValue()) {
            // A category with subcategories falls back to the module's default target, so it
            // always navigates. A leaf category below needs an explicit ItemListModule.
            Integer targetIdObj = ValueConverter.toInteger(getModuleData().conf.get("CategoryListModule"));
            Integer targetModuleId = (targetIdObj == null) ? getModuleData().id : targetIdObj;

            Module newModule = ModuleManager.getInstance().resolveTarget(targetModuleId, this);

            // The filter is delivered before navigateTo, so the target already holds its ParentId
            // filter when it appears and starts fetching.
            FieldEntry newFilter = new FieldEntry();
            newFilter.data.put("ParentId", selectedId);
            ModuleManager.getInstance().deliverMessage("Filter", newFilter, this, newModule);
            ModuleManager.getInstance().navigateTo(newModule, this, true, selectedTitle);
            ModuleManager.getInstance().deliverMessage("Category", rec, this, newModule);
        }
        else {
            Integer targetIdObj = ValueConverter.toInteger(getModuleData().conf.get("ItemListModule"));
            // With no ItemListModule setting, a leaf category does nothing and no selection event
            // is logged.
            if (targetIdObj == null) {
                return;
            }

            Module newModule = ModuleManager.getInstance().resolveTarget(targetIdObj, this);

            FieldEntry newFilter = new FieldEntry();
            newFilter.data.put("CategoryId", selectedId);
            ModuleManager.getInstance().deliverMessage("Filter", newFilter, this, newModule);
            ModuleManager.getInstance().navigateTo(newModule, this, true, selectedTitle);
            ModuleManager.getInstance().deliverMessage("Category", rec, this, newModule);
        }

        // The trailing "&" is part of the format, e.g. "id=12&title=Shoes&".
        Analytics.getInstance().logEvent("categorySelected", String.format(Locale.US, "id=%s&title=%s&",
                StringUtils.sanitize(selectedId),
                StringUtils.sanitize(selectedTitle)
        ));
    }

    //
    // list adapter creation
    //

    protected void setupAdapter(Context context, LayoutInflater inflater) {
        // The adapter is given the same `items` list, so appends in onItems show after
        // notifyDataSetChanged.
        adapter = new CategoryListAdapter(this, context, items, inflater);
        listView.setAdapter(adapter);
    }


    //
    // image callback
    //

    @Override
    public final void onLoaded(Bitmap bitmap, Object data) {
        // The data is always the row id that loadThumbnail passed. A request made before a filter
        // change carries the older offset, so its position comes out negative.
        int pos = (Integer) data - itemIdOffset;
        // A filter change may have replaced the list since the request, so stale positions are
        // dropped.
        if (pos < 0 || pos >= items.size()) {
            return;
        }

        ImageRecord rec = (ImageRecord)items.get(pos);
        // The first bitmap stored on a record wins; later loads for it are ignored.
        if (rec.bitmap != null) {
            return;
        }

        rec.bitmap = bitmap;

        // Rows are found by the id position + itemIdOffset. A null result means no row currently
        // has that id, and the bitmap is kept only on the record.
        View view = listView.findViewById(pos + itemIdOffset);
        if (view == null) {
            return;
        }

        ImageView imageView = (ImageView)view.findViewById(ViewIdResources.imageviewThumbnail);
        imageView.setImageBitmap(bitmap);
    }

    //
    // list and activity events
    //

    @Override
    public final void onViewCreated(final View viewObj, Bundle savedInstanceState) {
        super.onViewCreated(viewObj, savedInstanceState);

        Context context = viewObj.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // view and list setup

        listView = (ListView)viewObj;
        // This starts at 10000 and grows by 10000 on each filter change. Position 3 is looked up
        // as 10003, then 20003, so rows built for an earlier list no longer match.
        itemIdOffset = 10000;

        // set list color properties

        viewObj.setBackgroundDrawable(getModuleData().getDrawable("Background", Color.WHITE));

        // create the list footer, which is by default displayed
        // to indicate the list is "loading"

        footerView = inflater.inflate(LayoutResources.list_footer, null);

        TextView labelObj = (TextView)footerView.findViewById(ViewIdResources.textviewLabel);
        labelObj.setTextColor(getModuleData().getColor("Text", 0xFF999999));

        // false matches the state after the removal below.
        footerAdded = false;
        // The footer is added before setAdapter so the list wraps the adapter with footer support,
        // which older Android versions require. It is removed right after, so it shows only when
        // onComplete adds it.
        listView.addFooterView(footerView);

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        // create the list adapter for the items in the list

        setupAdapter(context, inflater);

        // remove the footer and disable the footer dividers

        listView.removeFooterView(footerView);
        listView.setFooterDividersEnabled(false);

        Drawable divider = getModuleData().getDrawable("Border", 0xFFD0D0D0);
        listView.setDivider(divider);
        listView.setDividerHeight(1);
    }

    @Override
    public final void onItems(final CartFetcher cart, final ArrayList items) {
        // Hides the overlay that logAppear showed for the fetch.
        OverlayActivityIndicator.hideForModule(this);

        this.items.addAll(items);
        refreshList();
    }

    @Override
    public final void onComplete(final CartFetcher cart, final boolean hasMore) {
        // Setting hasMore to true here re-arms onScroll for the next page.
        this.hasMore = hasMore;

        // The loading footer is reused as the "no categories" message, with its spinner hidden.
        if (this.items.size() == 0) {
            // this means no categories were found for the query

            TextView labelObj = (TextView)footerView.findViewById(ViewIdResources.textviewLabel);
            labelObj.setText(StringResourceIds.no_categories_found);

            ProgressBar imageObj = (ProgressBar)footerView.findViewById(ViewIdResources.activityIndicator);
            imageObj.setVisibility(View.GONE);

            // footerAdded keeps the same footer from being added twice.
            if (!footerAdded) {
                listView.addFooterView(footerView);
                footerAdded = true;
            }
        }
        else if (hasMore) {
            int maxItems = cart.maxItems;
            TextView labelObj = (TextView)footerView.findViewById(ViewIdResources.textviewLabel);
            // Shows cart.maxItems as the size of the next page.
            labelObj.setText(String.format(Locale.US, view.getContext().getString(StringResourceIds.loading_next_x), maxItems));

            ProgressBar imageObj = (ProgressBar)footerView.findViewById(ViewIdResources.activityIndicator);
            imageObj.setVisibility(View.VISIBLE);

            if (!footerAdded) {
                listView.addFooterView(footerView);
                footerAdded = true;
            }
        }
        else {
            // this means we have reached end of list
            if (footerAdded) {
                listView.removeFooterView(footerView);
                footerAdded = false;
            }
        }

        refreshList();
        Analytics.getInstance().logEvent("categoryBrowse", String.format(Locale.US, "num=%d&title=%s&",
                this.items.size(),
                StringUtils.sanitize(name)
        ));
    }

    //
    // class methods
    //

    @Override
    public final void dispatchMessage(String message, Object value, Module sender) {
        if (message.equals("Filter")) {
            // this means the filter associated with
            // this category list has changed

            if (cartList != null) {
                // An unfinished fetch is stopped, so its results do not land in the list after it
                // is cleared below.
                if (!cartList.isFinished()) {
                    cartList.stop();
                }

                FieldEntry filterData = (FieldEntry)value;
                cartList.onDetail(filterData);
            }

            // Before the view exists, only the cart source's filter is updated.
            if (view == null) {
                return;
            }

            // remove all existing items

            hasMore = false;
            // An empty list makes the next logAppear fetch again with the new filter. Nothing is
            // fetched here.
            items.clear();
            if (footerAdded) {
                listView.removeFooterView(footerView);
                footerAdded = false;
            }

            refreshList();
            itemIdOffset += 10000;
        }
    }

    @Override
    public final void onError(final Throwable e) {
        // Hides the overlay that logAppear showed for the fetch that failed.
        OverlayActivityIndicator.hideForModule(this);
        NotificationHelper.showException(e);
    }

    //
    // abstract methods overrides
    //

    /**
     * Creates a new array to hold the items of the category list and sets
     * up the category list by registering with the cart source and setting
     * up filter options.
     */
    @Override
    public void initialize() {
        // `items` must exist before any cart callback, openCategory or view setup uses it.
        items = new ArrayList();

        CartFetcher cartUntyped = CartManager.getInstance().getFetcher("CategoryList");
        if (cartUntyped != null) {
            // The listener is set even when the source is not an ItemDetailCartSource. In that
            // case cartList stays null and logAppear never starts a fetch.
            cartUntyped.listener = this;
        }

        if (cartUntyped instanceof ItemDetailCartSource) {
            cartList = (ItemDetailCartSource)cartUntyped;
        }

        FieldEntry newFilter = new FieldEntry();
        newFilter.replaceData(ValueConverter.toMap(getModuleData().conf.get("Filter")));

        if (cartList != null) {
            cartList.onDetail(newFilter);
        }

        setName(getModuleData().title);

        // open the selected category, if any

        openCategory(getModuleData().selectedIndex);
    }

    /**
     * Opens the layout for the basic category list and returns the category list view
     * associated with the created layout.
     */
    @Override
    public final View createView(LayoutInflater inflater, ViewGroup container) {
        // onViewCreated casts this view to ListView, so the layout root must be one.
        return (ViewGroup)inflater.inflate(LayoutResources.list_view, container, false);
    }

    /**
     * Fetches the category item records from the category list cart source whenever
     * the category list appears and the number of items in the list is zero.
     */
    @Override
    public final void logAppear() {
        super.logAppear();

        // Fetches only when the list is empty, so returning to a filled list does not reload it.
        if (items.size() == 0 && cartList != null) {
            OverlayActivityIndicator.showForModule(this, OverlayStyle.BlackOverlay);

            // hasMore stays false until onComplete, so onScroll cannot start a second fetch while
            // this one runs.
            hasMore = false;
            cartList.start();
        }
    }

    @Override
    public final void clearView() {
        // Hides any overlay left from an unfinished fetch when the view goes away.
        OverlayActivityIndicator.hideForModule(this);
        super.clearView();
    }

    //
    // AdapterView.OnItemClickListener
    //

    /**
     * Handles clicking of a category item of this category list.
     */
    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        openCategory(position);
    }

    //
    // AbsListView.OnScrollListener
    //

    /**
     * Automatically starts loading of next category items for the category list
     * whenever the last category item was displayed to the user and there
     * are more items to fetch for the category list.
     */
    @Override
    public void onScroll(final AbsListView absListView,
                         final int firstVisibleItem,
                         final int visibleItemCount,
                         final int totalItemCount) {

        // totalItemCount includes the footer row. Example: first 5, visible 6, total 12 gives 11
        // >= 11, which triggers.
        if (hasMore && (firstVisibleItem + visibleItemCount >= totalItemCount - 1)) {
            // Cleared before starting, so further scroll events start nothing until onComplete
            // sets it again.
            hasMore = false;
            cartList.start();
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
    }
}
