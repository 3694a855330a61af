/*
 * Supplies pages to a view pager from the picker's imageViews list, where each entry is a Bitmap,
 * a URL string or a ready View. Each page gets the picker as its click listener and is stored in
 * the picker's viewItems map against the itemKeys entry at the same position. destroyItem removes
 * that entry and releases views that are Releasable. Page width comes from
 * singleImageWidthFraction.
 */
package com.selbelix.engine.helpers;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.LoadingStyle;

/**
 * Paging view manager.
 * 
 * 
 */
public final class ImagePagerAdapter extends PagerAdapter {

	final HorizontalImagePicker picker;

	protected ImagePagerAdapter(HorizontalImagePicker view) {
		super();
		this.picker = view;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object item) {
		View view = ((View) item);
		// The mapping is dropped first so the picker no longer resolves a page that has been
		// detached.
		this.picker.viewItems.remove(view);
		container.removeView(view);
		if (view instanceof Releasable) {
			((Releasable) view).release();
		}
	}

	@Override
	public final int getCount() {
		// A null list counts as zero pages.
		return this.picker.imageViews == null ? 0 : this.picker.imageViews.size();
	}

	@Override
	public final int getItemPosition(Object object) {
		// Allows notifyDataSetChanged to remove views.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public final float getPageWidth(int position) {
		return this.picker.singleImageWidthFraction;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		View view = null;
		// itemKeys and imageViews are parallel lists read at the same position.
		Object pickerItem = this.picker.itemKeys.get(position);
		Object imageOrUrl = this.picker.imageViews.get(position);

		if (imageOrUrl instanceof Bitmap) {
			Bitmap image = (Bitmap) imageOrUrl;

			ImageView imageView = new ImageView(this.picker.getContext());
			imageView.setImageBitmap(image);
			imageView.setOnClickListener(this.picker);
			container.addView(imageView);
			this.picker.viewItems.put(imageView, pickerItem);

			view = imageView;
		}

		if (imageOrUrl instanceof String) {
			String imageUrl = (String) imageOrUrl;

			// URL entries get an AssetImageView that loads without caching, bounded by the
			// picker's maximum width and height.
			AssetImageView imageView = new AssetImageView(this.picker.getContext());
			
			// Falls back to the Transparent loading style when the picker has none configured.
			if (this.picker.imageLoadingStyle != null) {
				imageView.setLoadingStyleFromString(this.picker.imageLoadingStyle);
			} else {
				imageView.loadingStyle = LoadingStyle.Transparent;
			}
			
			if (this.picker.imageScaling != null) {
				imageView.setScalingFromString(this.picker.imageScaling);
			}
			
			imageView.setOnClickListener(this.picker);
			container.addView(imageView);
			this.picker.viewItems.put(imageView, pickerItem);

			// Here is where we load the image
			imageView.setImageFromUrl(
					imageUrl, 
					CachePolicy.NoCache, 
					this.picker.maxImageWidth, 
					this.picker.maxImageHeight);

			view = imageView;
		}

		// A supplied View is attached as it is, so one instance can belong to only one page at a
		// time.
		if (imageOrUrl instanceof View) {
			view = (View) imageOrUrl;
			view.setOnClickListener(this.picker);
			container.addView(view);
			this.picker.viewItems.put(view, pickerItem);
		}

		// An entry of any other type adds nothing, and null is returned.
		return view;
	}

	@Override
	public final boolean isViewFromObject(View view, Object obj) {
		// Identity comparison works because instantiateItem returns the page View itself as the
		// key.
		return obj == view;
	}
}
