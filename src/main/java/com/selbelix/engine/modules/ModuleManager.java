/*
 * Singleton that builds modules from the "Modules" list in ConfigManager's language conf, links
 * them to parents, and routes navigation and messages between them. Each factory loads a module's
 * conf by index, resolves a class from Type and the mapped Guid, and creates an instance. It then
 * fills ModuleData, registers the module if it is a singleton, and calls initialize. Two maps are
 * shared state: singleton instances by id, reused by resolveTarget and getActivityModule, and
 * listeners by message name, used by notifyListeners. clearAll empties both.
 */
package com.selbelix.engine.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.selbelix.engine.AppDialog;
import com.selbelix.engine.BaseActivity;
import com.selbelix.engine.ViewController;
import com.selbelix.engine.controllers.ActionMenuItem;
import com.selbelix.engine.drawables.TintedColorDrawable;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.CharTableMapper;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.ValueConverter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public final class ModuleManager {
	/**
	 * Created lazily by getInstance, so every caller shares the same singleton and listener maps.
	 */
	private static ModuleManager instance = null;
	/**
	 * Module id mapped to the one live instance of a module whose conf sets Singleton; filled by
	 * registerSingleton.
	 */
	private HashMap singletons;
	/**
	 * Message name mapped to weak references, so registering a listener does not keep its module
	 * alive.
	 */
	private HashMap listeners;
	
	@SuppressLint("UseSparseArrays")
	private ModuleManager() {
		singletons = new HashMap<Integer, Module>();
		listeners = new HashMap<String, HashSet<WeakReference<Module>>>();
	}
	
	/**
	 * Synchronized so two threads calling at first use cannot create two managers with separate
	 * maps.
	 */
	public static synchronized ModuleManager getInstance() {
		if (instance == null) {
			instance = new ModuleManager();
		}
		return instance;
	}

	// HashMap holding the module's conf must have a "DecodedGuid" entry.
	// Returns null if the conf is invalid.
	private Class resolveClass(HashMap<String, Object> conf) {
		// The class name is this package, then the lowercased Type, then DecodedGuid. For example,
		// Type "Activity" and DecodedGuid "X" give com.selbelix.engine.modules.activity.X. A
		// missing key or class gives null.
		String DecodedGuid = (String)conf.get("DecodedGuid");
		if (DecodedGuid == null) return null;
		String moduleType = (String)conf.get("Type");
		if (moduleType == null) return null;
		Class customModule = Module.class;
		String customModuleNamespace = getClass().getPackage().getName();
		String className = customModuleNamespace + "." + moduleType.toLowerCase(Locale.US) + "." + DecodedGuid;
		Class childClass = null;
		try {
			childClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
		// Rejecting classes that do not implement Module lets callers cast new instances to
		// Module.
		if (!customModule.isAssignableFrom(childClass)) {
			return null;
		}
		return childClass;
	}
	
	@SuppressWarnings("unchecked")
	// Returns null if the conf could not be loaded or is invalid.
	private static HashMap<String, Object> loadModuleConf(Integer moduleId) {
		// Ids index the Modules list, so null and negative ids are rejected before the lookup.
		if (moduleId == null || moduleId < 0) {
			return null;
		}
		ConfigManager configManager = ConfigManager.getInstance();
		ArrayList<Object> modules = ValueConverter.toList(configManager.languageConf.get("Modules"));
		if (modules == null) {
			return null;
		}
		// An id at or past the end of the list counts as a deleted module, e.g. id 5 in a list of
		// 5 entries.
		if (modules.size() <= moduleId) {
			NotificationHelper.showIfEnabled(String.format(Locale.US, "Found a connection to a deleted module #%d.", moduleId), "Error");
			return null;
		}
		HashMap<String, Object> conf;
		try {
			conf = ValueConverter.toMap(modules.get(moduleId));
			if (conf == null) {
				// Throwing here joins a null entry with a failed cast, so both produce the same
				// deleted-module message.
				throw new ClassCastException();
			}
		}
		catch (ClassCastException e) {
			NotificationHelper.showIfEnabled(String.format(Locale.US, "Found a connection to a deleted module #%d.", moduleId), "Error");
			return null;
		}
		// A conf with no Guid, or one whose Guid cannot be mapped, is still returned, but without
		// DecodedGuid resolveClass later gives null for it.
		String Guid = (String)conf.get("Guid");
		if (Guid == null) {
			return conf;
		}
		String DecodedGuid = CharTableMapper.mapChars(Guid);
		if (DecodedGuid == null) {
			return conf;
		}
		conf.put("DecodedGuid", DecodedGuid);
		return conf;
	}

	/**
	 * Creates a new Activity or Action module with the source as its weak parent. Other types,
	 * View included, and unloadable confs give null. Unlike resolveTarget it does not reuse a
	 * stored singleton, so a second call for a singleton id is reported by registerSingleton.
	 */
	public final Module getModule(Integer moduleId, Module sourceModule) {
		Module module = null;
		String moduleType = getModuleType(moduleId);
		if (moduleType == null) {
			NotificationHelper.showIfEnabled(String.format(Locale.US, "Found a connection to a deleted module #%d.", moduleId.intValue()), "Error");
		}
		else if (moduleType.equals("Activity")) {
			module = createActivityModule(moduleId, sourceModule, false);
		}
		else if (moduleType.equals("Action")) {
			module = createActionModule(moduleId, sourceModule, false);
		}
		return module;
	}

	// Like getModule, but the created module also keeps a strong reference to its source module.
	public final Module getModuleRetainingParent(Integer moduleId, Module sourceModule) {
		Module module = null;
		String moduleType = getModuleType(moduleId);
		if (moduleType == null) {
			NotificationHelper.showIfEnabled(String.format(Locale.US, "Found a connection to a deleted module #%d.", moduleId.intValue()), "Error");
		}
		else if (moduleType.equals("Activity")) {
			module = createActivityModule(moduleId, sourceModule, true);
		}
		else if (moduleType.equals("Action")) {
			module = createActionModule(moduleId, sourceModule, true);
		}
		return module;
	}
	
	/**
	 * Starts with sourceModule itself and climbs weak parent links, returning the first
	 * ViewController. It returns null once a parent link yields null.
	 */
	public static ViewController findActivityModule(Module sourceModule) {
		Module module = sourceModule;
		while (module != null) {
			if (module instanceof ViewController) {
				return (ViewController)module;
			}
			module = module.getModuleData().parentRef.get();
		}
		return null;
	}

	// Returns null if the module's conf could not be loaded.
	private static String getModuleType(Integer moduleId) {
		HashMap<String, Object> moduleConf = loadModuleConf(moduleId);
		if (moduleConf == null) return null;
		// Also null when the conf has no Type; callers report that as a deleted module.
		return (String)moduleConf.get("Type");
	}
	
	/**
	 * Only View-type modules come out of this. The context reaches View constructors only;
	 * createActivityModule passes null here for its navigation module.
	 */
	public final Module createModule(Integer moduleId, Module sourceModule, boolean isEmbedded, Context context) {
		return createViewModule(moduleId, sourceModule, isEmbedded, context);
	}

	/**
	 * Launches the root module's own class. Its id travels in the extra read by initRootModule and
	 * getRootModuleConf. Returns null when RootModule is missing or its class cannot be resolved.
	 */
	public final Intent createRootIntent(Context context) {
		ConfigManager configManager = ConfigManager.getInstance();
		// A missing RootModule value gives a null id, which loadModuleConf rejects, so
		// rootModuleId is non-null past that check.
		Integer rootModuleId = ValueConverter.toInteger(configManager.languageConf.get("RootModule"));
		HashMap<String, Object> moduleConf = loadModuleConf(rootModuleId);
		if (moduleConf == null) {
			return null;
		}
		Class rootModuleClass = resolveClass(moduleConf);
		if (rootModuleClass == null) {
			return null;
		}
		Intent intent = new Intent(context, rootModuleClass);
		intent.putExtra("com.selbelix.engine.module.RootModule.moduleId", rootModuleId.intValue());
		return intent;
	}

	/**
	 * The root activity is created by Android rather than by this manager, so its data is filled
	 * in here from the intent extra. An intent without that extra (-1) leaves the module
	 * untouched, and the root gets no parent.
	 */
	public final void initRootModule(RootModule rootModule) {
		Intent intent = rootModule.getIntent();
		int moduleIdVal = intent.getIntExtra("com.selbelix.engine.module.RootModule.moduleId", -1);
		if (moduleIdVal != -1) {
			Integer moduleId = Integer.valueOf(moduleIdVal);
			HashMap<String, Object> moduleConf = loadModuleConf(moduleId);
			if (moduleConf != null) {
				initModuleData(rootModule, moduleConf, moduleId, null, false);
				// Registration happens before initialize, the same order the factory methods use.
				registerSingleton(rootModule, moduleId);
				rootModule.initialize();
			}
		}
	}
	
	/**
	 * Does nothing when there is no current activity or no dialog.
	 */
	public static void presentOnCurrentActivity(AppDialog dialog) {
		Activity currentActivity = AppDelegate.getInstance().getCurrentActivity();
		if (currentActivity == null) return;
		if (dialog == null) return;
		dialog.show(currentActivity);
	}
	
	/**
	 * Checks in order that the receiver exists, that its type is Activity, that canNavigate agrees
	 * when checkPermission is set, and that it is a ViewController. The receiver is then either
	 * shown as its activity's model or pushed onto the nearest navigation bar above sourceModule.
	 */
	public static void navigate(Module receiver, Module sourceModule, boolean showBackButton, String title, boolean checkPermission) {
		ViewController activityModule;
		if (receiver == null) {
			return;
		}
		if (!receiver.getModuleData().type.equals("Activity")) {
			return;
		}
		if (checkPermission && !receiver.canNavigate(showBackButton, title, sourceModule)) {
			return;
		}
		if (!(receiver instanceof ViewController)) {
			NotificationHelper.showIfEnabled(String.format(Locale.US, "Module #%s is not a BaseViewController.", receiver.getModuleData().id.toString()), "Error");
			return;
		}
		activityModule = (ViewController)receiver;
		// A receiver with its own navigation controller becomes the model of its BaseActivity and
		// is not pushed anywhere.
		if (activityModule.navigationController != null) {
			org.holoeverywhere.app.Activity activity = activityModule.getActivity();
			if (activity instanceof BaseActivity) {
				((BaseActivity)activity).setModel(activityModule.navigationController);
			}
			return;
		}
		// A null title keeps the name the module took from its data.
		if (title != null) {
			activityModule.setName(title);
		}
		
		// The search starts at sourceModule, not at the receiver, so the push goes onto the
		// caller's bar.
		activityModule = findActivityModule(sourceModule);
		if (activityModule == null) {
			return;
		}
		if (activityModule.navigationController == null) {
			// sourceModule is non-null here, since findActivityModule found a ViewController
			// starting from it.
			NotificationHelper.showIfEnabled(String.format(Locale.US, "Containing activity of module #%s does not have a navigation bar.", sourceModule.getModuleData().id.toString()), "Error");
			return;
		}
		activityModule.navigationController.push((ViewController) receiver, showBackButton);
	}
	
	public static void navigateTo(Module receiver, Module sourceModule, boolean showBackButton, String title) {
		navigate(receiver, sourceModule, showBackButton, title, true);
	}
	
	/**
	 * Modules that are not singletons are skipped. A second instance for the same id is reported
	 * and then replaces the first in the map.
	 */
	private void registerSingleton(Module receiver, Integer moduleId) {
		if (!receiver.getModuleData().singleton) {
			return;
		}
		Module dictModule = (Module) singletons.get(moduleId);
		if (dictModule != null) {
			NotificationHelper.showIfEnabled(String.format(Locale.US, "Singleton module #%d has already been created.", moduleId.intValue()), "Error");
		}
		singletons.put(moduleId, receiver);
	}
	
	@SuppressWarnings("unchecked")
	private static void initModuleData(Module receiver, HashMap<String, Object> moduleConf, Integer moduleId, Module parentModule, boolean retainParent) {
		
		// A missing or non-map Conf becomes an empty map, so readers such as BridgeUrlHandler can
		// call conf.get directly.
		HashMap<String, Object> config = ValueConverter.toMap(moduleConf.get("Conf"));
		// Colors are parsed from the whole module conf, not from its Conf sub-map.
		HashMap<String, Object> drawables = TintedColorDrawable.parseColorMap(moduleConf);
		ModuleData moduleData = new ModuleData(
				(String)moduleConf.get("Title"),
				(String)moduleConf.get("Type"),
				moduleId,
				config == null ? new HashMap<String, Object>() : config,
				drawables);
        // Every module gets a weak parent link, which findActivityModule, resolveTarget and
        // BridgeUrlHandler follow; the strong parentModule field is set only when retainParent is
        // true.
        moduleData.parentRef = new WeakReference(parentModule);
        if (retainParent) {
        	moduleData.parentModule = parentModule;
        }
		// Only an explicit true marks a singleton; a missing or false value leaves the flag false.
		Boolean singleton = ValueConverter.toBoolean(moduleConf.get("Singleton"));
		if (singleton != null && singleton) {
			moduleData.singleton = true;
		}
		receiver.setModuleData(moduleData);
	}
	
	/**
	 * A null target is dropped. The sender may be null, as notifyListeners passes it.
	 */
	public static void deliverMessage(String name, Object value, Module fromReceiver, Module toReceiver) {
		if (toReceiver == null) return;
		toReceiver.dispatchMessage(name, value, fromReceiver);
	}
	
	/**
	 * Requires Type "View". A View subclass is built through its (Context) constructor and an
	 * ActionMenuItem subclass through its (String) constructor with the Title. Any other class or
	 * reflection failure gives null.
	 */
	private Module createViewModule(Integer moduleId, Module sourceModule, boolean isEmbedded, Context context) {
		HashMap<String, Object> moduleConf = loadModuleConf(moduleId);
		if (moduleConf == null) {
			return null;
		}
		Class moduleClass = resolveClass(moduleConf);
		if (moduleClass == null) {
			return null;
		}
		String moduleType = (String)moduleConf.get("Type");
		if (moduleType == null) {
			return null;
		}
		if (!moduleType.equals("View")) {
			return null;
		}
		Module module = null;
		try {
			if (View.class.isAssignableFrom(moduleClass)) {
				module = (Module) moduleClass.getDeclaredConstructor(Context.class).newInstance(context);
			}
			else if (ActionMenuItem.class.isAssignableFrom(moduleClass)) {
				module = (Module) moduleClass.getDeclaredConstructor(String.class).newInstance(ValueConverter.toText(moduleConf.get("Title")));
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			return null;
		}
		initModuleData(module, moduleConf, moduleId, sourceModule, false);
		ModuleData moduleData = module.getModuleData();
		// Set before initialize, so the module sees the flag there.
		moduleData.embedded = isEmbedded;
		registerSingleton(module, moduleId);
		module.initialize();
		return module;
	}
	
	// Returns null if the conf could not be loaded or is invalid.
	private Module createActivityModule(Integer moduleId, Module sourceModule, boolean retainParent) {
		HashMap<String, Object> moduleConf = loadModuleConf(moduleId);
		if (moduleConf == null) {
			return null;
		}
		Class moduleClass = resolveClass(moduleConf);
		if (moduleClass == null) {
			return null;
		}
		Module module = null;
		try {
			// Needs a no-argument constructor that can be called; any failure gives null.
			module = (Module)moduleClass.newInstance();
		}
		catch (Exception e) {
			return null;
		}
		initModuleData(module, moduleConf, moduleId, sourceModule, retainParent);
		registerSingleton(module, moduleId);
		// The first configured navigation module is attached to the new activity module.
		ArrayList<Object> navigationModules = ValueConverter.toList(moduleConf.get("NavigationModules"));
		// The navigation module is built with the new activity module as its source, so its weak
		// parent is that module, and with a null context.
		if (navigationModules != null && navigationModules.size() != 0 && module instanceof ViewController) {
			createModule(ValueConverter.toInteger(navigationModules.get(0)), module, false, null);
		}
		// initialize runs after the navigation module is created and before configureDisplay.
		module.initialize();
		// Display options are set once here, so a title that a navigation gives later stays.
		if (module instanceof ViewController) {
			((ViewController) module).configureDisplay();
		}
		return module;
	}
	
	// Returns null if the conf could not be loaded or is invalid.
	private Module createActionModule(Integer moduleId, Module parentModule, boolean retainParent) {
		HashMap<String, Object> moduleConf = loadModuleConf(moduleId);
		if (moduleConf == null) {
			return null;
		}
		Class moduleClass = resolveClass(moduleConf);
		if (moduleClass == null) {
			return null;
		}
		Module module = null;
		try {
			module = (Module)moduleClass.newInstance();
		}
		catch (Exception e) {
			return null;
		}
		initModuleData(module, moduleConf, moduleId, parentModule, retainParent);
		registerSingleton(module, moduleId);
		module.initialize();
		return module;
	}

	/**
	 * Installs an ActionMenuItem as the menu of its weak parent when that parent is a live
	 * ViewController; other children and missing parents are ignored.
	 */
	public static void registerWithParent(Module child) {
		if (child == null) return;
		ModuleData childModuleData = child.getModuleData();
		if (childModuleData.parentRef == null) return;
		Module parent = childModuleData.parentRef.get();
		if (parent == null) return;
		if (!(parent instanceof ViewController)) return;
		ViewController parentViewModule = (ViewController)parent;
		if (child instanceof ActionMenuItem) {
			parentViewModule.lifecycle.setMenu((ActionMenuItem) child);
		}
	}
	
	/**
	 * Clears the parent's menu by setting it to null, whichever item is installed there.
	 */
	public static void unregisterFromParent(Module child) {
		if (child == null) return;
		ModuleData childModuleData = child.getModuleData();
		if (childModuleData.parentRef == null) return;
		Module parent = childModuleData.parentRef.get();
		if (parent == null) return;
		if (!(parent instanceof ViewController)) return;
		ViewController parentViewModule = (ViewController)parent;
		if (child instanceof ActionMenuItem) {
			parentViewModule.lifecycle.setMenu(null);
		}
	}

	// If moduleId is -1, it will resolve to the caller's parent.
	public final Module resolveTarget(Integer moduleId, Module sourceModule) {
		// Activity ids go through getActivityModule. Action ids reuse the stored singleton, or
		// else create a new module parented to the source. Other types give null.
		Module module = null;
		if (moduleId.intValue() == -1) {
			if (sourceModule == null) return null;
			if (sourceModule.getModuleData().parentRef == null) return null;
			return sourceModule.getModuleData().parentRef.get();
		}
		String moduleType = getModuleType(moduleId);
		if (moduleType == null) {
			NotificationHelper.showIfEnabled(String.format(Locale.US, "Found a connection to a deleted module #%d.", moduleId), "Error");
		}
		else if (moduleType.equals("Activity")) {
			module = getActivityModule(moduleId, sourceModule);
		}
		else if (moduleType.equals("Action")) {
			HashMap<String, Object> moduleConf = loadModuleConf(moduleId);
			if (moduleConf == null) {
				return null;
			}
			Boolean singleton = ValueConverter.toBoolean(moduleConf.get("Singleton"));
			if (singleton != null && singleton) {
				module = (Module) singletons.get(moduleId);
				if (module == null) {
					// A new singleton gets a null parent, and later requests from any source get
					// this same stored instance.
					module = createActionModule(moduleId, null, false);
				}
			}
			else {
				module = createActionModule(moduleId, sourceModule, false);
			}
		}
		return module;
	}

	/**
	 * Listeners get the message name with a null value and a null sender.
	 */
	public final void notifyListeners(String message) {
		HashSet<WeakReference<Module>> moduleSet = (HashSet<WeakReference<Module>>)this.listeners.get(message);
		if (moduleSet == null) {
			return;
		}
        // Iterating a copy lets a receiver add or remove listeners for this message while it is
        // being dispatched, without a ConcurrentModificationException.
        HashSet<WeakReference<Module>> moduleSetCopy = (HashSet<WeakReference<Module>>) moduleSet.clone();
		for (WeakReference<Module> ref : moduleSetCopy) {
			Module m = ref.get();
			// Collected modules are skipped but stay in the set until removeListener runs.
			if (m != null) {
				deliverMessage(message, null, null, m);
			}
		}
	}
	
	/**
	 * WeakReference compares by identity, so adding the same module twice stores two entries and
	 * it gets each message twice.
	 */
	public final void addListener(String message, Module receiver) {
		HashSet<WeakReference<Module>> moduleSet = (HashSet<WeakReference<Module>>) listeners.get(message);
		if (moduleSet == null) {
			moduleSet = new HashSet();
			listeners.put(message, moduleSet);
		}
		moduleSet.add(new WeakReference<Module>(receiver));
	}
	
	// Also drops listeners that have already been garbage collected.
	public final void removeListener(String message, Module receiver) {
		HashSet<WeakReference<Module>> moduleSet = (HashSet<WeakReference<Module>>) listeners.get(message);
		if (moduleSet == null) {
			return;
		}
		Iterator<WeakReference<Module>> i = moduleSet.iterator();
		while (i.hasNext()) {
			WeakReference<Module> ref = i.next();
            // Compares referents, so every entry for the receiver is removed, however many were
            // added.
            if (ref.get() == receiver || ref.get() == null) {
                i.remove();
            }
		}
	}
	
	// Can return an existing singleton Module.
	@SuppressWarnings("unchecked")
	private Module getActivityModule(Integer moduleId, Module parentModule) {
		// A singleton activity module is reused from the map or created with no parent; any other
		// module is created fresh with the given parent.
		Module m = null;
		HashMap<String, Object> moduleConf = loadModuleConf(moduleId);
		if (moduleConf == null) {
			return null;
		}
		Boolean singleton = ValueConverter.toBoolean(moduleConf.get("Singleton"));
		if (singleton != null && singleton) {
			m = (Module) singletons.get(moduleId);
			if (m == null) {
				m = createActivityModule(moduleId, null, false);
			}
		}
		else {
			m = createActivityModule(moduleId, parentModule, false);
		}
		return m;
	}
	
	/**
	 * Opens an Activity module from the receiver with a back button and the given title. A conf of
	 * another type is reported with its id and type, and a null module ends inside navigate.
	 */
	public final void connectModule(Integer moduleId, Module receiver, String title) {
		HashMap<String, Object> moduleConf = loadModuleConf(moduleId);
		if (moduleConf == null) {
			return;
		}
		String moduleType = (String)moduleConf.get("Type");
		if (!"Activity".equals(moduleType)) {
			NotificationHelper.showIfEnabled(String.format(Locale.US, "Connected module must be an Activity.\n\nThe type of module #%s is %s.", moduleId.toString(), moduleType), "Error");
			return;
		}
		Module module = getActivityModule(moduleId, receiver);
		navigateTo(module, receiver, true, title);
	}
	
	/**
	 * Drops every listener and stored singleton; the next lookup of a singleton id creates a new
	 * instance.
	 */
	public final void clearAll() {
		this.listeners.clear();
		this.singletons.clear();
	}

	/**
	 * Returns the loaded conf, including DecodedGuid when mapped, or null when the intent carries
	 * no id or the load fails.
	 */
	public static HashMap getRootModuleConf(RootModule receiver) {
		Intent intent = receiver.getIntent();
		int moduleIdVal = intent.getIntExtra("com.selbelix.engine.module.RootModule.moduleId", -1);
		if (moduleIdVal == -1) {
			return null;
		}
		return loadModuleConf(Integer.valueOf(moduleIdVal));
	}
}
