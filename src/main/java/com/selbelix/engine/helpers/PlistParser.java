/*
 * Builds a tree of HashMap, ArrayList, String, Integer and Float values from property-list XML in
 * one XmlPullParser pass. Open dict and array containers sit on a stack. Each new value is
 * attached to the top container, under the current key when that container is a dict, and the
 * first value read while the stack is empty becomes the root. End tags of dict and array pop the
 * stack. true and false become Integer 1 and 0. Any exception ends parsing, and the partial tree
 * built so far is kept.
 */
package com.selbelix.engine.helpers;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

final class PlistParser {

    /**
     * Parsing happens in the constructor. getRoot then returns the tree, or null if no value was
     * read.
     */
    public PlistParser(InputStream stream) {
        root = null;
        parse(stream);
    }

    private void parse(InputStream stream) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            // A null encoding lets the parser detect it from the input.
            parser.setInput(stream, null);
            int eventType = parser.getEventType();
            Stack stack = new Stack();
            String key = null;
            do {
                if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
                String tagName;
                Object obj;

                switch (eventType) {
                default:
                    break;

                case XmlPullParser.START_TAG: {
                    obj = null;
                    tagName = parser.getName();
                    // nextText reads a scalar element through its end tag, so those end tags never
                    // reach the END_TAG case. A key stays set until the next key element.
                    if (tagName.equalsIgnoreCase("dict"))
                        obj = new HashMap();
                    else if (tagName.equalsIgnoreCase("array"))
                        obj = new ArrayList();
                    else if (tagName.equalsIgnoreCase("integer"))
                        obj = Integer.valueOf(parser.nextText());
                    else if (tagName.equalsIgnoreCase("real"))
                        obj = Float.valueOf(parser.nextText());
                    else if (tagName.equalsIgnoreCase("string"))
                        obj = parser.nextText();
                    else if (tagName.equalsIgnoreCase("key"))
                        key = parser.nextText();
                    else if (tagName.equalsIgnoreCase("true"))
                        obj = Integer.valueOf(1);
                    else if (tagName.equalsIgnoreCase("false"))
                        obj = Integer.valueOf(0);

                    // attach the new value to the enclosing dict or array
                    if (obj != null)
                        if (stack.isEmpty())
                            root = obj;
                        else {
                            // Inside a dict, a value that arrives before any key element is
                            // dropped.
                            Object parent = stack.peek();
                            if (HashMap.class.isInstance(parent)) {
                                if (key != null)
                                    ((HashMap) parent).put(key, obj);
                            } else if (ArrayList.class.isInstance(parent))
                                ((ArrayList) parent).add(obj);
                        }
                    // Containers are pushed after being attached, so later values nest inside
                    // them.
                    if (HashMap.class.isInstance(obj)
                            || ArrayList.class.isInstance(obj))
                        stack.push(obj);
                    break;
                }

                case XmlPullParser.END_TAG: {
                    tagName = parser.getName();
                    // End tags of other elements are ignored. The empty check stops an unmatched
                    // close tag from popping an empty stack.
                    if (!tagName.equalsIgnoreCase("dict")
                            && !tagName.equalsIgnoreCase("array") || stack.empty())
                        break;
                    stack.pop();
                    break;

                }

                }

                eventType = parser.next();

            } while (true);
        } catch (Exception e) {
            // A malformed number, for example <integer>1.5</integer>, ends parsing here.
            e.printStackTrace();
        }

    }

    public final Object getRoot() {
        return root;
    }

    protected Object root;
}
