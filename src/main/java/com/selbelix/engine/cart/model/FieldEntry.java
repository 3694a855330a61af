/*
 * Holds one named field record keyed by its "Field" entry; upsertField maintains a list of them.
 */
package com.selbelix.engine.cart.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class FieldEntry extends DataMap {
    public FieldEntry() {
    }

    public FieldEntry(HashMap<String, Object> map) {
        super(map);
    }

    /**
     * Replaces the data of the first entry with the same Field by a deep copy, keeping that entry
     * object in the list; otherwise appends srcRecord itself, so later changes to it show in the
     * list. A srcRecord without Field changes nothing.
     */
    public static void upsertField(ArrayList<FieldEntry> items,
                                   FieldEntry srcRecord) {
        String fieldName = (String) srcRecord.data.get("Field");
        if (fieldName != null) {
            FieldEntry existing = null;
            Iterator<FieldEntry> iterator = items.iterator();
            while (iterator.hasNext()) {
                FieldEntry item = iterator.next();
                String otherFieldName = (String) item.data.get("Field");
                if (otherFieldName != null) {
                    if (otherFieldName.equals(fieldName)) {
                        existing = item;
                        break;
                    }
                }
            }
            if (existing != null)
                existing.replaceData(srcRecord.data);
            else
                items.add(srcRecord);
        }
    }
}
