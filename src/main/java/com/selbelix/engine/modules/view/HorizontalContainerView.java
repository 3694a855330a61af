/*
 * Lays out child modules side by side in one horizontal row and routes messages between them and
 * the parent module. initialize creates a module for each map in the Views configuration that has
 * a Module id, sizes it by weight from its Width, and keeps it in modules. dispatchMessage and
 * release work on that list, so initialize must run before either is called.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selbelix.engine.helpers.Releasable;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.LinearViewModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;

public class HorizontalContainerView extends LinearViewModule implements Releasable {

	protected ArrayList modules;

	public HorizontalContainerView(Context context) {
		super(context);
	}
	public HorizontalContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public HorizontalContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returns the fraction for a string ending in %, e.g. "25%" gives 0.25. Returns -1 for null,
	 * for a string without %, or for an unparseable number; the caller then uses weight 1.
	 */
	private static float parsePercent(String s) {
		float res = -1;
		try {
			if (s != null && s.endsWith("%")) {
				s = s.substring(0, s.length()-1);
				res = Float.parseFloat(s)/100.0f;
			}
		} catch (NumberFormatException e) {	}
		
		return res;
	}
	
	private void dispatchToChildren(String msg, Object userData) {
		for (Module module: (ArrayList<Module>)modules)
			ModuleManager.getInstance().deliverMessage(msg, userData, this, module);
	}
	
	/**
	 * Releases each releasable child, then empties the list so later messages reach no children.
	 */
	@Override
	public final void release() {
		for (Module module: (ArrayList<Module>)modules) {
			if (module instanceof Releasable) {
				((Releasable)module).release();
			}
		}
		modules.clear();
	}
	/**
	 * Messages with no sender, or sent by the parent, go down to every child. A message from one
	 * of the children goes up to the parent only, and is dropped when there is no parent. A
	 * message from any other sender goes down to the children.
	 */
	@Override
	public final void dispatchMessage(String msg, Object userData, Module sender) {
		if (sender == null)
			dispatchToChildren(msg, userData);
		else {
			if (getModuleData().parentRef != null 
					&& sender.equals(getModuleData().parentRef.get()))
					dispatchToChildren(msg, userData);
			else {
				for (Module module: (ArrayList<Module>)modules) {
					if (sender.equals(module)) {
						// Forward to parent
						if (getModuleData().parentRef != null) {
							Module parent = getModuleData().parentRef.get();
							if (parent != null)
								ModuleManager.getInstance().deliverMessage(msg, userData, this, parent);
						}
						return;
					}
				}
				dispatchToChildren(msg, userData);
			}
		}
	}

	@Override
	public final void initialize() {
		
		// Background
	    setBackgroundDrawable(getModuleData().getDrawable("Background", 0xffffffff));
	    
	    // Modules
	    modules = new ArrayList();
	    setOrientation(HORIZONTAL);
		ArrayList allViews = ValueConverter.toList(getModuleData().conf.get("Views"));
		if (allViews != null && allViews.size() > 0) {
			for (Object o: allViews) {
				// Entries that are not HashMaps, have no Module id, or create a module that is not
				// a View are skipped.
				if (o instanceof HashMap) {
					HashMap hm = ValueConverter.toMap(o);
					if (hm != null) {
			    		Integer moduleId = ValueConverter.toInteger(hm.get("Module"));
		    			if (moduleId != null) {
		    				String widthS = (String)hm.get("Width");
		    				getWidth();
		    				float width = parsePercent(widthS);
		    			
		    				Module module = ModuleManager.getInstance().createModule(moduleId, this, true, getContext());
		    				if (module != null && module instanceof View) {
		    					final View v = (View)module;
		   					
		    					// Width 0 with a weight splits the row by the parsed percentages.
		    					// "25%" and "75%" give weights 0.25 and 0.75, so a quarter and
		    					// three quarters of the width. A view without a percentage Width
		    					// gets weight 1, so views without one share the row equally.
		    					int w = 0, h = LayoutParams.MATCH_PARENT;
		    					float weight = (width < 0) ? 1 : width;
		    					
		    					// In an embedded row each child wraps its own height instead of
		    					// filling the row's height.
		    					if (getModuleData().embedded) {
	    							h = LayoutParams.WRAP_CONTENT;
		    					}
		    					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h, weight);
		    				
		    					modules.add(module);
		    					addView(v, params);
		    				}
		    			}
					}
				}
			}
		}
	}

}
