/*
 * Pages through the activity's imageUrls, one page per URL, each page a padded FrameLayout holding
 * a zoomable RecyclablePhotoView. instantiateItem first tries a synchronous load through
 * AssetLoader. When nothing comes back, it shows an overlay indicator on the frame, starts an
 * ImageRequest tied to the activity and that frame, and records the request in the activity's
 * cachedItems. destroyItem removes the frame and releases its photo view, and because the frame
 * itself is the page's key object, isViewFromObject compares by identity.
 */
package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.ResourceType;
import com.selbelix.engine.general.ImageRequest;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.OverlayStyle;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.selbelix.engine.helpers.RecyclablePhotoView;

import org.holoeverywhere.widget.FrameLayout;

import uk.co.senab.photoview.PhotoView;

public final class ImageGalleryPagerAdapter extends PagerAdapter {

	final ImageGalleryActivity activity;
	
	protected ImageGalleryPagerAdapter(ImageGalleryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the frame returned by instantiateItem for this page.
		FrameLayout fl = (FrameLayout)object;
		// The id given to the photo view in instantiateItem is what lets it be found here.
		RecyclablePhotoView cv = (RecyclablePhotoView)fl.findViewById(ViewIdResources.imageviewThumbnail);
		
		container.removeView(fl);
		cv.release();
	}

	@Override
	public int getCount() {
		// A null URL list counts as zero pages, so instantiateItem's null return is not reached
		// through the pager's count.
		return (activity.imageUrls == null ? 0 : activity.imageUrls.size());
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if(activity.imageUrls == null) return null;
		
		String imageUrl = (String)activity.imageUrls.get(position);		
		Context context = container.getContext();
		
		FrameLayout fl = new FrameLayout(context);
		// Equal left and right padding of pageMargin leaves a gap between neighbouring pages.
		fl.setPadding(activity.pageMargin, 0, activity.pageMargin, 0);	
		
		container.addView(fl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
		uk.co.senab.photoview.PhotoView thumbnailView = new RecyclablePhotoView(context);
		thumbnailView.setId(ViewIdResources.imageviewThumbnail);			

		fl.addView(thumbnailView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		AssetLoader loader = AssetLoader.getInstance();
		// A null result means the image is not available synchronously, and the page then falls
		// through to the background request path.
		RecyclableBitmapDrawable drawable = (RecyclableBitmapDrawable)loader.loadSync(
				imageUrl, 
				ResourceType.Image, 
				context, 
				0, 0);
		
		if(drawable != null) {
			thumbnailView.setImageDrawable(drawable);
		} else {
			// Not available yet: show a progress overlay and load it in the background
	        OverlayActivityIndicator.show(fl, OverlayStyle.Simple);
			
			ImageRequest request = new ImageRequest(imageUrl);
			request.load();
			// The request is given both the activity and this page's frame, the same frame the
			// overlay indicator was shown on.
			request.request(activity, fl);	        
			
			// The activity keeps every background request started for its pages in cachedItems.
			activity.cachedItems.add(request);	        
		}
		
		return fl;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}
	
}
