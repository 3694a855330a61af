package com.selbelix.engine.helpers;

import java.util.Comparator;

public final class LengthComparator implements Comparator {

    /**
     * Orders strings by length alone, so strings of equal length compare as equal.
     */
    public final int compare(Object obj, Object obj1) {
        String s = (String) obj;
        String s1 = (String) obj1;
        return s.length() - s1.length();
    }

    final MaskTriggers owner;

    public LengthComparator(MaskTriggers owner) {
        this.owner = owner;
    }

}
