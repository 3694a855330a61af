// Stand-in for the store's product and category images, which can't be had here: answers
// /cart/img/<name>.png with a small solid PNG whose colour is computed from the name, so each
// catalog image (CartCatalog's ThumbnailUrl and ImageUrl) looks different.
package com.selbelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class CartImageHandler implements HttpHandler {
	public static final String PATH = "/cart/img/";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(PATH.length());
		if (!name.endsWith(".png") || name.length() <= 4) {
			StubServer.reply(exchange, 404, "text/plain", "no image " + name);
			return;
		}
		int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		StubServer.reply(exchange, 200, "image/png", out.toByteArray());
	}
}
