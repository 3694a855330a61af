package com.selbelix.engine.asset;

import android.content.Context;
import android.net.Uri;

import com.selbelix.engine.cookies.WebSession;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.FileHelper;
import com.selbelix.engine.helpers.PlistReader;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.selbelix.engine.helpers.RetainableDrawable;
import com.selbelix.engine.helpers.ValueConverter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class AssetLoader {
    private static AssetLoader instance = null;
    /**
     * Indexed by ResourceType ordinal, one map per type before Count. Each map goes from URI to
     * its in-flight LoadRequest.
     */
    private ArrayList pending = new ArrayList(ResourceType.Count.ordinal());
    private CacheStore cache;
    
    public static Uri resolveUri(String uriString, Context context) {
        Uri out = null;
        String[] components = uriString.split("\\?");
        if (components.length != 0) {
            String resourcePath = components[0];
            String queryArg = components.length > 1 ? components[1] : null;
            ConfigManager.getInstance();
            File confFile = FileHelper.getFile(ConfigManager.confPath(resourcePath), context);
            if (confFile.exists()) {
                out = Uri.fromFile(confFile);
            }
            if (out == null) {
                ConfigManager.getInstance();
                out = Uri.parse("file:///android_asset/" + ConfigManager.getDefaultPath(resourcePath));
            }
            if (queryArg != null) {
                out = out.buildUpon().query(queryArg).build();
            }
        }
        return out;
    }

  // Singleton
    private AssetLoader() {
        for (int i = 0; i < ResourceType.Count.ordinal(); ++i)
            pending.add(new HashMap());
        cache = new CacheStore();
    }
    
    /**
     * Synchronized so that lazy creation yields a single instance even when threads race.
     */
    public static synchronized AssetLoader getInstance() {
        if (instance == null)
            instance = new AssetLoader();
        return instance;
    }

    /**
     * An image is decoded and scaled to the given maximum size, and a plist is parsed and
     * converted to a map. Xml yields an empty map without reading the stream, and Count yields
     * null.
     */
    static Object decodeStream(InputStream stream, ResourceType type, Context context, int maxWidth, int maxHeight) {
        if (!type.equals(ResourceType.Data)) {
            if (type.equals(ResourceType.Image)) {
                return new RecyclableBitmapDrawable(context.getResources(), BitmapUtils.decodeStreamScaled(stream, maxWidth, maxHeight));
            } else if (type.equals(ResourceType.Xml)) {
                return new HashMap();
            } else if (type.equals(ResourceType.Plist)) {
                Object hash = PlistReader.parseStream(stream);
                return ValueConverter.toMap(hash);
            }
            return null;
        }
        // raw data is handed out as the stream itself
        return stream;
    }
    private Object load(String uri, CachePolicy cache, ResourceType type, LoadCallback callback, Object argument, Context context, int maxWidth, int maxHeight) {
        if (uri == null) {    // nil resource
            return null;
        }
        Object value;
        if (cache.equals(CachePolicy.NoCacheLookup)) {
            value = null;
        } else {
            // Each type has its own cache map, so the same URI can hold an image and a plist
            // separately.
            CacheEntry entry = (CacheEntry)((HashMap)this.cache.caches.get(type.ordinal())).get(uri);
            value = entry == null ? null : entry.value;
        }
        if (value == null) {    // not in cache
            // conf:// resources are read synchronously from local storage or the APK
            value = loadSync(uri, type, context, maxWidth, maxHeight);
            if (value == null) {    // not in local storage
                // we need to download the file
                HashMap store = (HashMap)pending.get(type.ordinal());
                LoadRequest loadItem = (LoadRequest)store.get(uri);
                // The first requester creates the request, registers it and gives it a callback
                // before the download starts. Later requests for the same URI only add their
                // callbacks, so one download answers all of them.
                if (loadItem == null) {
                    loadItem = new LoadRequest(uri, type, cache, context, maxWidth, maxHeight);
                    store.put(uri, loadItem);
                    // Add first loaded callback
                    loadItem.addCallback(callback, argument);
                    WebSession.getInstance().loadUrl(loadItem.url, loadItem);
                } else {
                    loadItem.addCallback(callback, argument);
                }
            }
        }
        return value;
    }

    public static Object loadSync(String uri, ResourceType type, Context context, int maxWidth, int maxHeight) {
        String name = stripConfPrefix(uri);
        if (name != null) {
            InputStream stream;
            if ((stream = openStream(name, context)) != null) {
              Object value = decodeStream(stream, type, context, maxWidth, maxHeight);
              // Data hands out the stream itself, which the caller closes.
              if (value != stream) {
                  try {stream.close();}
                  catch (IOException e) {}
              }
              return value;
            }
        }
        return null;
    }
    public static String stripConfPrefix(String uri) {
        return uri.startsWith("conf://") ? uri.substring("conf://".length(), uri.length()) : null;
    }
    
    /**
     * The configuration file in local storage takes priority. If it is missing or cannot be
     * opened, the APK asset at the default path is tried, and null is returned when both fail.
     */
    public static InputStream openStream(String file, Context context) {
        InputStream stream = null;

        // Try to load from configuration
        ConfigManager.getInstance();
        File confFile = FileHelper.getFile(ConfigManager.confPath(file), context);
        if (confFile.exists()) {
            try {stream = new BufferedInputStream(new FileInputStream(confFile));}
            catch (FileNotFoundException e){}
        }

        if (stream != null)
            return stream;
        else {
            // Try to load from APK
            ConfigManager.getInstance();
            String defFile = ConfigManager.getDefaultPath(file);
            try {stream = context.getAssets().open(defFile);}
            catch (IOException e){}
        }
        return stream;
    }

    public final RecyclableBitmapDrawable loadImage(String uri, CachePolicy cache, LoadCallback callback, Object argument, Context context, int maxWidth, int maxHeight) {
        return (RecyclableBitmapDrawable)load(uri, cache, ResourceType.Image, callback, argument, context, maxWidth, maxHeight);
    }

    public final HashMap loadPlist(String uri, CachePolicy cache, LoadCallback callback, Object argument, Context context) {
        // Plists are never scaled, so 0 is passed for both maximum sizes.
        Object result = load(uri, cache, ResourceType.Plist, callback, argument, context, 0, 0);
        return ValueConverter.toMap(result);
    }
    /**
     * Given this condition, only CacheImportant values enter the cache, and a retainable drawable
     * is retained before it is stored. An existing entry has its value replaced. The pending entry
     * is removed even for a null resource, so the next request for the URI starts a new download.
     */
    final void store(String uri, CachePolicy cache, ResourceType type, Object resource) {
        if (resource != null) {
            if (!cache.equals(CachePolicy.NoCache) && !cache.equals(CachePolicy.NoCacheLookup) && cache.equals(CachePolicy.CacheImportant)) {
                if (resource instanceof RetainableDrawable) {
                    ((RetainableDrawable)resource).retain();
                }
                HashMap entries = (HashMap)this.cache.caches.get(type.ordinal());
                CacheEntry entry = (CacheEntry)entries.get(uri);
                if (entry == null) {
                    CacheEntry newEntry = new CacheEntry();
                    newEntry.value = resource;
                    entries.put(uri, newEntry);
                } else {
                    entry.value = resource;
                }
            }
        }
        ((HashMap)pending.get(type.ordinal())).remove(uri);
    }
}
