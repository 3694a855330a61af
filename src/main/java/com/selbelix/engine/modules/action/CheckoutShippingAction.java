/*
 * A shipping step that sends the order to the module mapped in config Modules from the order's
 * ShippingMethod.Module, titled with the method's Title. If there is no method Id, no module type,
 * no mapping or no id, the base step proceeds instead.
 */
package com.selbelix.engine.modules.action;

import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.HashMap;

public class CheckoutShippingAction extends CheckoutAction {
    @SuppressWarnings("unchecked")
    @Override
    final void beginCheckout() {
        boolean handled = false;
        final HashMap<String, Object> shippingMethod = (HashMap<String, Object>) ValueConverter
                .toMap(order.data.get("ShippingMethod"));
        // Both the method map and its Id must be present; otherwise the lookup is skipped.
        if ((shippingMethod != null)
                && ((String) shippingMethod.get("Id")) != null) {
            final String shippingMethodTitle = (String) shippingMethod
                    .get("Title");
            final String shippingModuleType = (String) shippingMethod
                    .get("Module");
            if (shippingModuleType != null) {
                final HashMap<String, Object> shippingModules = (HashMap<String, Object>) ValueConverter
                        .toMap(getModuleData().conf.get("Modules"));
                if (shippingModules != null) {
                    final Integer shippingModuleId = ValueConverter
                            .toInteger(shippingModules.get(shippingModuleType));
                    // A type with no entry in Modules, or an entry that is not numeric, leaves
                    // handled false.
                    if (shippingModuleId != null) {
                        final Module checkoutModule = ModuleManager.getInstance()
                                .getModuleRetainingParent(shippingModuleId,
                                        this);
                            ModuleManager.getInstance().navigateTo(
                                    checkoutModule, this, true,
                                    shippingMethodTitle);
                            ModuleManager.getInstance().deliverMessage(
                                    "Order", order, this,
                                    checkoutModule);
                        handled = true;
                    }
                }
            }
        }
        // Falls back to the configured next step or to completion.
        if (!handled) {
            super.beginCheckout();
        }
    }
}
