/*
 * Shows the order total next to a checkout button in a horizontal bar. The total is recomputed on
 * each "Order" message, from a configurable price field or, when that field is absent, from the
 * order's own calculation over product states collected from "OrderItem" messages. Checkout sends
 * the current order to the configured module and then navigates there, while
 * "CheckoutCompleteEvent" messages are forwarded to the parent module. initialize must run first,
 * as it inflates the layout holding the price label and button.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.ShippingRecord;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.LinearViewModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.widget.CrystalButton;

import java.util.HashMap;

import org.holoeverywhere.widget.TextView;

public class OrderTotalView extends LinearViewModule {

    protected Cart order;
    protected ShippingRecord locale;
    protected HashMap itemsById;

    public OrderTotalView(Context context) {
        super(context);
    }

    public OrderTotalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderTotalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing when no "CheckoutModule" is configured; otherwise the order is delivered before
     * navigation so the target has it on arrival.
     */
    final void checkout() {
        Integer checkoutTarget = ValueConverter.toInteger(getModuleData().conf.get("CheckoutModule"));

        if (checkoutTarget != null) {
            Module module = ModuleManager.getInstance().resolveTarget(checkoutTarget, this);

            ModuleManager.getInstance().deliverMessage("Order", order, this, module);
            ModuleManager.getInstance().navigateTo(module, this, true, null);
        }
    }

    // ================================================================== //
    // message listener

    @Override
    public final void dispatchMessage(String type, Object message, Module sender) {
        if (type.equals("Order")) {
            order = (Cart) message;

            // "OrderTotalPriceFieldOverride" names the order field to show, e.g. a value of
            // "SubTotal" shows order.data["SubTotal"]; without it "TotalPrice" is read.
            String priceField = (String) getModuleData().conf.get("OrderTotalPriceFieldOverride");
            if (priceField == null)
                priceField = "TotalPrice";

            TextView label = (TextView) findViewById(ViewIdResources.textviewPrice);

            String value = (String) order.data.get(priceField);
            String price;

            // try to use the configured total price field
            if (value != null) {
                float fprice = ValueConverter.toFloat(value);
                // The field is parsed as a float and formatted with the locale record, which stays
                // null until a "Locale" message arrives.
                price = CartManager.getInstance().formatPrice(fprice, locale);
                label.setText(price);
            } else {
                // ..otherwise calculate the total from the items
                Number computed = order.calculateTotal(itemsById);
                if (computed != null)
                    price = CartManager.getInstance().formatPrice(computed.floatValue(), locale);
                else
                    price = "";
                label.setText(price);
            }

        } else if (type.equals("OrderItem")) {
            CartItem item = (CartItem) message;
            // Only items carrying a product state are kept, keyed by the state's "Id"; the first
            // state for an id wins.
            if (item.state == null)
                return;
            String id = (String) item.state.data.get("Id");
            if (id == null || itemsById.containsKey(id))
                return;
            itemsById.put(id, item.state);

        } else if (type.equals("CheckoutCompleteEvent")) {
            // Events sent by the parent are not echoed back to it.
            if (sender != null && getModuleData().parentRef != null && sender == getModuleData().parentRef.get())
                return;

            if (getModuleData().parentRef == null || getModuleData().parentRef.get() == null)
                return;

            ModuleManager.getInstance().deliverMessage(type, message, this, getModuleData().parentRef.get());

        } else if (type.equals("Locale")) {
            locale = (ShippingRecord) message;
        }
    }

    @Override
    public final void initialize() {
        itemsById = new HashMap();
        order = new Cart();

        setBackgroundDrawable(getModuleData().getDrawable("Background", 0xfff0f0f0));
        setOrientation(LinearLayout.HORIZONTAL);

        // The layout is inflated into this view itself, supplying the price label and checkout
        // button looked up here and in dispatchMessage.
        inflate(getContext(), LayoutResources.ordertotalview, this);

        TextView billingLabel = (TextView) findViewById(ViewIdResources.textviewPrice);
        billingLabel.setTextColor(getModuleData().getColor("Price", 0xff666666));

        CrystalButton button = (CrystalButton) findViewById(ViewIdResources.buttonCheckout);
        // A configured "CheckoutLabel" replaces the default checkout string.
        String checkoutButtonLabel = (String) getModuleData().conf.get("CheckoutLabel");
        if (checkoutButtonLabel != null)
            button.setText(checkoutButtonLabel);
        else
            button.setText(StringResourceIds.checkout);
        button.setTextColor(getModuleData().getColor("ButtonTitle", 0xffffffff));
        button.setTintColor(getModuleData().getColor("ButtonBackground", 0xff666666));

        // Clicks go to an OrderTotalClickListener that is given this view.
        button.setOnClickListener(new OrderTotalClickListener(this));
    }

}
