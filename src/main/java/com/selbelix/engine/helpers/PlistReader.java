/*
 * Loads a property list from a raw resource, an asset or a file, and converts its root with
 * ValueConverter.toMap. Each loader catches every exception and returns null on failure.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public final class PlistReader {

    /**
     * Returns the parsed root, or null if parsing yields nothing or throws.
     */
    public static Object parseStream(InputStream stream) {
        Object obj = null;
        try {
            obj = (new PlistParser(stream)).getRoot();
        } catch (Exception e) {
        }
        return obj;
    }

    public static HashMap loadFromResources(String fileName, Context context) {
        HashMap map = null;
        try {
            Resources res = context.getResources();
            // Splits off the last extension: "menu.plist" gives "menu", "a.b.plist" gives "a.b",
            // and a name with no dot is kept whole.
            String name = fileName.split("\\.(?=[^\\.]+$)")[0];
            // An unknown name gives id 0, so openRawResource throws and the method returns null.
            int id = res.getIdentifier(name, "raw", context.getPackageName());
            InputStream stream = res.openRawResource(id);
            map = ValueConverter.toMap(parseStream(stream));
            stream.close();
        } catch (Exception e) {
        }
        return map;
    }

    public static HashMap loadFromAssets(String fileName, Context context) {
        HashMap map = null;
        try {
            AssetManager assets = context.getAssets();
            InputStream stream = assets.open(fileName);
            map = ValueConverter.toMap(parseStream(stream));
            stream.close();
        } catch (Exception e) {
        }
        return map;
    }

    public static HashMap loadFromFile(String fileName, Context context) {
        HashMap map = null;
        try {
            // How the name becomes a path is left to FileHelper.getFile.
            File file = FileHelper.getFile(fileName, context);
            InputStream stream = new BufferedInputStream(new FileInputStream(file));
            map = ValueConverter.toMap(parseStream(stream));
            stream.close();
        } catch (Exception e) {
        }
        return map;
    }
}
