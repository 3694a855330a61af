/*
 * A checkout step that takes an order from an "Order" message, keeps its own copy and stamps an
 * optional status. It then hands the order to the next step module named in config, or reports
 * completion to its parent. Form updates from child modules and server order updates are merged
 * into the copy and resubmitted through the group cart source bound in initialize. When that
 * source reports completion while a submit is pending, the step moves on. The awaitingSubmit flag
 * ties submitOrder to onComplete, so only completions that follow a submit advance the flow.
 */
package com.selbelix.engine.modules.action;

import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.GroupCartSource;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.ActionModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.Locale;

public class CheckoutAction extends ActionModule implements CartListener {
    /**
     * The module's working order, null until the first "Order" message arrives; form and server
     * updates are ignored while it is null.
     */
    protected Cart order;
    protected GroupCartSource cartService;
    /**
     * Set by submitOrder and cleared by proceed and by each new "Order", so a completion callback
     * that arrives with no pending submit does not advance the step.
     */
    protected boolean awaitingSubmit;

    /**
     * Merges only when Type is "Update"; every other Type leaves the order unchanged.
     */
    private void applyUpdate(final CartAction action) {
        final String type = ValueConverter.toText(action.data.get("Type"));
        final Cart orderUpdate = new Cart(ValueConverter.toMap(action.data.get("Value")));
        if ((type != null) && type.equals("Update")) {
            DataMap.mergeRecord(order.data, orderUpdate, false);
        }
    }

    /**
     * The flag is cleared first, so a second completion callback for the same submit cannot
     * advance the flow twice.
     */
    private void proceed() {
        awaitingSubmit = false;
        final Integer nextStepCheckoutModuleId = ValueConverter
                .toInteger(getModuleData().conf.get("NextStepCheckoutModule"));
        if (nextStepCheckoutModuleId != null) {
            // The next module keeps this module as its parent; the FormUpdate handler below
            // accepts updates only from modules whose parent is this one.
            final Module checkoutModule = ModuleManager.getInstance()
                    .getModuleRetainingParent(nextStepCheckoutModuleId, this);
                ModuleManager.getInstance().navigateTo(checkoutModule, this,
                        true, null);
                ModuleManager.getInstance().deliverMessage(
                        "Order", order, this, checkoutModule);
        } else {
            // With no NextStepCheckoutModule configured, this step is the last one and completion
            // goes to the parent.
            notifyCheckoutComplete(this, order);
        }
    }

    /*
     * CartListener methods
     */
    @Override
    public final void onItems(final CartFetcher svc, final ArrayList items) {
        // Callbacks from any fetcher other than the bound cart service, and empty result lists,
        // are ignored.
        if ((svc == cartService) && (items.size() != 0)) {
            for (CartAction action : (ArrayList<CartAction>) items) {
                applyUpdate(action);
            }
        }
    }

    @Override
    public final void onComplete(final CartFetcher svc, final boolean success) {
        // A completion counts only after submitOrder has set awaitingSubmit.
        if ((svc == cartService) && awaitingSubmit) {
            proceed();
        }
    }

    /*
     * Internal
     */
    void notifyCheckoutComplete(final Module sender, final Object content) {
        // Deliver a CheckoutComplete event to the caller module,
        // unless the caller is the sender of this event
        if ((sender == null) || (getModuleData().parentRef == null)
                || (sender != getModuleData().parentRef.get())) {
            // The delivered payload is this module's order field, not the content argument.
            // Nothing is sent when the sender is the parent itself, so the event is not echoed
            // back to where it came from.
            if (getModuleData().parentRef != null) {
                final Module dest = getModuleData().parentRef.get();
                if (dest != null) {
                    ModuleManager.getInstance().deliverMessage(
                            "CheckoutCompleteEvent", order, this, dest);
                }
            }
        }
    }

    /*
     * Message handler
     */
    @Override
    public final void dispatchMessage(final String message,
            final Object content, final Module sender) {
        // A completion event from a child step is passed up to this module's parent.
        if (message.equals("CheckoutCompleteEvent")) {
            notifyCheckoutComplete(sender, content);
        } else if (message.equals("Order")) {
            final Cart order = (Cart) content;
            String.format(Locale.US, "CheckoutAction received order: %s",
                    order.data.toString());
            // Resetting awaitingSubmit here keeps a completion left over from an earlier order
            // from advancing the new one.
            this.order = new Cart(order.data, (byte) 0);
            awaitingSubmit = false;
            // An OrderStatus entry in config is written into the order before checkout begins.
            final String status = (String) getModuleData().conf
                    .get("OrderStatus");
            if (status != null) {
                this.order.data.put("Status", status);
            }
            beginCheckout();
        } else if (message.equals("FormUpdate")) {
            final CartAction update = (CartAction) content;
            // Accepts updates only from a module opened by this one, and only once an order
            // exists.
            if ((sender != null) && (sender.getModuleData().parentRef != null)
                    && (sender.getModuleData().parentRef.get() == this) && (order != null)) {
                order.applyAction(update);
                final String cause = ValueConverter.toText(update.data.get("Cause"));
                // A missing Cause counts as a submit; any other Cause, such as "Change", only
                // updates the order.
                if ((cause == null) || cause.equals("Submit")) {
                     submitOrder();
                }
            }
        } else {
            // Server-side order updates are merged and then always resubmitted, but only once an
            // order exists, as for form updates.
            if ((message.equals("OrderUpdate")
                    || message.equals("OrderUpdateNotify")) && (order != null)) {
                final CartAction update = (CartAction) content;
                applyUpdate(update);
                submitOrder();
            }
        }
    }

    @Override
    public final void onError(final Throwable cause) {
        NotificationHelper.showException(cause);
    }

    /**
     * Binds to the "OrderUpdate" fetcher. The listener is set even when the fetcher is not a
     * GroupCartSource, but cartService then stays null and submitOrder sends nothing.
     */
    @Override
    public final void initialize() {
        final CartFetcher svc = CartManager.getInstance().getFetcher(
                "OrderUpdate");
        if (svc != null) {
            svc.listener = this;
        }
        if (svc instanceof GroupCartSource) {
            cartService = (GroupCartSource) svc;
        }
    }

    /**
     * Hook for subclasses; the base step goes straight to proceed.
     */
    void beginCheckout() {
        proceed();
    }

    void submitOrder() {
        // The flag is set before the request starts, so a completion callback for this request is
        // seen as pending.
        awaitingSubmit = true;
        final String finalStatus = (String) getModuleData().conf
                .get("OrderStatusOnComplete");
        if (finalStatus != null) {
            order.data.put("Status", finalStatus);
        }
        if (cartService != null) {
            // A running request is stopped before the order is regrouped, so the newest order is
            // the one sent.
            if (!cartService.isFinished()) {
                cartService.stop();
            }
            cartService.onGroup(order);
            cartService.start();
        }
    }
}
