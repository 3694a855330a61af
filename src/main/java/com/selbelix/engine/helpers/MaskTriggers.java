/*
 * Maps trigger keys to mask strings and returns the masks for the first key that matches a value.
 * A key starting with "regex:" matches when its pattern is found anywhere in the value. "prefix:"
 * keys and plain keys match when the value starts with them. Because the map iterates the shortest
 * key first, counting the marker in its length, the shortest matching key wins.
 */
package com.selbelix.engine.helpers;

import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public final class MaskTriggers {

    /**
     * On a match, the key goes into the holder when one is given and its masks are returned;
     * otherwise null is returned. For example, with keys "12" and "prefix:1", the value "123"
     * matches "12" first.
     */
    public final String getBestMatch(String val,
            ValueHolder dataForValueCallback) {
        for (String key : (Set<String>) triggers.keySet()) {
            if (key == null || val == null
                    || (key.startsWith("regex:") ? !Pattern.compile(
                    key.substring(6)).matcher(val).find()
                    : !val.startsWith(
                            key.startsWith("prefix:") ? key.substring(7) : key)))
                continue;
            String
                    .format(
                            Locale.US,
                            "MaskTriggers getBestMatch found match %s with value %s and triggers: %s",
                            triggers.get(key), val, triggers.toString());
            if (dataForValueCallback != null)
                dataForValueCallback.value = key;
            return (String) triggers.get(key);
        }
        String.format(Locale.US,
                "MaskTriggers getBestMatch no match found! with value %s and triggers: %s",
                val, triggers.toString());

        return null;
    }

    public final void addTrigger(String key, String masks) {
        // Adding an existing key replaces its masks, since only equal strings compare as equal.
        triggers.put(key, masks);
    }

    /**
     * Keys are ordered by length, and keys of equal length by their text.
     */
    protected TreeMap triggers = new TreeMap(new LengthComparator(this));
}
