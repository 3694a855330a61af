package com.selbelix.engine.cart.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Wraps a string-keyed map whose values are plain values, nested HashMaps or ArrayLists.
 */
public class DataMap {
    public HashMap<String, Object> data;

    public DataMap() {
        data = new HashMap<>();
    }

    /**
     * Keeps the caller's map itself rather than a copy, so changes on either side are shared.
     */
    public DataMap(HashMap<String, Object> input) {
        this.data = input;
    }

    /**
     * The byte value is ignored. It only selects this deep-copying constructor.
     */
    public DataMap(HashMap<String, Object> input, byte deep) {
        this.data = copyMap(input);
    }

    /**
     * Only HashMap and ArrayList values are copied. Any other value is shared by reference with
     * the input.
     */
    private static Object deepCopy(Object input) {
        Object output;
        if (input instanceof HashMap) {
            output = copyMap((HashMap) input);
        } else {
            if (input instanceof ArrayList) {
                ArrayList<Object> inputList = (ArrayList) input;
                ArrayList<Object> outputList = new ArrayList<>();
                for (int idx = 0; idx < inputList.size(); ++idx) {
                    outputList.add(deepCopy(inputList.get(idx)));
                }
                output = outputList;
            } else {
                output = input;
            }
        }
        return output;
    }

    /**
     * Normalizes a field to a list. A lone value is wrapped in a one-element list and written back
     * to map, even when createIfMissing is false. Null is returned only when the key is absent,
     * null or an empty string and createIfMissing is false.
     */
    public static ArrayList getOrCreateList(HashMap<String, Object> map, String key, boolean createIfMissing) {
        Object obj = map.get(key);
        ArrayList list;
        if (obj == null) {
            // missing
            if (createIfMissing) {
                list = new ArrayList();
                map.put(key, list);
            } else {
                list = null;
            }
        } else if (obj instanceof ArrayList) {
            list = (ArrayList) obj;
        } else if (obj instanceof String && ((String) obj).length() == 0) {
            // an empty string is treated like a missing value
            if (createIfMissing) {
                list = new ArrayList();
                map.put(key, list);
            } else {
                list = null;
            }
        } else {
            // generate a new list and populate it with the existing element
            list = new ArrayList();
            list.add(obj);
            map.put(key, list);
        }
        return list;
    }

    // merge the second set of values into the first set
    public static void mergeRecord(HashMap<String, Object> base, DataMap newData, boolean preserveExisting) {
        if (newData != null)
            mergeMaps(base, newData.data, false, preserveExisting);
    }

    // merge the second set of values into the first set
    public static void mergeMaps(HashMap<String, Object> base, HashMap<String, Object> newData, boolean keepExisting, boolean combineValues) {
        if (newData != null) {
            for (Object key : newData.keySet()) {
                // When keepExisting is true, keys already present in base keep their values.
                if (base.containsKey(key) && keepExisting)
                    continue;
                // Copying keeps base from sharing HashMaps or ArrayLists with newData.
                Object value = deepCopy(newData.get(key));
                if (!combineValues) {
                    base.put((String) key, value);
                } else {
                    Object existing = base.get(key);
                    // Only two maps are merged recursively. Lists and plain values replace the
                    // existing value whole.
                    if (existing instanceof HashMap && value instanceof HashMap) {
                        mergeMaps((HashMap) existing, (HashMap) value, keepExisting, combineValues);
                    } else {
                        base.put((String) key, value);
                    }
                }
            }
        }
    }


    /**
     * Structural equality for nested maps, lists and plain values. Two nulls are equal, and one
     * null is unequal to anything.
     */
    public static boolean valuesEqual(Object a, Object b) {

        if (a == b)
            // both are null or the same instance
            return true;
        if ((a == null) || (b == null))
            // one is null, the other is not
            return false;

        Object aActual = a,
                bActual = b;
        // if one is an array of 1, take the first element
        if ((a instanceof ArrayList) && (((ArrayList) a).size() == 1) && (!(b instanceof ArrayList)))
            aActual = ((ArrayList) a).get(0);
        if ((b instanceof ArrayList) && (((ArrayList) b).size() == 1) && (!(aActual instanceof ArrayList)))
            bActual = ((ArrayList) b).get(0);

        if (aActual instanceof HashMap) {
            // both maps?
            if (!(bActual instanceof HashMap))
                return false;
            HashMap<String,Object> aMap = (HashMap) aActual;
            HashMap<String,Object> bMap = (HashMap) bActual;
            boolean mapsEqual = true;
            if (aMap == bMap) {
                // both are the same instance
            } else if ((aMap == null) || (bMap == null)) {
                // one is null, the other is not
                mapsEqual = false;
            } else if (aMap.size() != bMap.size()) {
                // each map has a different number of elements
                mapsEqual = false;
            } else {
                // walk the elements and make sure they match
                for (String key : aMap.keySet()) {
                    Object aField = aMap.get(key),
                           bField = bMap.get(key);
                    // A null value in b counts as missing, so {k: null} never equals {k: null}.
                    if (bField == null) {
                        // this element is missing
                        mapsEqual = false;
                        break;
                    }
                    if (!valuesEqual(aField, bField)) {
                        mapsEqual = false;
                        break;
                    }
                }
            }
            if (!mapsEqual)
                return false;
        } else if (aActual instanceof ArrayList) {
            // both lists?
            if (!(bActual instanceof ArrayList))
                return false;
            ArrayList<Object> aList = (ArrayList) aActual,
                              bList = (ArrayList) bActual;
            boolean listsEqual = true;
            if (aList == bList) {
                // both are the same instance
            } else if ((aList == null) || (bList == null)) {
                // one is null, the other is not
                listsEqual = false;
            } else if (aList.size() != bList.size()) {
                // each list has a different number of elements
                listsEqual = false;
            } else {
                // walk the elements and make sure they match
                for (int idx = 0; idx < aList.size(); ++idx) {
                    Object aElm = aList.get(idx),
                           bElm = bList.get(idx);
                    if (!valuesEqual(aElm, bElm)) {
                        listsEqual = false;
                        break;
                    }
                }
            }
            if (!listsEqual)
                return false;
        } else {
            // just a regular data type
            if (!aActual.equals(bActual))
                return false;
        }

        return true;
    }

    /**
     * Returns a new HashMap. Nested HashMaps and ArrayLists are copied, and other values are
     * shared.
     */
    public static HashMap<String, Object> copyMap(HashMap<String, Object> input) {
        HashMap<String, Object> output = new HashMap<>();
        Iterator<String> keyIt = input.keySet().iterator();
        while (keyIt.hasNext()) {
            String key = keyIt.next();
            output.put(key, deepCopy(input.get(key)));
        }
        return output;
    }

    /**
     * A null newData leaves this record unchanged.
     */
    public final void mergeFrom(DataMap newData, boolean preserveExisting) {
        mergeRecord(this.data, newData, preserveExisting);
    }

    /**
     * Null clears the current map in place, which also empties it for anyone sharing it. Otherwise
     * a copy replaces the map, and the old instance is left untouched.
     */
    public final void replaceData(HashMap<String, Object> newData) {
        if (newData == null)
            this.data.clear();
        else
            this.data = copyMap(newData);
    }

    /**
     * Every key in newData replaces the same key here, nested maps included. Null newData does
     * nothing.
     */
    public final void updateData(HashMap<String, Object> newData) {
        mergeMaps(this.data, newData, false, false);
    }
}
