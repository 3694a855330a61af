/*
 * Shows a product's feature list as "Name: Value" lines under an optional title, and stays hidden
 * until an "Item" message brings at least one feature. initialize inflates the layout, styles the
 * title and content text from module data and hides the view. dispatchMessage then reads the
 * "Feature" list from the ProductState, sets visibility and fills the content text.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.LinearViewModule;
import com.selbelix.engine.modules.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.holoeverywhere.widget.TextView;

public class BasicItemFeaturesView extends LinearViewModule
{
	public BasicItemFeaturesView(Context context)
	{
		super(context);
	}

	public BasicItemFeaturesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BasicItemFeaturesView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public final void initialize()
	{
		// draw bg
		getModuleData().embedded = true;
		setBackgroundDrawable(getModuleData().getDrawable("Background", Color.WHITE));
		
		// set layout
		setOrientation(LinearLayout.VERTICAL);
		// Inflating into this view is what makes the findViewById lookups below and in
		// dispatchMessage find the title and content views.
		View.inflate(getContext(), LayoutResources.basicitemfeaturesview, this);

		// set text
		TextView textviewTitle = (TextView)findViewById(ViewIdResources.textviewTitle);
		
		// A null or empty title collapses the title view, so the content sits at the top.
		if(getModuleData().title != null && !getModuleData().title.equals(""))
		{
			textviewTitle.setText(getModuleData().title);
			textviewTitle.setTextColor(getModuleData().getColor("Title", Color.BLACK));
		}
		else
		{
			textviewTitle.setVisibility(View.GONE);
		}
		((TextView)findViewById(ViewIdResources.textviewContent)).setTextColor(getModuleData().getColor("Text", 0xff999999));
		
		// hide by default
		setVisibility(View.GONE);
	}
	
	@Override
	public final void dispatchMessage(String event, Object data, Module caller)
	{
		if(event.equals("Item"))
		{
			// fetch features
			ProductState productState = (ProductState)data;
			// A missing list comes back as null and is handled the same as an empty one just
			// below.
			ArrayList<Object> featureList = ProductState.getOrCreateList(productState.data, "Feature", false);

			// populate view
			if(featureList != null && featureList.size() != 0)
			{
				setVisibility(View.VISIBLE);
			}
			else
			{
				setVisibility(View.GONE);
				// Returning here leaves the old content text in place, but the whole view is
				// hidden.
				return;
			}
			
			StringBuilder builder = new StringBuilder();
			
			for(Object feature: featureList)
			{
				// Entries that are not maps, or that lack a Name or a Value, add nothing.
				HashMap<String, Object> featureMap = ValueConverter.toMap(feature);
				
				if(featureMap != null)
				{
					String name = (String)featureMap.get("Name");
					String value = (String)featureMap.get("Value");
					
					if(name != null && value != null)
					{
						builder.append(String.format(Locale.US, "%s: %s\n", name, value));
					}
				}
			}

			if(builder.length() > 0)
			{
				// Drops the trailing newline of the last line, so "Color: Red\nSize: M\n" becomes
				// "Color: Red\nSize: M". If every entry was skipped the builder is empty, and the
				// view shows only its title.
				builder.deleteCharAt(builder.length() - 1);
			}

			TextView textviewContent = (TextView)findViewById(ViewIdResources.textviewContent);
			textviewContent.setText(builder.toString());
		}
	}
}
