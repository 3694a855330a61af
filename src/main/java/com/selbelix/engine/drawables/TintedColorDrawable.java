/*
 * A ColorDrawable that remembers its color, plus static helpers that turn configuration color
 * strings into drawables and adjust colors. Strings parse as #RRGGBB or #RRGGBBAA hex into a
 * TintedColorDrawable, or as pattern:image or pattern:image;color into a repeating bitmap.
 * parseColorMap also falls back to a DrawableRegistry lookup by name. adjustContrast and
 * applyShade convert through LCh(uv) with ColorConverter and read the remembered color to build
 * new colors or lighting filters.
 */
package com.selbelix.engine.drawables;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.ColorConverter;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.HashMap;
import java.util.Iterator;

public class TintedColorDrawable extends ColorDrawable {
	/**
	 * Set at construction, and returned by getColor.
	 */
	int color;

	public TintedColorDrawable(int color) {
		super(color);
		this.color = color;
	}

	@Override
	public int getColor() {
		return this.color;
	}

	/**
	 * Null or non-tinted drawables give black.
	 */
	public static int colorOf(Drawable cd) {
		return TintedColorDrawable.colorOf(cd, Color.BLACK);
	}

	public static int colorOf(Drawable cd, int def) {
		if (cd != null) {
			// Subclasses match as well; any other drawable, including a plain ColorDrawable,
			// returns def.
			if (TintedColorDrawable.class.isAssignableFrom(cd.getClass())) {
				return ((TintedColorDrawable) cd).getColor();
			}
		}
		return def;
	}

	/**
	 * Channels are expected in 0..1 and are not clamped. For example, {1, 0.5, 0} with alpha 255
	 * gives 0xFFFF8000, because 0.5 × 255 = 127.5 rounds to 128.
	 */
	private static int packColor(float[] color, int alpha) {
		int result = (alpha << 24);
		result = result | (Math.round(color[0] * 255.0f) << 16);
		result = result | (Math.round(color[1] * 255.0f) << 8);
		result = result | (Math.round(color[2] * 255.0f) << 0);
		return result;
	}

	/**
	 * Each value in the Colors sub-map is tried as hex or pattern first, then as a
	 * DrawableRegistry name, and keys with no match are dropped. Returns null when the input or
	 * its Colors entry is missing.
	 */
	public static HashMap parseColorMap(HashMap rawColors) {
		if (rawColors != null) {
			HashMap colors = ValueConverter.toMap(rawColors.get("Colors"));
			if (colors != null) {
				HashMap result = new HashMap();
				Iterator iterator = colors.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					String hexColor = (String) colors.get(key);
					Drawable drawable = TintedColorDrawable.parseDrawable(hexColor);
					if (drawable == null) {
						drawable = DrawableRegistry.getInstance().getDrawable(hexColor);
					}
					if (drawable != null) {
						result.put(key, drawable);
					}
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Surrounding whitespace is trimmed and hex is tried before pattern; null or anything else
	 * gives null.
	 */
	public static Drawable parseDrawable(String colorText) {
		Drawable hexDrawable;
		if (colorText != null) {
			colorText = colorText.trim();
			hexDrawable = TintedColorDrawable.parseHexColor(colorText);
			if (hexDrawable != null) {
				return hexDrawable;
			}
			Drawable pattern = TintedColorDrawable.createPattern(colorText);
			if (pattern != null) {
				return pattern;
			}
		}
		return null;
	}

	/**
	 * Alpha is ignored; for example, 0xFF336699 gives {0.2, 0.4, 0.6}.
	 */
	private static float[] toRgbFloats(int color) {
		float r = ((color >> 16) & 0xFF) / 255.0f;
		float g = ((color >> 8) & 0xFF) / 255.0f;
		float b = ((color >> 0) & 0xFF) / 255.0f;
		return new float[] { r, g, b };
	}

	/**
	 * A null input becomes a translucent mid-gray. A TintedColorDrawable gets a new drawable with
	 * its index-2 component scaled. Any other drawable is changed in place, multiplying each
	 * channel by 0xDD/0xFF (about 87%).
	 */
	public static Drawable adjustContrast(Drawable drawable) {
		if (drawable == null) {
			drawable = new TintedColorDrawable(0x30808080);
		}
		else if (TintedColorDrawable.class.isInstance(drawable)) {
			int color = ((TintedColorDrawable) drawable).getColor();
			int alpha = (color >> 24) & 0xFF;
			// Alpha never drops below 48, so a fully transparent color gets 0x30, the same alpha
			// as the null default.
			if (alpha < 48) {
				alpha = 48;
			}

			float[] rgb = TintedColorDrawable.toRgbFloats(color);
			float[] luv = ColorConverter.rgbToLchuv(rgb[0], rgb[1], rgb[2]);

			// A color counts as gray when every pair of channels differs by at most 0.05, about 13
			// of 255.
			boolean gray = Math.abs(rgb[0] - rgb[1]) <= 0.05f ? Math.abs(rgb[1] - rgb[2]) <= 0.05f ? Math.abs(rgb[0] - rgb[2]) <= 0.05f : false : false;
			if (gray) {
				luv[1] = 0; // We set the saturation to 0, and there's no color...
			}

			// Values above 50 shrink and the rest grow: 80 becomes 72 and 40 becomes 44.
			if (luv[2] > 50) {
				luv[2] = luv[2] * 0.9f; // We take 90% of the Luma...
			}
			else {
				luv[2] = luv[2] * 1.1f; // We add 10% of the Luma...
			}

			float[] adjustedRgb = ColorConverter.lchuvToRgb(luv[0], luv[1], luv[2]);

			int newColor = TintedColorDrawable.packColor(adjustedRgb, alpha);
			drawable = new TintedColorDrawable(newColor);
		}
		else {
			// Mutated first so the filter does not reach other drawables that share the same
			// constant state.
			drawable.mutate();
			drawable.setColorFilter(new LightingColorFilter(0xffDDDDDD, 0));
		}
		return drawable;
	}

	/**
	 * The text after the eight-character prefix is split on semicolons. The first part names a
	 * bitmap loaded at default density and tiled in both directions. When a second part is present
	 * it must be a color that Color.parseColor accepts, or null is returned. Three or more parts,
	 * or a missing bitmap, also give null.
	 */
	private static Drawable createPattern(String colorText) {
		if (colorText != null) {
			if (colorText.startsWith("pattern:")) {
				String value = colorText.substring(8);
				String[] values = value.split(";");
				if (values.length > 0) {
					if (values.length == 1) {
						Bitmap bmp = ConfigManager.getInstance().loadBitmap(values[0], DisplayMetrics.DENSITY_DEFAULT);
						if (bmp != null) {
							BitmapDrawable bd = new BitmapDrawable(AppDelegate.getInstance().getResources(), bmp);
							bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
							return bd;
						}
					}

					if (values.length == 2) {
						Bitmap bmp = ConfigManager.getInstance().loadBitmap(values[0], DisplayMetrics.DENSITY_DEFAULT);
						if (bmp != null) {
							try {
								Color.parseColor(values[1]);
							}
							catch (Exception e) {
								return null;
							}
							BitmapDrawable bd = new BitmapDrawable(AppDelegate.getInstance().getResources(), bmp);
							bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
							return bd;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Multiplies each channel by 0x88/0xFF and adds the tint, so white with tint 0x202020 becomes
	 * 0xA8A8A8; drawable must not be null.
	 */
	public static void applyTint(Drawable drawable, int tint) {
		drawable.setColorFilter(new LightingColorFilter(0xFF888888, tint));
	}

	private static Drawable parseHexColor(String colorText) {
		if (colorText != null) {
			if (colorText.startsWith("#")) {
				// Only 7- or 9-character strings qualify; for example #11223380 becomes #80112233,
				// and digits that fail to parse give null.
				if (colorText.length() == 7 || colorText.length() == 9) {
					String argbText = colorText;
					if (colorText.length() == 9) {
						// #RRGGBBAA to #AARRGGBB
						argbText = "#" + colorText.substring(7, 9) + colorText.substring(1, 7);
					}
					try {
						int color = Color.parseColor(argbText);
						return new TintedColorDrawable(color);
					}
					catch (Exception e) {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Multiplies the drawable's channels by color and adds a neutral gray that grows with the
	 * square of the color's index-2 component: gray = 0.18 × L² / 10000. So L = 100 adds 46 (0x2E)
	 * per channel, and L = 50 adds 11.
	 */
	public static void applyShade(Drawable drawable, int color) {
		float[] rgb = TintedColorDrawable.toRgbFloats(color);
		float[] luv = ColorConverter.rgbToLchuv(rgb[0], rgb[1], rgb[2]);
		float luma = luv[2];
		float gray = ((0.18f * (luma * luma)) / 100.0f) / 100.0f;
		float grayScale[] = new float[3];
		grayScale[0] = gray;
		grayScale[1] = gray;
		grayScale[2] = gray;
		int blend = TintedColorDrawable.packColor(grayScale, 0xFF);
		drawable.setColorFilter(new LightingColorFilter(color, blend));
	}
}
