/*
 * Keeps the app's active configuration in one process-wide instance. It holds the bundled
 * app.plist plus conf, language and resources maps, each read from downloaded files under conf/
 * or, failing that, from bundled assets under default/. The conf id and type come from default
 * shared preferences or from app.plist. startUpdate runs one ConfUpdater at a time and queues at
 * most one differing request, which broadcastUpdateComplete starts once the running one ends.
 * Results arrive through the ConfUpdateListener callbacks, which store the id and type that were
 * used, reload configs and raise modal dialogs.
 */
package com.selbelix.engine.general;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.conf.ConfError;
import com.selbelix.engine.conf.ConfException;
import com.selbelix.engine.conf.ConfUpdateListener;
import com.selbelix.engine.conf.ConfUpdateTask;
import com.selbelix.engine.conf.ConfUpdater;
import com.selbelix.engine.controllers.ModalDialog;
import com.selbelix.engine.controllers.ModalDialogListener;
import com.selbelix.engine.helpers.FileHelper;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.PlistReader;
import com.selbelix.engine.helpers.ValueConverter;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Every dialog opened here uses this instance as its listener, and the dialog's data string
 * ("GuiUpdate", "NewVersionError" or "WebConnectivityError") picks the branch in each
 * ModalDialogListener callback.
 */
public final class ConfigManager implements ConfUpdateListener, ModalDialogListener {
    
    /**
     * Created lazily by getInstance; the constructor needs AppDelegate's application context to be
     * available already.
     */
    private static ConfigManager instance = null;
    /**
     * Read once in the constructor and never replaced; getAppConfId, getConfType and
     * isVisualizerMode all read it.
     */
    public HashMap appPlist;
    public HashMap configMap;
    /**
     * Stays null until the first successful loadConfigs; loadConfigs and onConfUpdated use null
     * here to mean nothing has been loaded yet.
     */
    public HashMap languageConf;
    public HashMap resourcesMap;
    public String language;
	public String confId;
	public String confType;
	/**
	 * Non-null only while an update runs; startUpdate tests it to decide between starting and
	 * queueing, and broadcastUpdateComplete clears it.
	 */
	ConfUpdater confLoader;
	/**
	 * Holds one queued request; while set, further differing requests are dropped.
	 */
	public String pendingConfId;
	public String pendingConfType;
    
    private ConfigManager() {
        this.appPlist = null;
        this.configMap = null;
        this.languageConf = null;
        this.resourcesMap = null;
        this.language = null;
		// Must come before the next two lines, because isVisualizerMode, getAppConfId and
		// getConfType all read appPlist.
		this.appPlist = PlistReader.loadFromAssets("app.plist", AppDelegate.getInstance().getApplicationContext());
		// In visualizer mode the id comes from preferences, otherwise from app.plist.
		this.confId = getAppConfId(isVisualizerMode());
		this.confType = getConfType();
		this.confLoader = null;
		this.pendingConfId = null;
		this.pendingConfType = null;
    }

    /**
     * Tries the downloaded conf/ copy through the bitmap cache first, then the bundled default/
     * asset; returns null when neither yields a bitmap.
     */
    public static Bitmap loadBitmap(final String file, int density) {
    	Context context = AppDelegate.getInstance().getApplicationContext();
    	Bitmap resultBmp = null;
    	String path = ConfigManager.confPath(file);
    	
    	resultBmp = FileHelper.loadCachedBitmap(path, context, density);
    	if (resultBmp == null) {
    		path = ConfigManager.defaultPath(file);
    		resultBmp = FileHelper.loadBitmap(path, context, density);
    		if (resultBmp == null) {
    			resultBmp = null;
    		}
    	}
    	
    	return resultBmp;
    }
    
    /**
     * Synchronized so that concurrent first calls build a single instance.
     */
    public static synchronized ConfigManager getInstance() {
    	if (ConfigManager.instance == null) {
    		ConfigManager.instance = new ConfigManager();
    	}
    	
    	return ConfigManager.instance;
    }
    
    /**
     * Reads "AppConfId" from default preferences when fromPreferences is true, otherwise from
     * app.plist; an empty string counts as absent, and null is returned with no fallback to the
     * other source.
     */
    public final String getAppConfId(boolean fromPreferences) {
		String confId = null;
		if (fromPreferences) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getInstance().getApplicationContext());
			confId = prefs.getString("AppConfId", null);
			
			if (confId != null && confId.length() > 0) {
				return confId;
			}
		}
		else {
			confId = (String)this.appPlist.get("AppConfId");
			if (confId != null && confId.length() > 0) {
				return confId;
			}
		}
		
		return null;
    }
	
	/**
	 * For example "de" gives "conf_de.plist".
	 */
	private static String confFileName(String lang) {
	    return String.format(Locale.US, "conf_%s.plist", lang);
	}
	/**
	 * An app.plist without AppConfId always means visualizer mode; otherwise the "Visualizer"
	 * preference decides, defaulting to false.
	 */
	public final boolean isVisualizerMode() {
		String confId = (String)this.appPlist.get("AppConfId");
		if (confId == null || confId.length() == 0) {
			return true;
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getInstance().getApplicationContext());
			return prefs.getBoolean("Visualizer", false);
		}
	}
	/**
	 * The stored "AppConfType" preference wins over app.plist; empty strings in either place count
	 * as missing.
	 */
	public final String getConfType() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getInstance().getApplicationContext());
		String confType = prefs.getString("AppConfType", null);
		if (confType != null && confType.length() > 0) {
			return confType;
		}
		
		confType = (String)this.appPlist.get("AppConfType");
		if (confType != null && confType.length() > 0) {
			return confType;
		}
		else return null;
	}

	/**
	 * The key gets the "Configuration_" prefix, so "NewVersionUpdateLastCancel" is read as
	 * "Configuration_NewVersionUpdateLastCancel". Null comes back for a null key, a missing key or
	 * a class other than String, Integer or Boolean. The getter defaults never apply, because
	 * contains is checked first.
	 */
	public static Object getPreference(String key, Class _class) {
		Object value = null;
		String realKey = prefKey(key);
		if (realKey != null) {
			Context context = AppDelegate.getInstance().getApplicationContext();
			if (PreferenceManager.getDefaultSharedPreferences(context).contains(realKey)) {
				if (_class.equals(String.class)) {
					value = PreferenceManager.getDefaultSharedPreferences(context).getString(realKey, null);
				} else if (_class.equals(Integer.class)) {
					value = PreferenceManager.getDefaultSharedPreferences(context).getInt(realKey, 0);
				} else if (_class.equals(Boolean.class)) {
					value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(realKey, false);
				}
			}
		}
		return value;
	}
	
	/**
	 * The mode picks which app.plist key supplies the URL.
	 */
	public final String getProvisionHomeUrl() {
		if (isVisualizerMode()) {
			return (String)this.appPlist.get("VisualizerProvisionHomeUrl");
		}
		else {
			return (String)this.appPlist.get("ProvisionHomeUrl");
		}
	}
	
	/**
	 * A null file gives the conf folder itself, which is what reset and loadConfigs pass when
	 * removing it.
	 */
	public static String confPath(final String file) {
		return file == null ? "conf" : "conf/" + file;
	}
	
	/**
	 * Writes only when the id differs from what getAppConfId reports for the current mode, so
	 * outside visualizer mode the comparison is against app.plist. A null id is always written,
	 * and a null passed to putString removes the key.
	 */
	private void saveConfId(String confId) {
		if (confId == null || !confId.equals(getAppConfId(isVisualizerMode()))) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getInstance().getApplicationContext()).edit();
			editor.putString("AppConfId", confId);
			editor.commit();
		}
	}
	
	/**
	 * getConfType prefers the stored preference, so a value equal to it skips the write; null
	 * always clears the key.
	 */
	private void saveConfType(String confType) {
		if (confType == null || !confType.equals(getConfType())) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getInstance().getApplicationContext()).edit();
			editor.putString("AppConfType", confType);
			editor.commit();
		}
	}
	
    /**
     * _class must match the runtime type of value or the cast throws. Any other class commits
     * without storing anything.
     */
    public static void setPreference(Object value, String key, Class _class) {
		// With a null key nothing is opened or committed.
		String realKey = prefKey(key);
		if (realKey != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getInstance().getApplicationContext()).edit();
			if (_class.equals(String.class)) {
				editor.putString(realKey, (String)value);
			} else if (_class.equals(Integer.class)) {
				editor.putInt(realKey, (Integer)value);
			} else if (_class.equals(Boolean.class)) {
				editor.putBoolean(realKey, (Boolean)value);
			}
			// commit writes synchronously before returning.
			editor.commit();
		}
	}
	
	public static String tempConfPath(final String file) {
		return file == null ? "tempconf" : "tempconf/" + file;
	}
	
	public static String getDefaultPath(String fileName) {
		return defaultPath(fileName);
	}
	
	// loads an image with the default density of 240 (DENSITY_HIGH)
	public static Bitmap loadImage(String file) {
		return loadBitmap(file, DisplayMetrics.DENSITY_HIGH);
	}
	
	/**
	 * Rebuilds the UI by restarting the main application through AppDelegate.
	 */
	private static void reloadGui() {
		AppDelegate appDelegate = (AppDelegate)AppDelegate.getInstance();
		appDelegate.startMainApplication();
	}
	
	/**
	 * A downloaded conf/ file counts first; otherwise the bundled asset under default/ is checked.
	 */
	private static boolean hasConf(String lang) {
		String confFile = confFileName(lang);
		Context context = AppDelegate.getInstance().getApplicationContext();
		File file = FileHelper.getFile(confPath(confFile), context);
		if (file.exists()) {
			return true;
		}
		else {
			return FileHelper.assetExists(defaultPath(confFile), context);
		}
	}
	
	/**
	 * Clears confLoader before calling startUpdate so that the queued request starts a new loader
	 * instead of being queued again. When a queued update starts, the completion broadcast is
	 * skipped, so receivers see one completion at the end of the chain.
	 */
	private void broadcastUpdateComplete() {
		Context context = AppDelegate.getInstance().getApplicationContext();
		confLoader = null;
		if(pendingConfId != null || pendingConfType != null) {
			startUpdate(pendingConfId, pendingConfType);
			pendingConfId = null;
			pendingConfType = null;
		}
		else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.selbelix.confUpdateComplete");
			context.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Paths under default/ are bundled assets, as opposed to the downloaded files under conf/.
	 */
	private static String defaultPath(String fileName) {
		return "default/" + fileName;
	}
	
	/**
	 * Loads all three maps and installs them only if all three are found; otherwise it returns
	 * false and leaves the fields untouched. resetGui decides whether the UI is rebuilt
	 * afterwards.
	 */
	public final boolean loadConfigs(boolean resetGui) {
		Context context = AppDelegate.getInstance().getApplicationContext();
		
		String defaultLanguage = (String)this.appPlist.get("DefaultLanguage");
		if (defaultLanguage == null) {
		    defaultLanguage = "en";
		}
		// Only the language code is used, for example "fr", with no region.
		final String systemLanguage = Locale.getDefault().getLanguage();
		
		HashMap loadedConfig = null;
		HashMap loadedLanguage = null;
		HashMap loadedResources = null;
		
		String language = systemLanguage;
		// Example: system "fr" has no conf_fr.plist, and the asset locales include "de_DE", for
		// which conf_de.plist exists, so "de" is chosen. If no locale matches, DefaultLanguage (or
		// "en") is kept even when it has no conf, and loading then fails.
		if (!hasConf(language)) {
			language = defaultLanguage;
			String[] locales = Resources.getSystem().getAssets().getLocales();
		    for (String locale : locales) {
		        // Asset locales look like "pt_BR" or "pt-BR", so only the part before '_' or '-' is
		        // matched against conf files.
		        int dash = locale.indexOf('_');
		        if (dash == -1) {
		            dash = locale.indexOf('-');
		        }
		        if (dash != -1) {
		            locale = locale.substring(0, dash);
		        }
		        if (hasConf(locale)) {
		        	language = locale;
		            break;
		        }
		    }
		}
		this.language = language;
		
		String langConfFile = confFileName(this.language);
		
		// With ProvisionOnlyUseDefault set, downloaded files are ignored entirely and only bundled
		// assets are used.
		Boolean onlyUseDefault = ValueConverter.toBoolean(getInstance().appPlist.get("ProvisionOnlyUseDefault"));
		if (onlyUseDefault != null && onlyUseDefault.booleanValue()) {
			loadedConfig = null;
			loadedLanguage = null;
			loadedResources = null;
		}
		else {
			// Missing downloaded files leave their map null so that the bundled fallback below
			// fills it.
			String path = ConfigManager.confPath("conf.plist");
			File file = FileHelper.getFile(path, context);
		    if (file.exists()) {
		    	loadedConfig = PlistReader.loadFromFile(path, context);
		    }
			else {
				loadedConfig = null;
			}
			path = ConfigManager.confPath(langConfFile);
			file = FileHelper.getFile(path, context);
		    if (file.exists()) {
		    	loadedLanguage = PlistReader.loadFromFile(path, context);
		    }
			else {
				loadedLanguage = null;
			}
			path = ConfigManager.confPath("resources.plist");
			file = FileHelper.getFile(path, context);
		    if (file.exists()) {
		    	loadedResources = PlistReader.loadFromFile(path, context);
		    }
			else {
				loadedResources = null;
			}
		}
		
		// drop the downloaded conf if the bundled default one is newer
		if (loadedConfig != null) {
			// Example: downloaded ConfVersion 3 and bundled 5 deletes the conf folder. If either
			// version is missing or not convertible, the downloaded files are kept.
			String defaultPath = defaultPath("conf.plist");
			if (FileHelper.assetExists(defaultPath, context)) {
				HashMap defaultConf = PlistReader.loadFromAssets(defaultPath, context);
				if (defaultConf != null) {
					Integer userConfVersion = ValueConverter.toInteger(loadedConfig.get("ConfVersion"));
					Integer defaultConfVersion = ValueConverter.toInteger(defaultConf.get("ConfVersion"));
					if (userConfVersion != null && defaultConfVersion != null && defaultConfVersion.compareTo(userConfVersion) > 0) {
						// delete the downloaded conf folder
						File confFolder = FileHelper.getFile(confPath(null), context);
						if (confFolder.exists()) {
							FileHelper.deleteRecursive(confFolder);
						}
						// All three are reset because the whole folder is gone, including the
						// downloaded language and resources files.
						loadedConfig = null;
						loadedLanguage = null;
						loadedResources = null;
					}
				}
			}
		}
		
		// back to defaults if required
		if (loadedConfig == null) {
			// Unlike the two maps below, this one is loaded without an assetExists check.
			loadedConfig = PlistReader.loadFromAssets(defaultPath("conf.plist"), context);
		}
		if (loadedLanguage == null) {
			String defaultPath = defaultPath(langConfFile);
			if (FileHelper.assetExists(defaultPath, context)) {
				loadedLanguage = PlistReader.loadFromAssets(defaultPath, context);
			}
		}
		if (loadedResources == null) {
			String defaultPath = defaultPath("resources.plist");
			if (FileHelper.assetExists(defaultPath, context)) {
				loadedResources = PlistReader.loadFromAssets(defaultPath, context);
			}
		}
		
		// Any one missing map fails the whole load.
		if (loadedConfig == null) {
			return false;
		}
		else if (loadedLanguage == null) {
			return false;
		}
		else if (loadedResources == null) {
			return false;
		}
		else {
			// On the first load the UI is rebuilt at once. Later loads show a "store design
			// updated" dialog instead: onShown dismisses it, and onDismissed calls reloadGui.
			if (this.languageConf == null) {
				this.configMap = loadedConfig;
				this.languageConf = loadedLanguage;
				this.resourcesMap = loadedResources;
				if (resetGui) {
					reloadGui();
				}
			}
			else {
				this.configMap = loadedConfig;
				this.languageConf = loadedLanguage;
				this.resourcesMap = loadedResources;
				if (resetGui) {
					Context errcontext = AppDelegate.getInstance().getApplicationContext();
		            String title = errcontext.getString(StringResourceIds.store_design_updated);
		            String buttonTitle = errcontext.getString(StringResourceIds.wait);
		            
		            ModalDialog dial = new ModalDialog(title, buttonTitle, AppDelegate.getInstance().getCurrentActivity());
		            dial.listener = this;
		            dial.data = "GuiUpdate";
		            dial.delaySeconds = 1;
		            dial.show();
				}
			}
			return true;
		}
	}

	/**
	 * A null key stays null, which makes getPreference and setPreference do nothing.
	 */
	private static String prefKey(final String key) {
		return key == null ? null : String.format(Locale.US, "Configuration_%s", key);
	}

	/**
	 * Does nothing when ProvisionNoUpdate or ProvisionOnlyUseDefault is true. A non-null argument
	 * overrides the stored id or type after trimming. A blank argument, or a null argument with no
	 * stored value, aborts without any broadcast.
	 */
	public final void startUpdate(String confId, String confType) {
		Context context = AppDelegate.getInstance().getApplicationContext();
		Boolean noUpdate = ValueConverter.toBoolean(this.appPlist.get("ProvisionNoUpdate"));
		if (noUpdate == null || !noUpdate) {
			Boolean onlyUseDefault = ValueConverter.toBoolean(getInstance().appPlist.get("ProvisionOnlyUseDefault"));
			if (onlyUseDefault == null || !onlyUseDefault) {
				if (this.confLoader == null) {
					String newConfId = this.confId;
					String newConfType = this.confType;
					if (confId != null) {
						newConfId = confId.trim();
						if (newConfId.length() == 0) {
							return;
						}
						// The trimmed id replaces the argument so that the broadcast extra carries
						// it; when the caller passed null, the extra is null rather than the
						// stored id.
						confId = newConfId;
					} else if (this.confId == null || this.confId.length() == 0) {
						return;
					}
					
					if (confType != null) {
						newConfType = confType.trim();
						if (newConfType.length() == 0) {
							return;
						}
					} else if (this.confType == null || this.confType.length() == 0) {
						return;
					}
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.selbelix.confUpdateStart");
					broadcastIntent.putExtra("confId", confId);
					context.sendBroadcast(broadcastIntent);
					
					// The listener is set before the task starts, so onConfUpdated or
					// onConfUpdateError can reach this instance.
					this.confLoader = new ConfUpdater(context);
					this.confLoader.listener = this;
					this.confLoader.confId = newConfId;
					this.confLoader.confType = newConfType;
					ConfUpdateTask task = new ConfUpdateTask( this.confLoader);
					task.start();
				}
				else if((confId != null && !confId.equals(this.confLoader.confId)) || (confType != null && !confType.equals(this.confLoader.confType))) {
					if (this.pendingConfId != null || this.pendingConfType != null) {
						// an update is already queued
					}
					else {
						this.pendingConfId = confId;
						this.pendingConfType = confType;
					}
				}
			}
		}
	}
	
	/**
	 * Persists the id and type the loader actually used, then releases the loader. Configs are
	 * reloaded only when the update changed resources or when none are loaded yet.
	 */
	@Override
	public final void onConfUpdated(ConfUpdater loader, boolean changed) {
		// we have to save the confId in the case of a re-update with Cmd-U.
		if (loader.confId != null && !loader.confId.equals(this.confId)) {
			// Memory and preferences are both updated so that the next startUpdate(null, null)
			// reuses this id.
			this.confId = loader.confId;
			saveConfId(loader.confId);
		}
		
		if (loader.confType != null && !loader.confType.equals(this.confType)) {
			this.confType = loader.confType;
			saveConfType(loader.confType);
		}
		
		((AppDelegate)AppDelegate.getInstance()).launching = false;
		// Runs before the reload, so a queued update may already have started when loadConfigs
		// runs.
		broadcastUpdateComplete();
		// Reloads with resetGui true when content changed or nothing is loaded yet; an unchanged
		// update on a loaded app leaves the UI as it is.
		if (changed || this.languageConf == null) {
			loadConfigs(true);
		}
	}
	
	@Override
	public final void onConfUpdateError(ConfUpdater loader, Throwable exception) {
		// Ends this update and starts any queued one before reporting the error.
		broadcastUpdateComplete();
		
		if (exception != null && ConfException.class.isAssignableFrom(exception.getClass())) {
			ConfException confexc = (ConfException)exception;
			
			// The engine is too old for the configuration. Outside launch and outside visualizer
			// mode, an update dialog is offered; during launch or in visualizer mode, the fixed
			// error text is shown.
			if (confexc.getError() == ConfError.ConfErrorNeedToUpdateCodebase) {
			    AppDelegate delegate = (AppDelegate)AppDelegate.getInstance();
			    final boolean startup = delegate.launching;
				
				if (!startup && !isVisualizerMode()) {
					final String NewVersionUpdateLastCancel = "NewVersionUpdateLastCancel";
					Integer lastCancel = (Integer)getPreference(NewVersionUpdateLastCancel, Integer.class);
					// we show the dialog if the cancel was requested more than 7 days ago or if this is first request
					if (lastCancel == null || (((int)(System.currentTimeMillis() / 1000)) - lastCancel.intValue()) >= 7*24*3600) {
						Context errcontext = AppDelegate.getInstance().getApplicationContext();
			            String title = errcontext.getString(StringResourceIds.newer_version_required);
			            String buttonTitle = errcontext.getString(StringResourceIds.update);
			            String cancelButtonTitle = errcontext.getString(StringResourceIds.not_now);
			            
			            ModalDialog dial = new ModalDialog(title, buttonTitle, cancelButtonTitle, AppDelegate.getInstance().getCurrentActivity());
			            dial.listener = this;
			            dial.data = "NewVersionError";
			            dial.show();
					}
				}
				else {
					String msg = "Please update the Visualizer in Google Play.\n\nYour current app requires a newer engine than this Visualizer supports.";
					NotificationHelper.showErrorDialog(msg, "Error");
				}
			}
			else if (confexc.getError() == ConfError.ConfErrorWebConnectivity) {
                AppDelegate delegate = (AppDelegate)AppDelegate.getInstance();
                final boolean startup = delegate.launching;
				
				// At launch a plain error is shown. Later a retry dialog appears whose dismissal
				// calls startUpdate(null, null) with the stored id and type.
				if (startup) {
					NotificationHelper.showErrorDialog("Network connectivity error. Make sure an active Internet connection is available.", "Error");
				}
				else {
					Context context = AppDelegate.getInstance().getApplicationContext();
	                String title = context.getString(StringResourceIds.unable_to_access_online_store);
	                String buttonTitle = context.getString(StringResourceIds.retry);
	                
	                ModalDialog dial = new ModalDialog(title, buttonTitle, AppDelegate.getInstance().getCurrentActivity());
	                dial.listener = this;
	                dial.data = "WebConnectivityError";
	                dial.show();
				}
			}
			else if (confexc.getError() == ConfError.ConfErrorMalformedPlist && this.isVisualizerMode()) {
            	NotificationHelper.showErrorDialog("A configuration error in your current app is preventing it from being loaded.", "Error");
			}
		}
		// the launch-time update (if this was it) is over
		((AppDelegate)AppDelegate.getInstance()).launching = false;
	}
	
	@Override
	public final void onConfirmed(ModalDialog dialog, Object data) {
		if (data != null && String.class.isInstance(data)) {
			String str = (String)data;
            if (str.equals("NewVersionError")) {
                dialog.dismissSafely();
                Analytics.getInstance().logEvent("appUpdateDialog", "update");
                
                String url = (String)this.appPlist.get("AppUpdateUrl");
                if (url != null && url.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    AppDelegate.getInstance().getCurrentActivity().startActivity(intent);
                }
			}
			if (str.equals("WebConnectivityError")) {
	            dialog.dismissSafely();
			}
		}
	}
	
	@Override
	public final void onCancelled(ModalDialog dialog, Object data) {
		// Only the update prompt records a cancel time, which the seven-day check in
		// onConfUpdateError reads back.
		if (data != null && String.class.isInstance(data) && ((String)data).equals("NewVersionError")) {
            dialog.dismissSafely();
			String NewVersionUpdateLastCancel = "NewVersionUpdateLastCancel";
			// store last cancel time
			setPreference(Integer.valueOf((int)(System.currentTimeMillis()/1000)), NewVersionUpdateLastCancel, Integer.class);
            Analytics.getInstance().logEvent("appUpdateDialog", "cancel");
		}
	}
	
	@Override
	public final void onDismissed(Object data) {
		if (data != null && String.class.isInstance(data)) {
			String str = (String)data;
			if (str.equals("WebConnectivityError")) {
				startUpdate(null, null);
			}
			if (str.equals("GuiUpdate")) {
				reloadGui();
			}
		}
	}

	@Override
	public final void onShown(ModalDialog dialog, Object data) {
		if (data != null && String.class.isInstance(data) && ((String)data).equals("GuiUpdate")) {
            dialog.dismissSafely();
		}
	}

	/**
	 * Replaces only resourcesMap with the bundled copy, ignoring downloaded files, and reports
	 * true whatever was loaded.
	 */
	public final boolean loadResources() {
		Context context = AppDelegate.getInstance().getApplicationContext();
		this.resourcesMap = PlistReader.loadFromAssets(defaultPath("resources.plist"), context);
		return true;
	}

	/**
	 * Clears the maps and the stored id and type, then deletes the cached conf folder. Bundled
	 * resources are reloaded so that resourcesMap is not left null before login starts.
	 */
	public final void reset() {
		this.configMap = null;
		this.languageConf = null;
		this.resourcesMap = null;
		this.confId = null;
		saveConfId(null);
		this.confType = null;
		saveConfType(null);
		Context context = AppDelegate.getInstance().getApplicationContext();
		FileHelper.deleteCached(ConfigManager.confPath(null), context);
		this.loadResources();
		
        AppDelegate appDelegate = (AppDelegate)AppDelegate.getInstance();
        appDelegate.startLogin(true);
	}
}
