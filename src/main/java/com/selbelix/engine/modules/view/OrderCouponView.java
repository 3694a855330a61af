/*
 * Shows a tappable coupon line on an order screen, opens a redeem dialog, and sends coupon changes
 * to the parent module as an order update. requestCoupon presents at most one RedeemCouponDialog
 * until onClose clears it. As CouponListener, onRedeem sends a one-entry "Coupon" list and
 * onRemove sends an empty one, both through sendCouponUpdate as "OrderUpdateNotify". The label
 * changes only when an "Order" message returns, and the order's first coupon decides between the
 * coupon name and the default prompt.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;

import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.helpers.CouponListener;
import com.selbelix.engine.helpers.RedeemCouponDialog;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.FrameViewModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderCouponView extends FrameViewModule implements CouponListener
{
    /**
     * resetCouponLabel and setCouponUI dereference this, so initView must have run before
     * initialize or any "Order" message.
     */
    protected CouponSpinner couponLabel;
    /**
     * Coupon name currently shown, or null; a newly opened dialog starts with it.
     */
    protected String couponCode;

    /**
     * Open dialog or null; it also receives the coupon name when the order changes.
     */
    protected RedeemCouponDialog couponRequest;

    public OrderCouponView(Context context)
    {
        super(context);
    }

    public OrderCouponView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OrderCouponView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Wraps the list under "Coupon" in a CartAction of Type "Update"; nothing is sent when the
     * parent reference is missing or cleared.
     */
    private void sendCouponUpdate(ArrayList coupons)
    {
        HashMap orderUpdate = new HashMap();
        orderUpdate.put("Coupon", coupons);

        //Deliver new data
        if (getModuleData().parentRef != null && getModuleData().parentRef.get() != null)
        {
            CartAction action = new CartAction();
            action.data.put("Type", "Update");
            action.data.put("Value", orderUpdate);

            ModuleManager.getInstance();
            ModuleManager.deliverMessage("OrderUpdateNotify", action, this, getModuleData().parentRef.get());
        }
    }

    private void resetCouponLabel()
    {
        //Update label
        couponCode = null;
        couponLabel.setItemTextColor(getModuleData().getColor("Text", 0xFF000000));
        couponLabel.setLabel("Got a Coupon Code?");
    }

    @Override
    public final void onRemove()
    {
        //Send to cart
        sendCouponUpdate(new ArrayList());
    }

    @Override
    protected final void initView(Context context)
    {
        super.initView(context);

        //Create spinner
        couponLabel = new CouponSpinner(this, context);
        addView(couponLabel);
    }

    /**
     * Sends a single entry holding only "Code"; the label is updated later from the returned
     * order.
     */
    @Override
    public final void onRedeem(String coupon)
    {
        //Build list
        HashMap couponValue = new HashMap();
        couponValue.put("Code", coupon);

        ArrayList couponList = new ArrayList();
        couponList.add(couponValue);

        //Send to cart
        sendCouponUpdate(couponList);
    }

    @Override
    public final void dispatchMessage(String messageType, Object value, Module sender)
    {
        if (messageType.equals("Order"))
        {
            Cart cartContent = (Cart)value;

            //Configure UI according to current coupon; only the first coupon is used
            boolean done = false;
            ArrayList coupons = Cart.getOrCreateList(cartContent.data, "Coupon", false);
            if (coupons != null && coupons.size() > 0)
            {
                HashMap couponMap = ValueConverter.toMap(coupons.get(0));
                if (couponMap != null)
                {
                    //Check for name
                    String couponName = ValueConverter.toText(couponMap.get("Name"));
                    if (couponName != null)
                    {
                        setCouponUI(couponName);
                        if (couponRequest != null)
                            couponRequest.setCoupon(couponName);

                        done = true;
                    }
                    else
                    {
                        if (ValueConverter.toText(couponMap.get("Code")) != null)
                            //Code without a name, keep the current label
                            done = true;
                    }
                }
            }

            // Reached when there is no list, the list is empty, the first entry is not a map, or
            // the entry has neither Name nor Code.
            if (!done)
            {
                resetCouponLabel();
                if (couponRequest != null)
                    couponRequest.setCoupon((String)null);
            }
        }
    }

    @Override
    public final boolean canNavigate(boolean state, String navigationId, Module sender)
    {
        return true;
    }

    @Override
    public final void initialize()
    {
        //Parse common properties
        setBackgroundDrawable(getModuleData().getDrawable("Background", 0xFFF0F0F0));
        setOnClickListener(new CouponClickListener(this));

        //Init label
        resetCouponLabel();

        couponRequest = null;
    }

    @Override
    public final void onClose()
    {
        couponRequest = null;
    }

    /**
     * Returns without doing anything while a dialog is already open.
     */
    final void requestCoupon()
    {
        if (couponRequest == null)
        {
            //Show the coupon dialog
            couponRequest = new RedeemCouponDialog();
            couponRequest.coupon = couponCode;
            couponRequest.listener = this;

            ModuleManager.getInstance();
            ModuleManager.presentOnCurrentActivity(couponRequest);
        }
    }

    /**
     * Uses the "TextWithCoupon" colour and prefixes the optional "TextWithCouponPrefix" text with
     * one space; for example, "Coupon:" and "SAVE10" give "Coupon: SAVE10".
     */
    void setCouponUI(String coupon)
    {
        //Get text prefix
        String couponFormat = ValueConverter.toText(getModuleData().conf.get("TextWithCouponPrefix"));

        //Display existing coupon
        couponCode = coupon;
        couponLabel.setItemTextColor(getModuleData().getColor("TextWithCoupon", 0xFF000000));
        if (couponFormat == null)
            couponLabel.setLabel(coupon);
        else
            couponLabel.setLabel(String.format("%s %s", couponFormat, coupon));
    }
}
