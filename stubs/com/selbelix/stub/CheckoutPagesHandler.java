// Stand-in for the web pages of the store's payment provider and carrier, and its after-checkout
// page, which can't be had here. The Cart API's web payment and web shipping methods
// (stubs/data/cart-catalog.xml, ModuleParameters) name these pages and their complete and cancel
// URLs as the app's triggers:
//   /checkout/payment?order=<id>&amount=<total>  a payment form; its links lead to
//   /checkout/payment/complete?Transaction=...   (the CompleteTrigger) and /checkout/payment/cancel
//   /checkout/shipping?order=<id>                 a pick-up point choice; its links lead to
//   /checkout/shipping/complete?PickupPoint=...   (the CompleteTrigger) and /checkout/shipping/cancel
//   /checkout/status?status=<order status>        the page that the after-checkout module shows
// Each page is built from the request; the transaction numbers it hands out are remembered, so the
// Cart API can tell a paid web order from one whose payment details were made up.
package com.selbelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CheckoutPagesHandler implements HttpHandler {
	public static final String PAYMENT = StubServer.BASE + "/checkout/payment";
	public static final String SHIPPING = StubServer.BASE + "/checkout/shipping";

	/** The pick-up points that the carrier's page offers. */
	private static final String[] PICKUP_POINTS = { "Station Kiosk", "Post Office Main Street", "Locker 24" };

	/** Transaction numbers that the payment page issued, as order/transaction. */
	private static final Set<String> issued = Collections.synchronizedSet(new HashSet<String>());
	private static int nextTransaction = 5001;

	/** True for a transaction number that the payment page issued for the given order. */
	public static boolean isIssued(String transaction, String orderId) {
		return transaction != null && issued.contains(orderId + "/" + transaction);
	}

	/**
	 * Gives a web method record (Module WebPayment or WebShipping) the ModuleParameters that the
	 * app's web checkout step reads: the page's Url for this order, and the CompleteTrigger and
	 * CancelTrigger prefixes of the page's links. Other records are left as they are.
	 */
	@SuppressWarnings("unchecked")
	public static void addModuleParameters(Object method, Map<String, Object> order) {
		if (!(method instanceof Map))
			return;
		Map<String, Object> record = (Map<String, Object>) method;
		String base;
		if ("WebPayment".equals(record.get("Module")))
			base = PAYMENT;
		else if ("WebShipping".equals(record.get("Module")))
			base = SHIPPING;
		else
			return;
		Object id = order.get("Id");
		Object total = order.get("TotalPrice");
		Map<String, Object> parameters = new java.util.LinkedHashMap<String, Object>();
		parameters.put("Url", base + "?order=" + url(id == null ? "" : id.toString())
				+ (total == null || base == SHIPPING ? "" : "&amount=" + url(total.toString())));
		parameters.put("CompleteTrigger", base + "/complete");
		parameters.put("CancelTrigger", base + "/cancel");
		record.put("ModuleParameters", parameters);
	}

	/**
	 * An order paid by a web method is paid once its PaymentDetails carry a transaction that the
	 * payment page issued for it; any other method needs no page.
	 */
	@SuppressWarnings("unchecked")
	public static boolean isPaid(Map<String, Object> order) {
		Object method = order.get("PaymentMethod");
		if (!(method instanceof Map) || !"WebPayment".equals(((Map<String, Object>) method).get("Module")))
			return true;
		Object details = order.get("PaymentDetails");
		Object transaction = details instanceof Map ? ((Map<String, Object>) details).get("Transaction") : null;
		Object id = order.get("Id");
		return transaction != null && id != null && isIssued(transaction.toString(), id.toString());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = StubServer.params(exchange);
			String body;
			if (path.equals("/checkout/payment"))
				body = paymentPage(params);
			else if (path.equals("/checkout/payment/complete"))
				body = page("Payment", "<p>Payment " + StubServer.xml(params.get("Transaction")) + " received.</p>");
			else if (path.equals("/checkout/payment/cancel"))
				body = page("Payment", "<p>The payment was cancelled.</p>");
			else if (path.equals("/checkout/shipping"))
				body = shippingPage(params);
			else if (path.equals("/checkout/shipping/complete"))
				body = page("Shipping", "<p>Your parcel goes to " + StubServer.xml(params.get("PickupPoint")) + ".</p>");
			else if (path.equals("/checkout/shipping/cancel"))
				body = page("Shipping", "<p>No pick-up point was chosen.</p>");
			else if (path.equals("/checkout/status"))
				body = statusPage(params.get("status"));
			else {
				StubServer.reply(exchange, 404, "text/html", page("Not found", "<p>No such page.</p>"));
				return;
			}
			StubServer.reply(exchange, 200, "text/html", body);
		} finally {
			exchange.close();
		}
	}

	/** The provider's form: the amount of the order, a link that pays it and one that cancels. */
	private static String paymentPage(Map<String, String> params) {
		String order = params.get("order");
		String amount = params.get("amount");
		if (order == null || order.length() == 0)
			return page("Payment", "<p>No order to pay.</p>"
					+ "<p><a id=\"cancel\" href=\"" + PAYMENT + "/cancel\">Back to the shop</a></p>");
		String transaction;
		synchronized (CheckoutPagesHandler.class) {
			transaction = "T" + (nextTransaction++);
		}
		issued.add(order + "/" + transaction);
		return page("Payment", "<p>Order " + StubServer.xml(order) + ": "
				+ StubServer.xml(amount == null ? "?" : amount) + " EUR</p>"
				+ "<p><a id=\"pay\" href=\"" + PAYMENT + "/complete?Transaction=" + transaction + "&amp;Order=" + url(order)
				+ "\">Pay now</a></p>"
				+ "<p><a id=\"cancel\" href=\"" + PAYMENT + "/cancel?Order=" + url(order) + "\">Cancel</a></p>");
	}

	/** The carrier's choice of pick-up points, one link each, and a cancel link. */
	private static String shippingPage(Map<String, String> params) {
		String order = params.get("order");
		StringBuilder links = new StringBuilder();
		for (int i = 0; i < PICKUP_POINTS.length; i++)
			links.append("<li><a id=\"point").append(i).append("\" href=\"").append(SHIPPING)
					.append("/complete?PickupPoint=").append(url(PICKUP_POINTS[i]))
					.append(order == null ? "" : "&amp;Order=" + url(order)).append("\">")
					.append(StubServer.xml(PICKUP_POINTS[i])).append("</a></li>");
		return page("Shipping", "<p>Choose a pick-up point:</p><ul>" + links + "</ul>"
				+ "<p><a id=\"cancel\" href=\"" + SHIPPING + "/cancel\">Cancel</a></p>");
	}

	/** The after-checkout text for the order's status. */
	private static String statusPage(String status) {
		if (status == null || status.length() == 0)
			return page("Thank you", "<p>Thank you for your order.</p>");
		return page("Thank you", "<p>Thank you, your order is " + StubServer.xml(status.toLowerCase()) + ".</p>");
	}

	private static String page(String title, String content) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + content + "</body></html>";
	}

	private static String url(String value) {
		try {
			return java.net.URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
