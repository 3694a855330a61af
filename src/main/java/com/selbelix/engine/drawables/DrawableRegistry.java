/*
 * Lazily created singleton that resolves drawable names to resources through the application
 * context and keeps each drawable it finds in a map. getInstance locks on the class and
 * getDrawable on the instance, so lookups from several threads share one cache. A name with no
 * matching resource is not cached, so it is looked up again on every call.
 */
package com.selbelix.engine.drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selbelix.engine.general.AppDelegate;

import java.util.HashMap;

/**
 * Process-wide lookup of named drawables: a name is the name of a drawable resource packaged with
 * the app. Drawables found once are kept for later lookups.
 */
public final class DrawableRegistry {

	private static DrawableRegistry instance = null;
	private final HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();

	public synchronized static DrawableRegistry getInstance() {
		if (instance == null)
			instance = new DrawableRegistry();
		return instance;
	}

	/** Returns the drawable of that name, or null when the app has none. */
	public synchronized Drawable getDrawable(String name) {
		if (name == null)
			return null;
		Drawable drawable = drawables.get(name);
		if (drawable == null) {
			Context context = AppDelegate.getInstance().getApplicationContext();
			int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
			// getIdentifier gives 0 when no drawable has that name, so the method returns null and
			// stores nothing.
			if (id != 0) {
				drawable = context.getResources().getDrawable(id);
				drawables.put(name, drawable);
			}
		}
		return drawable;
	}
}
