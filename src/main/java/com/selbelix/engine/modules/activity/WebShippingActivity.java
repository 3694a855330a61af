/*
 * Shipping step of web checkout: triggers come from the cart's ShippingMethod, results go under
 * ShippingDetails.
 */
package com.selbelix.engine.modules.activity;

public class WebShippingActivity extends WebCheckoutActivity {

    @Override
    protected final String getDetailsKey() {
        return "ShippingDetails";
    }

    @Override
    protected final String getMethodKey() {
        return "ShippingMethod";
    }
    
}
