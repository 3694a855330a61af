/*
 * A FrameLayout that shows an image fetched through AssetLoader, using an inner
 * RecyclableImageView that fills it and a centered progress bar that is added only when first
 * needed. setImageFromUrl starts a load. An image that is cached or stored locally is shown at
 * once; otherwise the view applies its loading style and waits for onImageLoaded or onImageFailed.
 * Each request carries the current loadId as its callback argument, so answers for URLs that have
 * since been replaced are ignored. After release the inner view is gone, and the image setters and
 * getDrawable do nothing.
 */
package com.selbelix.engine.asset;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView.ScaleType;

import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.selbelix.engine.helpers.RecyclableImageView;
import com.selbelix.engine.helpers.Releasable;
import com.selbelix.engine.helpers.TransitionType;
import com.selbelix.engine.DrawableIds;

import java.util.HashMap;

import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.ProgressBar;

public class AssetImageView extends FrameLayout implements LoadCallback, Releasable {
	protected RecyclableImageView imageView;
    protected ProgressBar progressBar;
    protected int loadId;   // used for dismissing expired load operations
    protected String url;   // URL the AssetImageView is currently showing
    /**
     * Set to true once an image or a failure has arrived, and cleared when a new load starts.
     * Under KeepOld it keeps its earlier value while the load is pending.
     */
    protected boolean loaded;
    public LoadingStyle loadingStyle;
    public TransitionType transition;
    public boolean fadeIn;
    /**
     * Height divided by width, used by onMeasure to derive one dimension from the other; 0 turns
     * this off.
     */
    public float aspectRatio = 0.0f;
    /**
     * Held only while a load is pending, and cleared on completion, failure, cancel or release, so
     * it is notified at most once.
     */
    protected ImageLoadListener listener;
    protected Object listenerArg;
	
	public AssetImageView(Context context) {
		super(context);
		init(context);
	}
	public AssetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public AssetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
    private void init(Context context) {
        loadId = 0;
        url = null;
        loaded = false;
        loadingStyle = LoadingStyle.Placeholder;
        transition = TransitionType.FadeIn;
        fadeIn = false;
        listener = null;
        listenerArg = null;
        // Initialize internal ImageView
        LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layout.gravity = Gravity.CENTER;
        imageView = new RecyclableImageView(context);
        addView(imageView, layout);   	
    }
    
    @Override
    public final void release() {
        listener = null;
        listenerArg = null;
    	if (imageView != null) {
            removeView(imageView);
    		imageView.release();
    		imageView = null;
    	}
    }

    @Override
    public final void onDataLoaded(HashMap data, Object argument) {
        // not used
    }

    @Override
    public final void onImageLoaded(RecyclableBitmapDrawable image, Object argument) {
        // The argument is the Integer loadId given to loadImage, unboxed here, so a callback from
        // an older request never matches after loadId has been incremented.
        if ((Integer)argument == loadId) {  // make sure this is the latest load operation
			setImageDrawable(image);
            loaded = true;
            if (listener != null)
            	listener.onLoaded(this, listenerArg);
            listener = null;
            listenerArg = null;
            if (progressBar != null)
            	progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onImageFailed(Throwable error, Object argument) {
        if ((Integer)argument == loadId) {  // make sure this is the latest load operation
			// On failure the view is left blank, and the listener is dropped without being
			// notified.
			setImageDrawable(null);
            loaded = true;
            listener = null;
            listenerArg = null;
            if (progressBar != null)
            	progressBar.setVisibility(View.GONE);
        }
    }

    public Drawable getDrawable() {
    	return imageView == null ? null : imageView.getDrawable();
    }

    /**
     * Example: with aspectRatio 0.5 and a width of exactly 200, the height becomes exactly
     * round(200 × 0.5) = 100. With a height of exactly 300 and a width that is not exact, the
     * width becomes round(300 / 0.5) = 600.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio != 0.0f) {
            // See which dimensions have been set definitely
            int wMode = MeasureSpec.getMode(widthMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            int wSize = MeasureSpec.getSize(widthMeasureSpec);
            int hSize = MeasureSpec.getSize(heightMeasureSpec);
            
            // Derive height or width
            if (((hSize == 0 && wSize != 0) || (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY))) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(wSize * aspectRatio), MeasureSpec.EXACTLY);
            }
            // This test uses the modes and sizes read before the height spec above may have been
            // replaced.
            if (((wSize == 0 && hSize != 0) || (hMode == MeasureSpec.EXACTLY && wMode != MeasureSpec.EXACTLY))) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(hSize / aspectRatio), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public void setImageDrawable(Drawable drawable) {
        if (imageView != null) {
    		imageView.setImageDrawable(drawable);
        }
    }
    
    public void setImageFromUrl(String newUrl, CachePolicy cache) {
        setImageFromUrl(newUrl, cache, 0, 0, null, null);
    }
    public void setImageFromUrl(String newUrl, CachePolicy cache, int width, int height) {
        setImageFromUrl(newUrl, cache, width, height, null, null);
    }
    /**
     * Asking for the URL already shown does nothing, and the new listener is ignored. A null URL
     * clears the image, drops the listener and any pending load, and hides the progress bar.
     */
    public void setImageFromUrl(String newUrl, CachePolicy cache, int width, int height, ImageLoadListener listener, Object listenerArg) {
        // With a non-null current url, asking for the same string returns early. A null current
        // url always gets through, so asking for null again cancels again.
        if (url == null || !url.equals(newUrl)) {
            url = newUrl;
            if (newUrl == null) {
            	// Cancel
            	++loadId;
                setImageDrawable(null);
                this.listener = null;
                this.listenerArg = null;
                if (progressBar != null)
                	progressBar.setVisibility(View.GONE);
            } else {
            	// The id is advanced before the call so that a pending request records the new
            	// value as its argument.
            	++loadId;
            	// Load image from asset manager (synchronously if cached)
                final RecyclableBitmapDrawable image = AssetLoader.getInstance().loadImage(newUrl, cache, this, loadId, getContext(), width, height);
                if (image != null) {
                	// Image loaded immediately
					setImageDrawable(image);
                    loaded = true;
                    // An immediate result clears any earlier listener, and the listener passed in
                    // is never called.
                    this.listener = null;
                    this.listenerArg = null;
                    if (progressBar != null)
                    	progressBar.setVisibility(View.GONE);
                } else {
                	// Image loading is pending
                    boolean keepOldImage = false;
                    if (loadingStyle.equals(LoadingStyle.Placeholder)) {
                        // The placeholder bitmap is decoded from resources again for each pending
                        // load.
                        setImageDrawable(new RecyclableBitmapDrawable(getResources(), BitmapUtils.loadResourceBitmap(DrawableIds.placeholder, getContext())));
                    } else if (loadingStyle.equals(LoadingStyle.Transparent)) {
                        setImageDrawable(null);
                    } else if (loadingStyle.equals(LoadingStyle.KeepOld)) {
                        keepOldImage = true;
                    } else if (loadingStyle.equals(LoadingStyle.ActivityIndicatorLight) || loadingStyle.equals(LoadingStyle.ActivityIndicatorDark)) {
                        setImageDrawable(null);
                        // The progress bar is created once, reused for later loads, and hidden
                        // whenever a load finishes, fails or is cancelled.
                        if (progressBar == null) {
                            LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            layout.gravity = Gravity.CENTER;
                            progressBar = new ProgressBar(getContext());
                            addView(progressBar, layout);
                        }
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // Under KeepOld the old image stays visible, so loaded keeps its old value.
                    if (!keepOldImage) {
                        loaded = false;
                    }
                    this.listener = listener;
                    this.listenerArg = listenerArg;
                }
            }
        }
    }
    public void setImageFromUrl(String newUrl, CachePolicy cache, ImageLoadListener listener, Object listenerArg) {
        setImageFromUrl(newUrl, cache, 0, 0, listener, listenerArg);
    }

    /**
     * Null or an unrecognized name leaves the current loading style unchanged.
     */
    public void setLoadingStyleFromString(String loadingStyle) {
        if (loadingStyle != null) {
            if (loadingStyle.equals("Placeholder")) {
                this.loadingStyle = LoadingStyle.Placeholder;
            } else if (loadingStyle.equals("Transparent")) {
                this.loadingStyle = LoadingStyle.Transparent;
            } else if (loadingStyle.equals("KeepOld")) {
                this.loadingStyle = LoadingStyle.KeepOld;
            } else if (loadingStyle.equals("ActivityIndicatorLight")) {
                this.loadingStyle = LoadingStyle.ActivityIndicatorLight;
            } else if (loadingStyle.equals("ActivityIndicatorDark")) {
                this.loadingStyle = LoadingStyle.ActivityIndicatorDark;
            }
        }
    }

    public void setScaleType(ScaleType scaleType) {
        if (imageView != null) {
            imageView.setScaleType(scaleType);
        }
    }

    /**
     * Center maps to FIT_CENTER, Crop to CENTER_CROP and Stretch to FIT_XY. Any other string, or
     * null, changes nothing.
     */
    public void setScalingFromString(String scaling) {
        if (scaling != null) {
            if (scaling.equals("Center")) {
                setScaleType(ScaleType.FIT_CENTER);
            } else if (scaling.equals("Crop")) {
                setScaleType(ScaleType.CENTER_CROP);
            } else if (scaling.equals("Stretch")) {
                setScaleType(ScaleType.FIT_XY);
            }
        }
    }
}
