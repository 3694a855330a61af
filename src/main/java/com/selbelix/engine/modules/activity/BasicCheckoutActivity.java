package com.selbelix.engine.modules.activity;

import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.GroupCartSource;
import com.selbelix.engine.cart.GroupResultCartSource;
import com.selbelix.engine.cart.GroupUpdateCartSource;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.OverlayStyle;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * The basic checkout module handles a container of view controllers,
 * or fragments in Android, used to display checkout information.
 * 
 * The children of this view controller will be sent any `Order`,
 * `ShippingMethodArray`, and `PaymentMethodArray` messages, as
 * well as an updated `Order` message whenever there has been a change
 * of state. When the container receives a `FormUpdate` message with a
 * `"Cause"` equal to `"Submit"`, it will mark this order as completed
 * and will advance to the next step in the checkout process.
 * 
 * This module can direct itself to a checkout step module by the
 * `NextStepCheckoutModule` property - this property should return a
 * module id associated with a another basic checkout activity. If
 * there is no such step, then a `CheckoutCompleteEvent` message is
 * sent to the parent module.
 *
 */
public class BasicCheckoutActivity extends VerticalContainerActivity
        implements CartListener {

    /**
     * Holds the cart representing the order among the checkout
     * modules and steps.
     */
    protected Cart order;

    /**
     * Holds the cart source associated with the order. This is used
     * to send the order and receive updates to it. If this is not
     * available, then this is null.
     */
    protected GroupCartSource orderUpdateCart;

    /**
     * Holds the cart source associated with shipping methods. This
     * is used to retrieve shipping methods, which are presented to
     * the user in one or more child checkout modules. If these shipping
     * methods are not available, this variable is null.
     */
    protected GroupResultCartSource shippingCart;

    /**
     * Holds the cart source associated with payment methods. This
     * is used to retrieve payment methods, which are presented to
     * the user in one or more child checkout modules. If these payment
     * methods are not available, this variable is null.
     */
    protected GroupUpdateCartSource paymentCart;

    /**
     * Set to true whenever we have attempted to complete
     * the order. When this occurs, we will wait for the
     * order update to complete before proceeding onto the next step
     * in the checkout system.
     */
    protected boolean completing;

    //
    // checkout overrides
    //

    @SuppressWarnings("unchecked")
    private void applyOrderUpdate(CartAction action, boolean force) {
        // we use an update semantic here

        String actionType = (String)action.data.get("Type");
        // Value becomes the record merged into the order.
        Cart actionRecord = new Cart(ValueConverter.toMap(action.data.get("Value")));

        // Only "Update" actions change the order; all other types are ignored.
        if (actionType == null || !actionType.equals("Update")) {
            return;
        }

        DataMap.mergeRecord(order.data, actionRecord, false);
        // `force` is passed on to refreshOrder. Only OrderUpdateNotify uses true and re-uploads
        // the order; the other callers only inform children.
        refreshOrder(force);
    }

    @SuppressWarnings("unchecked")
    private static void mergeOverrides(ArrayList items, HashMap override) {
        // Every entry must be a DataMap.
        Iterator<DataMap> iter = items.iterator();

        while (iter.hasNext()) {
            DataMap item = iter.next();

            String itemId = (String)item.data.get("Id");
            // Entries without an Id cannot be matched and stay unchanged.
            if (itemId == null) {
                continue;
            }

            // The override is keyed by item Id. Example: {"std": {"Title": "Standard"}} merges
            // Title into the entry whose Id is "std".
            HashMap<String, Object> itemOverride = (HashMap<String, Object>)
                    override.get(itemId);

            if (itemOverride == null) {
                continue;
            }

            DataMap.mergeMaps(item.data, itemOverride, false, false);
        }
    }

    //
    // checkout actions
    //

    private void refreshOrder(boolean force) {
        // Children always get the current order, even when nothing is uploaded.
        dispatchToChildren("Order", order);

        if (force && orderUpdateCart != null) {
            // An unfinished upload is stopped before the new one starts.
            if (!orderUpdateCart.isFinished()) {
                orderUpdateCart.stop();
            }

            orderUpdateCart.onGroup(order);
            orderUpdateCart.start();
        }
    }

    private void completeCheckout() {
        // Set before the upload, so that upload's onComplete advances the checkout.
        completing = true;

        // specify the "status" of the order for completion, if available

        String completeStatus = (String)getModuleData().conf.get("OrderStatusOnComplete");

        // Status is overwritten only when the setting exists.
        if (completeStatus != null) {
            order.data.put("Status", completeStatus);
        }

        // show a black overlay to block out the screen while processing;
        // without an order cart source nothing uploads and nothing would hide it

        if (orderUpdateCart != null) {
            OverlayActivityIndicator.showForModule(this, OverlayStyle.BlackOverlay);
        }

        refreshOrder(true);
    }

    //
    // checkout listener
    //

    @Override
    public final void onItems(final CartFetcher cart, final ArrayList actions) {
        if (cart == orderUpdateCart) {
            // An empty batch leaves the order and children untouched.
            if (actions.size() == 0) {
                return;
            }

            Iterator<CartAction> actionIter = actions.iterator();

            while (actionIter.hasNext()) {
                // false, so applying server results does not start another upload.
                applyOrderUpdate(actionIter.next(), false);
            }
        }
        else if (cart == shippingCart) {
            // before sending out the list of shipping
            // methods, we want to apply any modifications
            // to the items by the "ShippingMethodsOverride" setting

            HashMap<String, Object> adjustShippingItems = ValueConverter.
                toMap(getModuleData().conf.get("ShippingMethodsOverride"));

            // Overrides change the method entries in place before children see them.
            if (adjustShippingItems != null) {
                mergeOverrides(actions, adjustShippingItems);
            }

            // Locale goes out before the method list, so children have it first.
            if (shippingCart.getResult() != null) {
                dispatchToChildren("Locale", shippingCart.getResult());
            }
            dispatchToChildren("ShippingMethodArray", actions);
        }
        else if (cart == paymentCart) {
            // before sending out the list of payment
            // methods, we want to apply any modifications
            // to the items by the "PaymentMethodsOverride" setting

            HashMap<String, Object> adjustPaymentItems = ValueConverter.
                toMap(getModuleData().conf.get("PaymentMethodsOverride"));

            if (adjustPaymentItems != null) {
                mergeOverrides(actions, adjustPaymentItems);
            }

            dispatchToChildren("PaymentMethodArray", actions);
        }
    }

    @Override
    public final void onComplete(final CartFetcher cart, final boolean hasMore) {
        // Only the order upload advances, and only during a completion attempt. Completions from
        // shipping, payment or "Change" uploads are ignored.
        if (cart != orderUpdateCart || !completing) {
            return;
        }

        // we are done uploading the order information to
        // the server, so can advance to the next step
        // in the checkout process, if any

        OverlayActivityIndicator.hideForModule(this);
        // Cleared so a later "Change" upload does not advance again.
        completing = false;

        // advance to next step of checkout process

        Integer nextModuleId = ValueConverter.toInteger(getModuleData().conf.
                get("NextStepCheckoutModule"));

        // With no next step, CheckoutCompleteEvent goes to the parent, but only while the parent
        // reference still resolves.
        if (nextModuleId != null) {
            Module nextModule = ModuleManager.getInstance().resolveTarget(nextModuleId, this);

            // Navigates first, then hands the order to the next step.
            ModuleManager.getInstance().navigateTo(nextModule, this, true, null);
            ModuleManager.getInstance().deliverMessage("Order", order, this, nextModule);
        }
        else if (getModuleData().parentRef != null && getModuleData().parentRef.get() != null){
            // complete checkout event is a way for other
            // checkout view controllers to listen to
            // when this current checkout process has ended

            ModuleManager.getInstance().deliverMessage("CheckoutCompleteEvent",
                    order, this, getModuleData().parentRef.get(
                )
            );
        }
    }

    //
    // checkout events
    //

    @Override
    @SuppressWarnings("unchecked")
    public final void dispatchMessage(String message, Object value, Module sender) {
        // Unlike BasicItemActivity, the container gets every message first.
        super.dispatchMessage(message, value, sender);

        if (message.equals("Order")) {
            // this typically comes from the an outside source,
            // whether it be the cart module or previous
            // checkout module

            Cart valueRecord = (Cart)value;

            // we make a copy of this dictionary, since we
            // do no want the original to be modified in any way

            order = new Cart(valueRecord.data, (byte) 0);
            // A new order cancels any pending completion.
            completing = false;

            // if there's a set status by this process, then
            // the following will "attach" this value to the order

            String defaultStatus = (String)getModuleData().conf.get("OrderStatus");
            if (defaultStatus != null) {
                order.data.put("Status", defaultStatus);
            }

            if (shippingCart != null) {
                if (!shippingCart.isFinished()) {
                    shippingCart.stop();
                }

                shippingCart.onGroupResult(valueRecord);
                shippingCart.start();
            }

            if (paymentCart != null) {
                if (!paymentCart.isFinished()) {
                    paymentCart.stop();
                }

                paymentCart.onGroupUpdate(valueRecord);
                paymentCart.start();
            }

            // The order is fetched only when FetchOrderUpdate is true.
            Boolean fetchOrderUpdateObj = ValueConverter.toBoolean(getModuleData().conf.get("FetchOrderUpdate"));
            if (orderUpdateCart != null &&
                fetchOrderUpdateObj != null && fetchOrderUpdateObj.booleanValue()) {
                if (!orderUpdateCart.isFinished()) {
                    orderUpdateCart.stop();
                }

                orderUpdateCart.onGroup(valueRecord);
                orderUpdateCart.start();
            }

            Analytics.getInstance().logEvent("checkoutStep",
                    String.format(Locale.US, "orderid=%s&status=%s&total=%s&title=%s&",
                        StringUtils.sanitize((String)order.data.get("Id")),
                        StringUtils.sanitize((String)order.data.get("Status")),
                        StringUtils.sanitize((String)order.data.get("TotalPrice")),
                        StringUtils.sanitize(name)
            ));
        }
        else if (message.equals("FormUpdate")) {
            // if this comes from one of the children, then
            // we apply this update to the order

            CartAction action = (CartAction)value;

            // Form updates are taken only from direct children, and only after an order has
            // arrived.
            if (sender != null && sender.getModuleData().parentRef != null && sender.getModuleData().parentRef.get() == this &&
                    order != null) {
                order.applyAction(action);

                String cause = ValueConverter.toText(action.data.get("Cause"));
                // A missing Cause counts as a submission.
                if (cause == null || cause.equals("Submit")) {
                    // this is interpreted as a form submission,
                    // so we should attempt to trigger a checkout
                    // of the order

                    completeCheckout();
                }
                else if (cause.equals("Change")) {
                    // "Change" uploads the order without completing it. Other causes update the
                    // order but neither upload nor notify children.
                    refreshOrder(true);
                }
            }
        }
        else if (message.equals("Action")) {
            // this is sent by the confirmation method
            // steps, such as the payment method and shipping
            // method forms

            String action = (String)value;
            if (action != null && action.equals("Complete")) {
                // attempt to complete the checkout process

                completeCheckout();
            }
        }
        else if (message.equals("OrderUpdate")) {
            // OrderUpdate only notifies children; OrderUpdateNotify below also uploads.
            applyOrderUpdate((CartAction)value, false);
        }
        else if (message.equals("OrderUpdateNotify")) {
            applyOrderUpdate((CartAction)value, true);
        }
        else if (message.equals("CheckoutCompleteEvent")) {
            // this event is passed on to the parent module

            if (sender != null && getModuleData().parentRef != null && sender == getModuleData().parentRef.get()) {
                // the event came from our own parent, so we
                // do not send it back to it

                return;
            }

            // Passes the event up. The check above keeps it from bouncing back to the parent that
            // sent it.
            if (getModuleData().parentRef != null && getModuleData().parentRef.get() != null) {
                ModuleManager.getInstance().deliverMessage("CheckoutCompleteEvent",
                        value, this, getModuleData().parentRef.get(
                    )
                );
            }
        }
    }

    @Override
    public final void onError(final Throwable e) {
        // Hides the overlay shown by completeCheckout or a fetch, and ends a completion attempt,
        // so that a later "Change" upload does not advance the checkout.
        OverlayActivityIndicator.hideForModule(this);
        completing = false;
        NotificationHelper.showException(e);
    }

    //
    // abstract methods overrides
    //

    @Override
    public final void initialize() {
        super.initialize();

        // setup order cart source and listening

        CartFetcher cartUntyped = CartManager.getInstance().getFetcher("OrderUpdate");
        if (cartUntyped != null) {
            // The listener is set on any fetcher found. The typed field is set only when the class
            // matches.
            cartUntyped.listener = this;
        }

        if (cartUntyped instanceof GroupCartSource) {
            orderUpdateCart = (GroupCartSource)cartUntyped;
        }

        // setup shipping method cart source if exists

        Boolean fetchShippingMenuObj = ValueConverter.toBoolean(getModuleData().conf.get("FetchShippingMethods"));
        // Shipping methods are fetched only when FetchShippingMethods is true; otherwise
        // shippingCart stays null.
        if (fetchShippingMenuObj != null && fetchShippingMenuObj.booleanValue()) {
            cartUntyped = CartManager.getInstance().getFetcher("ShippingMethods");
            if (cartUntyped != null) {
                cartUntyped.listener = this;
            }

            if (cartUntyped instanceof GroupResultCartSource) {
                shippingCart = (GroupResultCartSource)cartUntyped;
            }
        }

        // setup payment method cart source if exists

        Boolean fetchPaymentMenuObj = ValueConverter.toBoolean(getModuleData().conf.get("FetchPaymentMethods"));
        if (fetchPaymentMenuObj != null && fetchPaymentMenuObj.booleanValue()) {
            cartUntyped = CartManager.getInstance().getFetcher("PaymentMethods");
            if (cartUntyped != null) {
                cartUntyped.listener = this;
            }

            if (cartUntyped instanceof GroupUpdateCartSource) {
                paymentCart = (GroupUpdateCartSource)cartUntyped;
            }
        }
    }
}
