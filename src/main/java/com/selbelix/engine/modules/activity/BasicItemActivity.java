package com.selbelix.engine.modules.activity;

import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.StringCartSource;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.OverlayStyle;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The basic item module is a container module for product item
 * modules, or fragments. This module provides an additional
 * feature to alter the state of the active item, as well as
 * add the item to the cart.
 * 
 * The children of the basic item modules are sent the following
 * events:
 * 
 * - `OrderItem` - this describes the item with quantity and options
 * that goes along with the order. The children of the basic product
 * module are always sent the `OrderItem` event first.
 * - `Item` - this describes the state of the browsed item
 * - `ItemUpdate` - this describes item values changed by the chosen options
 *
 */
public class BasicItemActivity extends VerticalContainerActivity
        implements CartListener {

    /**
     * This is the state of the product item as a result of
     * the cart fetching the product state information.
     */
    protected ProductState item;

    /**
     * Holds the state of the item with its corresponding quantity
     * and options to be added into the cart. This object will be
     * updated when the item options or quantity changes.
     */
    protected CartItem orderItem;

    /**
     * Holds the cart source for the item which fetches the product
     * state information and updates into the item module. If the
     * cart source is not available, this value will be null.
     */
    protected StringCartSource itemCart;

    /**
     * Holds the previous options chosen by the user for this item.
     * We keep track of this value so we can indicate which item options
     * have been changed.
     */
    protected HashMap lastOverrides;

    /**
     * Set to true when we receive an `AddToCart` action, before the
     * view controllers in the item process are validated. If any of
     * these view controllers respond with a failed `ValidationResult`,
     * then this value will be set to false and an error is shown.
     */
    protected boolean addingToCart;

    //
    // item listener
    //

    @Override
    @SuppressWarnings("unchecked")
    public final void onItems(final CartFetcher cart, final ArrayList products) {
        // in this case, we know that the fetcher will
        // be the product cart source

        if (products.size() == 0) {
            // An empty result changes nothing; onComplete still hides the overlay.
            return;
        }

        // Only the first record is used.
        ProductState itemRecord = (ProductState)products.get(0);

        // The Id check drops a late response for an item the user has already left.
        if (item != null && item.data.get("Id").equals(itemRecord.data.get("Id"))) {
            // we have to make sure we have not navigated
            // away in between loading of the item

            item.mergeFrom(itemRecord, false);
            dispatchToChildren("Item", item);
        }
    }

    @Override
    public final void onComplete(final CartFetcher cart, final boolean hasMore) {
        OverlayActivityIndicator.hideForModule(this);
    }

    //
    // item events
    //

    @Override
    @SuppressWarnings("unchecked")
    public final void dispatchMessage(String message, Object value, Module sender) {
        if (message.equals("Item")) {
            // this is used to pass the selected
            // product to the modules in the container

            ProductState newItem = (ProductState)value;

            // The check is by identity, not Id: another instance with the same Id is handled as a
            // new item.
            if (item == newItem) {
                return;
            }

            // when new item is selected, we want to
            // update the options for this item, so
            // reset the options to a nil value

            item = newItem;
            // Reset so the first update for this item does not reset keys left over from the
            // previous item.
            lastOverrides = null;

            // we initially create an order item, which is just
            // a combination of the product state of the
            // record along with its quantity and options

            orderItem = new CartItem();
            orderItem.state = item;
            orderItem.data.put("ItemId", item.data.get("Id"));
            // Quantity starts at 1 and is stored as a Float.
            orderItem.data.put("Quantity", 1.0f);

            // OrderItem is always sent before Item, as children expect.
            dispatchToChildren("OrderItem", orderItem);

            if (!newItem.enabled) {
                // here we will automatically fetch the
                // item detail information in this layer,
                // and update our children

                // The item is marked before fetching, so selecting it again dispatches it directly
                // instead of fetching again.
                newItem.enabled = true;

                if (itemCart != null) {
                    // Shown only for a fetch that starts, so that onComplete or onError hides it.
                    OverlayActivityIndicator.showForModule(this, OverlayStyle.BlackOverlay);
                    if (!itemCart.isFinished()) {
                        itemCart.stop();
                    }

                    itemCart.onString((String)newItem.data.get("Id"));
                    itemCart.start();
                }
            }
            else {
                // if this is not our first time seeing this item,
                // then we should dispatch these values to the appropriate
                // child view controllers ourselves

                dispatchToChildren("Item", item);
            }
        }
        else if (message.equals("OrderItemUpdate")) {
            // this will contain the new quantity and/or option
            // values for the item by the user

            CartAction action = (CartAction)value;

            String actionType = (String)action.data.get("Type");
            CartItem actionRecord = new CartItem(ValueConverter.toMap(action.data.get("Value")));

            // Only "Update" actions apply, and only after an Item has set orderItem.
            if (actionType == null || !actionType.equals("Update") ||
                orderItem == null) {
                return;
            }

            orderItem.mergeFrom(actionRecord, true);
            dispatchToChildren("OrderItem", orderItem);

            HashMap override = orderItem.findOverride(item);
            HashMap itemUpdateNotify = null;

            if (override != null && override.size() > 0) {
                // A copy, so adding reset keys below does not change `override`, which becomes
                // lastOverrides.
                itemUpdateNotify = ValueConverter.toMap(override.clone());
            }

            // keys that were overridden before but not now
            // are reset to the item's own value

            if (lastOverrides != null) {
                Set<String> existingKeys = (Set<String>)lastOverrides.keySet();
                Iterator<String> iter = existingKeys.iterator();

                while (iter.hasNext()) {
                    String key = iter.next();

                    // Example: last {Price, Image}, now {Price}. The notification carries the new
                    // Price and the item's own Image.
                    if (override == null || !override.containsKey(key)) {
                        if (itemUpdateNotify == null) {
                            itemUpdateNotify = new HashMap();
                        }

                        itemUpdateNotify.put(key, item.data.get(key));
                    }
                }
            }

            // Stored even when null, so the next update compares against it.
            lastOverrides = override;

            if (itemUpdateNotify == null) {
                // nothing has changed, so don't notify children
                // that item has changed

                return;
            }

            // when send a "ItemUpdate" out, then this notifies
            // view controllers that our item has changed

            CartAction itemUpdateAction = new CartAction();
            itemUpdateAction.data.put("Type", "Update");
            itemUpdateAction.data.put("Value", itemUpdateNotify);

            dispatchToChildren("ItemUpdate", itemUpdateAction);
        }
        else if (message.equals("Action")) {
            // the intent is to add the item to cart

            String actionObj = (String)value;
            if (actionObj == null || !actionObj.equals("AddToCart")) {
                return;
            }

            if (orderItem == null) {
                return;
            }

            // this means we want to add this item
            // (and its properties) to the order

            addingToCart = true;
            // Children must answer with ValidationResult before this returns; a failure reported
            // later does not stop the add.
            dispatchToChildren("Action", "Validate");

            // if we are still adding to cart (now the status of
            // adding to cart lies whether validation was successful)
            // then add to cart by sending cart module the `OrderItem`

            if (!addingToCart) {
                return;
            }

            Integer moduleIdObj = ValueConverter.toInteger(getModuleData().conf.get("CartModule"));
            // With no CartModule setting, nothing is sent after validation.
            if (moduleIdObj == null) {
                return;
            }

            Module targetModule = ModuleManager.getInstance().resolveTarget(moduleIdObj, this);
            Boolean displayOnAddObj = ValueConverter.toBoolean(getModuleData().conf.get("CartModuleDisplay"));

            if (displayOnAddObj != null && displayOnAddObj.booleanValue()) {
                // Navigates first, then delivers Locale and OrderItem.
                ModuleManager.getInstance().navigateTo(targetModule, this, true, null);
            }

            // send the locale and the newly created order item
            // to the cart module

            // Without an item cart source there is no locale to send, only the order item.
            if (itemCart != null && itemCart.getResult() != null) {
                ModuleManager.getInstance().deliverMessage("Locale", itemCart.getResult(), this, targetModule);
            }

            ModuleManager.getInstance().deliverMessage("OrderItem", orderItem, this, targetModule);
        }
        else if (message.equals("ValidationResult")) {
            // whenever we receive a failed validation result, we
            // present the alert to the user and halt the
            // process from adding anything to the cart

            HashMap result = ValueConverter.toMap(value);

            String code = (String)result.get("Code");
            String errorMessage = (String)result.get("Message");

            // Only a Code of "Failed" with a Message aborts; any other result is ignored.
            if (code == null || errorMessage == null || !code.equals("Failed")) {
                return;
            }

            addingToCart = false;
            NotificationHelper.showErrorDialog(errorMessage, "Error");
        }
        else {
            // Only messages not handled above reach the container.
            super.dispatchMessage(message, value, sender);
        }
    }

    @Override
    public final void onError(final Throwable e) {
        OverlayActivityIndicator.hideForModule(this);
        NotificationHelper.showException(e);
    }

    //
    // abstract methods overrides
    //

    /**
     * Sets up the basic item module and its corresponding item cart source
     * for providing the product item information.
     */
    @Override
    public final void initialize() {
        super.initialize();

        // Clears any item left from a previous use until an Item message arrives.
        item = null;
        orderItem = null;

        CartFetcher cartUntyped = CartManager.getInstance().getFetcher("Item");
        if (cartUntyped != null) {
            cartUntyped.listener = this;
        }

        if (cartUntyped instanceof StringCartSource) {
            itemCart = (StringCartSource)cartUntyped;
        }
    }
}
