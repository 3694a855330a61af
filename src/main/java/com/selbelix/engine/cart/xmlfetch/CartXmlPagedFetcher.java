/*
 * Parses one page of a paged listing. Each item element after the Result block is built into a map
 * and passed to onPage as soon as it closes. PageNumber, ElementsPerPage, TotalPages and
 * TotalElements found outside items are read as integers. finish turns these counters into
 * maxItems, attempts and hasMore.
 */
package com.selbelix.engine.cart.xmlfetch;

import com.selbelix.engine.cart.CartException;
import com.selbelix.engine.helpers.NotificationHelper;

import java.util.HashMap;

public class CartXmlPagedFetcher extends CartXmlFetcher {

    protected XmlObjectBuilder pageBuilder;
    /**
     * -1 marks a counter that is absent from the reply; itemCount counts item start tags.
     */
    protected int itemCount, pageNumber, elementsPerPage, totalPages, totalElements;

    protected void onPage(HashMap hashMap) {
        if (this.getClass().equals(CartXmlPagedFetcher.class)) {
            NotificationHelper.showIfEnabled("Object is of abstract base class CartAPIXMLCartPagedListFetcher", "Error");
        }
    }

    @Override
    public final void start() {
        this.itemCount = 0;
        this.pageNumber = -1;
        this.elementsPerPage = -1;
        this.totalPages = -1;
        this.totalElements = -1;
        this.pageBuilder = null;
        super.start();
    }

    @Override
    protected final void onStartTag(String tag) {
        if (!this.handleResultTag(tag)) {
            if (this.pageBuilder != null) {
                this.pageBuilder.pushTag(tag);
            }
            else if (tag.equals(this.getItemTag())) {
                this.itemCount++;
                this.pageBuilder = new XmlObjectBuilder();
            }
            // Capture restarts on every start tag outside the Result block, including the item tag
            // and the paging tags, so their text is ready when they close.
            this.beginTextCapture();
        }
    }

    @Override
    protected final void onEndTag(String tag) throws CartException {
        if (!this.parseResponse()) {
            this.endTextCapture();
            if (this.pageBuilder != null) {
                if (this.pageBuilder.endElement(this.getText())) {
                    this.onPage(this.pageBuilder.currentMap());
                    this.pageBuilder = null;
                }
            }
            else {
                // Text that is not an integer leaves the counter at -1 or at its earlier value.
                try {
                    if (tag.equals("PageNumber")) {
                        this.pageNumber = Integer.valueOf(this.getText());
                    } else if (tag.equals("ElementsPerPage")) {
                        this.elementsPerPage = Integer.valueOf(this.getText());
                    } else if (tag.equals("TotalPages")) {
                        this.totalPages = Integer.valueOf(this.getText());
                    } else if (tag.equals("TotalElements")) {
                        this.totalElements = Integer.valueOf(this.getText());
                    }
                }
                catch (NumberFormatException e) {

                }
            }
        }
    }

    @Override
    public final void finish() {
        // When present, ElementsPerPage replaces maxItems and PageNumber replaces attempts. For
        // example, page 2 with 20 per page sets attempts to 2 and maxItems to 20.
        if (this.elementsPerPage != -1) {
            this.maxItems = elementsPerPage;
        }
        if (this.pageNumber != -1) {
            this.attempts = pageNumber;
        }
        // When TotalPages is known, hasMore is true only while attempts (the page) is below it. For
        // example, page 2 of 3 gives true and page 3 of 3 gives false. Without TotalPages, a page
        // with fewer items than maxItems sets hasMore to false; for example, 12 items against 20
        // gives false.
        if (totalPages != -1) {
            if (attempts >= totalPages) {
                hasMore = false;
            }
            else {
                hasMore = true;
            }
        }
        else if (itemCount < maxItems) {
            hasMore = false;
        }
        else {
            hasMore = true;
        }
        super.finish();
    }

    protected String getItemTag() {
        if (this.getClass().equals(CartXmlPagedFetcher.class)) {
            NotificationHelper.showIfEnabled("Object is of abstract base class CartAPIXMLCartPagedListFetcher", "Error");
        }
        return "";
    }


}
