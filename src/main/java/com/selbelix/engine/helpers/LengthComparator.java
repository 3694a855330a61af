package com.selbelix.engine.helpers;

import java.util.Comparator;

public final class LengthComparator implements Comparator {

    /**
     * Orders strings by length, and strings of equal length by their text, so that only equal
     * strings compare as equal.
     */
    public final int compare(Object obj, Object obj1) {
        String s = (String) obj;
        String s1 = (String) obj1;
        return s.length() != s1.length() ? s.length() - s1.length() : s.compareTo(s1);
    }

    final MaskTriggers owner;

    public LengthComparator(MaskTriggers owner) {
        this.owner = owner;
    }

}
