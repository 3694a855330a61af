/*
 * Carries out "bridge:" URLs for a module. handleBridgeUrl parses the URL, picks an action by
 * host, and passes the path segments and raw query to one of three helpers. The first sends a
 * value to the receiver's parent, the second opens an Activity module named in the receiver's
 * conf, and the third messages a module named in the conf. createValue builds each message value
 * from the query, with the type taken from a path segment.
 */
package com.selbelix.engine.modules;

import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.QueryStringCodec;
import com.selbelix.engine.helpers.ValueConverter;

import java.net.URI;
import java.util.HashMap;

public final class BridgeUrlHandler {
	
	/**
	 * Maps a type name to a value built from the query. The four model types and Dictionary get
	 * the parsed query map, Action and Url get the decoded text, and any other name gives null.
	 */
	private static Object createValue(String valueType, String userValue) {
		if (valueType.equals("FormUpdate")) {
			return new CartAction(QueryStringCodec.parseQuery(userValue));
		}
		if (valueType.equals("Filter")) {
			return new FieldEntry(QueryStringCodec.parseQuery(userValue));
		}
		if (valueType.equals("OrderItem")) {
			return new CartItem(QueryStringCodec.parseQuery(userValue));
		}
		if (valueType.equals("Item")) {
			return new ProductState(QueryStringCodec.parseQuery(userValue));
		}
		if (valueType.equals("Dictionary")) {
			return QueryStringCodec.parseQuery(userValue);
		}
		if (valueType.equals("Action") || valueType.equals("Url")) {
			return StringUtils.urlDecode(userValue);
		}
		return null;
	}

	private static void sendToParent(String[] path, String query, Module receiver) {
		if (path == null || path.length < 2 || receiver.getModuleData().parentRef == null || receiver.getModuleData().parentRef.get() == null) {
			return;
		}
		String name = path[1];
		Object value = createValue(name, query);
        Module parent = receiver.getModuleData().parentRef.get();
		ModuleManager.deliverMessage(name, value, receiver, parent);
	}
	
	/**
	 * Returns false for a scheme other than bridge or for any exception while parsing or handling,
	 * such as a URL with no scheme or host. Otherwise it returns true, even when the host matches
	 * none of the three actions.
	 */
	public static boolean handleBridgeUrl(String urlString, Module receiver) {
		try {
			URI url = new URI(urlString);
			if (!url.getScheme().equals("bridge")) {
				return false;
			}
			String host = url.getHost();
			String path[] = url.getPath().split("/");
			// Kept raw here: parseQuery decodes each value after splitting, and createValue decodes
			// the Action and Url values.
			String query = url.getRawQuery();
	
			if (host.equals("SendMessageToParent")) {
				sendToParent(path, query, receiver);
			}
			else if (host.equals("DisplayActivityModuleByConf")) {
				displayActivity(path, query, receiver);
			}
			else if (host.equals("SendMessageToModuleByConf")) {
				sendToModule(path, query, receiver);
			}
		}
		catch(Exception ex) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static void displayActivity(String[] path, String query, Module receiver) {
		if (path == null || path.length < 2) {
			return;
		}
		String name = path[1];
		Integer moduleId = ValueConverter.toInteger(receiver.getModuleData().conf.get(name));
		if (moduleId == null) {
			return;
		}
		HashMap<String, Object> values = QueryStringCodec.parseQuery(query);
		String title = ValueConverter.toText(values.get("Title"));
		ModuleManager.getInstance().connectModule(moduleId, receiver, title);
	}
	
	/**
	 * Needs two segments: the conf key holding the target id, and the message type, which is also
	 * the message name. A conf id of -1 targets the receiver's parent through resolveTarget.
	 */
	private static void sendToModule(String[] path, String query, Module receiver) {
		if (path == null || path.length < 3) {
			return;
		}
		String name = path[1];
		Integer moduleId = ValueConverter.toInteger(receiver.getModuleData().conf.get(name));
		if (moduleId == null) {
			return;
		}
		Module target = ModuleManager.getInstance().resolveTarget(moduleId, receiver);
		String valueType = path[2];
		Object value = createValue(valueType, query);
		ModuleManager.deliverMessage(valueType, value, receiver, target);
	}
}
