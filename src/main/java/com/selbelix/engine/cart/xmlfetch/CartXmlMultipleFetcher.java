/*
 * Parses a reply that holds many items in one response, using the shared base loop for everything
 * outside the items. The collected maps stay in parsedItems until finish hands them over through
 * initItems.
 */
package com.selbelix.engine.cart.xmlfetch;

import com.selbelix.engine.cart.CartException;
import com.selbelix.engine.helpers.NotificationHelper;

import java.util.ArrayList;

/**
 * Collects every element named by getItemTag that follows the Result block into parsedItems, one map
 * per element.
 */
public class CartXmlMultipleFetcher extends CartXmlFetcher {
    protected XmlObjectBuilder itemBuilder;
    protected ArrayList parsedItems;

    public CartXmlMultipleFetcher() {
        super();
        this.batchSize = -1;
    }

    @Override
    public final void start() {
        // A new list is made on each start, so items from an earlier fetch never carry over.
        this.parsedItems = new ArrayList();
        this.itemBuilder = null;
        super.start();
    }

    @Override
    protected final void onStartTag(String tag) {
        // The item tag itself is not pushed, so its child elements go straight into the item's
        // root map; tags outside any item are ignored.
        if (!this.handleResultTag(tag)) {
            if (this.itemBuilder != null) {
                this.itemBuilder.pushTag(tag);
                this.beginTextCapture();
            }
            else if (tag.equals(this.getItemTag())) {
                this.itemBuilder = new XmlObjectBuilder();
            }
        }
    }

    @Override
    protected final void onEndTag(String tag) throws CartException {
        if (!this.parseResponse()) {
            if (this.itemBuilder != null) {
                this.endTextCapture();
                // endElement returns true only on the item's own end tag, when its root map is
                // complete. That map is then added and the builder cleared, so the next item tag
                // starts a new one.
                if (this.itemBuilder.endElement(this.getText())) {
                    this.parsedItems.add(this.itemBuilder.currentMap());
                    this.itemBuilder = null;
                }
            }
        }
    }

    @Override
    public final void finish() {
        // initItems runs before super.finish, with parsedItems holding every parsed item.
        hasMore = false;
        initItems();
        super.finish();
    }

    protected String getItemTag() {
        if (this.getClass().equals(CartXmlMultipleFetcher.class)) {
            NotificationHelper.showIfEnabled("Object is of abstract base class CartAPIXMLCartMultipleFetcher", "Error");
        }
        return "";
    }

    protected void initItems() {
        if (this.getClass().equals(CartXmlMultipleFetcher.class)) {
            NotificationHelper.showIfEnabled("Object is of abstract base class CartAPIXMLCartMultipleFetcher", "Error");
        }
    }


}
