/*
 * Shows the lines of an order as a list whose rows let the user change quantities or select
 * several rows and delete them. An "Order" message replaces the line list and shows a "no items"
 * footer when it is empty. "OrderItem" messages and the cart fetcher's results fill a per-id table
 * of product states, which also holds loaded thumbnails. Quantity steps and deletions are not
 * applied here; they are wrapped as cart actions and delivered to the parent module.
 * Multi-selection runs through one action mode registered with the parent's navigation controller,
 * and initialize must run before any message or click because it creates the lists, adapter and
 * footer.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.MenuResources;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewController;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.StringCartSource;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.cart.model.ShippingRecord;
import com.selbelix.engine.general.ImageCache;
import com.selbelix.engine.general.ImageCallback;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleData;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class OrderItemView extends ListView implements View.OnClickListener, View.OnLongClickListener, ActionMode.Callback,
CartListener, ImageCallback, Module {

	/**
	 * Raw order lines copied from the order's "OrderItem" list; the adapter is built on this same
	 * list, so it is cleared and refilled in place rather than replaced.
	 */
	protected ArrayList items;
	/**
	 * Maps an id to its ProductState; the first state stored for an id is kept and later ones for
	 * that id are ignored.
	 */
	protected HashMap itemsById;
	protected OrderItemAdapter adapter;

	/**
	 * Tracks whether footerView is attached, so it is added or removed only when the list switches
	 * between empty and non-empty.
	 */
	protected boolean footerShown;
	protected View footerView;

	protected Cart order;
	protected ShippingRecord locale;
	protected StringCartSource cartLoader;

	public OrderItemView(Context context) {
		super(context);
	}

	public OrderItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OrderItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ================================================================== //

	private void sendItemChanges(ArrayList items, String type) {
		// Wraps each non-null CartItem as a CartAction with the given Type and the item's data as
		// Value, and sends them together as one "OrderItemUpdateArray" message to the parent
		// module; nothing is sent without a live parent or when no action was built.
		ArrayList actions = new ArrayList();

		if (getModuleData().parentRef == null || getModuleData().parentRef.get() == null)
			return;

		for (Object value : items)
			if (value != null) {
				CartAction action = new CartAction();
				action.data.put("Type", type);
				action.data.put("Value", ((CartItem)value).data);
				actions.add(action);
			}

		if (actions.size() == 0)
			return;

		ModuleManager.getInstance().deliverMessage("OrderItemUpdateArray", actions, this, getModuleData().parentRef.get());
	}

	private void notifyAdapterChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * The row position is passed as the callback parameter so onLoaded knows which row the bitmap
	 * belongs to.
	 */
	final Bitmap loadThumbnail(String url, int pos) {
		return ImageCache.getInstance().getImage(url, this, pos);
	}

	@Override
	public final void onLoaded(Bitmap image, Object param) {
		// The parameter is the row position that loadThumbnail handed to the image cache.
		int pos = (Integer) param;

		if (pos >= 0 && pos < items.size()) {
			HashMap item = ValueConverter.toMap(items.get(pos));

			if (item == null)
				return;

			ProductState state = (ProductState) itemsById.get(item.get("ItemId"));

			// The bitmap is stored only on a state that has none yet, so the first image loaded
			// for an item is the one kept.
			if (state != null && state.bitmap == null)
				state.bitmap = image;
		}

		// Rows use their list position as view id, as onClick and onLongClick also read it, so the
		// row for this position is found by id and its thumbnail set at once.
		View view = findViewById(pos);

		if (view != null) {
			ImageView imageView = (ImageView) view.findViewById(ViewIdResources.imageviewThumbnail);
			imageView.setImageBitmap(image);
		}
	}

	// ================================================================== //
	// cart listener

	@Override
	public final void onItems(CartFetcher source, ArrayList array) {
		// Only the first fetched state is used; it is keyed by its "Id", and the adapter is
		// refreshed only when that id is new.
		if (array.size() == 0)
			return;

		ProductState state = (ProductState) array.get(0);
		String id = (String) state.data.get("Id");

		if (id == null)
			return;

		if (!itemsById.containsKey(id)) {
			itemsById.put(id, state);
			notifyAdapterChanged();
		}
	}

	@Override
	public final void onComplete(CartFetcher source, boolean completed) {
	}

	@Override
	public final void onError(Throwable throwable) {
	}

	// ================================================================== //
	// message listener

	@Override
	public final void dispatchMessage(String type, Object message, Module sender) {
		if (type.equals("Order")) {
			order = (Cart) message;

			// A missing "OrderItem" list leaves the rows empty.
			ArrayList array = Cart.getOrCreateList(order.data, "OrderItem", false);
			items.clear();

			if (array != null)
				items.addAll(array);

			// The footer is shown for an empty order and hidden otherwise; for example, a first
			// Order with 2 lines removes the footer that initialize attached.
			if (items.size() == 0) {
				if (!footerShown) {
					footerShown = true;
					addFooterView(footerView);
				}
			} else {
				if (footerShown) {
					footerShown = false;
					removeFooterView(footerView);
				}
			}

			notifyAdapterChanged();
		}
		else if (type.equals("OrderItem")) {
			CartItem item = (CartItem) message;
			String id = (String) item.data.get("ItemId");

			// Known ids are skipped. A state carried in the message is stored directly; otherwise
			// the loader is asked to fetch the id only when its earlier load has finished, so a
			// request arriving during a load is not queued.
			if (id == null || itemsById.containsKey(id))
				return;

			if (item.state != null)
				itemsById.put(id, item.state);
			else if (cartLoader != null && cartLoader.isFinished()) {
				cartLoader.onString(id);
				cartLoader.start();
			}
		}
		else if (type.equals("Locale")) {
			locale = (ShippingRecord) message;
		}
	}

	@Override
	public final boolean canNavigate(boolean back, String fromType, Module sender) {
		return true;
	}

	// ================================================================== //

	@Override
	public final void initialize() {
		Context c = getContext();
		LayoutInflater inf = LayoutInflater.from(c);

		// The list footer doubles as the empty-order message, with its progress indicator hidden.
		footerView = inf.inflate(LayoutResources.list_footer, null);

		TextView label = (TextView)footerView.findViewById(ViewIdResources.textviewLabel);
		label.setTextColor(getModuleData().getColor("Text", 0xff999999));
		label.setText(StringResourceIds.no_items_found);
		label.getLayoutParams().width = LayoutParams.MATCH_PARENT;

		ProgressBar bar = (ProgressBar)footerView.findViewById(ViewIdResources.activityIndicator);
		bar.setVisibility(View.GONE);

		// The footer is attached before setAdapter, since ListView on older platform versions
		// accepts footers only before an adapter is set; it starts shown because the list starts
		// empty.
		footerShown = true;
		addFooterView(footerView);

		items = new ArrayList();
		itemsById = new HashMap();
		setBackgroundDrawable(getModuleData().getDrawable("Background", 0xffffffff));
		adapter = new OrderItemAdapter(this, c, items, inf);
		setAdapter(adapter);

		setFooterDividersEnabled(false);
		setDivider(getModuleData().getDrawable("Border", 0xffd0d0d0));
		setDividerHeight(1);

		// This view becomes the listener of the "Item" fetcher and receives its results in
		// onItems; the fetcher is kept as cartLoader only when it is a StringCartSource that can
		// load by id.
		CartFetcher fetcher = CartManager.getInstance().getFetcher("Item");

		if (fetcher != null)
			fetcher.listener = this;

		if (fetcher instanceof StringCartSource)
			cartLoader = (StringCartSource) fetcher;
	}

	// ================================================================== //

	private ModuleData moduleData;
	@Override public ModuleData getModuleData() { return moduleData; }
	@Override public void setModuleData(ModuleData data) { moduleData = data; }

	// ================================================================== //
	// action mode

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Selected positions are turned into CartItems and sent as one "Delete" batch; the
		// selection is then cleared and the mode invalidated so its title is rebuilt.
		if (item.getItemId() == ViewIdResources.delete) {
			ArrayList selected = new ArrayList();

			for (int i : adapter.selectedPositions) {
				Object result = items.get(i);
				HashMap map = ValueConverter.toMap(result);
				if (map != null)
					selected.add(CartItem.create(map));
			}

			adapter.selectedPositions.clear();

			sendItemChanges(selected, "Delete");

			mode.invalidate();

			return true;
		}

		return false;
	}

	@Override
	public void onClick(View view) {
		// A Button is a quantity step inside a row, and the button's parent carries the row
		// position as its id.
		if (view instanceof Button) {
			View parent = (View) view.getParent();
			int position = parent.getId();

			if (position < 0 || position >= items.size())
				return;

			HashMap map = ValueConverter.toMap(items.get(position));
			if (map == null)
				return;

			// A line without a Quantity counts as 0.
			String quantityLabel = ValueConverter.toText(map.get("Quantity"));
			// For example, "2" becomes 1 with buttonDown and 3 with any other button, while "0"
			// with buttonDown stays 0 because the result is clamped.
			int quantity = ValueConverter.toInt(quantityLabel);

			if (view.getId() == ViewIdResources.buttonDown) {
				quantity -= 1;
				if (quantity < 0)
					quantity = 0;
			}
			else {
				quantity += 1;
			}

			// The new quantity is sent as an "Update" action to the parent; items itself is not
			// changed here, so the row shows the new quantity only after a new "Order" message.
			CartItem item = CartItem.create(map);
			item.data.put("Quantity", Integer.valueOf(quantity).toString());

			if (getModuleData().parentRef == null || getModuleData().parentRef.get() == null || item == null)
				return;

			CartAction action = new CartAction();
			action.data.put("Type", "Update");
			action.data.put("Value", item.data);

			ModuleManager.getInstance().deliverMessage("OrderItemUpdate", action, this, getModuleData().parentRef.get());
		}
		else {
			// Any other click is a row tap, which toggles that row's selection only while an
			// action mode is active and is ignored otherwise.
			ViewController parent = ModuleManager.getInstance().findActivityModule(this);

			if (parent == null || parent.navigationController == null)
				return;

			ActionMode mode = parent.navigationController.getActiveActionMode();

			if (mode != null) {
				if (adapter != null) {
					int position = view.getId();

					adapter.toggleSelection(position);
					mode.invalidate();

					notifyAdapterChanged();
				}
			}
		}
	}

	/**
	 * Puts the adapter into selection mode and shows the delete menu.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		if (adapter != null) {
			adapter.startSelection();
		}

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(MenuResources.delete_selected, menu);

		return true;
	}

	/**
	 * Leaves selection mode and clears the registered action mode, so the next long click can
	 * start a new one.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (adapter != null) {
			adapter.endSelection();
		}

		ViewController parent = ModuleManager.getInstance().findActivityModule(this);

		if (parent != null && parent.navigationController != null)
			parent.navigationController.clearActiveActionMode();

		notifyAdapterChanged();
	}

	/**
	 * Starts multi-selection: refused when no activity is reachable or a mode is already active;
	 * otherwise the new mode is registered with the navigation controller and the long-pressed row
	 * becomes the first selection.
	 */
	@Override
	public boolean onLongClick(View view) {
		ViewController parent = ModuleManager.getInstance().findActivityModule(this);

		if (parent == null || parent.navigationController == null)
			return false;

		Activity parentActivity = parent.getActivity();

		if (parentActivity == null)
			return false;

		if (parent.navigationController.getActiveActionMode() != null)
			return false;

		ActionMode mode = parentActivity.startActionMode(this);
		parent.navigationController.setActiveActionMode(mode);

		if (adapter != null) {
			int position = view.getId();

			adapter.toggleSelection(position);
			mode.invalidate();

			notifyAdapterChanged();
		}

		return true;
	}

	/**
	 * The title is the formatted selection count, using Locale.US so the number's format does not
	 * depend on the device locale.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		if (adapter != null) {
			int selected = adapter.getSelectedCount();
			String title = String.format(Locale.US, getResources().getString(StringResourceIds.x_selected), selected);
			mode.setTitle(title);
			return true;
		}

		return false;
	}

}
