/*
 * Shows content chosen by the completed order's Status when a CheckoutCompleteEvent arrives, by
 * sending a "Url" message to its children.
 */
package com.selbelix.engine.modules.activity;

import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;

import java.util.HashMap;

/**
 * Shows content chosen by the status of the completed order.
 *
 */
public class BasicAfterCheckoutActivity extends VerticalContainerActivity {
    @SuppressWarnings("unchecked")
    @Override
    public final void dispatchMessage(final String message,
            final Object content, final Module sender) {
        // The container handles every message first, then this class reacts to completion only.
        super.dispatchMessage(message, content, sender);
        if (message.equals("CheckoutCompleteEvent")) {
            final Cart order = (Cart) content;
            if (order != null) {
                final String status = (String) order.data.get("Status");
                if (status != null) {
                    final HashMap<String, String> statusUrls = (HashMap<String, String>) ValueConverter
                            .toMap(getModuleData().conf
                                    .get("StatusContentUrls"));
                    // For example, Status "Paid" with StatusContentUrls {"Paid": u} sends u. An
                    // unmatched or missing status falls through to the default.
                    if ((statusUrls != null) && statusUrls.containsKey(status))
                    {
                        dispatchToChildren("Url", statusUrls.get(status));
                        // Returning here keeps the default URL from overriding the matched one.
                        return;
                    }
                }
                final String defaultUrl = (String) getModuleData().conf
                        .get("DefaultContentUrl");
                // With no match and no DefaultContentUrl, the children receive nothing.
                if (defaultUrl != null) {
                    dispatchToChildren("Url", defaultUrl);
                }
            }
        }
    }
}
