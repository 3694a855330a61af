/*
 * Reads bundled assets and reads and writes files under the app's private files directory,
 * decoding bitmaps through BitmapUtils at a requested density. Apart from asset names, every path
 * is resolved against Context.getFilesDir() by getFile. The bitmap loaders and assetExists swallow
 * errors and return null or false, while copyStream and saveStream pass IOException on to the
 * caller.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helper class. Stream files from assets or the app's files directory.
 * 
 * 
 */
public final class FileHelper {

	/**
	 * Returns null when the asset is missing or cannot be read. The stream is closed in finally
	 * either way.
	 */
	public static Bitmap loadBitmap(String sourceAssetPath, Context context, int density) {
		Bitmap result = null;
		InputStream stream = null;

		try {
			stream = context.getAssets().open(sourceAssetPath);
			result = BitmapUtils.decodeStreamWithDensity(stream, density);
		} catch (IOException ex) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
	
	public static File getOrCreateDir(String dirPath, Context context)
	{
		File result = getFile(dirPath, context);
		// Also creates missing parent directories, and leaves an existing directory as it is.
		result.mkdirs();
		return result;
	}
	
	/**
	 * Deletes children before their directory, because a directory that is not empty cannot be
	 * deleted.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);
			}
			fileOrDirectory.delete();
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1. Neither stream is closed, so the caller
	 * keeps ownership of both.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] single_buffer = new byte[4096];
		int read_buffer_length;

		while ((read_buffer_length = in.read(single_buffer)) != -1) {
			out.write(single_buffer, 0, read_buffer_length);
		}
		out.flush();
	}

	/**
	 * Overwrites any existing file, since append is false. Both the input and the output are
	 * closed even on failure, so the caller's input stream is used up.
	 */
	public static void saveStream(InputStream in, String destCachePath, Context context) throws IOException {
		OutputStream out = null;
		try {
			File cacheFile = getFile(destCachePath, context);
			out = new BufferedOutputStream(new FileOutputStream(cacheFile, false));

			byte[] single_buffer = new byte[4096];
			int read_buffer_length;
			while ((read_buffer_length = in.read(single_buffer)) != -1) {
				out.write(single_buffer, 0, read_buffer_length);
			}
			out.flush();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public static Bitmap loadCachedBitmap(String cachePath, Context context, int density) {
		Bitmap result = null;
		// A missing cache file returns null without any stream being opened.
		if (getFile(cachePath, context).exists()) {
			InputStream stream = null;
			try {
				File cacheFile = getFile(cachePath, context);
				stream = new BufferedInputStream(new FileInputStream(cacheFile));
				result = BitmapUtils.decodeStreamWithDensity(stream, density);
			} catch (IOException e) {

			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return result;
	}

	public static File getFile(String name, Context context) {
		return new File(context.getFilesDir(), name);
	}
	
	public static boolean assetExists(String name, Context context) {
		boolean result = false;
		try {
			// Opening and closing the asset is the existence test, and any exception means false.
			context.getAssets().open(name).close();
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Deletes the file or directory of this name under the files directory, not inside the assets.
	 */
	public static void deleteCached(String assetPath, Context context) {
		deleteRecursive(getFile(assetPath, context));
	}

}
