/*
 * A payment step that sends the order to a module chosen by the order's payment method, using the
 * method's Title for navigation. For example, with PaymentMethod {Id:"7", Module:"Card"} and
 * config Modules {"Card": 12}, it opens module 12 and delivers the order to it. If any link in
 * that chain is missing, it falls back to the base step. Each submit also logs an analytics event.
 */
package com.selbelix.engine.modules.action;

import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.HashMap;
import java.util.Locale;

public class CheckoutPaymentAction extends CheckoutAction {
    @SuppressWarnings("unchecked")
    @Override
    final void beginCheckout() {
        boolean handled = false;
        final HashMap<String, Object> paymentMethod = (HashMap<String, Object>) ValueConverter
                .toMap(order.data.get("PaymentMethod"));
        // A payment method without an Id is treated as absent and falls through to the base step.
        if ((paymentMethod != null)
                && ((String) paymentMethod.get("Id")) != null) {
            final String paymentMethodTitle = (String) paymentMethod
                    .get("Title");
            final String paymentModuleType = (String) paymentMethod
                    .get("Module");
            if (paymentModuleType != null) {
                final HashMap<String, Object> paymentModules = (HashMap<String, Object>) ValueConverter
                        .toMap(getModuleData().conf.get("Modules"));
                if (paymentModules != null) {
                    final Integer paymentModuleId = ValueConverter
                            .toInteger(paymentModules.get(paymentModuleType));
                    if (paymentModuleId != null) {
                        final Module checkoutModule = ModuleManager.getInstance()
                                .getModuleRetainingParent(paymentModuleId,
                                        this);
                            ModuleManager.getInstance().navigateTo(
                                    checkoutModule, this, true,
                                    paymentMethodTitle);
                            ModuleManager.getInstance().deliverMessage(
                                    "Order", order, this,
                                    checkoutModule);
                        // Marked as handled once an id is resolved, so the base next-step module
                        // is not opened as well.
                        handled = true;
                    }
                }
            }
        }
        if (!handled) {
            super.beginCheckout();
        }
    }

    @Override
    final void submitOrder() {
        // The base submit runs first, so the logged Status already reflects OrderStatusOnComplete.
        super.submitOrder();
        // Analytics: Checkout Flow - After Payment
        Analytics.getInstance().logEvent(
                "checkoutAfterPayment",
                String.format(Locale.US, "orderid=%s&status=%s&total=%s&",
                        StringUtils.sanitize((String) order.data.get("Id")),
                        StringUtils.sanitize((String) order.data.get("Status")),
                        StringUtils.sanitize((String) order.data.get("TotalPrice"))));
    }
}
