// Stand-in for the store's Cart API (XML over HTTP GET), which can't be had here. Answers the
// operations that the app's fetchers send to APIUrl (/cart/api?X-OPERATION=...): GetCategoryList,
// GetItemList (both filter forms, paged), GetSingleItem, BuyerLogin, BuyerRegister,
// GetOrderUpdate, GetShippingMethods and GetPaymentMethods. Every answer is computed from the
// request and the catalog (CartCatalog, stubs/data/cart-catalog.xml). Buyers and sessions
// (X-SESSION) live in memory for the process. An error answers 200 with Success false and a Detail,
// as the app's parser expects.
package com.selbelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CartApiHandler implements HttpHandler {
	public static final String PATH = "/cart/api";

	/** Fields of an item that a list answer carries; the single item answer carries all. */
	private static final List<String> LIST_FIELDS = Arrays.asList("Id", "CategoryId", "Title", "Subtitle", "Price", "ReferencePrice", "ThumbnailUrl", "Available");
	private static final Pattern FILTER = Pattern.compile("Filter(?:\\[(\\d+)\\])?\\[(Field|Relation|Value)\\]");

	private final CartCatalog catalog = CartCatalog.get();
	/** Buyers by user name, the catalog's first. */
	private final Map<String, Map<String, Object>> buyers = new LinkedHashMap<String, Map<String, Object>>();
	/** User names by session id. */
	private final Map<String, String> sessions = new LinkedHashMap<String, String>();
	private int nextOrderId;

	public CartApiHandler() {
		for (Map<String, Object> buyer : catalog.entries("Buyer"))
			buyers.put((String) buyer.get("Username"), buyer);
		nextOrderId = Integer.parseInt(catalog.text("FirstOrderId"));
	}

	/** An error answer: code, message and the request parameter it concerns. */
	static final class Failure extends Exception {
		final String code, parameter;

		Failure(String code, String message, String parameter) {
			super(message);
			this.code = code;
			this.parameter = parameter;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		List<String[]> pairs = pairs(exchange.getRequestURI().getRawQuery());
		Map<String, Object> query = nested(pairs);
		StringBuilder payload = new StringBuilder();
		String answer;
		try {
			synchronized (this) {
				String session = text(query.get("X-SESSION"));
				if (session != null && !sessions.containsKey(session))
					throw new Failure("InvalidSession", "Your session has ended, please log in again", "X-SESSION");
				operation(text(query.get("X-OPERATION")), query, pairs, session, exchange, payload);
			}
			String currency = catalog.text("Currency");
			answer = "<Result><Success>true</Success><Locale><Currency>" + currency + "</Currency></Locale></Result>" + payload;
		}
		catch (Failure f) {
			StringBuilder detail = new StringBuilder();
			detail.append("<Result><Success>false</Success><Detail><Error>").append(StubServer.xml(f.code)).append("</Error><Message>")
					.append(StubServer.xml(f.getMessage())).append("</Message>");
			if (f.parameter != null)
				detail.append("<Parameter>").append(StubServer.xml(f.parameter)).append("</Parameter>");
			answer = detail.append("</Detail></Result>").toString();
		}
		StubServer.reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + answer + "</Response>");
	}

	private void operation(String op, Map<String, Object> query, List<String[]> pairs, String session, HttpExchange exchange, StringBuilder out) throws Failure {
		if ("GetCategoryList".equals(op))
			categoryList(query, pairs, exchange, out);
		else if ("GetItemList".equals(op))
			itemList(query, pairs, exchange, out);
		else if ("GetSingleItem".equals(op))
			singleItem(text(query.get("Id")), exchange, out);
		else if ("BuyerLogin".equals(op))
			login(query, out);
		else if ("BuyerRegister".equals(op))
			register(query, out);
		else if ("GetOrderUpdate".equals(op))
			orderUpdate(map(query.get("Order")), out);
		else if ("GetShippingMethods".equals(op))
			methods("ShippingMethod", map(query.get("Order")), exchange, out);
		else if ("GetPaymentMethods".equals(op))
			methods("PaymentMethod", map(query.get("Order")), exchange, out);
		else
			throw new Failure("UnknownOperation", "Unknown operation " + op, "X-OPERATION");
	}

	//region catalog

	private void categoryList(Map<String, Object> query, List<String[]> pairs, HttpExchange exchange, StringBuilder out) throws Failure {
		List<Map<String, String>> filters = filters(pairs);
		List<Map<String, Object>> all = catalog.entries("Category");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> category : all) {
			// without a filter the list holds the top categories
			if (filters.isEmpty() ? category.get("ParentId") == null : matches(category, filters))
				found.add(category);
		}
		for (Map<String, Object> category : page(query, found, out)) {
			Map<String, Object> record = new LinkedHashMap<String, Object>();
			record.put("Id", category.get("Id"));
			record.put("Title", category.get("Title"));
			record.put("ThumbnailUrl", image(exchange, category.get("ThumbnailUrl")));
			record.put("ContainsCategories", catalog.find("Category", "ParentId", (String) category.get("Id")) != null ? "1" : "0");
			CartCatalog.write(out, "Category", record);
		}
	}

	private void itemList(Map<String, Object> query, List<String[]> pairs, HttpExchange exchange, StringBuilder out) throws Failure {
		List<Map<String, String>> filters = filters(pairs);
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : catalog.entries("Item"))
			if (matches(item, filters))
				found.add(item);
		for (Map<String, Object> item : page(query, found, out)) {
			Map<String, Object> record = new LinkedHashMap<String, Object>();
			for (String field : LIST_FIELDS)
				if (item.get(field) != null)
					record.put(field, item.get(field));
			record.put("ThumbnailUrl", image(exchange, item.get("ThumbnailUrl")));
			CartCatalog.write(out, "Item", record);
		}
	}

	@SuppressWarnings("unchecked")
	private void singleItem(String id, HttpExchange exchange, StringBuilder out) throws Failure {
		Map<String, Object> item = catalog.find("Item", "Id", id);
		if (item == null)
			throw new Failure("ItemNotFound", "The item " + id + " is not in the catalog", "Id");
		Map<String, Object> record = (Map<String, Object>) CartCatalog.copy(item);
		record.put("ThumbnailUrl", image(exchange, item.get("ThumbnailUrl")));
		if (item.get("ImageUrl") != null) {
			List<Object> urls = new ArrayList<Object>();
			for (Object name : item.get("ImageUrl") instanceof List ? (List<Object>) item.get("ImageUrl") : Arrays.asList(item.get("ImageUrl")))
				urls.add(image(exchange, name));
			record.put("ImageUrl", urls);
		}
		CartCatalog.write(out, "Item", record);
	}

	/**
	 * The filters of a list request in both forms: indexed (Filter[i][Field]...) and plain
	 * (Filter[Field]...: one filter, where a repeated key replaces the earlier value, as in the
	 * nested parameters).
	 */
	private static List<Map<String, String>> filters(List<String[]> pairs) {
		Map<String, Map<String, String>> indexed = new LinkedHashMap<String, Map<String, String>>();
		List<Map<String, String>> plain = new ArrayList<Map<String, String>>();
		for (String[] pair : pairs) {
			Matcher m = FILTER.matcher(pair[0]);
			if (!m.matches())
				continue;
			Map<String, String> filter;
			if (m.group(1) != null) {
				filter = indexed.get(m.group(1));
				if (filter == null)
					indexed.put(m.group(1), filter = new LinkedHashMap<String, String>());
			}
			else {
				if (plain.isEmpty())
					plain.add(new LinkedHashMap<String, String>());
				filter = plain.get(plain.size() - 1);
			}
			filter.put(m.group(2), pair[1]);
		}
		List<Map<String, String>> result = new ArrayList<Map<String, String>>(indexed.values());
		result.addAll(plain);
		return result;
	}

	private static boolean matches(Map<String, Object> record, List<Map<String, String>> filters) throws Failure {
		for (Map<String, String> filter : filters) {
			String field = filter.get("Field"), relation = filter.get("Relation"), wanted = filter.get("Value");
			if (field == null || relation == null)
				throw new Failure("InvalidFilter", "A filter needs a field and a relation", "Filter");
			String value = text(record.get(field));
			if (wanted == null)
				wanted = "";
			boolean ok;
			if (relation.equals("Equal"))
				ok = wanted.equals(value);
			else if (relation.equals("NotEqual"))
				ok = !wanted.equals(value);
			else if (relation.equals("Contains"))
				ok = value != null && value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
			else if (relation.equals("Greater") || relation.equals("Less")) {
				double a = number(value, Double.NaN), b = number(wanted, Double.NaN);
				ok = relation.equals("Greater") ? a > b : a < b;
			}
			else
				throw new Failure("InvalidFilter", "Unknown filter relation " + relation, "Filter[Relation]");
			if (!ok)
				return false;
		}
		return true;
	}

	/**
	 * The requested page of the records; writes the Paging block. The page size is capped by the
	 * catalog's MaxElementsPerPage; a page past the end is empty.
	 */
	private <T> List<T> page(Map<String, Object> query, List<T> records, StringBuilder out) {
		Map<String, Object> paging = map(query.get("Paging"));
		int max = Integer.parseInt(catalog.text("MaxElementsPerPage"));
		int size = (int) number(text(paging.get("ElementsPerPage")), max);
		if (size < 1 || size > max)
			size = max;
		int number = Math.max(1, (int) number(text(paging.get("PageNumber")), 1));
		int totalPages = Math.max(1, (records.size() + size - 1) / size);
		out.append(String.format(Locale.US, "<Paging><PageNumber>%d</PageNumber><ElementsPerPage>%d</ElementsPerPage><TotalPages>%d</TotalPages><TotalElements>%d</TotalElements></Paging>",
				number, size, totalPages, records.size()));
		int from = Math.min(records.size(), (number - 1) * size);
		return records.subList(from, Math.min(records.size(), from + size));
	}

	/** The absolute URL of a catalog image, on the host that the request came to. */
	private static String image(HttpExchange exchange, Object name) {
		if (name == null)
			return null;
		String host = exchange.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + StubServer.PORT) + CartImageHandler.PATH + name;
	}

	//endregion

	//region buyers

	private void login(Map<String, Object> query, StringBuilder out) throws Failure {
		String username = required(query, "Username", "Please enter your user name");
		String password = required(query, "Password", "Please enter your password");
		Map<String, Object> buyer = buyers.get(username);
		if (buyer == null || !password.equals(buyer.get("Password")))
			throw new Failure("InvalidLogin", "Wrong user name or password", "Password");
		out.append("<SessionId>").append(newSession(username)).append("</SessionId>");
		out.append("<Username>").append(StubServer.xml(username)).append("</Username>");
	}

	private void register(Map<String, Object> query, StringBuilder out) throws Failure {
		Map<String, Object> buyer = map(query.get("Buyer"));
		String username = required(buyer, "Username", "Please enter a user name");
		required(buyer, "Password", "Please enter a password");
		if (buyers.containsKey(username))
			throw new Failure("UsernameTaken", "The user name " + username + " is taken", "Username");
		buyers.put(username, buyer);
		out.append("<SessionId>").append(newSession(username)).append("</SessionId>");
		out.append("<Username>").append(StubServer.xml(username)).append("</Username>");
	}

	private String newSession(String username) {
		String id = UUID.randomUUID().toString();
		sessions.put(id, username);
		return id;
	}

	private static String required(Map<String, Object> map, String key, String message) throws Failure {
		String value = text(map.get(key));
		if (value == null || value.trim().length() == 0)
			throw new Failure("MissingField", message, key);
		return value;
	}

	//endregion

	//region orders

	/**
	 * Prices the order's lines (catalog price, a matching combination's override, customization
	 * surcharges), applies the coupons, the shipping and the payment method, and sums the total.
	 * An order whose Status is the catalog's CompleteStatus is checked and gets FinalStatus.
	 */
	private void orderUpdate(Map<String, Object> order, StringBuilder out) throws Failure {
		List<String> messages = new ArrayList<String>();
		double subtotal = 0;
		List<Map<String, Object>> lines = CartCatalog.maps(order.get("OrderItem"));
		for (int i = 0; i < lines.size(); i++) {
			Map<String, Object> line = lines.get(i);
			String itemId = text(line.get("ItemId"));
			Map<String, Object> item = catalog.find("Item", "Id", itemId);
			if (item == null)
				throw new Failure("ItemNotFound", "The item " + itemId + " is not in the catalog", "OrderItem[" + i + "][ItemId]");
			double quantity = number(text(line.get("Quantity")), 1);
			if (!(quantity > 0))
				throw new Failure("InvalidQuantity", "The quantity of " + item.get("Title") + " must be above 0", "OrderItem[" + i + "][Quantity]");
			double unit = unitPrice(item, line);
			line.put("Price", money(unit));
			line.put("TotalPrice", money(unit * quantity));
			subtotal += unit * quantity;
		}
		if (order.containsKey("OrderItem"))
			order.put("OrderItem", lines);

		double discount = 0;
		List<Map<String, Object>> coupons = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> coupon : CartCatalog.maps(order.get("Coupon"))) {
			String code = text(coupon.get("Code"));
			Map<String, Object> known = code == null ? null : catalog.find("Coupon", "Code", code.trim().toUpperCase(Locale.ROOT));
			if (known == null) {
				messages.add("The coupon code " + code + " is not valid");
				continue;
			}
			coupon.put("Code", known.get("Code"));
			coupon.put("Name", known.get("Name"));
			discount += subtotal * number(text(known.get("Percent")), 0) / 100;
			coupons.add(coupon);
		}
		// an empty <Coupon/> tells the app that no coupon is left (the app reads "" as no list)
		if (order.containsKey("Coupon"))
			order.put("Coupon", coupons.isEmpty() ? "" : coupons);
		discount = Math.min(discount, subtotal);

		double shipping = methodPrice("ShippingMethod", order, subtotal);
		double payment = methodPrice("PaymentMethod", order, subtotal);
		order.put("SubTotalPrice", money(subtotal));
		order.put("DiscountPrice", money(discount));
		order.put("ShippingPrice", money(shipping));
		order.put("PaymentPrice", money(payment));
		order.put("TotalPrice", money(subtotal - discount + shipping + payment));
		if (text(order.get("Id")) == null)
			order.put("Id", String.valueOf(nextOrderId++));
		CheckoutPagesHandler.addModuleParameters(order.get("PaymentMethod"), order);

		if (catalog.text("CompleteStatus").equals(text(order.get("Status")))) {
			if (lines.isEmpty())
				throw new Failure("EmptyOrder", "The order has no items", "OrderItem");
			if (map(order.get("ShippingMethod")).isEmpty())
				throw new Failure("MissingShippingMethod", "Please choose a shipping method", "ShippingMethod");
			if (map(order.get("PaymentMethod")).isEmpty())
				throw new Failure("MissingPaymentMethod", "Please choose a payment method", "PaymentMethod");
			if (!CheckoutPagesHandler.isPaid(order))
				throw new Failure("PaymentNotCompleted", "The payment was not completed", "PaymentDetails");
			order.put("Status", catalog.text("FinalStatus"));
			messages.add("Thank you, your order " + order.get("Id") + " is " + catalog.text("FinalStatus").toLowerCase(Locale.ROOT));
		}

		Map<String, Object> update = new LinkedHashMap<String, Object>();
		update.put("Type", "Update");
		update.put("Value", order);
		if (!messages.isEmpty())
			update.put("Message", messages);
		CartCatalog.write(out, "Update", update);
	}

	/** The catalog price, or the Override price of the first combination whose variations the line chose. */
	private static double unitPrice(Map<String, Object> item, Map<String, Object> line) {
		Map<String, String> chosen = new LinkedHashMap<String, String>();
		for (Map<String, Object> variation : CartCatalog.maps(map(line.get("Combination")).get("Variation")))
			chosen.put(text(variation.get("Id")), text(variation.get("ValueId")));
		double price = number(text(item.get("Price")), 0);
		for (Map<String, Object> combination : CartCatalog.maps(item.get("Combination"))) {
			boolean match = true;
			for (Map<String, Object> variation : CartCatalog.maps(combination.get("Variation")))
				match &= text(variation.get("ValueId")).equals(chosen.get(text(variation.get("Id"))));
			if (match) {
				price = number(text(map(combination.get("Override")).get("Price")), price);
				break;
			}
		}
		for (Map<String, Object> custom : CartCatalog.maps(line.get("Customization"))) {
			Map<String, Object> known = null;
			for (Map<String, Object> c : CartCatalog.maps(item.get("Customization")))
				if (c.get("Id").equals(custom.get("Id")))
					known = c;
			String value = text(custom.get("Value"));
			if (known != null && value != null && value.length() > 0)
				price += number(text(known.get("Price")), 0);
		}
		return price;
	}

	/** The price of the order's shipping or payment method; none chosen costs nothing. */
	private double methodPrice(String kind, Map<String, Object> order, double subtotal) throws Failure {
		String id = text(map(order.get(kind)).get("Id"));
		if (id == null)
			return 0;
		Map<String, Object> method = catalog.find(kind, "Id", id);
		if (method == null)
			throw new Failure("Unknown" + kind, "The method " + id + " is not offered", kind);
		return price(method, subtotal);
	}

	private static double price(Map<String, Object> method, double subtotal) {
		String freeAbove = text(method.get("FreeAbove"));
		if (freeAbove != null && subtotal >= number(freeAbove, Double.MAX_VALUE))
			return 0;
		return number(text(method.get("Price")), 0);
	}

	/** The shipping or payment methods, priced for the order's subtotal. */
	@SuppressWarnings("unchecked")
	private void methods(String kind, Map<String, Object> order, HttpExchange exchange, StringBuilder out) throws Failure {
		double subtotal = 0;
		for (Map<String, Object> line : CartCatalog.maps(order.get("OrderItem"))) {
			Map<String, Object> item = catalog.find("Item", "Id", text(line.get("ItemId")));
			if (item != null)
				subtotal += unitPrice(item, line) * number(text(line.get("Quantity")), 1);
		}
		for (Map<String, Object> method : catalog.entries(kind)) {
			Map<String, Object> record = (Map<String, Object>) CartCatalog.copy(method);
			record.remove("FreeAbove");
			record.put("Price", money(price(method, subtotal)));
			CheckoutPagesHandler.addModuleParameters(record, order);
			if (record.get("ThumbnailUrl") != null)
				record.put("ThumbnailUrl", image(exchange, method.get("ThumbnailUrl")));
			CartCatalog.write(out, kind, record);
		}
	}

	//endregion

	//region request helpers

	/** The decoded pairs of the query in their order; repeated keys are all kept. */
	static List<String[]> pairs(String raw) throws UnsupportedEncodingException {
		List<String[]> result = new ArrayList<String[]>();
		if (raw == null)
			return result;
		for (String pair : raw.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			result.add(new String[] {key, value});
		}
		return result;
	}

	/** The query as nested maps, a[b][c]=v giving {a={b={c=v}}}; indexed maps become lists. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> nested(List<String[]> pairs) {
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		for (String[] pair : pairs) {
			String[] path = pair[0].replace("]", "").split("\\[");
			Map<String, Object> node = root;
			for (int i = 0; i < path.length - 1; i++) {
				Object next = node.get(path[i]);
				if (!(next instanceof Map))
					node.put(path[i], next = new LinkedHashMap<String, Object>());
				node = (Map<String, Object>) next;
			}
			node.put(path[path.length - 1], pair[1]);
		}
		for (Map.Entry<String, Object> e : root.entrySet())
			e.setValue(CartCatalog.normalize(e.getValue()));
		return root;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
	}

	private static String text(Object value) {
		return value instanceof String ? (String) value : null;
	}

	private static double number(String text, double otherwise) {
		try {
			return text == null ? otherwise : Double.parseDouble(text.trim());
		}
		catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	//endregion
}
