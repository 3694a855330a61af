// Stand-in for the store's catalog database behind its Cart API, which can't be had here: reads
// stubs/data/cart-catalog.xml (categories, items, shipping and payment methods, coupons, buyers)
// into maps, and writes maps back as XML elements. Used by CartApiHandler; the checkout's web
// shipping and payment pages can read the same methods from here.
package com.selbelix.stub;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class CartCatalog {
	public static final File FILE = new File(StubServer.DATA, "cart-catalog.xml");

	private static CartCatalog instance;
	/** The catalog file as a map: leaf elements are Strings, repeated elements Lists. */
	public final Map<String, Object> data;

	private CartCatalog(Map<String, Object> data) {
		this.data = data;
	}

	/** Loads the catalog file once for the process. */
	public static synchronized CartCatalog get() {
		if (instance == null) {
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(FILE).getDocumentElement();
				instance = new CartCatalog(toMap(root));
			}
			catch (Exception e) {
				throw new IllegalStateException("cannot read " + FILE, e);
			}
		}
		return instance;
	}

	public String text(String key) {
		Object value = data.get(key);
		return value instanceof String ? (String) value : null;
	}

	/** The catalog entries of one kind (Category, Item, ShippingMethod, PaymentMethod, Coupon, Buyer). */
	public List<Map<String, Object>> entries(String kind) {
		return maps(data.get(kind));
	}

	/** The entry of that kind whose Id (or other key field) equals the value, or null. */
	public Map<String, Object> find(String kind, String field, String value) {
		for (Map<String, Object> entry : entries(kind))
			if (value != null && value.equals(entry.get(field)))
				return entry;
		return null;
	}

	//region map helpers

	private static Map<String, Object> toMap(Element element) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) child;
			Object value = hasElements(e) ? toMap(e) : e.getTextContent();
			add(map, e.getTagName(), value);
		}
		return map;
	}

	private static boolean hasElements(Element element) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeType() == Node.ELEMENT_NODE)
				return true;
		return false;
	}

	/** Puts a value; a repeated key turns into a List. */
	@SuppressWarnings("unchecked")
	static void add(Map<String, Object> map, String key, Object value) {
		Object old = map.get(key);
		if (old == null)
			map.put(key, value);
		else if (old instanceof List)
			((List<Object>) old).add(value);
		else {
			List<Object> list = new ArrayList<Object>();
			list.add(old);
			list.add(value);
			map.put(key, list);
		}
	}

	/** A lone map or a list of maps, as a list of maps (other values skipped). */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> maps(Object value) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (value instanceof Map)
			result.add((Map<String, Object>) value);
		else if (value instanceof List)
			for (Object o : (List<Object>) value)
				if (o instanceof Map)
					result.add((Map<String, Object>) o);
		return result;
	}

	/** A map whose keys are all indexes (from a query such as a[0][x]) is a list, in index order. */
	@SuppressWarnings("unchecked")
	public static Object normalize(Object value) {
		if (value instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) value;
			boolean indexed = !map.isEmpty();
			for (String key : map.keySet())
				indexed &= key.matches("\\d+");
			if (indexed) {
				Map<Integer, Object> sorted = new java.util.TreeMap<Integer, Object>();
				for (Map.Entry<String, Object> e : map.entrySet())
					sorted.put(Integer.valueOf(e.getKey()), normalize(e.getValue()));
				return new ArrayList<Object>(sorted.values());
			}
			for (Map.Entry<String, Object> e : map.entrySet())
				e.setValue(normalize(e.getValue()));
		}
		return value;
	}

	/** Writes a value as the element tag: a map as nested elements, a list as repeated elements. */
	@SuppressWarnings("unchecked")
	public static void write(StringBuilder out, String tag, Object value) {
		if (value instanceof List) {
			for (Object o : (List<Object>) value)
				write(out, tag, o);
			return;
		}
		out.append('<').append(tag).append('>');
		if (value instanceof Map)
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
				write(out, e.getKey(), e.getValue());
		else
			out.append(StubServer.xml(value));
		out.append("</").append(tag).append('>');
	}

	/** A deep copy, so an answer can add fields without touching the catalog. */
	@SuppressWarnings("unchecked")
	public static Object copy(Object value) {
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
				map.put(e.getKey(), copy(e.getValue()));
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List<Object>) value)
				list.add(copy(o));
			return list;
		}
		return value;
	}

	//endregion
}
