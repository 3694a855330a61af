/*
 * Payment step of web checkout: triggers come from the cart's PaymentMethod, results go under
 * PaymentDetails.
 */
package com.selbelix.engine.modules.activity;

public class WebPaymentActivity extends WebCheckoutActivity {
    
    @Override
    protected final String getDetailsKey() {
        return "PaymentDetails";
    }
    
    @Override
    protected final String getMethodKey() {
        return "PaymentMethod";
    }
    
}
