package com.selbelix.engine.helpers;

import com.selbelix.engine.cart.model.DataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class QueryStringCodec {

	/**
	 * Maps and lists recurse, extending the path with [key] or [index]; any other value becomes
	 * path=encoded&, so every pair, including the last, ends with &. {a:{b:1}} gives a[b]=1&.
	 */
	private static String flattenValue(Object value, String path) {
		String result = "";
		if (value instanceof HashMap) {
			result = flattenMap((HashMap)value, path);
		}
		else if (value instanceof ArrayList) {
			result = flattenList((ArrayList)value, path);
		}
		else {
			if (value instanceof DataMap) {
				result = flattenMap(((DataMap)value).data, path);
			}
			else {
				// A null value gives an empty one, as urlEncode makes of null: path=&.
				String encoded = StringUtils.urlEncode((value instanceof String || value == null) ? 
						(String)value : value.toString());
				result = path.concat(String.format(Locale.US, "=%s&", encoded));
			}
		}
		return result;
	}

	/**
	 * resolves path for data, creating missing intermediate nodes
	 * @param path bracketed path, e.g. a[b][c]
	 * @param data root map
	 * @param outData receives the container of the last node
	 * @param outLastNode receives the last node name
	 */
	private static void resolvePath(String path, HashMap data, ValueHolder outData, ValueHolder outLastNode) {
		Object current = data;
		// split drops trailing empty segments, so a[b][] resolves the same as a[b]; a[b][c] gives
		// the nodes a, b and c.
		String nodes[] = path.replace("]", "").split("\\[");
		final int pathLen = nodes.length - 1;
		for (int i = 0; i < nodes.length; i++) {
			String node = nodes[i];
			if (i == pathLen) { // store object before last as data
				outData.value = current;
				outLastNode.value = node;
			}
			else {
				// select next as hash or list
				String nextNode = nodes[i + 1];
				if (current instanceof HashMap) {
					Object newCurrent = ((HashMap)current).get(node);
					if (newCurrent != null) {
						current = newCurrent;
					}
					else {
						// An empty next segment, as in a[][x], makes the intermediate node a list
						// instead of a map.
						newCurrent = (nextNode.equals("")) ? new ArrayList():new HashMap();
						((HashMap)current).put(node, newCurrent);
						current = newCurrent;
					}
				}
				else if (current instanceof ArrayList) {
					// Inside a list, the index of an element that is a map or a list selects it; any
					// other segment appends a new container.
					Object newCurrent = null;
					try {
						newCurrent = ((ArrayList)current).get(Integer.valueOf(node));
					}
					catch (Exception e) {
					}
					if (!(newCurrent instanceof HashMap || newCurrent instanceof ArrayList)) {
						newCurrent = (nextNode.equals("")) ? new ArrayList():new HashMap();
						((ArrayList)current).add(newCurrent);
					}
					current = newCurrent;
				}
				else {
					// A path that goes on below a plain value resolves to no container, so putValue
					// skips it and getValue returns null.
					return;
				}
			}
		}
	}
	
	/**
	 * returns value from path
	 * @param path bracketed path
	 * @param data root map
	 * @return value as string, or null
	 */
	public static String getValue(String path, HashMap data) {
		// This resolves the path with the same code as putValue, so reading a missing path creates
		// its intermediate containers in data.
		ValueHolder outData = new ValueHolder(null);
		ValueHolder outLastNode = new ValueHolder(null);
		resolvePath(path, data, outData, outLastNode);

		String value = null;
		if (outData.value != null) {
			if (outData.value instanceof HashMap) {
				Object object = ((HashMap)outData.value).get(outLastNode.value);
				value = (object == null) ? null : object.toString();
			}
			else if (outData.value instanceof ArrayList) {
				try {
					ArrayList list = (ArrayList)outData.value;
					// List positions are decimal segments; a non-number or an out-of-range index
					// returns null.
					int index = Integer.valueOf((String)outLastNode.value);
					if (index >=0 && index <= list.size()) {
						Object object = list.get(index);
						value = (object == null) ? null : object.toString();
					}
				}
				catch (Exception e) {
				}
			}
		}
		return value;
	}

	/**
	 * handles value list
	 * @param localList list to flatten
	 * @param name key prefix
	 * @return flattened value
	 */
	public static String flattenList(ArrayList localList, String name) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < localList.size(); i++) {
			// A list [x, y] under the name tags gives tags[0]=x&tags[1]=y&.
			final String key = name.concat(String.format(Locale.US, "[%d]", i));
			Object elem = localList.get(i);
			result.append(flattenValue(elem, key));
		}
		return result.toString();
	}

	/**
	 * maps query to string
	 * @param query
	 * @return query encoded into a string
	 */
	public static String toQueryString(HashMap query) {
		return flattenMap(query, "");
	}

	/**
	 * handles map data
	 * @param localHash map to flatten
	 * @param name key prefix, may be null or empty
	 * @return flattened value
	 */
	public static String flattenMap(HashMap localHash, String name) {
		StringBuilder result = new StringBuilder();
		Iterator keys = localHash.keySet().iterator();
		while (keys.hasNext()) {
			final String key = (String) keys.next();
			// Top-level keys are used bare and nested keys become name[key]. Keys must be strings,
			// and HashMap order is unspecified, so pair order can vary.
			final String path = (name != null && !name.equals("")) ? 
					name.concat(String.format(Locale.US, "[%s]", key)) : key;

			Object value = localHash.get(key);
			result.append(flattenValue(value, path));
		}
		return result.toString();
	}

	/** 
	 * parses query into hashmap
	 * @param query query to be parsed
	 * @return parsed query
	 */
	public static HashMap parseQuery(String query) {
		HashMap result = new HashMap();
		if (query != null) {
			// get request parts
			String[] requestParts = query.split("&");

			for (String requestPart : requestParts) {
				// get name/value pair
				// The limit keeps an empty value, so a= gives a pair with "".
				String[] pair = requestPart.split("=", -1);
				if (pair != null && pair.length == 2) {
					putValue(pair[0], result, StringUtils.urlDecode(pair[1]));
				}
			}
		}
		return result;
	}
	/**
	 * puts value to query map
	 * @param path bracketed path
	 * @param data root map
	 * @param value value to place
	 */
	public static void putValue(String path, HashMap data, String value) {
		ValueHolder outData = new ValueHolder(null);
		ValueHolder outLastNode = new ValueHolder(null);
		resolvePath(path, data, outData, outLastNode);
		// A map container stores under the last node and replaces any earlier value; a list
		// container appends and ignores the last node.
		if (outData.value != null) {
			// place the value
			if (outData.value instanceof HashMap) {
				((HashMap)outData.value).put(outLastNode.value, value);
			}
			else if (outData.value instanceof ArrayList) {
				// just add
				((ArrayList)outData.value).add(value);
			}
		}
	}

	/**
	 * gets query containing the url
	 * @param url the url with query, must contain ?
	 * @return the query string
	 */
	public static String getQuery(String url) {
		// Returns the text after the last ?; a URL without ? comes back whole.
		String[] parts = url.split("\\?");
		return parts[parts.length - 1];
	}
}
