/*
 * Runs one HTTP GET against the cart API and walks the XML reply with a pull parser. Each start
 * tag, end tag and captured text event goes to hooks that subclasses override. The shared Result
 * block is gathered first by handleResultTag and parseResponse into resultMap, and only after it
 * closes do subclass tags get their own builders. Outcomes reach the handler as notifier tasks
 * posted in this order: start, an error if any exception was caught, end, and finish only on
 * success. Text between tags is kept only while beginTextCapture has set capturingText.
 */
package com.selbelix.engine.cart.xmlfetch;

import android.os.Looper;

import com.selbelix.engine.cart.CartException;
import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.ShippingRecord;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.ValueConverter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CartXmlFetcher extends CartFetcher {

    /**
     * Held only while fetch runs, so the cleanup at its end can disconnect it.
     */
    private HttpURLConnection connection;
    /**
     * Accumulates text events while capturing. beginTextCapture clears it, getText and
     * parseResponse read it, and each fetch creates it anew and sets it to null at the end.
     */
    protected StringBuilder textBuffer;
    /**
     * Kept so a parse error can log the URL; it is null outside fetch.
     */
    protected String requestUrl;

    /**
     * failed suppresses later posted items and the finish notice. Setting parseFinished ends the
     * parse loop before END_DOCUMENT.
     */
    protected boolean failed, parseFinished, capturingText;
    /**
     * Counts items passed to postResult and postList; the parse loop sets it back to 0 once it
     * reaches 30.
     */
    protected int batchCount;

    /**
     * Map of the Result block, null until that block closes; while it is null, handleResultTag
     * claims every start tag.
     */
    protected HashMap resultMap;
    /**
     * Builds the Result block. It is non-null from the Result start tag until that element closes,
     * and parseResponse claims every end tag in that span.
     */
    protected XmlObjectBuilder builder;

    @Override
    public void start() {
        // Clearing both makes the next fetch parse a fresh Result block before any subclass tags.
        this.resultMap = null;
        this.builder = null;
        this.failed = false;
        super.start();
    }

    /*
    Items are delivered on the UI thread: post them from the background fetch thread,
    or deliver them directly when already on the UI thread.
     */
    protected final void postResult(final Object data) {
        // After a failure the item is dropped, but batchCount below still counts it.
        if (!failed) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(new ResultNotifier(this, data));
            }
            else {
                addItem(data);
            }
        }
        this.batchCount++;
    }

    /**
     * Base hook that only warns, and only when the instance's class is exactly CartXmlFetcher, so
     * all tag handling comes from subclass overrides.
     */
    protected void onStartTag(String tag) {
       if (this.getClass().equals(CartXmlFetcher.class)) {
           NotificationHelper.showIfEnabled("Object is of abstract base class CartAPIXMLCartFetcher", "Error");
       }
    }

    /**
     * Follows the same delivery rule as postResult, but for a whole list; batchCount grows by the
     * list's size, so a 12-item list adds 12.
     */
    protected final void postList(ArrayList list) {
        if (!this.failed) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                this.handler.post(new ListNotifier(this, list));
            }
            else {
                this.addItems(list);
            }
        }
        this.batchCount += list.size();
    }

    protected void onEndTag(String tag) throws CartException {
        if (this.getClass().equals(CartXmlFetcher.class)) {
            NotificationHelper.showIfEnabled("Object is of abstract base class CartAPIXMLCartFetcher", "Error");
        }
    }

    @Override
    public final void stop() {
        // Blocks the caller until the fetch thread ends, so super.stop never runs while fetch is
        // still parsing. An interrupt during the wait is ignored and stopping goes on.
        if (worker != null) {
            if (worker.isAlive()) {
                try {
                    worker.join();
                }
                catch (InterruptedException e) {

                }
            }
        }
        super.stop();
    }

    /**
     * Returns true, consuming the tag, while resultMap is null. Tags before Result are ignored,
     * the Result tag creates the builder without being pushed, and tags nested inside it are
     * pushed with text capture restarted. Once resultMap is set it returns false and the subclass
     * handles the tag.
     */
    protected final boolean handleResultTag(String tag) {
        /*
        Handle the shared tags in the result
         */
        boolean handled = false;
        if (resultMap == null) {
            if (builder != null) {
                builder.pushTag(tag);
                beginTextCapture();
            }
            else if (tag.equals("Result")) {
                builder = new XmlObjectBuilder();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    protected final void fetch() {
        // Resets per-fetch state so a repeated fetch starts from an empty buffer and a zero count.
        parseFinished = false;
        textBuffer = new StringBuilder();
        batchCount = 0;
        /*
        Build the request URL
         */
        String apiUrl = (String) CartManager.getCartValue("APIUrl");
        // Parameters are appended straight after the request path, each ending in '&'. For
        // example, currency EUR, no language and session abc add X-CURRENCY=EUR&X-SESSION=abc&.
        StringBuilder urlString = new StringBuilder(apiUrl);
        urlString.append(getRequestPath());
        /*
        Append currency, language and session parameters to every API call
         */
        String currencyString = CartManager.getInstance().currencyCode;
        if (currencyString != null) {
            urlString.append("X-CURRENCY=");
            urlString.append(currencyString);
            urlString.append('&');
        }
        String languageString = CartManager.getInstance().languageCode;
        if (languageString != null) {
            urlString.append("X-LANGUAGE=");
            urlString.append(languageString);
            urlString.append('&');
        }
        String sessionString = CartManager.getInstance().sessionId;
        if (sessionString != null) {
            urlString.append("X-SESSION=");
            urlString.append(sessionString);
            urlString.append('&');
        }
        String theUrl = urlString.toString();
        requestUrl = theUrl;
        try {
            /*
            Create a new pull parser factory
             */
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName returns the local name without a prefix, which
            // the tag comparisons here and in subclasses rely on.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            InputStream stream;
            try {
                URL url = new URL(theUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Caching is turned off so each fetch reads a fresh reply.
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                stream = connection.getInputStream();
            } catch (IOException e) {
                // Shows a notice, then rethrows so the outer catch marks the fetch failed and
                // posts the error.
                NotificationHelper.showIfEnabled("Failure to create URL connection", "Error");
                throw e;
            }
            // Posted only once the input stream is open, so a connection failure yields error and
            // end notices but no start notice.
            handler.post(new StartNotifier(this));
            try {
                parser.setInput(stream, "UTF-8");
                int eventType = parser.getEventType();
                // Handles one event per pass. Events other than start tag, text and end tag are
                // skipped, and text is kept only while capturing is on.
                while (!parseFinished && eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name=parser.getName();
                        this.onStartTag(name);
                    }
                    else if (eventType == XmlPullParser.TEXT) {
                        String text = parser.getText();
                        if (capturingText) {
                            textBuffer.append(text);
                        }
                    }
                    else if (eventType == XmlPullParser.END_TAG) {
                        String name=parser.getName();
                        this.onEndTag(name);
                    }
                    eventType = parser.next();
                    /*
                    Reset the batch counter once it reaches 30 items.
                     */
                    if (batchCount >= 30) {
                        batchCount = 0;
                    }
                }
            }
            catch (XmlPullParserException e) {
                // Logs at most the first 1000 characters of the URL and drops its last character,
                // which is the trailing '&' when any parameter was added. A one-character URL logs
                // null.
                int length = requestUrl.length() - 1;
                if (length > 1000) {
                    length = 1000;
                }
                String url = length > 0 ? requestUrl.substring(0, length) : null;
                Analytics.getInstance().logEvent("xmlParseErrorUrl",url);
                // Thrown into the outer catch, which turns it into an error notice like any other
                // failure.
                throw new CartException("Cart API invalid XML response");
            }
            // Detaches the parser before the stream is closed; a failure to close is ignored.
            parser.setInput(null);
            try {
                stream.close();
            }
            catch (IOException e) {

            }
        }
        catch (final Exception error) {
            // Catches connection failures, parse failures and the CartException that parseResponse
            // raises for an unsuccessful Success flag alike.
            failed = true;
            handler.post(new ErrorNotifier(this, error));
        }
        // The end notice is posted on every path; the finish notice only when nothing failed.
        handler.post(new EndNotifier(this));
        if (!failed) {
            handler.post(new FinishNotifier(this));
        }
        // Cleanup runs whether or not the fetch failed, because every Exception is caught above.
        textBuffer = null;
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        requestUrl = null;
    }

    /**
     * Base hook that returns an empty path and warns only when the instance is exactly this class.
     */
    protected String getRequestPath() {
        if (this.getClass().equals(CartXmlFetcher.class)) {
            NotificationHelper.showIfEnabled("Object is of abstract base class CartAPIXMLCartFetcher", "Error");
        }
        return "";
    }

    /**
     * Returns true, consuming the end tag, while the Result builder is active. When the builder
     * reports that Result has closed, its root map becomes resultMap. A ShippingRecord is made
     * from the Locale entry only if result is still null. A Success value that
     * ValueConverter.parseBoolean reads as false raises the exception built from the whole map,
     * which fetch catches. Otherwise the builder is dropped so later end tags go to the subclass.
     */
    protected final boolean parseResponse() throws CartException {
        boolean handled = false;
        if (builder != null) {
            capturingText = false;
            if (builder.endElement(textBuffer.toString())) {
                resultMap = builder.currentMap();
                if (resultMap != null) {
                    HashMap localeData = ValueConverter.toMap(resultMap.get("Locale"));
                    if (localeData != null) {
                        if (this.result == null) {
                            result = new ShippingRecord(localeData);
                        }
                    }
                    if (!ValueConverter.parseBoolean((String) resultMap.get("Success"),true)) {
                        throw CartException.fromResponse(resultMap);
                    }
                }
                builder = null;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Clears the buffer so each captured value holds only the text since the latest start tag.
     */
    protected final void beginTextCapture() {
        textBuffer.setLength(0);
        capturingText = true;
    }

    protected final void endTextCapture() {
        capturingText = false;
    }

    protected final String getText() {
        return textBuffer.toString();
    }

}
