/*
 * Turns a sequence of start tags, text and end tags into nested HashMaps. A tag stays pending
 * until a child start tag makes it a nested map or its end tag makes it a text value. endElement
 * reports when the element the builder was created for has closed.
 */
package com.selbelix.engine.cart.xmlfetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public final class XmlObjectBuilder {

    protected LinkedList stack;
    protected String pendingTag;

    public XmlObjectBuilder() {
        this.stack =  new LinkedList();
        stack.add(new HashMap());
        this.pendingTag = null;
    }

    /**
     * A repeated key becomes a list: two Item children give a list of both, and a third is
     * appended to it.
     */
    private void putValue(Object obj, String key) {
        HashMap map = (HashMap) this.stack.getLast();
        Object val = map.get(key);
        if (val == null) {
            map.put(key,obj);
        }
        else {
            if (val instanceof ArrayList) {
                ((ArrayList) val).add(obj);
            }
            else {
                ArrayList list = new ArrayList();
                list.add(val);
                list.add(obj);
                map.put(key, list);
            }
        }
    }

    public final HashMap currentMap() {
        return (HashMap) this.stack.getLast();
    }

    public final void pushTag(String tag) {
        if (pendingTag != null) {
            HashMap map = new HashMap();
            putValue(map, this.pendingTag);
            stack.add(map);
        }
        this.pendingTag = tag;
    }

    /**
     * For Result containing Locale containing Code x: closing Code stores x, closing Locale pops
     * its map, and closing Result finds only the root left and returns true, leaving
     * {Locale={Code=x}}.
     */
    public final boolean endElement(String text) {
        boolean done = false;
        if (pendingTag != null) {
            putValue(text, this.pendingTag);
        }
        else {
            if ((this.stack.size() == 1)) {
                done = true;
            }
            else {
                this.stack.removeLast();
            }
        }
        this.pendingTag = null;
        return done;
    }

}
