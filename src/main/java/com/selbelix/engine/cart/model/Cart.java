/*
 * Holds a cart as a DataMap whose "OrderItem" list carries one map per line item, with Id, ItemId,
 * Quantity and Combination entries. Each method reads that list through getOrCreateList, so a
 * missing list is created and a lone value is wrapped into a list, even on read-only calls.
 */
package com.selbelix.engine.cart.model;

import com.selbelix.engine.helpers.QueryStringCodec;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class Cart extends DataMap {
    public Cart() {
    }

    public Cart(HashMap<String, Object> map) {
        super(map);
    }

    /**
     * The deep value is ignored: (byte) 0 only selects the DataMap constructor that deep-copies
     * the map, so later edits to the caller's map do not reach this cart.
     */
    public Cart(HashMap<String, Object> map, byte deep) {
        super(map, (byte) 0);
    }

    /**
     * Returns one more than the largest numeric Id among item maps, skipping Ids that fail to
     * parse: Ids "1", "3" and "x" give "4", and an empty list gives "1".
     */
    public final String nextItemId() {
        int maxId = 0;
        ArrayList<Object> records = DataMap.getOrCreateList(this.data, "OrderItem", true);
        Iterator<Object> it = records.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            HashMap<String, Object> map = ValueConverter.toMap(obj);
            if (map != null) {
                String idStr = (String) map.get("Id");
                if (idStr != null) {
                    try {
                        int thisId = Integer.valueOf(idStr);
                        if (thisId > maxId)
                            maxId = thisId;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return Integer.valueOf(maxId + 1).toString();
    }

    /**
     * Returns the live item map, not a copy. searchId compares Id; searchByVariation compares
     * ItemId and then Combination with valuesEqual, which treats a one-element list as its
     * element. With neither flag set, or the key absent on targetItem, the result is null.
     */
    public final HashMap<String, Object> findItem(CartItem targetItem,
                                                  boolean searchId, boolean searchByVariation) {
        if (targetItem == null) return null;
        String targetItemId = null;
        if (searchId)
            targetItemId = (String) targetItem.data.get("Id");
        if (searchByVariation)
            targetItemId = (String) targetItem.data.get("ItemId");
        if (targetItemId == null) return null;
        ArrayList<Object> records = DataMap.getOrCreateList(this.data, "OrderItem", true);
        Iterator<Object> it = records.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            HashMap<String, Object> orderItem = ValueConverter.toMap(obj);
            if (orderItem != null) {
                if (searchId) {
                    String orderItemId = (String) orderItem.get("Id");
                    if (orderItemId == null) continue;
                    if (!(orderItemId.equals(targetItemId))) continue;
                }

                if (searchByVariation) {
                    String orderItemId = (String) orderItem.get("ItemId");
                    if (orderItemId == null) continue;
                    if (!(orderItemId.equals(targetItemId))) continue;
                    if (!DataMap.valuesEqual(targetItem.data.get("Combination"), orderItem.get("Combination")))
                        continue;
                }

                // found
                return orderItem;
            }
        }
        return null;
    }

    /**
     * Only an "Update" action has effect. Each Value entry must be a String; it is URL-decoded
     * into rec, and updateData then overwrites each top-level key of rec with a deep copy, leaving
     * other keys alone.
     */
    public final void applyAction(CartAction cartAction) {
        if (cartAction != null) {
            String cartActionType = (String) cartAction.data.get("Type");
            HashMap<String, Object> cartActionValue = ValueConverter.toMap(cartAction.data.get("Value"));
            if (cartActionType != null) {
                if ((cartActionType.equals("Update"))) {
                    HashMap<String, Object> rec = new HashMap<>();
                    if (cartActionValue != null) {
                        Iterator<String> keyIt = cartActionValue.keySet().iterator();
                        while (keyIt.hasNext()) {
                            String key = keyIt.next();
                            String value = (String) cartActionValue.get(key);
                            QueryStringCodec.putValue(key, rec, StringUtils.urlDecode(value));
                        }
                    }
                    this.updateData(rec);
                }
            }
        }
    }


    /**
     * Sums Quantity times catalog Price in float, skipping entries that are not maps; any item
     * lacking ItemId, a catalog entry, or a numeric Quantity or Price makes the whole result null.
     * Example: 2 at 1.5 plus 1 at 4 gives 7.0; an empty cart gives 0.0.
     */
    public final Number calculateTotal(HashMap<String, ProductState> catalogItems) {
        float totalPrice = 0;
        ArrayList<Object> records = DataMap.getOrCreateList(this.data, "OrderItem", true);
        Iterator<Object> it = records.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            HashMap<String, Object> cartItem = ValueConverter.toMap(obj);
            if (cartItem == null)
                continue;
            String productId = (String) cartItem.get("ItemId");
            if (productId == null)
                return null;
            ProductState catalogItem = catalogItems.get(productId);
            if (catalogItem == null)
                return null;
            Number qty = ValueConverter.toNumber(cartItem.get("Quantity"));
            Number price = (qty == null) ? null : ValueConverter.toNumber(catalogItem.data.get("Price"));
            Number subTotal = (price == null) ? null : (price.floatValue() * qty.floatValue());
            if (subTotal == null)
                return null;
            totalPrice += subTotal.floatValue();
        }
        return totalPrice;
    }
}
