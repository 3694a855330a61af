/*
 * Extends the static block view with order data: an "OrderTotalPrice" block shows the order's
 * total, and a block with a "CheckoutModule" setting sends the current order to that module and
 * navigates there. The order, locale and per-id product states arrive as messages, and
 * "CheckoutCompleteEvent" is passed on to the parent module.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.ShippingRecord;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.HashMap;

public class OrderStaticBlocksView extends StaticBlocksView {

    protected Cart order;
    protected HashMap itemsById;
    protected ShippingRecord locale;

    public OrderStaticBlocksView(Context context) {
        super(context);
    }

    public OrderStaticBlocksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderStaticBlocksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    final View createBlockView(HashMap item, int pos) {
        // The total comes from the order's "TotalPrice" field when present, otherwise from
        // calculateTotal over the collected product states, and is empty when that yields null; it
        // is written into the block's "Title" before a plain text view is built from the block.
        String type = (String) item.get("Type");

        if (type == null)
            return null;

        if (type.equals("OrderTotalPrice")) {
            if (order == null)
                return null;

            String priceField = (String) order.data.get("TotalPrice");
            String price;

            if (priceField != null) {
                float fprice = ValueConverter.toFloat(priceField);
                price = CartManager.getInstance().formatPrice(fprice, locale);
            } else {
                Number computed = order.calculateTotal(itemsById);
                if (computed != null)
                    price = CartManager.getInstance().formatPrice(computed.floatValue(), locale);
                else
                    price = "";
            }

            item.put("Title", price);
            return createTextView(item);
        }

        return super.createBlockView(item, pos);
    }

    @Override
    final void onBlockAction(HashMap item, int pos) {
        Integer checkoutTarget = ValueConverter.toInteger(item.get("CheckoutModule"));

        // The order is delivered before navigating, so the target module already holds it when
        // shown; blocks without the setting get the base class's action.
        if (checkoutTarget != null) {
            Module module = ModuleManager.getInstance().resolveTarget(checkoutTarget, this);

            ModuleManager.getInstance().deliverMessage("Order", order, this, module);
            ModuleManager.getInstance().navigateTo(module, this, true, null);

        } else {
            super.onBlockAction(item, pos);
        }
    }

    // ================================================================== //
    // message listener

    @Override
    public final void dispatchMessage(String type, Object message, Module sender) {
        if (type.equals("Order")) {
            order = (Cart) message;
            // Blocks are rebuilt and then filled from the order's data, so a total block picks up
            // the new order.
            reloadBlocks();
            updateBlocks(order.data, false);

        } else if (type.equals("OrderItem")) {
            CartItem item = (CartItem) message;
            if (item.state == null)
                return;
            // Only items carrying a product state are kept, keyed by the state's "Id"; the first
            // state for an id wins.
            String id = (String) item.state.data.get("Id");
            if (id == null || itemsById.containsKey(id))
                return;
            itemsById.put(id, item.state);

        } else if (type.equals("CheckoutCompleteEvent")) {
            // An event that came from the parent is not sent back to it, which keeps the two from
            // passing it back and forth.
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
        super.initialize();
        itemsById = new HashMap();
        // Starts with an empty Cart so order is non-null before the first "Order" message replaces
        // it.
        order = new Cart();
    }

}
