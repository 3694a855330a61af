/*
 * performUpdate fetches conf.plist and checks its type, version and required codebase against what
 * ConfigManager has loaded. It then fetches resources.plist for that version and stages each
 * listed resource in a temp directory, after which saveConfFiles moves them into the conf
 * directory and writes both plists. Each helper reports failure by returning null or false and
 * storing a ConfException in a shared ValueHolder, and performUpdate stops at the first failure.
 * The outcome is posted through the Handler created in the constructor, so the listener runs on
 * that Handler's thread rather than the one running performUpdate, while per-resource progress is
 * broadcast as staging goes on.
 */
package com.selbelix.engine.conf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.FileHelper;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.PlistReader;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.helpers.ValueHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a configuration (conf.plist, resources.plist and each listed resource) for
 * confId/confType and installs it under the conf directory. Both names must be set before
 * performUpdate runs, or it fails.
 */
public final class ConfUpdater
{
	/**
	 * Read by the notifier tasks when they run on the handler's thread; when null, a success is
	 * dropped and an error is only logged.
	 */
	public ConfUpdateListener listener = null;
	/**
	 * confId and confType form path segments of every download URL and are compared with
	 * ConfigManager's loaded confId and confType; performUpdate fails with
	 * ConfErrorMalformedConfFile if either is null.
	 */
	public String confType;
	public String confId = null;
    private Context context;

    public ConfUpdater(Context context)
    {
        this.context = context;
        
    	// Handler() binds to the Looper of the constructing thread, so the constructor must run on
    	// a thread that has a Looper, and every result is posted back there.
    	handler = new Handler();
    }

	/**
	 * Opens home/confId/confType/conf.plist, with no version segment because the version is read
	 * from this very file; returns the open stream, or null with errorHolder set.
	 */
	private InputStream fetchConfPlist(ValueHolder errorHolder) {
		InputStream stream = null;

		String path = String.format(Locale.US, "%s/%s/%s/%s", ConfigManager.getInstance().getProvisionHomeUrl(), confId, confType, "conf.plist");
			
		try
		{
			URL url = new URL(path);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// Caching is turned off so a previously cached copy of conf.plist is not returned
			// instead of the server's current one.
			connection.setUseCaches(false);
			stream = connection.getInputStream();
		}
		catch (IOException e)
		{
			// HttpURLConnection throws FileNotFoundException for a missing file (HTTP 404),
			// reported as a conf-file problem; any other IOException, including subclasses of
			// FileNotFoundException since the class is compared exactly, counts as a connectivity
			// error.
			if(e.getClass().equals(java.io.FileNotFoundException.class))
			{
				errorHolder.value = new ConfException(ConfError.ConfErrorMalformedConfFile, String.format(Locale.US, "Download of Conf resource %s failed", "conf.plist"));
			}
			else
			{
				errorHolder.value = new ConfException(ConfError.ConfErrorWebConnectivity, e.getMessage());
			}
		} 
		
		return stream;
	}
	
	/**
	 * URL is home/confId/confType/version/file, e.g. version 12 and "resources.plist" give
	 * ".../12/resources.plist". Returns null with errorHolder set on failure.
	 */
	private InputStream fetchResource(String filename, Integer version, ValueHolder errorHolder) {
		InputStream stream = null;
		
		// Only the filename is encoded; home, confId, confType and the version go into the URL as
		// they are.
		String encodedFilename = StringUtils.urlEncode(filename);
		
		String path = String.format(Locale.US, "%s/%s/%s/%s/%s", ConfigManager.getInstance().getProvisionHomeUrl(), confId, confType, version.toString(), encodedFilename);
			
		if (path == null) {
			errorHolder.value = new ConfException(ConfError.ConfErrorMalformedPlist);
		}
		else {
			try
			{
				URL url = new URL(path);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setUseCaches(false);
				stream = connection.getInputStream();
			}
			catch (IOException e)
			{
				// Same split as in fetchConfPlist, but the message names the requested file.
				if(e.getClass().equals(java.io.FileNotFoundException.class))
				{
					errorHolder.value = new ConfException(ConfError.ConfErrorMalformedConfFile, String.format(Locale.US, "Download of Conf resource %s failed", filename));
				}
				else
				{
					errorHolder.value = new ConfException(ConfError.ConfErrorWebConnectivity, e.getMessage());
				}
			}
		}
		
		return stream;
	}
	
	/**
	 * Installs a staged update: it ensures the conf directory exists, moves each resource named in
	 * resources from the temp directory into it, then writes resources.plist and conf.plist from
	 * the two streams. Both streams must have been marked at their start, as performUpdate does,
	 * because each is reset() before saving. It stops at the first failure, leaving earlier moves
	 * in place, and returns false with errorHolder set.
	 */
	private boolean saveConfFiles(InputStream confStream, InputStream resourcesStream, HashMap resources, ValueHolder errorHolder) {
		boolean result = true;
		
		String path = ConfigManager.getInstance().confPath(null);
		File dir = FileHelper.getFile(path, context);
		if (!dir.exists()) {
			dir = FileHelper.getOrCreateDir(path, context);
			if (!dir.exists()) {
				result = false;
				errorHolder.value = new ConfException(ConfError.ConfErrorConfFileWrite, "Cannot create resource directory");
			}
		}
		
		if (result) {
			path = ConfigManager.getInstance().tempConfPath(null);
			// Resources that updateResources left unstaged, because they were unchanged and
			// already installed, have no temp file and are skipped, so their installed copy is
			// kept.
			if (FileHelper.getFile(path, context).exists()) {			
				// Move all resources from the temp directory
			    for(String key : (Set<String>)resources.keySet())
			    {
					path = ConfigManager.getInstance().confPath(key);
					File oldFile = FileHelper.getFile(ConfigManager.getInstance().tempConfPath(key), context);
					if (oldFile.exists()) {
						File newFile = FileHelper.getFile(path, context);
						
						// renameTo is platform-dependent when the target already exists, so the
						// installed copy is deleted recursively first.
						if (newFile.exists()) {
							FileHelper.deleteRecursive(newFile);
						}
						
						if (!oldFile.renameTo(newFile)) {
							result = false;
							errorHolder.value = new ConfException(ConfError.ConfErrorConfResourceWrite, "Cannot rename resource file");
							
							break;
						}
					}
			    }
			}
		}
		
		if (result) {
			// Save resources.plist
			path = ConfigManager.getInstance().confPath("resources.plist");
			
			try
			{
				// reset() rewinds to the mark set in performUpdate, replaying the bytes
				// PlistReader already consumed so the saved file holds the whole downloaded plist.
				resourcesStream.reset();
				FileHelper.saveStream(resourcesStream, path, context);
			} 
			catch (IOException e)
			{
				result = false;
				errorHolder.value = new ConfException(ConfError.ConfErrorConfResourceWrite, "Cannot write resources file");
			}
		}
		
		// conf.plist is written last, so a failure while saving resources.plist leaves it
		// unwritten.
		if (result) {
			// Save conf.plist
			path = ConfigManager.getInstance().confPath("conf.plist");
			
			try
			{
				confStream.reset();
				FileHelper.saveStream(confStream, path, context);
			}
			catch (IOException e)
			{
				result = false;
				errorHolder.value = new ConfException(ConfError.ConfErrorConfFileWrite, "Cannot write conf file");
			}
		}
		
		return result;
	}
	
	/**
	 * Resolves both paths canonically and checks that the target lies strictly under the
	 * directory. The separator is appended so a sibling like /data/confX is not taken as inside
	 * /data/conf, and /data/conf/../x resolves to /data/x and fails. Any IOException counts as
	 * outside.
	 */
	private boolean isWithinDir(String dirPath, String filePath) {
		try {
			String base = FileHelper.getFile(dirPath, context).getCanonicalPath();
			String target = FileHelper.getFile(filePath, context).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Stages every resource in resources (name to version string) into the temp directory. A name
	 * whose version matches ConfigManager.resourcesMap is only copied from the app assets when its
	 * installed file is missing; any other name is downloaded for this version. changedHolder
	 * becomes true if at least one resource was downloaded. Returns false with errorHolder set at
	 * the first failure, and files already staged stay in the temp directory.
	 */
	private boolean updateResources(Integer version, HashMap resources, ValueHolder changedHolder, ValueHolder errorHolder) {
		changedHolder.value = false;
		
		boolean result = true;
		
		String path = ConfigManager.getInstance().tempConfPath(null);
		
		FileHelper.deleteCached(path, context);
		
		File dir = FileHelper.getOrCreateDir(path, context);
		if (!dir.exists()) {
			result = false;
			errorHolder.value = new ConfException(ConfError.ConfErrorConfFileWrite, "Cannot create temp resource directory");
		}
		else {
			int count = 0;
			// This only guards the division below; with no resources the loop does not run at all.
			int total = resources.size(); if (total == 0) total = 1;
			
		    for(String key : (Set<String>)resources.keySet())
		    {
				// Each key becomes a path under both directories, so a key resolving outside
				// either, for example one containing .., stops the update as a malformed plist
				// before any file for it is written.
				if (!isWithinDir(ConfigManager.getInstance().tempConfPath(null), ConfigManager.getInstance().tempConfPath(key)) ||
						!isWithinDir(ConfigManager.getInstance().confPath(null), ConfigManager.getInstance().confPath(key))) {
					result = false;
					errorHolder.value = new ConfException(ConfError.ConfErrorMalformedPlist, String.format(Locale.US, "Invalid resource path %s", key));
					break;
				}
				
				String newVersion = (String)resources.get(key);
				String oldVersion = null;
				
				if (ConfigManager.getInstance().resourcesMap != null)
					oldVersion = (String)ConfigManager.getInstance().resourcesMap.get(key);
				
				path = ConfigManager.getInstance().tempConfPath(key);
				
				// A resource counts as unchanged only when ConfigManager has a recorded version
				// for it and the new one equals it as a string; a missing map, a missing entry or
				// a null new version all force a download.
				boolean unchanged = oldVersion != null && oldVersion.equals(newVersion);
				if (unchanged) {
					File checkFile = FileHelper.getFile(ConfigManager.getInstance().confPath(key), context);
					// An unchanged resource with no installed file is restored from the bundled
					// default into the temp directory, so saveConfFiles moves it into place like a
					// downloaded one.
					if (!checkFile.exists()) {
						// copy file from bundle to folder 
						String MainPath = ConfigManager.getDefaultPath(key);
						
						InputStream is = null;
						BufferedOutputStream os = null;
						
						try {
							is = context.getAssets().open(MainPath);
							
							File targetFile = FileHelper.getFile(path, context);
							os = new BufferedOutputStream(new FileOutputStream(targetFile, false));
							
							FileHelper.copyStream(is, os);
						} catch (IOException e) {
							result = false;
							errorHolder.value = new ConfException(ConfError.ConfErrorConfResourceWrite, "Cannot copy resource file from assets");
							break;
						}
						finally {
							// Close errors are ignored because the outcome of the copy is already
							// settled.
							if (is != null)
								try {
									is.close();
								} catch (IOException e1) {}
								
							if (os != null)
								try {
									os.close();
								} catch (IOException e) {}
						}
					}
				}
				else {
					changedHolder.value = true;
					
					// On failure fetchResource has already set errorHolder; the notification only
					// adds a visible message.
					InputStream stream = fetchResource(key, version, errorHolder);
					
					if (stream == null) {
						result = false;
						
						NotificationHelper.showIfEnabled(String.format(Locale.US, "Cannot download resource:\n\n%s", key), "Error");
						
						break;
					}
					
					try {
						FileHelper.saveStream(stream, path, context);
					}
					catch (IOException e) {
						result = false;
						errorHolder.value = new ConfException(ConfError.ConfErrorConfResourceWrite, "Cannot write resource file");
						break;
					}
				}
				
				// Progress is the count of processed resources as a percentage of the total, using
				// integer division: with 3 resources it broadcasts 33, 66 and 100.
				count++;
				int progress = (count * 100) / total;
				Intent intent = new Intent();
                intent.setAction("com.selbelix.confUpdateProgress");
                intent.putExtra("Progress", progress);
                context.sendBroadcast(intent);
		    }
		}
		
		return result;
	}
	
	
	/**
	 * Runs the whole update synchronously on the caller's thread and finishes by posting exactly
	 * one notifier to the handler: ConfUpdatedNotifier with the success value, or
	 * ConfUpdateErrorNotifier with the stored ConfException.
	 */
	void performUpdate() 
	{	
		ValueHolder errorHolder = new ValueHolder();
		ValueHolder successHolder = new ValueHolder(Boolean.FALSE);
		
		boolean result = confId != null &&
		confType != null;
		
		if (!result) {
			errorHolder.value = new ConfException(ConfError.ConfErrorMalformedConfFile, "No conf id or conf type");
		}
		else {
			InputStream mainStream = fetchConfPlist(errorHolder);			
			result = mainStream != null;
						
			if (result) {
				// Marking with an unlimited read limit makes the buffer keep every byte the parser
				// reads, so saveConfFiles can reset and save the same conf.plist without
				// downloading it again.
				InputStream imainStream = new BufferedInputStream(mainStream);
				imainStream.mark(Integer.MAX_VALUE);
				
				HashMap mainDict = ValueConverter.toMap(PlistReader.parseStream(imainStream));
				
				if (mainDict == null) {
					errorHolder.value = new ConfException(ConfError.ConfErrorMalformedPlist, "Cannot parse main conf plist file");
				}
				else if (!"ConfFile".equals(mainDict.get("ResourceType"))) {
					mainDict = null;
					errorHolder.value = new ConfException(ConfError.ConfErrorMalformedConfFile, "Unknown resource type");
				}
			
				result = mainDict != null;
				
				if (result) {
					//update if main exist already and newer than currently loaded (if not ignored)
					Integer version = ValueConverter.toInteger(mainDict.get("ConfVersion"));
					result = version != null;
					
					if (!result) {
						errorHolder.value = new ConfException(ConfError.ConfErrorMalformedPlist, "No ConfVersion in main conf plist file");
					}
					else {
						Boolean ignoreCache = ValueConverter.toBoolean(mainDict.get("ConfVersionIgnoreAlways"));
						boolean ignore = ignoreCache != null && 
						ignoreCache;
						
						// The version check is skipped and the update goes ahead when the
						// requested conf differs from the loaded one, ConfVersionIgnoreAlways is
						// true, or no conf is loaded yet.
						boolean proceed = !confId.equals(ConfigManager.getInstance().confId) ||
						!confType.equals(ConfigManager.getInstance().confType) ||
						ignore ||
						ConfigManager.getInstance().configMap == null;
						
						if (!proceed) {
							Integer currentVersion = ValueConverter.toInteger(ConfigManager.getInstance().configMap.get("ConfVersion"));
							
							// With 12 loaded, a downloaded 12 or 11 ends here with result true and
							// success false; 13, or a loaded conf that has no ConfVersion, goes
							// on.
							if (currentVersion != null && version.compareTo(currentVersion) <= 0) {
								// nothing newer: finish successfully without changes
								successHolder.value = false;
							}
							else {
								proceed = true;
							}
						}
						
						if (proceed) {
							// check required codebase version
							Integer codebaseVersion = (Integer)ConfigManager.getInstance().appPlist.get("CodebaseVersion");							
							Integer requiredCodebaseVersion = (Integer)mainDict.get("RequiredCodebaseVersion");
							
							// e.g. required 5 with app codebase 4 fails; required 4 with codebase
							// 4 passes. A version missing on either side is a malformed plist.
							boolean okay = requiredCodebaseVersion != null && codebaseVersion != null && requiredCodebaseVersion.compareTo(codebaseVersion) <= 0;
							if (requiredCodebaseVersion == null || codebaseVersion == null)
							{
								result = false;
								errorHolder.value = new ConfException(ConfError.ConfErrorMalformedPlist, "No RequiredCodebaseVersion in main conf plist file or no CodebaseVersion in app plist");
							}
							else if (!okay)
							{
								result = false;
								errorHolder.value = new ConfException(ConfError.ConfErrorNeedToUpdateCodebase, "New conf requires codebase update");
							}
							
							else {
								// load resources dictionary
								InputStream resourcesSource = fetchResource("resources.plist", version, errorHolder);
								InputStream resourcesStream = null;
								// resources.plist is fetched from the folder named by conf.plist's
								// ConfVersion, the same folder every listed resource is fetched
								// from.
								result = resourcesSource != null;
								
								if (result) {
									resourcesStream = new BufferedInputStream(resourcesSource);
									// Marked like conf.plist, so saveConfFiles can write the bytes
									// the parser has already read.
									resourcesStream.mark(Integer.MAX_VALUE);
									
									// process all resources
									
									HashMap resourcesDict = ValueConverter.toMap(PlistReader.parseStream(resourcesStream));
									
									if (resourcesDict == null) {
										result = false;
										errorHolder.value = new ConfException(ConfError.ConfErrorMalformedPlist, String.format(Locale.US, "Cannot parse resources file %s", "resources.plist"));
									}
									
									result = resourcesDict != null;
									if (result) {
								
									
										ValueHolder changedHolder = new ValueHolder(Boolean.FALSE);
										// Resources are staged in the temp directory first, so
										// nothing in the conf directory changes unless every
										// resource was staged.
										result = updateResources(version, resourcesDict, changedHolder, errorHolder);
										
										if (result) {
										
											// move downloaded resources into place, save main and resources files
											
											result = saveConfFiles(imainStream, resourcesStream, resourcesDict, errorHolder);
											
											if (result) {
												// A run that downloaded something is logged as
												// confUpdated; one that downloaded nothing is logged
												// as confUpdatedButNoChange, except in visualizer
												// mode. The ConfId logged comes from the downloaded
												// plist, not from the confId field.
												if ((Boolean)changedHolder.value) {
                                                    Analytics.getInstance().logEvent("confUpdated", String.format(Locale.US, "%s %s %s", String.valueOf(mainDict.get("ConfId")), confType, version.toString()));
                                                }
											    else {
                                                        if (!ConfigManager.getInstance().isVisualizerMode())
                                                        {
                                                            Analytics.getInstance().logEvent("confUpdatedButNoChange", String.format(Locale.US, "%s %s %s", String.valueOf(mainDict.get("ConfId")), confType, version.toString()));
                                                        }
                                                }
										
											    // The success value ends up equal to the changed
											    // flag, so onConfUpdated reports true only when at
											    // least one resource was downloaded.
											    successHolder.value = true;
											    
											    if (!(Boolean)changedHolder.value)
											    	successHolder.value = false;
											}
		    
										}

									}
								}
							}
						} 
					}
					
				}
			}
		}
		
		// Posting rather than calling directly makes the listener run on the handler's thread.
		if (result) {
			handler.post(new ConfUpdatedNotifier(this, successHolder.value));
		}
		else {
			handler.post(new ConfUpdateErrorNotifier(this, errorHolder.value));
		}
	}
	
	/**
	 * Set once in the constructor; every outcome of performUpdate is posted through it.
	 */
	protected Handler handler;
}
