package com.selbelix.engine.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;

import com.selbelix.engine.general.AppDelegate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * a bitmap thumbnail creator that minimizes memory footprint and load time
 *
 */
public class BitmapUtils {
	
	/** reused options */
	private static BitmapFactory.Options sharedOptions = null;
	
	/* returns default density value, based on platform version */
	@SuppressLint("InlinedApi")
	public static int getDefaultSize() {
		// Returns 320 on Gingerbread and later and 240 on older platforms.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? DisplayMetrics.DENSITY_XHIGH : DisplayMetrics.DENSITY_HIGH;
	}
	
	/* converts Dp to pixels */
	public static int dpToPx(float dp) {
		// Density comes from the application context held by AppDelegate, so the application's
		// display metrics are used, not an activity's.
		final Context context = AppDelegate.getInstance().getApplicationContext();
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds half up for positive values; 3 dp at density 1.5
		// is 4.5 + 0.5 = 5 px.
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * calculates required bitmap in-sample size, based on requested dimensions and resulting pixel count
	 * @param options image options
	 * @param preferredWidth image width
	 * @param preferredHeight image heigth
	 * @return in sample size
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int preferredWidth, int preferredHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The sample size stays 1 when the image already fits both bounds.
		if (height > preferredHeight || width > preferredWidth) {
			final int heightRatio = Math.round((float) height / (float) preferredHeight);
			final int widthRatio = Math.round((float) width / (float) preferredWidth);
			// The smaller ratio is used so the sampled image stays near the requested size;
			// 2000x1500 into 400x400 gives round(3.75)=4 and round(5)=5, so 4.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			
			// increase sample size until pixel count is at most twice the requested one
	    	final float totalPixels  = width * height;
	    	final float maxPixels = preferredWidth * preferredHeight * 2;
	    	// With that example, 3,000,000 / 16 = 187,500 pixels is within 400*400*2 = 320,000, so
	    	// the size stays 4.
	    	while ((totalPixels / (inSampleSize * inSampleSize)) > maxPixels)  {
	    		inSampleSize++;
	    	}
		}
    	String.format("Bitmap %d x %d -> inSampleSize = %d (max %d x %d)", 
    			width, height, inSampleSize, preferredWidth, preferredHeight);
		return inSampleSize;
	}

	
	/**
	 * loads the bitmap from resources
	 * @param resId resource id
	 * @param context context
	 * @return  bitmap
	 */
	public static Bitmap loadResourceBitmap(int resId, Context context) {
		return loadScaledResourceBitmap(resId, context, 0, 0);
	}
	
	/**
	 * loads the bitmap from resources, using scaling if required
	 * @param resId resource id
	 * @param context context
	 * @param preferredWidth image width
	 * @param preferredHeigth image heigth
	 * @return  bitmap
	 */
	public static Bitmap loadScaledResourceBitmap(int resId, Context context,  
			int preferredWidth, int preferredHeigth) {
	    Bitmap data = null;
		try{
			// check if dimensions are valid
		    BitmapFactory.Options options =  null;
		    // A zero width or height means no scaling: the shared options are used unchanged and
		    // the full-size bitmap is decoded.
		    if (preferredWidth == 0 || preferredHeigth == 0) {
		    	// The lock only makes sure the shared instance is created once.
		    	synchronized (BitmapUtils.class) {
			    	if (sharedOptions == null) {    	
			    		sharedOptions = new BitmapFactory.Options();
			    	}
		    	}
		    	options = sharedOptions;
		    }
		    else {

			    // get image dimensions
		    	options = new BitmapFactory.Options();
				// This first decode only fills outWidth and outHeight and returns no bitmap.
				options.inJustDecodeBounds = true; // - just load sizes
				BitmapFactory.decodeResource(context.getResources(), resId, options);
				// set sample size
				options.inSampleSize = calculateInSampleSize(options, preferredWidth, preferredHeigth);
				// This must be cleared before the second decode, or that decode also returns no
				// pixels.
				options.inJustDecodeBounds = false;
		    }

		    // run GC on older platforms when memory is low
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 && isLowMemory()) {
		    	// This runs only before Honeycomb MR1, and only when isLowMemory sees 3 MB or less
		    	// of headroom.
		    	System.gc();
    		}
		    data = BitmapFactory.decodeResource(context.getResources(), resId, options);
		    
		    // now check if we need to resize
		    if (preferredWidth > 0 && preferredHeigth > 0) {
			    Point newSize = new Point();
			    // After sampling, outWidth and outHeight hold the decoded size, so this check
			    // applies to the already subsampled bitmap.
			    if (calculateScaledSize(options, preferredWidth, preferredHeigth, newSize)) {
				    Bitmap newBitmap = Bitmap.createScaledBitmap(data, newSize.x, newSize.y, true);
				    // The unscaled bitmap is recycled at once so only the scaled copy stays in
				    // memory.
				    data.recycle();
				    data = newBitmap;
			    }
		    }
		}
		catch(OutOfMemoryError e){
			// Running out of memory is reported to the user and returns null instead of throwing.
			System.gc();
			NotificationHelper.showIfEnabled("Not enough memory to load image, try to use smaller images", "Error");
			data = null;
		}
	    return data;
	}

	/**
	 * Decodes a stream marked at inputDensity and scales it to the screen density; a 160 dpi image
	 * on a 320 dpi screen comes out at twice its pixel size. The stream is not closed here.
	 */
	public static Bitmap decodeStreamWithDensity(InputStream inputStream, int inputDensity) {
		Bitmap data = null;
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();

			final Context context = AppDelegate.getInstance().getApplicationContext();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int densityDpi = dm.densityDpi;

			options.inScaled = true;
			options.inTargetDensity = densityDpi;
			options.inDensity = inputDensity;

		    // run GC on older platforms when memory is low
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 && isLowMemory()) {
		    	System.gc();
    		}
		    data = BitmapFactory.decodeStream(inputStream, null, options);


		}
		catch(OutOfMemoryError e){
			System.gc();
			NotificationHelper.showIfEnabled("Not enough memory to load image, try to use smaller images", "Error");
			data = null;
		}
	    return data;
	}



	/**
	 * When both sizes are nonzero the stream is read twice, once for bounds and once for pixels,
	 * so it is wrapped in a resettable 64 KB buffer. Only that wrapper is closed here, and closing
	 * it also closes the caller's stream.
	 */
	public static Bitmap decodeStreamScaled(InputStream inputStream, 
			int preferredWidth, int preferredHeigth) {
	    Bitmap data = null;
		InputStream is = inputStream;
		// set when the stream was wrapped here and has to be closed here
		boolean wrapped = false;
		try{
			// check if dimensions are valid
		    BitmapFactory.Options options =  null;
		    if (preferredWidth == 0 || preferredHeigth == 0) {
		    	synchronized (BitmapUtils.class) {
			    	if (sharedOptions == null) {    	
			    		sharedOptions = new BitmapFactory.Options();
			    	}
		    	}
		    	options = sharedOptions;
		    }
		    else {
		    	is = new BufferedInputStream(inputStream, 65536);
		    	// Reset works only if the bounds decode reads no more than 64 KB; otherwise reset
		    	// throws IOException and the method returns null.
		    	is.mark(65536); // mark input stream for resettng
			    // get image dimensions
		    	options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true; // - just load sizes
				BitmapFactory.decodeStream(is,null,options); // loads bounds
				// set sample size
				is.reset();
				options.inSampleSize = calculateInSampleSize(options, preferredWidth, preferredHeigth);
				options.inJustDecodeBounds = false;
				wrapped = true;
		    }

		    // run GC on older platforms when memory is low
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 && isLowMemory()) {
		    	System.gc();
    		}
		    // load image
		    data = BitmapFactory.decodeStream(is, null, options);
		    
		    if (wrapped) {
		    	try {
		    		is.close();
		    	}
		    	catch (IOException e) { }
		    }
		    
		    // now check if we need to resize
		    if (preferredWidth > 0 && preferredHeigth > 0) {
			    Point newSize = new Point();
			    if (calculateScaledSize(options, preferredWidth, preferredHeigth, newSize)) {
				    Bitmap newBitmap = Bitmap.createScaledBitmap(data, newSize.x, newSize.y, true);
				    data.recycle();
				    data = newBitmap;
			    }
		    }
		}
		catch(OutOfMemoryError e){
			System.gc();
			NotificationHelper.showIfEnabled("Not enough memory to load image, try to use smaller images", "Error");
			data = null;
		} catch (IOException e) {
			data = null;
		}
	    return data;
	}
	
	/**
	 * returns the screen size
	 * @param size point holding screen size
	 * @param context context
	 */
	public static void getScreenSize(Point size, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		size.x = dm.widthPixels;
		size.y = dm.heightPixels;
	}
	
	/**
	 * Fills outSize and returns true only when the image exceeds a bound and must shrink by more
	 * than 5%; 1000x800 into 500x500 gives min(0.625, 0.5) and 500x400.
	 */
	private static boolean calculateScaledSize(BitmapFactory.Options options, int preferredWidth, int preferredHeight, Point outSize) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		// scale only is sizes are too big, do not scale at all if difference is marginal
		boolean needScale = (height > preferredHeight || width > preferredWidth);
		if (needScale) {
			final float heightRatio = (float) preferredHeight / (float) height;
			final float widthRatio = (float) preferredWidth / (float) width;
			final float ratio = heightRatio < widthRatio ? heightRatio : widthRatio;
			// Shrinking by 5% or less is skipped; 1040 wide into 1000 gives a ratio of 0.96.
			if (ratio > 0.95) {
				needScale = false;
			}
			else {
				outSize.x = Math.round(width * ratio);
				outSize.y = Math.round(height * ratio);
		    	
		    	String.format("Bitmap %d x %d -> %d x %d", 
		    			width, height, outSize.x, outSize.y);
			}
		}
		return needScale;
	}

	/* check if no more than 3 MBs are left between max heap size and allocated native heap */
	private static boolean isLowMemory() {
		boolean result = false;    	
    	long lNativeMem = Debug.getNativeHeapAllocatedSize();
    	
    	// Gets the maximum heap size, in bytes. 
    	// The heap cannot be allocated beyond this amount. 
    	long maxMem = Runtime.getRuntime().maxMemory();
    	// Only the allocated native heap is compared with the VM heap limit; 3 MB is 3,145,728
    	// bytes.
    	if ((maxMem - lNativeMem) <= (3 * 1024 * 1024)) {
    		result = true;
    	}
    	return result;
	}
	
	
}
