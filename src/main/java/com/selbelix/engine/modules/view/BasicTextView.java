/*
 * A text module that shows one string from the item or category data it receives, and collapses
 * itself when that string is empty. The string is either the "Content" of the "Resource" entry
 * whose Id matches the configured "ResourceId", or the item value under the configured "Field".
 * initialize applies font size, weight, alignment and colours from the configuration and starts
 * hidden. dispatchMessage fills the text on "Item" or "Category" and updates it on "ItemUpdate",
 * with setTextOrHide deciding visibility each time.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleData;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.widget.TextView;

public class BasicTextView extends TextView implements Module
{
	public BasicTextView(Context context)
	{
		super(context);
	}

	public BasicTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BasicTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/*
	 * Properties
	 */
	private ModuleData mModuleData = null;

	@Override
	public ModuleData getModuleData()
	{
		return mModuleData;
	}
	
	@Override
	public void setModuleData(ModuleData desc)
	{
		mModuleData = desc;
	}
	
	/*
	 * Helpers
	 */
	private void setTextOrHide(String value, boolean updateOnly)
	{
		
		// In update mode a null value means the update did not carry this field, so the current
		// text and visibility are kept. An empty string still hides the view.
		if (updateOnly && (value == null))
		{
			return;
		}
		
		if (value == null || value.length() == 0)
		{
			setVisibility(View.GONE);	
		}
		else
		{
			setText(value);
			setVisibility(View.VISIBLE);	
		}
				
	}
	
	/*
	 * Module 
	 */
	@Override
	public final void initialize()
	{
		// draw bg
		getModuleData().embedded = true;
		setBackgroundDrawable(getModuleData().getDrawable("Background", Color.WHITE));
		
		// set padding
		int padding = BitmapUtils.dpToPx(10);
		// 10dp of padding on every side.
		setPadding(padding, padding, padding, padding);

		// set text size
		Number fontSize = ValueConverter.toNumber(getModuleData().conf.get("FontSize"));
		// Falls back to 14sp when "FontSize" is absent or not a number.
		setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize != null) ? fontSize.floatValue() : 14);
		
		Boolean bold = ValueConverter.toBoolean(getModuleData().conf.get("FontBold"));
		// Text is bold unless "FontBold" is explicitly false, so a missing setting also gives
		// bold.
		if (bold == null || bold)
		{
			setTypeface(null, Typeface.BOLD);
		}
		
		// set alignment
		setGravity(Gravity.LEFT);

		// Only the exact strings "Left", "Right" and "Center" change the gravity; any other value
		// keeps the LEFT set above.
		String alignment = (String)getModuleData().conf.get("TextAlign");
		
		if (alignment != null && alignment.equals("Left"))
		{
			setGravity(Gravity.LEFT);
		}		

		if (alignment != null && alignment.equals("Right"))
		{
			setGravity(Gravity.RIGHT);
		}		

		if (alignment != null && alignment.equals("Center"))
		{
			setGravity(Gravity.CENTER);
		}		

		// set color
		setTextColor(getModuleData().getColor("Text", 0xff999999));
		setSingleLine(false);
		setVisibility(View.GONE);
	}
	
	@Override
	public final boolean canNavigate(boolean forward, String deeplink, Module origin)
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selbelix.engine.modules.Module#dispatchMessage(java.lang.String, java.lang.Object, com.selbelix.engine.modules.Module)
	 */
	@Override
	public final void dispatchMessage(String event, Object data, Module caller)
	{
		// Both keys are read again on every message, so configuration changes take effect on the
		// next message.
		String field = (String)getModuleData().conf.get("Field"); 
		String resourceId = (String)getModuleData().conf.get("ResourceId"); 
		
		if (event.equals("Item") || event.equals("Category"))
		{					
			String s = null;
			DataMap itemData = (DataMap)data; 
			
			// A configured ResourceId takes priority, and Field is then ignored for Item and
			// Category messages.
			if (resourceId != null)
			{
				// resource
				ArrayList<Object> list = DataMap.getOrCreateList(itemData.data, "Resource", false);
				if (list != null)
				{
					for (Object o : list)
					{
						HashMap<String,Object> m = ValueConverter.toMap(o);
						if (m != null)
						{
							String id = ValueConverter.toText(m.get("Id"));
							// The first resource with a matching Id wins. The Id is converted to
							// text, so a numeric Id 5 matches ResourceId "5".
							if (id != null && id.equals(resourceId))
							{
								s = (String)m.get("Content");		
								break;
							}
						}
					}
				}			
				
				// When no resource matches, s is still null and the view hides.
				setTextOrHide(s, false);		
				
			}
			else
			{
				// field
				if (field != null)
				{
					// With neither ResourceId nor Field configured, the view is left as it is.
					s = (String)itemData.data.get(field);
					setTextOrHide(s, false);		
				}
			}						
			
		}		
		
		if (event.equals("ItemUpdate"))
		{
			CartAction action = (CartAction)data;
			String type = (String)action.data.get("Type");
			HashMap<String, Object> value = ValueConverter.toMap(action.data.get("Value"));
			// Only updates of Type "Update" whose Value is a map are applied, and only when a
			// Field is configured.
			if (type != null && value != null && type.equals("Update") && field != null)
			{								
				String s = (String)value.get(field);
				setTextOrHide(s, true);
			}
		}

	}
}
