/*
 * Shows one product in a cell. initialize inflates the layout and styles its image and text views,
 * and an "Item" message then fills them from the ProductState's data map. initialize must run
 * before the first message, since the view fields stay null until then.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.asset.LoadingStyle;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.helpers.TransitionType;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.RelativeViewModule;

import org.holoeverywhere.widget.TextView;

public class BasicItemCellView
	extends RelativeViewModule
{
	protected AssetImageView	thumbnailView;
	protected TextView			titleView;
	protected TextView			subtitleView;
	protected TextView			priceView;

	public BasicItemCellView(Context context)
	{
		super(context);
	}

	public BasicItemCellView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public BasicItemCellView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final void dispatchMessage(String action, Object data, Module sender)
	{
		// data must be a ProductState; other action names are ignored.
		if (action.equals("Item"))
		{
			ProductState product = (ProductState)data;
			String thumbUrl = (String)product.data.get("ThumbnailUrl");
			thumbnailView.setImageFromUrl(thumbUrl, CachePolicy.Cache);
			
			String title = (String)product.data.get("Title");
			titleView.setText(title);
			
			String subtitle = (String)product.data.get("Subtitle");
			subtitleView.setText(subtitle);
			
			String price = (String)product.data.get("Price");
			// The price arrives as a string and is converted to a float, then formatted by
			// CartManager before display.
			price = CartManager.getInstance().formatPrice(ValueConverter.toFloat(price), null);
			priceView.setText(price);
		}
	}

	@Override
	public final void initialize()
	{
		// Inflating with this view as root adds the layout's children to it, so the findViewById
		// lookups below can find them.
		setBackgroundDrawable(getModuleData().getDrawable("Background", Color.WHITE));
		
		//inflate from XML
		inflate(getContext(), LayoutResources.basicitemcellview, this);
		thumbnailView = (AssetImageView)findViewById(ViewIdResources.imageviewThumbnail);
		thumbnailView.aspectRatio = 1.0f;
		thumbnailView.transition = TransitionType.FadeIn;
		thumbnailView.loadingStyle = LoadingStyle.KeepOld;
		
		titleView = (TextView)findViewById(ViewIdResources.textviewTitle);
		titleView.setTextColor(getModuleData().getColor("Title", Color.BLACK));
		
		priceView = (TextView)findViewById(ViewIdResources.textviewPrice);
		priceView.setTextColor(getModuleData().getColor("Price", 0xff666666));
		
		subtitleView = (TextView)findViewById(ViewIdResources.textviewSubtitle);
		subtitleView.setTextColor(getModuleData().getColor("Subtitle", 0xff444444));
	}
}
