/*
 * Shows a carousel of content items listed under "Resources" in a plist named by the module's
 * "ResourceUrl" setting, drawn over a configurable background. initialize stores whatever
 * loadPlist returns in pageData, and onDataLoaded replaces it later and asks the carousel to
 * reload. onViewCreated makes this object the carousel's delegate and data source, so
 * getItemCount, getItemView and onItemClick all read pageData each time they are called. Tapping
 * an item either launches a video player or navigates to a configured HTML module, then logs an
 * analytics event. clearView releases the carousel and background image before the base class
 * clears the view.
 */
package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.LoadCallback;
import com.selbelix.engine.controllers.MoviePlayerController;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.CarouselAdapter;
import com.selbelix.engine.helpers.CarouselItemTransform;
import com.selbelix.engine.helpers.CarouselType;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.helpers.iCarousel;
import com.selbelix.engine.modules.ActivityModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

public class CmsCarouselActivity extends ActivityModule implements LoadCallback, CarouselAdapter, CarouselItemTransform {

    protected LayoutInflater inflater;
    /**
     * Parsed plist for the carousel. It stays null until data arrives or when no ResourceUrl is
     * configured, and every item method treats null as an empty list.
     */
    protected HashMap pageData;
    protected AssetImageView backgroundImage;
    /**
     * One drawable shared by every new item view when no PageImageUrl is configured. It is built
     * at screen size the first time it is needed.
     */
    protected RecyclableBitmapDrawable placeholderDrawable;
    protected iCarousel carousel;

    @Override
    public final void initialize() {

        Context context = AppDelegate.getInstance().getApplicationContext();

        this.inflater = org.holoeverywhere.LayoutInflater.from(context);

        applyData(getModuleData().conf);

        // Reset first, so that without a ResourceUrl the carousel stays empty and getItemCount
        // returns 0.
        this.pageData = null;

        String resourceUrl = (String) getModuleData().conf.get("ResourceUrl");

        // The returned map, which may be null, becomes pageData. This object is also passed as the
        // callback, and onDataLoaded overwrites pageData when data is delivered that way.
        if (resourceUrl != null)
            this.pageData = AssetLoader.getInstance().loadPlist(resourceUrl,
                                                                CachePolicy.NoCache,
                                                                this,
                                                                null,
                                                                context);

    }

    @Override
    public final void onViewCreated(View view, Bundle args) {

        super.onViewCreated(view, args);

        Context context = view.getContext();

        this.backgroundImage = (AssetImageView)(view.findViewById(ViewIdResources.imageviewBackground));

        this.backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);

        String backgroundImageUrl = (String) getModuleData().conf.get("BackgroundImageUrl");

        // A configured URL is loaded with NoCache; otherwise the bundled carousel background
        // bitmap is wrapped in a recyclable drawable.
        if (backgroundImageUrl != null) {

            this.backgroundImage.setImageFromUrl(backgroundImageUrl, CachePolicy.NoCache);

        } else {

            this.backgroundImage.setImageDrawable(new RecyclableBitmapDrawable(context.getResources(),
                                                                               BitmapUtils.loadResourceBitmap(DrawableIds.carouselbackground, context)));
        }

        this.carousel = (iCarousel)(view.findViewById(ViewIdResources.carousel));

        // CoverFlow2 is the default. A missing CarouselType, or any string that does not exactly
        // match one below (the comparison is case-sensitive), keeps it.
        this.carousel.type = CarouselType.CoverFlow2;

        String carouselType = (String) getModuleData().conf.get("CarouselType");

        if (carouselType != null) {

            if (carouselType.equals("CoverFlow")) { this.carousel.type = CarouselType.CoverFlow; }
            if (carouselType.equals("Wheel")) { this.carousel.type = CarouselType.Wheel; }
            if (carouselType.equals("Cylinder")) { this.carousel.type = CarouselType.Cylinder; }
            if (carouselType.equals("Linear")) { this.carousel.type = CarouselType.Linear; }
            if (carouselType.equals("Rotary")) { this.carousel.type = CarouselType.Rotary; }
            if (carouselType.equals("TimeMachine")) { this.carousel.type = CarouselType.TimeMachine; }

        }

        // A single Sensitivity value sets both drag and scroll sensitivity. When the value is
        // missing or toNumber returns null, the carousel keeps its own values.
        Number _sensitivity = ValueConverter.toNumber((getModuleData().conf.get("Sensitivity")));

        if (_sensitivity != null) {

            this.carousel.dragSensitivity = _sensitivity.floatValue();
            this.carousel.scrollSensitivity = _sensitivity.floatValue();

        }

        // Registering as both delegate and data source is what routes the carousel's count, view,
        // offset, recycle and click calls to the methods below.
        this.carousel.setDelegate(this);
        this.carousel.setDataSource(this);

    }

    @Override
    public final View createView(org.holoeverywhere.LayoutInflater inflater, ViewGroup mContainer)
    {
        // Inflated without attaching (false), so the caller adds the view to the container.
        return (ViewGroup) inflater.inflate(LayoutResources.cmscarouselactivity, mContainer, false);
    }

    @Override
    public final int getPlaceholderCount() { return 7; }

    @Override
    public final int getItemCount() {

        int itemCount = 0;

        // Returns 0 when the plist is not loaded yet or has no list under "Resources".
        if (pageData != null) {

            ArrayList resources = ValueConverter.toList(pageData.get("Resources"));

            if (resources == null) { return itemCount; }

            itemCount = resources.size();

        }

        return itemCount;

    }

    @Override
    public final View getItemView(iCarousel carousel, int index, View reusableView) {

        // Setup Item View

        View itemView = reusableView;

        // Margins and backgrounds are set only on freshly inflated views. Reused views keep them,
        // so only the per-item thumbnail and label are updated below.
        if (itemView == null) {

            itemView = inflater.inflate(LayoutResources.cmscarouselactivity_list_item, carousel, false);

            iCarousel.LayoutParams carouselLayoutParams = (iCarousel.LayoutParams) (itemView.getLayoutParams());

            // Negative 15 dp left and right margins make neighbouring items overlap, by 30 dp in
            // total between two items.
            carouselLayoutParams.setItemMargins(BitmapUtils.dpToPx(-15.0f), 0, BitmapUtils.dpToPx(-15.0f), 0);

            Point screenSize = new Point();

            BitmapUtils.getScreenSize(screenSize, itemView.getContext());

            AssetImageView backgroundImage = (AssetImageView) (itemView.findViewById(ViewIdResources.imageviewBackground));

            String backgroundImageUrl = (String) getModuleData().conf.get("PageImageUrl");

            if (backgroundImageUrl != null) {

                backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);

                // The page image is cached and requested at the full screen width and height
                // measured above.
                backgroundImage.setImageFromUrl(backgroundImageUrl, CachePolicy.Cache, screenSize.x, screenSize.y);

            } else {

                // Created once and reused by every later item view, instead of decoding the bitmap
                // per view.
                if (placeholderDrawable == null) {

                    Bitmap placeholderBitmap = BitmapUtils.loadScaledResourceBitmap(DrawableIds.carouselpage,
                                                                                    itemView.getContext(),
                                                                                    screenSize.x,
                                                                                    screenSize.y);

                    placeholderDrawable = new RecyclableBitmapDrawable(itemView.getResources(), placeholderBitmap);

                }

                backgroundImage.setImageDrawable(placeholderDrawable);
            }
        }

        // Update Item View

        AssetImageView thumbnailImage = (AssetImageView) (itemView.findViewById(ViewIdResources.imageviewThumbnail));

        TextView labelText = (TextView) (itemView.findViewById(ViewIdResources.textviewLabel));

        // Missing data, an index outside 0..size-1, or an entry that is not a map all return null
        // instead of a view, and the view set up above is not returned.
        if (pageData == null) { return null; }

        ArrayList resources = ValueConverter.toList(pageData.get("Resources"));

        if (resources == null) { return null; }

        if (index < 0 || index >= resources.size()) { return null; }

        HashMap resource = ValueConverter.toMap(resources.get(index));

        if (resource == null) { return null; }

        String thumbnailPath = ValueConverter.toText(resource.get("ThumbnailUrl"));

        // Without a ThumbnailUrl the thumbnail is set to GONE, so a reused view does not show the
        // previous item's image.
        if (thumbnailPath != null) {

            thumbnailImage.setImageFromUrl(thumbnailPath,
                                           CachePolicy.NoCache,
                                           thumbnailImage.getWidth(),
                                           thumbnailImage.getHeight());

            thumbnailImage.setVisibility(View.VISIBLE);

        } else {

            thumbnailImage.setVisibility(View.GONE);

        }

        String resourceTitle = ValueConverter.toText(resource.get("Title"));

        // The label follows the same rule: hidden when the entry has no Title.
        if (resourceTitle != null) {

            labelText.setText(resourceTitle);

            labelText.setVisibility(View.VISIBLE);

        } else {

            labelText.setVisibility(View.GONE);
        }

        return itemView;
    }

    @Override
    public final float getOffset()
    {
        // A fixed 210 dp, converted to pixels for the device.
        return BitmapUtils.dpToPx(210);
    }

    @Override
    public final void recycleView(View itemView) {

        AssetImageView backgroundImage = (AssetImageView) (itemView.findViewById(ViewIdResources.imageviewBackground));

        // The null checks let an item view lacking either image view be recycled without error.
        if (backgroundImage != null) { backgroundImage.release(); }

        AssetImageView thumbnailImage = (AssetImageView) (itemView.findViewById(ViewIdResources.imageviewThumbnail));

        if (thumbnailImage != null) { thumbnailImage.release(); }

    }

    @Override
    public final void clearView() {

        // Both fields stay null until onViewCreated runs, so the checks cover a clear that happens
        // before the view was set up.
        if (this.carousel != null) {

            this.carousel.release();

        }

        if (this.backgroundImage != null) {

            this.backgroundImage.release();

        }

        // The base class is cleared only after this module's own images are released.
        super.clearView();

    }

    @Override
    public final void onItemClick(iCarousel carousel, int index) {

        // Same guards as getItemView. A tap on missing or invalid data does nothing and logs
        // nothing.
        if (pageData == null) { return; }

        ArrayList resources = ValueConverter.toList(pageData.get("Resources"));

        if (resources == null) { return; }

        if (index < 0 || index >= resources.size()) { return; }

        HashMap resource = ValueConverter.toMap(resources.get(index));

        if (resource == null) { return; }

        String resourceType = ValueConverter.toText(resource.get("Type"));

        if (resourceType == null) { return; }

        String resourceUrl = ValueConverter.toText(resource.get("ContentUrl"));

        // For a "Video" item a ContentUrl is required, and looping is off unless VideoLoop
        // converts to true.
        if (resourceType.equals("Video")) {

            if (resourceUrl == null) { return; }

            boolean loopVideo = false;

            Boolean _loopVideo = ValueConverter.toBoolean(getModuleData().conf.get("VideoLoop"));

            if (_loopVideo != null) { loopVideo = _loopVideo; }

            MoviePlayerController.launch(resourceUrl, loopVideo, carousel.getContext());

        } else if (resourceType.equals("HTML") || resourceType.equals("Html")) {

            // Both "HTML" and "Html" are accepted. A missing ContentUrl or HtmlModule id ends the
            // tap without logging.
            if (resourceUrl == null) { return; }

            Integer htmlModuleId = ValueConverter.toInteger(getModuleData().conf.get("HtmlModule"));

            if (htmlModuleId == null) { return; }

            Module htmlModule = ModuleManager.getInstance().getModule(htmlModuleId, this);

            // Navigation happens first, with the item title, and the URL is then delivered to the
            // target module as a "Url" message.
            ModuleManager.getInstance().navigateTo(htmlModule, this, true, ValueConverter.toText(resource.get("Title")));

            ModuleManager.getInstance().deliverMessage("Url", resourceUrl, this, htmlModule);

        }

        // Any other Type does nothing beyond this analytics log.
        Object resourceTitle = resource.get("Title");

        // Locale.US keeps the format independent of the device locale. A missing Title becomes an
        // empty string before StringUtils.sanitize is applied.
        String message = String.format(Locale.US,
                                       "type=%s&title=%s&",
                                       StringUtils.sanitize(resourceType),
                                       StringUtils.sanitize(resourceTitle != null ? resourceTitle.toString() : ""));

        Analytics.getInstance().logEvent("cmsSelected", message);

    }

    /**
     * Image callbacks are ignored; only plist delivery through onDataLoaded has an effect.
     */
    @Override
    public final void onImageLoaded(RecyclableBitmapDrawable drawable, Object tag) {}

    @Override
    public final void onImageFailed(Throwable error, Object tag) {}

    @Override
    public final void onDataLoaded(HashMap data, Object tag) {

        // The carousel is reloaded only once it exists; before that, onViewCreated wires it up and
        // it reads pageData on demand.
        this.pageData = data;

        if (carousel != null) {

            carousel.reloadData();

        }

    }

}
