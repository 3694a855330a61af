package com.selbelix.engine.modules;

import android.graphics.drawable.Drawable;

import com.selbelix.engine.drawables.DrawableRegistry;
import com.selbelix.engine.drawables.TintedColorDrawable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Per-module settings. parentRef holds the parent weakly so a child does not keep it alive.
 * parentModule is a strong reference, set only when the parent must be retained.
 */
public final class ModuleData {
	public String title;
	public Integer id;
	public String type;
	public HashMap conf;
	public HashMap drawables;
	public WeakReference<Module> parentRef;
	public Module parentModule;
	public boolean singleton;
	public boolean embedded;
	public boolean scrollable;
	/** Index of the list entry to open when the module starts; -1 opens none. */
	public int selectedIndex = -1;
	
	public ModuleData(String title, String type, Integer id, HashMap conf, HashMap drawables) {
		this.title = title;
		this.type = type;
		this.id = id;
		this.conf = conf;
		this.drawables = drawables;
		this.parentRef = null;
		this.parentModule = null;
        singleton = false;
        embedded = false;
	}
	
	/**
	 * Lookup order is the module's own drawables, then the shared DrawableRegistry, then a plain
	 * color. Never returns null, even for a null name.
	 */
	public final Drawable getDrawable(String name, int defaultColor) {
		Drawable d = null;
		if (name != null) {
			if (drawables != null) {
				d = (Drawable) drawables.get(name);
				if (d != null) return d;
			}
			d = DrawableRegistry.getInstance().getDrawable(name);
			if (d != null) return d;
		}
		return new TintedColorDrawable(defaultColor);
	}
	
	public final int getColor(String name, int defaultColor) {
		return TintedColorDrawable.colorOf(getDrawable(name, defaultColor), defaultColor);
	}
}
