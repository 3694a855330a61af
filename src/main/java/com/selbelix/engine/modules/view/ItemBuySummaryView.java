/*
 * Shows one item's title, price and thumbnail with a configurable add-to-cart button. initialize
 * must run first, since it inflates the layout whose views bindItem and onLoaded look up. Messages
 * drive the rest: "Item" binds a ProductState in full, "ItemUpdate" rebinds only the text fields
 * present in an update, and "Locale" and "OrderItem" store the shipping record and cart item.
 * addToCart later reads those two fields, either sending them to the configured OrderItemModule or
 * sending "AddToCart" to the parent module. Thumbnails arrive through the ImageCallback path and
 * are cached on the ProductState.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.cart.model.ShippingRecord;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.general.ImageCache;
import com.selbelix.engine.general.ImageCallback;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.RelativeViewModule;
import com.selbelix.engine.widget.CrystalButton;

import java.util.HashMap;

import org.holoeverywhere.widget.TextView;

public class ItemBuySummaryView extends RelativeViewModule implements ImageCallback {

	protected ShippingRecord locale;
	protected CartItem orderItem;

	public ItemBuySummaryView(Context context) {
		super(context);
	}
	public ItemBuySummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ItemBuySummaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * With tickOnly set, a missing title or price leaves the current text in place instead of
	 * clearing it. For example, an update map holding only Price "9.5" reformats the price and
	 * keeps the old title.
	 */
	private void bindItem(HashMap values, boolean tickOnly, ProductState product) {
		// find title and set it
		TextView textView = (TextView)findViewById(ViewIdResources.textviewTitle);
		String titleField = (String)getModuleData().conf.get("TitleField");
		if (titleField == null)
			titleField = "Title"; // default
		String title = (String)values.get(titleField);
		// On a full bind a null title still clears the text view; on an update only a present
		// title replaces it.
		if ((title != null) || !tickOnly) {
			textView.setText(title);
		}
		
		// find price and set it
		textView = (TextView)findViewById(ViewIdResources.textviewPrice);
		String price = (String)values.get("Price");
		if (price != null) {
			// Price arrives as text, is converted to a float and is formatted with whatever locale
			// the last "Locale" message stored.
			String formatted = CartManager.getInstance().formatPrice(ValueConverter.toFloat(price), locale);
			textView.setText(formatted);
		} else if (!tickOnly) {
			textView.setText(null);
		}

		// thumbnail
		if (product != null) {
			// show placeholder and request the product thumbnail
			ImageView thumbnail = (ImageView)findViewById(ViewIdResources.imageviewThumbnail);
			// A null bitmap means no image has been kept on this product yet.
			if (product.bitmap == null) {
				Bitmap bitmap = null;
				String placeholderImage = (String)getModuleData().conf.get("PlaceholderImage");
				// A configured PlaceholderImage is tried first; if it is unset or fails to load,
				// the built-in placeholder drawable is used.
				if (placeholderImage != null)
					bitmap = ConfigManager.loadImage(placeholderImage);
				if (bitmap != null)
					thumbnail.setImageBitmap(bitmap);
				else
					thumbnail.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.placeholder));
				
				// The selected flag means the thumbnail is requested only once per product, so
				// later binds before the image arrives show just the placeholder. The image is kept
				// on the product, so later binds show it.
				if (!product.selected) {
					product.selected = true;
					String url = (String)product.data.get("ThumbnailUrl");
					// The product is passed as the reference, so onLoaded knows where to keep the
					// image if it is not returned immediately.
					bitmap = ImageCache.getInstance().getImage(url, this, product);
					// getImage may return the image at once, in which case it is stored and shown
					// here; otherwise it comes later through onLoaded.
					if (bitmap != null) {
						product.bitmap = bitmap;
						thumbnail.setImageBitmap(bitmap);
					}
				}
			}
			else
				thumbnail.setImageBitmap(product.bitmap);
		}
	}

	@Override
	public final void onLoaded(Bitmap bitmap, Object reference) {
		// The reference is always the product given to getImage in bindItem.
		((ProductState)reference).bitmap = bitmap;
		// The image is shown in this view's single thumbnail, whichever product is bound at that
		// moment.
		ImageView img = (ImageView)findViewById(ViewIdResources.imageviewThumbnail);
		img.setImageBitmap(bitmap);
	}
	
	@Override
	public final void dispatchMessage(String message, Object data, Module sender) {
		if (message.equals("Item")) {
			// Data for "Item" must be a ProductState, or the cast throws.
			ProductState product = (ProductState)data;
			bindItem(product.data, false, product);
		} else if (message.equals("ItemUpdate")) {
			CartAction action = (CartAction)data;
			String type = (String)action.data.get("Type");
			// Only an update whose Type is "Update" and whose Value converts to a map is bound,
			// and it passes no product, so the thumbnail is left as it is.
			HashMap values = ValueConverter.toMap(action.data.get("Value"));
			if ((type != null) && (values != null)) {
				if (type.equals("Update")) {
					bindItem(values, true, null);
				}
			}
		} else if (message.equals("Locale")) {
			// A new locale affects prices bound after this point; text already shown is not
			// reformatted.
			locale = (ShippingRecord)data;
		} else if (message.equals("OrderItem")) {
			orderItem = (CartItem)data;
		}
	}
	
	@Override
	public final void initialize() {
		// The default background is an opaque light grey.
		setBackgroundDrawable(getModuleData().getDrawable("Background", 0xfff0f0f0));

		// inflate and show title/price views
		inflate(getContext(), LayoutResources.itembuysummaryview, this);
		TextView tv = (TextView)findViewById(ViewIdResources.textviewTitle);
		Number size = ValueConverter.toNumber(getModuleData().conf.get("TitleFontSize"));
		if (size != null)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.floatValue());
		tv.setTextColor(getModuleData().getColor("Title", 0xff000000));
		tv = (TextView)findViewById(ViewIdResources.textviewPrice);
		tv.setTextColor(getModuleData().getColor("Price", 0xff666666));

		// configure the add-to-cart button
		CrystalButton button = (CrystalButton)findViewById(ViewIdResources.buttonAddToCart);
		String buttonText = (String)getModuleData().conf.get("OrderItemButtonText");
		if (buttonText == null)
			buttonText = "ADD TO CART"; // default button text
		button.setText(buttonText);
		button.setTextColor(getModuleData().getColor("ButtonTitle", 0xffffffff));
		button.setTintColor(getModuleData().getColor("ButtonBackground", 0xff666666));
		button.setOnClickListener(new BuySummaryClickListener(this));
	}

	final void addToCart() {
		// forward to module if one is configured, else notify the parent module
		Integer target = ValueConverter.toInteger(getModuleData().conf.get("OrderItemModule"));
		// With OrderItemModule configured, nothing is sent until an "OrderItem" message has stored
		// an item. Without that setting, the click reaches the parent, if one is still referenced.
		if (target != null) {
			if (orderItem != null) {
				Module resolved = ModuleManager.getInstance().resolveTarget(target, this);
				
				// navigate to module if configured
				Boolean display = ValueConverter.toBoolean(getModuleData().conf.get("OrderItemModuleDisplay"));
				if ((display != null) && display)
					ModuleManager.getInstance().navigateTo(resolved, this, true, null);
				
				// deliver order item and locale (if required)
				if (locale != null)
					ModuleManager.getInstance().deliverMessage("Locale", locale, this, resolved);
				ModuleManager.getInstance().deliverMessage("OrderItem", orderItem, this, resolved);
			}
		}
		else if ((getModuleData().parentRef != null) && (getModuleData().parentRef.get() != null))
			ModuleManager.getInstance().deliverMessage("Action", "AddToCart", this, getModuleData().parentRef.get());
	}
	
}
