/*
 * Cell view that rebuilds its blocks from the data messages it receives. "Dictionary" carries a
 * map, while "Item", "Category" and "Resource" carry a DataMap whose data is used. An "ItemUpdate"
 * of type "Update" passes its "Value" map with true as the second updateBlocks argument. Other
 * messages are ignored and are not passed to the superclass.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;

import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;

import java.util.ArrayList;
import java.util.HashMap;

public class GenericStaticBlocksCellView extends StaticBlocksView {
	
	/* CONSTRUCT */
	
	public GenericStaticBlocksCellView(Context context) {
		super(context);
	}
	
	/* OVERRIDE */
	
	@Override
	public void dispatchMessage(String message, Object object, Module sender) {
		if (message.equals("Dictionary")) {
			updateBlocks(ValueConverter.toMap(object), false); 
		} else if (message.equals("Item") || message.equals("Category") || message.equals("Resource")) {
			updateBlocks(((DataMap) object).data, false); 
		} else if (message.equals("ItemUpdate")) {
			CartAction itemUpdate = (CartAction)object;
			String itemUpdateType = (String)itemUpdate.data.get("Type");
			HashMap itemUpdateValue = ValueConverter.toMap(itemUpdate.data.get("Value"));
			// Updates of another type, or without a "Value" map, are ignored.
			if (itemUpdateType != null && itemUpdateValue != null) {
				if (itemUpdateType.equals("Update")) {
					updateBlocks(itemUpdateValue, true);
				}
			}
		} 
	}
	
	@Override
	public void initialize(){
		// The background defaults to opaque white; blockViews is created before addBlocks fills
		// it.
		this.setBackgroundDrawable(getModuleData().getDrawable("Background", 0xffffffff));
		this.blockViews = new ArrayList();
		this.addBlocks();
	}
}
