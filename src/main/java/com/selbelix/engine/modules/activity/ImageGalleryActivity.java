/*
 * Shows a list of image URLs page by page in a ViewPager. The list comes either from a plist named
 * by the "ImagesUrl" setting, loaded when the view is created, or from a "UrlArray" message sent
 * by another module. Both sources go through setImageUrls, which installs a new
 * ImageGalleryPagerAdapter. onLoaded receives decoded images whose tag is the page's FrameLayout,
 * and shows each one in that page's PhotoView only while the page is still attached. clearView
 * detaches the adapter before the base class clears.
 */
package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.LoadCallback;
import com.selbelix.engine.general.ImageCallback;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.ActivityModule;
import com.selbelix.engine.modules.Module;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.widget.FrameLayout;

import uk.co.senab.photoview.PhotoView;

public class ImageGalleryActivity extends ActivityModule implements LoadCallback, ImageCallback {

    /**
     * The current URL list. setImageUrls compares it by reference, not by contents.
     */
    protected ArrayList imageUrls;
    protected ViewPager pager;
    /**
     * 10 dp in pixels, computed when the object is constructed.
     */
    protected int pageMargin = BitmapUtils.dpToPx(10);
    /**
     * Emptied every time the URL list changes and recreated each time the view is created.
     */
    protected ArrayList cachedItems;

    @Override
    public final void initialize() {

        applyData(getModuleData().conf);

    }

    @Override
    public final void clearView() {

        // Detaching the adapter drops the pager's pages before the base class clears the view.
        if (this.pager != null) { this.pager.setAdapter(null); }

        super.clearView();

    }

    @Override
    public final View createView(org.holoeverywhere.LayoutInflater inflater, ViewGroup mContainer)
    {
        return (ViewGroup) inflater.inflate(LayoutResources.imagegalleryactivity, mContainer, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle args) {

        super.onViewCreated(view, args);

        Context context = view.getContext();

        this.pager = (ViewPager)(view.findViewById(ViewIdResources.viewPager));

        // Reset on every view creation, so the identity check in setImageUrls cannot skip building
        // the new pager's adapter.
        this.imageUrls = null;

        this.cachedItems = new ArrayList();

        String resourceUrl = (String) getModuleData().conf.get("ImagesUrl");

        if (resourceUrl != null) {

            HashMap imageData = AssetLoader.getInstance().loadPlist(resourceUrl,
                                                                     CachePolicy.NoCache,
                                                                     this,
                                                                     null,
                                                                     context);

            // A map returned directly is handled at once through onDataLoaded, the same path used
            // when the loader calls back.
            if (imageData != null) {

                onDataLoaded(imageData, null);

            }

        }

    }

    @Override
    public final void dispatchMessage(String message, Object value, Module sender) {

        // Requests the view when none exists yet, because setImageUrls sets an adapter on pager.
        if (hasView() == false) {

            getCurrentView();

        }

        // Other messages are ignored. If toList returns null, setImageUrls stores null and still
        // installs a new adapter.
        if (message.equals("UrlArray")) {

            setImageUrls(ValueConverter.toList(value));

        }

    }

    @Override
    public final void onDataLoaded(HashMap data, Object tag) {

        // Null data or a missing "ImageUrls" list leaves the current list and adapter unchanged.
        if (data == null) {

            return;

        }

        ArrayList imageUrls = ValueConverter.toList(data.get("ImageUrls"));

        if (imageUrls != null) {

            setImageUrls(imageUrls);

        }

    }

    private void setImageUrls(ArrayList imageUrls) {

        // Passing the same list object again skips the rebuild. A different list with equal
        // contents still creates a new adapter.
        if (this.imageUrls == imageUrls) {

            return;

        }

        this.imageUrls = imageUrls;

        this.cachedItems.clear();

        ImageGalleryPagerAdapter adapter = new ImageGalleryPagerAdapter(this);

        pager.setAdapter(adapter);

    }

    @Override
    public final void onImageLoaded(RecyclableBitmapDrawable drawable, Object tag) {}

    @Override
    public final void onImageFailed(Throwable error, Object tag) {}

    @Override
    public final void onLoaded(Bitmap image, Object tag) {

        // The tag must be the page's FrameLayout; the cast fails for any other tag.
        FrameLayout viewLayout = (FrameLayout)(tag);

        RecyclableBitmapDrawable imageDrawable = new RecyclableBitmapDrawable(viewLayout.getResources(), image);

        // The retain here is balanced by the release at the end of the method.
        imageDrawable.retain();

        PhotoView imageView = (PhotoView)(viewLayout.findViewById(ViewIdResources.imageviewThumbnail));

        // A page with no parent has been removed from the pager, so the image is not shown and its
        // loading indicator is left as it is.
        if (imageView != null && viewLayout.getParent() != null) {

            OverlayActivityIndicator.hide(viewLayout);

            imageView.setImageDrawable(imageDrawable);

        }

        imageDrawable.release();

    }

}
