/*
 * The first checkout step. It refuses to start an order that has no line with a positive quantity
 * and logs start and completion analytics. When checkout completes, it unwinds navigation as
 * config directs. On completion it can return to a ReturnToModule, dismiss the checkout screens,
 * and open an AfterCheckoutModule that receives the completion event.
 */
package com.selbelix.engine.modules.action;

import com.selbelix.engine.ViewController;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.Locale;

public class CheckoutStartAction extends CheckoutAction {
    /*
     * Internal
     */
    @Override
    final void notifyCheckoutComplete(final Module sender, final Object content) {
        super.notifyCheckoutComplete(sender, content);
        // The content is whatever the completion carried: the order from proceed, or a child's
        // payload from dispatchMessage.
        final Cart order = (Cart) content;
        final Analytics analytics = Analytics.getInstance();
        analytics.logEvent(
                "checkoutComplete",
                String.format(
                        Locale.US,
                        "orderid=%s&status=%s&total=%s&",
                        StringUtils.sanitize((String) order.data.get("Id")),
                        StringUtils.sanitize((String) order.data.get("Status")),
                        StringUtils.sanitize((String) order.data
                                .get("TotalPrice"))));
        {
            final Integer afterCheckoutModuleId = ValueConverter
                    .toInteger(getModuleData().conf
                            .get("AfterCheckoutModule"));
            final Integer returnToModuleId = ValueConverter
                    .toInteger(getModuleData().conf
                            .get("ReturnToModule"));
            // With neither id configured, the dismiss resets; with only ReturnToModule, the return
            // navigation is added to history; with AfterCheckoutModule set, both are false.
            final boolean reset = ((afterCheckoutModuleId == null) && (returnToModuleId == null));
            final boolean addToHistory = ((returnToModuleId != null) && (afterCheckoutModuleId == null));
            if ((getModuleData().parentRef != null)
                    && (getModuleData().parentRef.get() != null)) {
                // Navigation is driven from the activity that hosts the parent module.
                ViewController vc = ModuleManager.getInstance().findActivityModule(
                        getModuleData().parentRef.get());
                if ((vc != null) && (vc instanceof Module)) {
                    Module activityModule = (Module) vc;
                    // Navigates to the return target, dismisses the checkout activity, then
                    // re-resolves the activity from the return module so the after-checkout module
                    // opens relative to it. If no activity module is found there, it stops.
                    if (returnToModuleId != null) {
                            final Module returnModule = ModuleManager.getInstance()
                                        .resolveTarget(returnToModuleId, activityModule);
                            ModuleManager.getInstance().navigateTo(
                                    returnModule, activityModule,
                                    addToHistory, null);
                        vc.navigationController.dismiss(vc, reset);
                        vc = ModuleManager.getInstance().findActivityModule(
                                returnModule);
                        if ((vc == null) || !(vc instanceof Module)) {
                            return;
                        }
                        activityModule = (Module) vc;
                    } else {
                        // With no return target, the checkout activity is simply dismissed.
                        vc.navigationController.dismiss(vc, reset);
                    }
                    if (afterCheckoutModuleId != null) {
                            final Module afterCheckoutModule = ModuleManager.getInstance()
                                        .resolveTarget(afterCheckoutModuleId,
                                                activityModule);
                        if ((afterCheckoutModule != null)
                                && (afterCheckoutModule instanceof Module)) {
                            ModuleManager.getInstance().navigateTo(
                                    afterCheckoutModule, activityModule,
                                    true, null);
                            // The after-checkout module gets the completion content, with the
                            // activity module as the sender.
                            ModuleManager
                                    .getInstance()
                                    .deliverMessage(
                                            "CheckoutCompleteEvent",
                                            content, activityModule,
                                            afterCheckoutModule);
                        }
                    }
                }
            }
        }
    }

    @Override
    final void beginCheckout() {
        // Prevent submit of orders with no items
        int totalItems = 0;
        // Counts lines with a positive Quantity, not units. Lines with quantities 3 and 0 count as
        // 1. A line without a numeric Quantity does not count.
        if (order != null) {
            for (Object record : DataMap.getOrCreateList(order.data,
                    "OrderItem", true)) {
                final Number quantity = ValueConverter.toNumber(ValueConverter.toMap(record).get(
                        "Quantity"));
                if ((quantity != null) && (quantity.intValue() > 0)) {
                    totalItems++;
                }
            }
        }
        // With no countable lines, an error is shown and checkout does not proceed. For example, a
        // single line with Quantity 0 gives a total of 0.
        if (totalItems == 0) {
            NotificationHelper.showErrorDialog("No items for checkout", "Error");
        } else {
            // Analytics: Checkout Flow - Start
            Analytics.getInstance().logEvent(
                    "checkoutStart",
                    String.format(Locale.US, "orderid=%s&status=%s&total=%s&",
                            StringUtils.sanitize((String) order.data.get("Id")),
                            StringUtils.sanitize((String) order.data.get("Status")),
                            StringUtils.sanitize((String) order.data.get("TotalPrice"))));

            // Analytics is logged before the base step, which may navigate away or complete right
            // away.
            super.beginCheckout();
        }
    }
}
