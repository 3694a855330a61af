/*
 * A process-wide cart settings singleton, created lazily by getInstance. Construction loads
 * currency format strings, clears web cookies or the cache when the Cart section of the language
 * configuration asks for it, and then decides which currency and language to request. The manager
 * also formats prices, creates fetchers by reflection from configured names under the fetchers
 * subpackage, and tracks the login session id, notifying modules on login and logout.
 */
package com.selbelix.engine.cart;

import android.content.Context;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.cart.model.ShippingRecord;
import com.selbelix.engine.cookies.WebSession;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.CharTableMapper;
import com.selbelix.engine.helpers.PlistReader;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.ModuleManager;

import java.io.InputStream;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

public final class CartManager {
	/**
	 * Maps a currency code to a format string; loadCurrencyFormats leaves it non-null.
	 */
	protected HashMap formats;
	private static CartManager instance = null;
	public String sessionId = null;
	public String currencyCode;
	public String languageCode;

	private CartManager() {
		this.loadCurrencyFormats();
		Boolean deleteCookiesOnStart = this.getCartBoolean("DeleteCookiesOnStart");
		if (deleteCookiesOnStart != null && deleteCookiesOnStart) {
			WebSession.getInstance().clearCookies();
		}
		Boolean clearCacheOnStart = this.getCartBoolean("ClearCacheOnStart");
		if (clearCacheOnStart != null && clearCacheOnStart) {
			// getInstance is called so the session exists and its cookie handler is installed
			// before the static cache clear runs.
			WebSession.getInstance();
			WebSession.clearCache();
		}
		this.loadLocaleSettings();
	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public synchronized static CartManager getInstance() {
		if (CartManager.instance == null) {
			CartManager.instance = new CartManager();
		}
		return CartManager.instance;
	}

	/**
	 * Relies on getFetcher having stored DecodedGuid first. The value is resolved as a class in
	 * this package's fetchers subpackage, so a value X gives com.selbelix.engine.cart.fetchers.X;
	 * an unknown class gives null.
	 */
	private Class resolveFetcherClass(HashMap def) {
		Object guidValue = def.get("DecodedGuid");
		if (guidValue == null) {
			return null;
		}
		String guid = (String) guidValue;

		String packages = this.getClass().getPackage().getName();
		String className = packages + ".fetchers." + guid;
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns null when the language configuration is missing, when it has no Cart map, or when
	 * the key is absent.
	 */
	public static Object getCartValue(String key) {
		HashMap lang = ConfigManager.getInstance().languageConf;
		if (lang != null) {
			HashMap cart = ValueConverter.toMap(lang.get("Cart"));
			if (cart != null) return cart.get(key);
		}
		return null;
	}

	/**
	 * Null means unset, so callers check for null before unboxing.
	 */
	private static Boolean getCartBoolean(String key) {
		HashMap lang = ConfigManager.getInstance().languageConf;
		if (lang != null) {
			HashMap cart = ValueConverter.toMap(lang.get("Cart"));
			if (cart != null) return ValueConverter.toBoolean(cart.get(key));
		}
		return null;
	}

	private void loadLocaleSettings() {
		// Both codes are reset first, so a reload with the flags off drops values requested
		// earlier.
		this.currencyCode = null;
		this.languageCode = null;
		Locale locale = Locale.getDefault();
		if (locale != null) {
			Boolean byLocale = this.getCartBoolean("RequestCurrencyByDeviceLocale");
			if (byLocale != null && byLocale) {
				// Currency.getInstance throws IllegalArgumentException for a locale without a
				// supported country, and gives null for a country without a currency; then no
				// currency is requested.
				try {
					Currency curr = Currency.getInstance(locale);
					this.currencyCode = curr == null ? null : curr.getCurrencyCode();
				}
				catch (IllegalArgumentException e) {
				}
			}
			Boolean byLanguage = this.getCartBoolean("RequestLanguageByDeviceLocale");
			if (byLanguage != null && byLanguage) {
				ConfigManager conf = ConfigManager.getInstance();
				// Takes the configuration manager's language value rather than reading it from the
				// Locale.
				this.languageCode = conf.language;
			}
		}
	}

	/**
	 * Tries the asset stream first, then resources, then an empty map, so formats is never null
	 * afterwards.
	 */
	private void loadCurrencyFormats() {
		Context context = AppDelegate.getInstance().getApplicationContext();
		this.formats = null;
		InputStream is = AssetLoader.openStream("currencyformats.plist", context);
		if (is != null) {
			Object map = PlistReader.parseStream(is);
			this.formats = ValueConverter.toMap(map);
		}
		if (this.formats == null) {
			this.formats = PlistReader.loadFromResources("currencyformats.plist", context);
		}
		if (this.formats == null) {
			this.formats = new HashMap();
		}
	}

	/**
	 * The currency code comes from the record's data, else from the configured DefaultCurrency. A
	 * code with a stored pattern uses that pattern, and an unknown code is appended after two
	 * decimals: 3.5 with EUR gives 3.50EUR in a dot-decimal locale, and no code at all gives 3.50.
	 */
	public final String formatPrice(float price, ShippingRecord record) {
		String currencyCode = null;
		if (record != null) {
			currencyCode = (String) record.data.get("Currency");
		}
		if (currencyCode == null) {
			currencyCode = (String) CartManager.getCartValue("DefaultCurrency");
		}
		String format = null;
		if (currencyCode == null) {
			format = "%.2f";
		}
		else {
			format = (String) this.formats.get(currencyCode);
			if (format == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("%.2f");
				sb.append(currencyCode);
				format = sb.toString();
			}
		}

		if (format == null) {
			format = "%.2f";
		}
		return String.format(format, price);
	}

	/**
	 * Looks up Cart.Fetchers under the key, maps its Guid through CharTableMapper and stores the
	 * result as DecodedGuid in that configuration entry itself, then instantiates the named class.
	 * Any missing step, a class that is not a CartFetcher, or a failed instantiation returns null.
	 */
	public final CartFetcher getFetcher(String key) {
		ConfigManager conf = ConfigManager.getInstance();
		HashMap lang = conf.languageConf;
		HashMap cart = lang == null ? null : ValueConverter.toMap(lang.get("Cart"));
		if (cart == null) {
			return null;
		}
		HashMap def = ValueConverter.toMap(cart.get("Fetchers"));
		if (def == null) {
			return null;
		}
		def = ValueConverter.toMap(def.get(key));
		if (def == null) {
			return null;
		}
		String guid = ValueConverter.toText(def.get("Guid"));
		if (guid != null) {
			guid = CharTableMapper.mapChars(guid);
			if (guid != null) {
				def.put("DecodedGuid", guid);
			}
		}
		Class class_ = this.resolveFetcherClass(def);
		if (class_ == null) {
			return null;
		}
		// Guards the cast below, so a configured class of another type yields null instead of
		// ClassCastException.
		if (!CartFetcher.class.isAssignableFrom(class_)) {
			return null;
		}
		CartFetcher fetcher = null;
		try {
			// Needs an accessible no-argument constructor; any exception here leaves fetcher null.
			fetcher = (CartFetcher) class_.newInstance();
		}
		catch (Exception e) {
		}
		return fetcher;
	}

	/**
	 * Re-reads the formats and the locale choices, but does not repeat the cookie and cache
	 * clearing done at construction.
	 */
	public final void reload() {
		this.loadCurrencyFormats();
		this.loadLocaleSettings();
	}

	/**
	 * The session id is cleared before listeners hear LogoutEvent, so isLoggedIn already reports
	 * false to them; after that, web cookies are dropped and the event is logged.
	 */
	public final void logout() {
		this.sessionId = null;
		ModuleManager.getInstance().notifyListeners("LogoutEvent");
		WebSession.getInstance().clearCookies();
		Analytics.getInstance().logEvent("logout", "");
	}

	/**
	 * The id is set before LoginEvent fires, so listeners already see the new session.
	 */
	public final void login(String sessionId) {
		this.sessionId = sessionId;
		ModuleManager.getInstance().notifyListeners("LoginEvent");
	}

	public final boolean isLoggedIn() {
		return this.sessionId != null;
	}
}
