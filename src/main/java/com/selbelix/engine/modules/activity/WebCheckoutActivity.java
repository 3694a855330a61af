/*
 * Runs one web step of checkout as a container of child modules. An "Order" message reads the cart
 * entry named by getMethodKey and its ModuleParameters, installs URL triggers for cancel, complete
 * and redirect, sends the start Url to the children and logs an analytics event. Later "Url" or
 * "UrlEvent" messages are matched against those triggers. A match dismisses the step, posts the
 * URL's query upward as an OrderUpdate under getDetailsKey, or rebuilds a redirect URL for the
 * children. Dictionary, FormUpdate and OrderUpdate messages are relayed to the parent module
 * unless they came from it. Subclasses supply the two keys.
 */
package com.selbelix.engine.modules.activity;

import android.os.Bundle;
import android.view.View;

import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.MaskTriggers;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.QueryStringCodec;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.helpers.ValueHolder;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.HashMap;
import java.util.Locale;

public class WebCheckoutActivity extends VerticalContainerActivity {

    /**
     * Maps the redirect mask to its base URL; it holds at most one entry, because only one
     * RedirectTrigger is read per Order. Both fields are null until an Order carries
     * ModuleParameters, so earlier Url messages are ignored, and each such Order replaces them.
     */
    protected HashMap redirectUrls;
    protected MaskTriggers triggers;
    
    /**
     * Names the cart key for the step's details. This base version returns an empty string and
     * shows an error notice when the module is exactly this class.
     */
    protected String getDetailsKey() {
        if( getClass().equals(WebCheckoutActivity.class ) ) {
            NotificationHelper.showIfEnabled( String.format(Locale.US, 
                "WebCheckoutActivity modules should not be used directly.\n\nChange module #%s to a different kind", 
                getModuleData().id.toString()),
                "Error");
        }
        return "";
    }
    
    /**
     * Names the cart entry whose ModuleParameters configure the triggers; the base version behaves
     * like getDetailsKey.
     */
    protected String getMethodKey() {
        if( getClass().equals(WebCheckoutActivity.class ) ) {
            NotificationHelper.showIfEnabled( String.format(Locale.US, 
                    "WebCheckoutActivity modules should not be used directly.\n\nChange module #%s to a different kind", 
                    getModuleData().id.toString()),
                    "Error");
        }
        return "";
    }

    /**
     * Wraps the data as an Update CartAction whose Value maps the details key to the data. E.g.
     * for payment, {a=1} becomes Value {PaymentDetails={a=1}}. The update is dropped when the
     * parent reference is missing or already cleared.
     */
    final void sendDictionaryUpdate(HashMap data) {
        CartAction action = new CartAction();
        
        action.data.put("Type", "Update");
        HashMap dataObj = new HashMap();
        dataObj.put(getDetailsKey(), data);
        action.data.put("Value", dataObj);
        
        if( getModuleData().parentRef != null && getModuleData().parentRef.get() != null ) {
            ModuleManager.getInstance().deliverMessage("OrderUpdate", action, this, getModuleData().parentRef.get());
        }
    }
    
    @Override
    public final void dispatchMessage(String name, Object value, Module sourceModule) {
        // URL messages are consumed here and never reach the container's forwarding; only a
        // Redirect match sends a URL on to the children.
        if (name.equals("Url") || name.equals("UrlEvent")) {
            String url = (String)value;
            
            if (triggers != null && url != null) {
                ValueHolder triggerValue = new ValueHolder(null);
                // Returns the matching trigger's name and puts the matched mask into triggerValue,
                // which the Redirect case uses to find its base URL.
                String trigger = triggers.getBestMatch(url, triggerValue);
                
                if (trigger != null) {
                    if (trigger.equals("Cancel")) {
                        final NavigationController controller = navigationController;
                        if (controller != null) {
                            controller.dismiss(this, false);
                            controller.setDismissable(true);
                        }
                    } else if (trigger.equals("Complete")) {
                        // The completing URL's query is parsed into a map and sent upward; the
                        // step is not dismissed here.
                        HashMap data = QueryStringCodec.parseQuery(QueryStringCodec.getQuery(url));
                        
                        sendDictionaryUpdate(data);
                    } else if (trigger.equals("Redirect")) {
                        String matchedMask = (String)triggerValue.value;
                        
                        if (redirectUrls != null && matchedMask != null) {
                            String baseUrl = (String)redirectUrls.get(matchedMask);
                            
                            if (baseUrl != null) {
                                HashMap parametersMap = new HashMap();
                                // The base URL's query parameters are read first; incoming ones
                                // are added only for keys not yet present, so base values win.
                                // E.g. base sku=1 and incoming sku=9&ref=7 give sku=1 and ref=7.
                                // Pieces without exactly one "=" are skipped, while the -1 limit
                                // keeps empty values, so "a=" is kept as an empty string.
                                String[] parameters = QueryStringCodec.getQuery(baseUrl).split("&");
                                
                                for (String parameter : parameters) {
                                    String[] keyValue = parameter.split("=", -1);
                                    
                                    if (keyValue != null && keyValue.length == 2) {
                                        String key = keyValue[0];
                                        String paramValue = keyValue[1];
                                        
                                        parametersMap.put(key, paramValue);
                                    }
                                }
                                
                                parameters = QueryStringCodec.getQuery(url).split("&");
                                for (String parameter : parameters) {
                                    String[] keyValue = parameter.split("=", -1);
                                    
                                    if (keyValue != null && keyValue.length == 2) {
                                        String key = keyValue[0];
                                        String paramValue = keyValue[1];
                                        
                                        // Don't overwrite SKU params
                                        if (parametersMap.get(key) == null) {
                                            parametersMap.put(key, paramValue);
                                        }
                                    }
                                }
                                
                                // The result is the text before the base URL's first "?", then
                                // "?", then each pair as key=value& in HashMap iteration order,
                                // which is unspecified, leaving a trailing "&"; e.g.
                                // base?sku=1&ref=7&.
                                String[] urlParts = baseUrl.split("\\?");
                                String finalQuery;
                                if (urlParts.length == 0) {
                                    finalQuery = "";
                                } else {
                                    StringBuilder queryStringBuilder = new StringBuilder(urlParts[0]);
                                    queryStringBuilder.append("?");
                                    for (Object keyObj : parametersMap.keySet()) {
                                        String key = (String)keyObj;
                                        Object paramValue = parametersMap.get(key);
                                        queryStringBuilder.append(String.format(Locale.US, "%s=%s&", key, paramValue));
                                    }
                                    
                                    finalQuery = queryStringBuilder.toString();
                                }
                                
                                dispatchToChildren("Url", finalQuery);
                            }
                        }
                    }
                }
            }
        } else {
            // Other messages first get the container handling (forwarding, Close), then the
            // checkout cases below.
            super.dispatchMessage(name, value, sourceModule);
            if (name.equals("Order")) {
                Cart cart = (Cart)value;
                
                // Nothing happens when the cart has no map under the method key.
                HashMap method = ValueConverter.toMap(cart.data.get(getMethodKey()));
                if (method != null) {
                    HashMap moduleParams = ValueConverter.toMap(method.get("ModuleParameters"));
                    // A ModuleParameters value that doesn't convert to a map shows a warning
                    // instead, and any earlier triggers stay in place.
                    if (moduleParams != null && moduleParams instanceof HashMap) {
                        triggers = new MaskTriggers();
                        redirectUrls = new HashMap();
                        
                        String cancelTrigger = (String)moduleParams.get("CancelTrigger");
                        if (cancelTrigger != null) {
                            triggers.addTrigger(cancelTrigger, "Cancel");
                        }
                        
                        String completeTrigger = (String)moduleParams.get("CompleteTrigger");
                        if (completeTrigger != null) {
                            triggers.addTrigger(completeTrigger, "Complete");
                        }
                        
                        HashMap redirectTrigger = ValueConverter.toMap(moduleParams.get("RedirectTrigger"));
                        if (redirectTrigger != null) {
                            String mask = ValueConverter.toText(redirectTrigger.get("Trigger"));
                            String url = ValueConverter.toText(redirectTrigger.get("Redirect"));
                            
                            if (mask != null && url != null) {
                                triggers.addTrigger(mask, "Redirect");
                                redirectUrls.put(mask, url);
                            }
                        }
                        
                        // The start URL is sent only after the triggers are installed, so the
                        // first pages the children report can already be matched.
                        String url = ValueConverter.toText(moduleParams.get("Url"));
                        if (url != null) {
                            dispatchToChildren("Url", url);
                        }
                        // The event records the order id, status, total and this module's name,
                        // each passed through StringUtils.sanitize.
                        Analytics.getInstance().logEvent("checkoutWebStep", String.format(Locale.US, "orderid=%s&status=%s&total=%s&title=%s&", StringUtils.sanitize(ValueConverter.toText(cart.data.get("Id"))), StringUtils.sanitize(ValueConverter.toText(cart.data.get("Status"))), StringUtils.sanitize(ValueConverter.toText(cart.data.get("TotalPrice"))), StringUtils.sanitize(getName())));
                    } else {
                        NotificationHelper.showIfEnabled("ModuleParameters received from server are empty, check your server configuration.", "Warning");
                    }
                }
            } else if(name.equals("Dictionary")) {
                HashMap dictionary = ValueConverter.toMap( value );
                // A dictionary is posted upward unless it came from the parent, which avoids
                // echoing it back; with no parent reference, sendDictionaryUpdate drops it.
                if(sourceModule == null || getModuleData().parentRef == null || sourceModule != getModuleData().parentRef.get()) {
                    sendDictionaryUpdate(dictionary);
                }
            } else if (name.equals("FormUpdate")) {
                // FormUpdate and OrderUpdate are relayed to the parent unchanged, except when the
                // parent sent them.
                if( getModuleData().parentRef != null && getModuleData().parentRef.get() != null && getModuleData().parentRef.get() != sourceModule ) {
                    ModuleManager.getInstance().deliverMessage(name, value, this, getModuleData().parentRef.get());
                }
            } else if (name.equals("OrderUpdate")) {
                // Dispatch it again to our owner
                if( getModuleData().parentRef != null && getModuleData().parentRef.get() != null && getModuleData().parentRef.get() != sourceModule ) {
                    ModuleManager.getInstance().deliverMessage(name, value, this, getModuleData().parentRef.get());
                }
            }
       }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The done menu is installed after the base class has built the child regions.
        WebCheckoutDoneMenu menu = new WebCheckoutDoneMenu(this);
        lifecycle.setMenu(menu);
    }
    
}
