/*
 * Shows a horizontally scrolling strip of images through a HorizontalImagePicker, fitting Columns
 * images across the width. initialize configures the picker from the module configuration and
 * loads images from ImageUrls, then from the ContentUrl of each ImageLinks entry. When both are
 * set, imageUrls ends up holding the ImageLinks set. onSelect handles the picker's selection: it
 * either follows the chosen link or, without ImageLinks, passes the whole URL list to a gallery
 * module. DisplayEvent and HideEvent messages start and stop auto scrolling.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.HorizontalImagePicker;
import com.selbelix.engine.helpers.PickerCallback;
import com.selbelix.engine.helpers.Releasable;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.FrameViewModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;

public class HorizontalImageGalleryView extends FrameViewModule implements Releasable, PickerCallback {
	
	@Override
	public final boolean canNavigate(boolean animated, String navBarTitle, Module sender) {
		return true;
	}
	protected float widthHeightRatio;
	protected int columns;
	protected HorizontalImagePicker imagePicker;
	public HorizontalImageGalleryView(Context context) {
		super(context);
	}
	public HorizontalImageGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public HorizontalImageGalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Releases the picker and clears its listener, so the picker no longer refers to this view.
	 */
	@Override
	public final void release() {
		if (imagePicker != null) {
			imagePicker.release();
			imagePicker.listener = null;
		}
	}

	/**
	 * DisplayEvent starts auto scrolling only when AutoScrollTimerSec is a positive number, and
	 * HideEvent stops it. UrlArray replaces the images with a shallow copy of the received list,
	 * so later changes to the sender's list do not reach this view. A null list clears imageUrls
	 * without changing the picker.
	 */
	@Override
	public void dispatchMessage(String msg, Object userData, Module sender) {
		if (msg.equals("DisplayEvent")) {
			Number autoScrollTimerSec = ValueConverter.toNumber(getModuleData().conf.get("AutoScrollTimerSec"));
			if (autoScrollTimerSec != null && autoScrollTimerSec.floatValue() > 0
					&& imagePicker != null)
				imagePicker.startAutoScroll(autoScrollTimerSec.floatValue());
		} else if (msg.equals("HideEvent")) {
			if (imagePicker != null)
				imagePicker.stopAutoScroll();
		} else if (msg.equals("UrlArray")) {
			ArrayList userDataArray = ValueConverter.toList(userData); 
			ArrayList clonedArray = userDataArray != null ? ValueConverter.toList(userDataArray.clone()) : userDataArray;
			setImages(clonedArray, null);
		}
	}
	
	protected ArrayList imageUrls;
	@SuppressWarnings({ "rawtypes", "unchecked" })
	final void setImages(ArrayList imageUrls, ArrayList imageIndices) {
		if (imageIndices == null)
			imageIndices = imageUrls;
		this.imageUrls = imageUrls;
		if (imageUrls != null)
			imagePicker.setImagesWithUrls(imageIndices, imageUrls);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public final void onSelect(HorizontalImagePicker picker, Object userData) {
		ArrayList imageLinks = ValueConverter.toList(getModuleData().conf.get("ImageLinks"));
		if (imageLinks != null) {
			if (userData != null) {
				int imageIndex = (Integer)userData;
				if (imageIndex >= 0 && imageIndex < imageLinks.size()) {
					HashMap imageLink = ValueConverter.toMap(imageLinks.get(imageIndex));
					if (imageLink != null) {
						Integer newModuleId = ValueConverter.toInteger(imageLink.get("Module"));
						HashMap action = ValueConverter.toMap(imageLink.get("Action"));
						String navBarTitle = (String)imageLink.get("Title");
						
						if (newModuleId != null) {
							// Open link
							ModuleManager.getInstance().connectModule(newModuleId, this, navBarTitle);
						}
						if (action != null) {
							// Perform action
							String type = (String)action.get("Type");
							Integer moduleId = ValueConverter.toInteger(action.get("Module"));
							
							Module targetModule = null;
							if (type != null) {
								if (moduleId != null)
									targetModule = ModuleManager.getInstance().resolveTarget(moduleId, this);
								else if (getModuleData().parentRef != null) // send to parent view
 									targetModule = getModuleData().parentRef.get();
								ModuleManager.getInstance().deliverMessage("Action", type, this, targetModule);
							}
						}
					}
				}
			}
		} else {
			// Gallery link
			Integer galleryModuleId = ValueConverter.toInteger(getModuleData().conf.get("GalleryModule"));
			if (galleryModuleId != null) {
				Module galleryModule = ModuleManager.getInstance().resolveTarget(galleryModuleId, this);
				if (galleryModule != null && imageUrls != null) {
					ModuleManager.getInstance().deliverMessage("UrlArray", imageUrls, this, galleryModule);
					ModuleManager.getInstance().navigateTo(galleryModule, this, true, null);
				}
			}
		}
	}
	
	@Override
	public void initialize() {
		imageUrls = null;
		
	    // Background
	    setBackgroundDrawable(getModuleData().getDrawable("Background", 0xffffffff));
	    
	    // Defaults are 2 columns and width/height ratio 1.
	    Integer columns_ = ValueConverter.toInteger(getModuleData().conf.get("Columns"));
	    columns = 2;
	    if (columns_ != null)
	    	columns = columns_;
		    
	    Number widthHeightRatio_ = ValueConverter.toNumber(getModuleData().conf.get("WidthHeightRatio"));
	    widthHeightRatio = 1.0f;
	    if (widthHeightRatio_ != null)
	    	widthHeightRatio = widthHeightRatio_.floatValue();

	    // Picker
	    imagePicker = new HorizontalImagePicker(getContext());
	    // Each image takes 1/columns of the picker width, e.g. 0.5 for 2 columns.
	    imagePicker.setSingleImageWidthFraction(1.0f / columns);
	    
	    // ShowCurrentSelection
	    Boolean showCurrentSelection = ValueConverter.toBoolean(getModuleData().conf.get("ShowCurrentSelection"));
	    // Only an explicit false turns highlighting off; when the key is absent the picker keeps
	    // its own setting.
	    if (showCurrentSelection != null && showCurrentSelection == false)
	    	imagePicker.highlightEnabled = false;
	    
	    // Callback
	    imagePicker.listener = this;
	    
	    // ImageLoadingStyle
	    String imageLoadingStyle = ValueConverter.toText(getModuleData().conf.get("ImageLoadingStyle"));
	    if (imageLoadingStyle != null)
	    	imagePicker.imageLoadingStyle = imageLoadingStyle;
	    
	    // ImageScaling
	    String imageScaling = ValueConverter.toText(getModuleData().conf.get("ImageScaling"));
	    if (imageScaling != null)
	    	imagePicker.imageScaling = imageScaling;
	    
	    addView(imagePicker);

	    // Images are capped at one column of the screen width and at the full screen height; for
	    // example, a 1080-pixel-wide screen with 2 columns gives 540.
	    Point size = new Point();
	    BitmapUtils.getScreenSize(size, getContext());
	    imagePicker.maxImageWidth = size.x / columns;
	    imagePicker.maxImageHeight = size.y;
	    
	    // Image urls
	    ArrayList imageUrls = ValueConverter.toList(getModuleData().conf.get("ImageUrls"));
	    if (imageUrls != null && imageUrls.size() > 0)
	    	setImages(imageUrls, null); // set default indices

	    // Image links
		ArrayList imageLinks = ValueConverter.toList(getModuleData().conf.get("ImageLinks"));
		// indices keeps each used entry's position in ImageLinks, so onSelect finds the right link
		// even when entries are skipped. For example, if entry 0 has no ContentUrl, the first
		// image carries index 1.
		if (imageLinks != null && imageLinks.size() > 0) {
			ArrayList urls = new ArrayList();
			ArrayList indices = new ArrayList();
			for (int i = 0; i < imageLinks.size(); ++i) {
				HashMap imageLink = ValueConverter.toMap(imageLinks.get(i));
				if (imageLink != null) {
					String contentUrl = (String)imageLink.get("ContentUrl");
					if (contentUrl != null) {
						urls.add(contentUrl);
						indices.add(i);
					}
				}
			}
			setImages(urls, indices);
		}
	}
	
	/**
	 * Embedded galleries size the picker to one image width times WidthHeightRatio, e.g. width
	 * 1000, 2 columns and ratio 0.75 give 500 * 0.75 = 375. Otherwise the picker takes the full
	 * offered height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		int singleImageWidth = Math.round(((float)widthSize) / columns);
		
		if (getModuleData().embedded) {
			int pickerHeight = Math.round(singleImageWidth * widthHeightRatio);
		    imagePicker.setPickerHeight(pickerHeight);
		} else
			imagePicker.setPickerHeight(MeasureSpec.getSize(heightMeasureSpec));

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
