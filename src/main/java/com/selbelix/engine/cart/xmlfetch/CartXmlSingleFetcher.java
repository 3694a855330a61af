/*
 * Parses a reply that carries one object. After the Result block, the element named by getItemTag
 * is built into a map and passed to onSingle when it is complete, and finish then reports no more
 * data.
 */
package com.selbelix.engine.cart.xmlfetch;

import com.selbelix.engine.cart.CartException;
import com.selbelix.engine.helpers.NotificationHelper;

import java.util.HashMap;

public class CartXmlSingleFetcher extends CartXmlFetcher {

    protected XmlObjectBuilder itemBuilder;

    @Override
    public final void start() {
        itemBuilder = null;
        super.start();
    }

    @Override
    protected final void onStartTag(String tag) {
        if (!this.handleResultTag(tag)) {
            if (this.itemBuilder != null) {
                this.itemBuilder.pushTag(tag);
                this.beginTextCapture();
            }
            else if ((this.getItemTag() == null) || (tag.equals(this.getItemTag()))) {
                this.itemBuilder = new XmlObjectBuilder();
                if (this.getItemTag() == null) {
                    this.itemBuilder.pushTag(tag);
                    this.beginTextCapture();
                }
            }
        }
    }

    protected void onSingle(HashMap hashMap) {
        if (this.getClass().equals(CartXmlSingleFetcher.class)) {
            NotificationHelper.showIfEnabled("Object is of abstract base class CartAPIXMLCartSingleFetcher", "Error");
        }
    }

    @Override
    protected final void onEndTag(String tag) throws CartException {
        if (!this.parseResponse()) {
            if (this.itemBuilder != null) {
                this.endTextCapture();
                if (this.itemBuilder.endElement(this.getText())) {
                    this.onSingle(this.itemBuilder.currentMap());
                    this.itemBuilder = null;
                }
            }
        }
    }

    @Override
    public final void finish() {
        // hasMore is always false after a single object.
        hasMore = false;
        super.finish();
    }

    protected String getItemTag() {
        if (this.getClass().equals(CartXmlSingleFetcher.class)) {
            NotificationHelper.showIfEnabled("Object is of abstract base class CartAPIXMLCartSingleFetcher", "Error");
        }
        return "";
    }
}
