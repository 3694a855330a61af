/*
 * Represents one cart line whose "Combination" map lists chosen variations, each an axis "Id" with
 * a "ValueId". setVariation writes those choices; findOverride turns them into an axis-to-value
 * map and tests it with matchesVariation against each "Combination" entry of a ProductState to
 * pick that entry's "Override" map. The public state field sits outside the data map, so merges
 * and copies of data do not carry it.
 */
package com.selbelix.engine.cart.model;

import com.selbelix.engine.helpers.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class CartItem extends DataMap {
    // not loaded from/saved to the data dict
    public ProductState state;

    public CartItem() {
        this.state = null;
    }

    public CartItem(HashMap<String, Object> map) {
        super(map);
        this.state = null;
    }

    /**
     * True when the value actual holds for desired's axis Id is one of desired's ValueId strings;
     * e.g. actual {Color: Red} against {Id: Color, ValueId: [Red, Blue]} gives true. A lone
     * ValueId string is wrapped into a list and written back into desired.
     */
    private static boolean matchesVariation(HashMap<String, Object> actual,
                                            HashMap<String, Object> desired) {
        String desiredId = (String) desired.get("Id");
        if (desiredId == null)
            return false;
        String actualValueId = (String) (actual.get(desiredId));
        if (actualValueId == null)
            return false;
        ArrayList<Object> desiredValues = DataMap.getOrCreateList(desired, "ValueId", false);
        if (desiredValues == null)
            return false;
        Iterator<Object> dIt = desiredValues.iterator();
        while (dIt.hasNext()) {
            String desiredValueId = (String) dIt.next();
            if (actualValueId.equals(desiredValueId))
                return true;
        }
        return false;
    }

    /**
     * Copies only Id from initData; every other key is left out of the new item, whose state is
     * null.
     */
    public static CartItem create(HashMap<String, Object> initData) {
        CartItem newItem = new CartItem();
        String srcItemId = (String) initData.get("Id");
        if (srcItemId != null)
            newItem.data.put("Id", srcItemId);
        return newItem;
    }

    /**
     * Returns the Override map of the first product combination whose every variation matches this
     * item's axes; a combination with an empty Variation list matches any item, while one with no
     * Variation key is skipped. If that first match has a missing or non-map Override, null is
     * returned without trying later combinations. A missing Combination on the item or the product
     * also gives null.
     */
    public final HashMap<String, Object> findOverride(ProductState productState) {
        HashMap<String, Object> myCombination = ValueConverter.toMap(data.get("Combination"));
        if (myCombination == null)
            return null;
        HashMap<String, Object> myAxes = new HashMap<>();
        ArrayList<Object> myVariations = DataMap.getOrCreateList(myCombination, "Variation", false);
        if (myVariations != null) {
            Iterator<Object> vIt = myVariations.iterator();
            while (vIt.hasNext()) {
                HashMap<String, Object> myVariation = ValueConverter.toMap(vIt.next());
                if (myVariation == null)
                    continue;
                String myAxisId = (String) myVariation.get("Id");
                String myValueId = (String) myVariation.get("ValueId");
                if (myAxisId == null || myValueId == null)
                    continue;
                myAxes.put(myAxisId, myValueId);
            }
        }

        ArrayList<Object> stateOverrides = DataMap.getOrCreateList(productState.data, "Combination", false);
        if (stateOverrides != null) {
            Iterator<Object> coIt = stateOverrides.iterator();
            while (coIt.hasNext()) {
                HashMap<String, Object> stateOverridesHM = ValueConverter.toMap(coIt.next());
                if (stateOverridesHM == null)
                    continue;
                boolean match = true;
                ArrayList<Object> stateVariations = DataMap.getOrCreateList(stateOverridesHM, "Variation", false);
                if (stateVariations != null) {
                    Iterator<Object> soIt = stateVariations.iterator();
                    while (soIt.hasNext()) {
                        HashMap<String, Object> stateVariation = ValueConverter.toMap(soIt.next());
                        if (stateVariation == null)
                            continue;
                        if (!matchesVariation(myAxes, stateVariation)) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        Object stateOverrideData = stateOverridesHM.get("Override");
                        return ((stateOverrideData == null) || !(stateOverrideData instanceof HashMap)) ? null : ValueConverter.toMap(stateOverrideData);
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Updates the first variation whose Id equals targetId, or appends a new one. The Combination
     * map and Variation list are created first when absent, so this works on a fresh item.
     */
    public final void setVariation(String targetId, String valueId) {
        // get/create the Combination map
        HashMap<String, Object> combination = ValueConverter.toMap(data.get("Combination"));
        if (combination == null) {
            combination = new HashMap<>();
            data.put("Combination", combination);
        }
        // get/create the list of Variations
        ArrayList<Object> variations = DataMap.getOrCreateList(combination, "Variation", true);
        // find the desired variation
        HashMap<String, Object> targetVariation = null;
        Iterator<Object> vIt = variations.iterator();
        while (vIt.hasNext()) {
            Object obj = vIt.next();
            HashMap<String, Object> variation = ValueConverter.toMap(obj);
            if (variation == null)
                continue;
            String variationId = (String) variation.get("Id");
            if (variationId == null)
                continue;
            if (variationId.equals(targetId)) {
                targetVariation = variation;
                break;
            }
        }
        // did we find it?
        if (targetVariation != null) {
            // yes - just set the variation
            targetVariation.remove("ValueId");
            targetVariation.put("ValueId", valueId);
        } else {
            // no - create and add the variation
            HashMap<String, Object> newVariation = new HashMap<String, Object>();
            newVariation.put("Id", targetId);
            newVariation.put("ValueId", valueId);
            variations.add(newVariation);
        }
    }
}
