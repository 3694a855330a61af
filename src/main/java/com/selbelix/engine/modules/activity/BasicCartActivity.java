/*
 * A cart activity that holds the current order. It handles add, update, delete and batch messages
 * against it. After each change it recounts TotalQuantity, pushes the order to its child modules
 * and updates the tab badge, and it may send the order through the group cart source. Server
 * replies arriving through onItems are merged without being resent, while OrderUpdateNotify merges
 * and resends. A completed checkout replaces the order with a fresh one. initialize must run
 * first, because every handler relies on order being set.
 */
package com.selbelix.engine.modules.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.selbelix.engine.BaseRootActivity;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.GroupCartSource;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ToastRunnable;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.root.TabBarController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shopping cart that keeps the current order and syncs it with the cart service.
 *
 */
public class BasicCartActivity extends VerticalContainerActivity implements
        CartListener {
    /**
     * Bound in initialize; while it is null, changes stay local.
     */
    protected GroupCartSource cartService;
    /**
     * Created by resetOrder in initialize and after each completed checkout, and never null
     * afterwards.
     */
    protected Cart order;

    /**
     * Any Message strings are shown whatever the Type. The merge and refresh happen only for
     * "Update" with a Value map, and refresh decides whether the merged order is sent back to the
     * server.
     */
    private void applyCartUpdate(final CartAction action,
            final boolean refresh) {
        final String type = (String) action.data.get("Type");
        final HashMap<String, Object> orderUpdate = ValueConverter
                .toMap(action.data.get("Value"));
        final ArrayList<String> messages = DataMap
                .getOrCreateList(action.data, "Message", false);
        if (messages != null) {
            for (String message : messages) {
                NotificationHelper.showMessage(message, null);
            }
        }
        if ((type != null) && type.equals("Update") && (orderUpdate != null)) {
            DataMap.mergeMaps(this.order.data, orderUpdate, false, false);
            refreshCartTotals(refresh);
        }
    }

    /**
     * Matches the update to an existing line. "Update" merges into that line and "Delete" removes
     * it from OrderItem. When no line matches, only totals and analytics still run.
     */
    private void applyItemUpdate(final CartAction action,
            final boolean refreshTotals, final boolean updateServer) {
        final String type = (String) action.data.get("Type");
        final CartItem itemUpdate = new CartItem(
                ValueConverter.toMap(action.data.get("Value")));
        if ((type != null) && type.equals("Update")) {
            final HashMap<String, Object> item = this.order.findItem(itemUpdate,
                    true, false);
            if (item != null) {
                DataMap.mergeRecord(item, itemUpdate, false);
            }
            // Batch callers pass false and refresh once after all updates.
            if (refreshTotals) {
                refreshCartTotals(updateServer);
            }
            // Analytics: Cart Update Quantity
            Analytics.getInstance().logEvent(
                    "cartUpdate",
                    String.format(Locale.US, "id=%s&quantity=%s&",
                            StringUtils.sanitize((String) itemUpdate.data.get("Id")),
                            StringUtils.sanitize((String) itemUpdate.data
                                    .get("Quantity"))));
        }
        if ((type != null) && type.equals("Delete")) {
            final CartItem item = itemUpdate;
            final Cart cart = this.order;
            final HashMap<String, Object> removedItem = cart.findItem(item, true, false);
            if (removedItem != null) {
                DataMap.getOrCreateList(cart.data, "OrderItem", true).remove(
                        removedItem);
            }
            if (refreshTotals) {
                refreshCartTotals(updateServer);
            }
            // Analytics: Cart Update Quantity
            Analytics.getInstance().logEvent(
                    "cartUpdate",
                    String.format(Locale.US, "id=%s&quantity=0&",
                            StringUtils.sanitize((String) item.data.get("Id"))));
        }
    }

    /**
     * Sums the integer part of each line's Quantity. For example, quantities 2, 1.5 and a missing
     * value give 2 + 1 = 3.
     */
    private void refreshCartTotals(final boolean updateServer) {
        int totalQuantity = 0;
        for (Object record : DataMap.getOrCreateList(this.order.data, "OrderItem", true))
        {
            // A line without a numeric Quantity counts no units.
            final Number quantity = ValueConverter.toNumber(ValueConverter.toMap(record)
                    .get("Quantity"));
            if (quantity != null) {
                totalQuantity += quantity.intValue();
            }
        }
        // Stored as text, so children read TotalQuantity as a string.
        this.order.data.put("TotalQuantity", String.valueOf(totalQuantity));
        dispatchToChildren("Order", this.order);
        final BaseRootActivity rootActivity = AppDelegate.getInstance().getRootActivity();
        // The badge shows the total and the tint is on only when the total is positive; a zero
        // total clears both.
        if ((rootActivity != null)
                && (rootActivity instanceof TabBarController)) {
            final TabBarController tabControl = (TabBarController) rootActivity;
            if (totalQuantity > 0) {
                tabControl.updateTabTint(navigationController,
                        true);
                tabControl.setTabBadge(navigationController,
                        String.valueOf(totalQuantity));
            } else {
                tabControl.updateTabTint(navigationController,
                        false);
                tabControl.setTabBadge(navigationController, null);
            }

        }
        // A running request is stopped before the current order is regrouped and sent.
        if (updateServer && (this.cartService != null)) {
            if (!this.cartService.isFinished()) {
                this.cartService.stop();
            }
            this.cartService.onGroup(this.order);
            this.cartService.start();
        }
    }

    /**
     * The new cart starts with only the optional configured Status, so the badge clears on the
     * next refresh.
     */
    private void resetOrder() {
        this.order = new Cart();
        final String status = (String) getModuleData().conf.get("OrderStatus");
        if (status != null) {
            this.order.data.put("Status", status);
        }
    }

    /*
     * Lifecycle handlers
     */
    @Override
    public final void onViewCreated(final View view,
            final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the first totals and badge without contacting the server.
        refreshCartTotals(false);
    }

    /*
     * CartListener methods
     */
    @Override
    public final void onItems(final CartFetcher svc, final ArrayList items) {
        if (items.size() != 0) {
            for (CartAction action : (ArrayList<CartAction>) items) {
                // Server replies are merged with refresh off; sending them back would start
                // another request on every reply.
                applyCartUpdate(action, false);
            }
        }
    }

    @Override
    public final void onComplete(final CartFetcher svc, final boolean success) {
    }

    /*
     * Message handler
     */
    @Override
    public final void dispatchMessage(final String message,
            final Object content, final Module sender) {
        // The container handles the message first; cart changes follow.
        super.dispatchMessage(message, content, sender);
        if (message.equals("OrderItem")) {
            // Add item to cart
            final CartItem item = (CartItem) content;
            final Cart cart = this.order;
            {
                final Number quantity = ValueConverter
                        .toNumber(item.data.get("Quantity"));
                // An item without a numeric Quantity is not added, but the totals are still
                // refreshed and the toast still shows.
                if (quantity != null) {
                    final HashMap<String, Object> record = cart
                            .findItem(item, false, true);
                    if (record != null) {
                        final Number currentQuantity = ValueConverter
                                .toNumber(record.get("Quantity"));
                        if (currentQuantity == null) {
                            record.put("Quantity", quantity);
                        } else {
                            // Quantities add as floats. For example, adding 2 to a line holding 3
                            // stores 5.0.
                            record.put("Quantity", quantity.floatValue()
                                    + currentQuantity.floatValue());
                        }
                    } else {
                        // A new line gets the cart's next item id and is stored as a copy made by
                        // DataMap.copyMap.
                        item.data.put("Id", cart.nextItemId());
                        DataMap.getOrCreateList(cart.data, "OrderItem", true).add(
                                DataMap.copyMap(item.data));
                    }
                }
            }
            // Every add sends the updated order to the server.
            refreshCartTotals(true);
            // Notify (Toast) item added to cart
            final Activity activity = AppDelegate.getInstance().getCurrentActivity();
            if (activity != null) {
                final String text = activity.getResources().getString(StringResourceIds.item_added_to_cart);
                final Activity toastActivity = AppDelegate.getInstance().getCurrentActivity();
                if (toastActivity != null) {
                    toastActivity.runOnUiThread(new ToastRunnable(toastActivity, text));
                }
            }
            // Analytics: Cart Add Item
            Analytics.getInstance().logEvent(
                    "cartAdd",
                    String.format(Locale.US, "itemid=%s&",
                            StringUtils.sanitize((String) item.data.get("ItemId"))));
        } else if (message.equals("OrderItemUpdate")) {
            // Apply a single item update
            applyItemUpdate((CartAction) content, true, true);
        } else if (message.equals("OrderItemUpdateArray")) {
            // Apply several item updates, then refresh once
            for (CartAction update : (ArrayList<CartAction>) content) {
                // Per-item refresh and send are off, so the whole batch goes to the server in one
                // request.
                applyItemUpdate(update, false, false);
            }
            refreshCartTotals(true);
        } else if (message.equals("CheckoutCompleteEvent")) {
            // Initial state for starting a new order
            resetOrder();
            // Clears the badge for the fresh order without sending it.
            refreshCartTotals(false);
        } else if (message.equals("OrderUpdateNotify")) {
            //Merge local cart with updated cart
            applyCartUpdate((CartAction) content, true);
        }
    }

    @Override
    public final void onError(final Throwable cause) {
        NotificationHelper.showException(cause);
    }

    @Override
    public final void initialize() {
        // The order exists before the fetcher is bound, so early replies have an order to merge
        // into.
        super.initialize();
        resetOrder();
        final CartFetcher svc = CartManager.getInstance().getFetcher(
                "OrderUpdate");
        if (svc != null) {
            svc.listener = this;
        }
        if (svc instanceof GroupCartSource) {
            cartService = (GroupCartSource) svc;
        }
    }
}
