/*
 * Builds one labelled chooser for each variation group of the current product and sends the chosen
 * value ids to the parent module as a cart update. An "Item" message supplies a ProductState, and
 * its "Variation" list goes to populate. populate removes earlier views, stores a default value
 * per group in a fresh CartItem, and adds either a SelectField or a HorizontalImagePicker below a
 * bold title, chaining the rows vertically through view ids counted up from 10000. User choices
 * arrive in onSelect or onSelected, are matched to their group by searching the group-keyed maps,
 * stored with setVariation, and sent by updateCart. initialize must run before any item arrives
 * because it creates those maps and the spacing metrics; onMeasure recomputes the sizes the
 * builders use and resizes existing views when the width changes.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.LoadingStyle;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.drawables.TintedColorDrawable;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.HorizontalImagePicker;
import com.selbelix.engine.helpers.PickerCallback;
import com.selbelix.engine.helpers.SelectField;
import com.selbelix.engine.helpers.SelectListener;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.RelativeViewModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import org.holoeverywhere.widget.TextView;

public class ItemVariationsView extends RelativeViewModule implements SelectListener, PickerCallback
{
    /**
     * Width seen by the previous onMeasure; it starts at 0, so the first nonzero measured width
     * counts as a change and resizes every existing view.
     */
    private int lastWidth = 0;
    /**
     * Share of the measured width given to titles, 37.5 unless conf "LabelWidthPercent" is set;
     * for example, a width of 800 px gives a titleWidth of 300 px.
     */
    protected float labelWidthPercent;

    protected int maxImageHeight;
    /**
     * titleWidth, contentWidth and imageHeight are set only by onMeasure and are 0 before the
     * first measure, so views built earlier start with zero sizes until onMeasure resizes them.
     */
    protected int titleWidth;
    protected int labelMargin;
    protected int contentWidth;
    protected int imageHeight;
    protected int spacing;
    protected int textPadding;
    protected int borderWidth;

    /**
     * True only when conf "LabelPosition" equals "Left"; it moves each title into a column beside
     * its chooser instead of above it.
     */
    protected boolean labelOnLeft;

    /**
     * Set after an item with a variation list was populated; while false, the next "Item" message
     * rebuilds even when it carries the same ProductState.
     */
    protected boolean loaded;

    /**
     * Last ProductState received, compared by reference to detect a new item.
     */
    protected ProductState cartItem;
    /**
     * Holds the group id to value id choices for the current item; both selection handlers and
     * updateCart do nothing while it is null.
     */
    protected CartItem cartVariations;

    /**
     * imagePickers, selectFields and titleViews are keyed by group id; populate removes their
     * views from the layout before clearing them, onMeasure resizes them, and the handlers search
     * them by value to find the group.
     */
    protected HashMap imagePickers;
    protected HashMap selectFields;
    protected HashMap titleViews;

    public ItemVariationsView(Context context)
    {
        super(context);
    }

    public ItemVariationsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ItemVariationsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private View createDefaultImage(String valueGroupId, String valueId)
    {
        String maskText = (String)getModuleData().conf.get("DefaultImageUrlMask");
        String imageUrl;

        if (maskText != null)
            imageUrl = maskText.replace("{Id}", valueGroupId).replace("{ValudId}", valueId);
        else
            imageUrl = String.format(Locale.US, "conf://var_%s_%s.png", valueGroupId, valueId);

        AssetImageView image = new AssetImageView(getContext());
        image.loadingStyle = LoadingStyle.Transparent;
        image.setImageFromUrl(imageUrl, CachePolicy.Cache);

        return image;
    }

    /**
     * Makes one thumbnail for each value that is not "Hidden", registers the picker under the
     * group id and returns it, or returns null when every value is hidden.
     */
    private HorizontalImagePicker createImagePicker(
            String groupId, ArrayList values, ArrayList valueIds, int defaultIdx, String renderType
    )
    {
        ArrayList thumbnails = new ArrayList(values.size());
        //Ids and default index of the values that get a thumbnail (Hidden ones get none)
        ArrayList thumbnailIds = new ArrayList(values.size());
        // Index into thumbnails, not into values; it stays -1 when the default value is hidden or
        // no default was given.
        int thumbnailDefaultIdx = -1;

        for (int i = 0; i < values.size(); i++)
        {
            String valueId = (String)valueIds.get(i);
            Object valueData = values.get(i);
            View thumbnail = null;

            if (valueData instanceof HashMap)
            {
                //Process value details
                HashMap valueDetails = ValueConverter.toMap(valueData);
                String valueDetailsId = (String)valueDetails.get("Id");
                String valueRenderType = (String)valueDetails.get("RenderType");
                String valueRenderValue = (String)valueDetails.get("RenderValue");

                if (renderType != null)
                {
                    //A group render type replaces the value's own render type
                    if (valueRenderValue == null)
                    {
                        //No value specific data, render the name
                        valueRenderType = renderType;
                        // Name may also be null, in which case the check below falls back to the
                        // default image.
                        valueRenderValue = (String)valueDetails.get("Name");
                    }
                    else
                    {
                        //We have data
                        valueRenderType = renderType;
                    }
                }

                // A value missing either a render type or a render value gets the default image,
                // named from its own "Id".
                if (valueRenderType == null || valueRenderValue == null)
                {
                    //Using defaults
                    thumbnail = createDefaultImage(groupId, valueDetailsId);
                }
                else
                {
                    if (valueRenderType.equals("HtmlColor"))
                    {
                        //HTML color, try to use the specified color or the default image
                        Drawable colorFill = TintedColorDrawable.parseDrawable(valueRenderValue);

                        if (colorFill == null)
                        {
                            thumbnail = createDefaultImage(groupId, valueDetailsId);
                        }
                        else
                        {
                            // When conf "RenderHtmlColorOverlayUrl" is set, that image is
                            // stretched over the colour background.
                            String overlayImage = (String)getModuleData().conf.get("RenderHtmlColorOverlayUrl");

                            if (overlayImage == null)
                            {
                                //No overlay, just a standard color background
                                ImageView image = new ImageView(getContext());
                                image.setBackgroundDrawable(colorFill);
                                thumbnail = image;
                            }
                            else
                            {
                                AssetImageView image = new AssetImageView(getContext());
                                image.setScaleType(ImageView.ScaleType.FIT_XY);
                                image.loadingStyle = LoadingStyle.Transparent;
                                image.setImageFromUrl(overlayImage, CachePolicy.Cache);
                                image.setBackgroundDrawable(colorFill);
                                thumbnail = image;
                            }
                        }
                    }
                    else if (valueRenderType.equals("Text"))
                    {
                        // The AssetImageView serves as a container: an optional stretched
                        // background from "RenderTextBackgroundUrl" with a centred label that
                        // fills it, sized in sp from "RenderTextFontSize" (default 17) and
                        // coloured by "RenderTextColor" (default opaque black).
                        AssetImageView image = new AssetImageView(getContext());
                        image.loadingStyle = LoadingStyle.Transparent;
                        String backgroundImage = (String)getModuleData().conf.get("RenderTextBackgroundUrl");
                        if (backgroundImage != null)
                        {
                            image.setScaleType(ImageView.ScaleType.FIT_XY);
                            image.setImageFromUrl(backgroundImage, CachePolicy.Cache);
                        }
                        
                        TextView textView = new TextView(getContext());
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                        );
                        textView.setLayoutParams(lp);
                        textView.setPadding(textPadding, 0, textPadding, 0);
                        textView.setText(valueRenderValue);
                        float textSize;
                        Number number = ValueConverter.toNumber(getModuleData().conf.get("RenderTextFontSize"));
                        if (number != null)
                            textSize = number.floatValue();
                        else
                            textSize = 17;
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(getModuleData().getColor("RenderTextColor", 0xFF000000));
                        image.addView(textView);

                        thumbnail = image;
                    }
                    else if (valueRenderType.equals("Hidden"))
                    {
                        //No image
                    }
                    else
                    {
                        //Default render type (Image)
                        thumbnail = createDefaultImage(groupId, valueDetailsId);
                    }
                }
            }
            else
                //No value data
                thumbnail = createDefaultImage(groupId, valueId);

            //Add the image if there is one
            if (thumbnail != null)
            {
                // Remaps the default across skipped values: with values [a (Hidden), b, c] and
                // defaultIdx 2, thumbnails become [b, c] and thumbnailDefaultIdx becomes 1.
                if (i == defaultIdx)
                    thumbnailDefaultIdx = thumbnails.size();
                thumbnails.add(thumbnail);
                // thumbnailIds stays parallel to thumbnails, so the picker can report the value id
                // of the tapped view.
                thumbnailIds.add(valueId);
            }
        }

        //Only create a picker when there is at least one view
        if (thumbnails.size() > 0)
        {
            //Define initial layout params
            HorizontalImagePicker image = new HorizontalImagePicker(getContext());
            // Sized with the current contentWidth by imageHeight; onMeasure rewrites both values
            // when the width changes.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(contentWidth, imageHeight);
            image.setLayoutParams(lp);

            //Set custom config properties
            image.highlightWidth = borderWidth;
            // Highlight of the selected thumbnail: width borderWidth (3dp) and colour from
            // "Border", defaulting to opaque blue.
            image.highlightColor = getModuleData().getColor("Border", 0xFF0000FF);
            image.setImageSpacing(spacing);

            // Taps on this picker are reported to onSelect.
            image.listener = this;

            //Set images
            if (contentWidth > 0)
                image.setSingleImageWidthFraction((float)(imageHeight + spacing) / contentWidth);

            // The contentWidth guard above skips the width fraction before the first measure,
            // which would otherwise divide by 0; for example, an imageHeight of 40, a spacing of 5
            // and a contentWidth of 450 give 0.1.
            image.setPickerHeight(imageHeight);
            image.setImagesWithViews(thumbnailIds, thumbnails, thumbnailDefaultIdx);

            //Add to list
            imagePickers.put(groupId, image);

            return image;
        }

        return null;
    }

    /**
     * Makes one item per value with "Label" set to the value's Name (or its id) and "Value" set to
     * the id, registers the field under the group id, and returns null when no item remains.
     */
    private SelectField createSelectField(
            String groupId, String groupName, ArrayList values, ArrayList valueIds, int defaultIdx
    )
    {
        ArrayList fieldItems = new ArrayList(values.size());
        String defaultValueId = null;

        for (int i = 0; i < values.size(); i++)
        {
            String valueId = (String)valueIds.get(i);
            Object valueData = values.get(i);
            String itemName = null;

            if (valueData instanceof HashMap)
            //Use value details
                itemName = (String)((HashMap)valueData).get("Name");

            if (itemName == null)
            //Use ID instead
                itemName = valueId;

            if (i == defaultIdx)
                defaultValueId = valueId;

            // Because itemName falls back to valueId, only values whose id is null are dropped
            // here.
            if (valueId != null && itemName != null)
            {
                HashMap item = new HashMap(2);
                item.put("Label", itemName);
                item.put("Value", valueId);

                fieldItems.add(item);
            }
        }

        if (fieldItems.size() == 0)
            return null;

        //Create spinner
        SelectField spinner = new SelectField(getContext());

        //Define layout params
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                contentWidth - labelMargin, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // This width, contentWidth minus labelMargin, must match what onMeasure applies to select
        // fields when the width changes.
        spinner.setLayoutParams(lp);

        //Set the spinner content
        spinner.setItems(groupName, fieldItems, defaultValueId);

        //Set font metrics
        spinner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        //Set listener
        spinner.selectionListener = this;

        //Save
        selectFields.put(groupId, spinner);

        //Return
        return spinner;
    }

    /**
     * Only map entries can match, and the comparison is exact; a single value asking for "Select"
     * turns the whole group into a select field.
     */
    private static boolean hasRenderType(ArrayList values, String renderType)
    {
        for (int i = 0; i < values.size(); i++)
        {
            Object valueData = values.get(i);
            if (valueData instanceof HashMap)
            {
                //Process value details
                HashMap valueDetails = ValueConverter.toMap(valueData);
                String valueRenderType = (String)valueDetails.get("RenderType");
                if (valueRenderType != null && valueRenderType.equals(renderType))
                    return true;
            }
        }

        return false;
    }

    private void populate(ArrayList variations)
    {
        //Remove existing content
        for (HorizontalImagePicker view: (Collection<HorizontalImagePicker>)imagePickers.values())
            removeView(view);
        // Each map is cleared after its views are removed, so stale views are neither resized by
        // onMeasure nor matched by the handlers.
        imagePickers.clear();

        for (SelectField view: (Collection<SelectField>)selectFields.values())
            removeView(view);
        selectFields.clear();

        for (TextView view: (Collection<TextView>)titleViews.values())
            removeView(view);
        titleViews.clear();

        //Check for variations
        if (variations == null || variations.size() == 0)
        {
            // INVISIBLE hides the module while keeping its layout space.
            setVisibility(View.INVISIBLE);
            return;
        }
        else
            setVisibility(View.VISIBLE);

        //Populate groups
        int lastViewId = 10000;
        // Set when at least one group stored a default in cartVariations, which triggers one
        // deferred updateCart at the end.
        boolean defaultValuesSet = false;
        // Each added group takes id lastViewId+1 for its title and lastViewId+2 for its chooser,
        // then lastViewId moves up by 2: the first group gets 10001 and 10002, the second 10003
        // and 10004, and 10000 means no row has been added yet.
        for (Object group: variations)
        {
            HashMap groupData = ValueConverter.toMap(group);
            // Entries that do not convert to a map, or that have no "Id", add nothing.
            if (groupData != null)
            {
                String groupId = (String)groupData.get("Id");
                if (groupId != null)
                {
                    String groupName = (String)groupData.get("Name");
                    if (groupName == null)
                        groupName = groupId;

                    String defaultValueId = (String)groupData.get("DefaultValueId");
                    // Values come from "Value", or from "ValueId" when that yields null; an entry
                    // is either a map with an "Id" or a bare id string.
                    ArrayList values = DataMap.getOrCreateList(groupData, "Value", false);
                    if (values == null)
                        values = DataMap.getOrCreateList(groupData, "ValueId", false);
                    //A group without values has nothing to pick
                    if (values == null)
                        continue;

                    ArrayList valueIds = new ArrayList(values.size());
                    int defaultIdx = -1;
                    for (int i = 0; i < values.size(); i++)
                    {
                        Object value = values.get(i);
                        String valueId;

                        // valueIds stays index-aligned with values, holding null for maps without
                        // an "Id".
                        if (value instanceof HashMap)
                            valueId = (String)((HashMap)value).get("Id");
                        else
                            //This is just the value id
                            valueId = (String)value;

                        valueIds.add(valueId);

                        //Find default index
                        if (defaultIdx == -1 && defaultValueId != null && defaultValueId.equals(valueId))
                            defaultIdx = i;
                    }

                    // This runs only when a cart model exists: a group with no matching default
                    // stores its first value, so values [s, m, l] without a DefaultValueId give
                    // defaultIdx 0 and store "s". The changed defaultIdx also decides which entry
                    // the chooser shows as selected.
                    if (valueIds.size() > 0 && cartVariations != null)
                    {
                        //Save default selection, if there is one
                        if (defaultIdx == -1)
                        {
                            //No default set, use the first one
                            defaultIdx = 0;
                            defaultValueId = (String)valueIds.get(0);
                        }
                        cartVariations.setVariation(groupId, defaultValueId);

                        defaultValuesSet = true;
                    }

                    //Find render type
                    String renderTypeOverride = (String)getModuleData().conf.get("DefaultRenderTypeOverride");
                    HashMap renderTypeMap = (HashMap)getModuleData().conf.get("RenderTypeOverride");
                    if (renderTypeMap != null)
                        //Override for specific groups
                        renderTypeOverride = (String)renderTypeMap.get(groupId);

                    //Check if we want a select field for this group
                    View groupView = null;
                    // A select field is used when the override is "Select" or any value asks for
                    // it; otherwise the override is passed to the image picker as the group render
                    // type.
                    if ((renderTypeOverride != null && renderTypeOverride.equals("Select")) ||
                        hasRenderType(values, "Select"))
                    {
                        //Select
                        groupView = createSelectField(groupId, groupName, values, valueIds, defaultIdx);
                    }
                    else
                    {
                        //Image picker
                        groupView = createImagePicker(groupId, values, valueIds, defaultIdx, renderTypeOverride);
                    }

                    //Add group
                    if (groupView != null)
                    {
                        //Parse common metrics
                        int titleLeftMargin = labelMargin;
                        int titleTopMargin = 0;

                        //Check for label on left
                        if (labelOnLeft)
                        {
                            // With labels on the left, the title is indented by
                            // labelMargin*2+spacing and lowered by a third of imageHeight to line
                            // up with the thumbnails; for example, margins of 30 and 15 px give a
                            // 75 px indent, and an imageHeight of 120 gives a 40 px drop.
                            titleLeftMargin = labelMargin * 2 + spacing;
                            titleTopMargin = imageHeight / 3;
                        }

                        //Create title
                        TextView title = new TextView(getContext());
                        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                                titleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT
                        );
                        // The first title aligns to the parent top; each later title sits below
                        // the previous group's chooser, whose id is lastViewId.
                        if (lastViewId == 10000)
                            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        else
                            relativeParams.addRule(RelativeLayout.BELOW, lastViewId);
                        relativeParams.leftMargin = titleLeftMargin;
                        relativeParams.topMargin = titleTopMargin;
                        title.setLayoutParams(relativeParams);
                        title.setId(lastViewId + 1);
                        title.setText(groupName);
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextColor(getModuleData().getColor("Title", 0xFF000000));

                        addView(title);
                        // Stored so onMeasure can update the title's width and top margin.
                        titleViews.put(groupId, title);

                        //Set proper layout params (overwrite them)
                        relativeParams = (RelativeLayout.LayoutParams)groupView.getLayoutParams();
                        // The layout params from the builder are reused, so its size stays. With
                        // labels on the left, the chooser sits right of its own title and below
                        // the previous chooser; otherwise it sits directly below its title.
                        if (labelOnLeft)
                        {
                            if (lastViewId == 10000)
                                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            else
                                relativeParams.addRule(RelativeLayout.BELOW, lastViewId);

                            relativeParams.addRule(RelativeLayout.RIGHT_OF, lastViewId + 1);
                        }
                        else
                            relativeParams.addRule(RelativeLayout.BELOW, lastViewId + 1);
                        relativeParams.bottomMargin = spacing * 2;
                        relativeParams.leftMargin = spacing;
                        relativeParams.rightMargin = spacing;
                        groupView.setLayoutParams(relativeParams);
                        // The next group's title and chooser refer to this id.
                        groupView.setId(lastViewId + 2);

                        addView(groupView);

                        // A group whose builder returned null adds nothing and leaves lastViewId
                        // unchanged, so the id chain has no gaps.
                        lastViewId = lastViewId + 2;
                    }
                }
            }
        }

        //Done
        if (defaultValuesSet)
            //Update the cart with default values
            new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posted through a Handler on the current thread's looper, so the cart
                        // update runs after populate and the message dispatch have returned.
                        updateCart();
                    }
                });
    }
    
    /**
     * The value is an id from thumbnailIds; the group is found by reference over imagePickers, and
     * a picker that is not registered, or a null id, changes nothing.
     */
    @Override
    public final void onSelect(HorizontalImagePicker picker, Object value)
    {
        String valueId = (String)value;

        //Find group
        String groupId = null;
        for (Object key: imagePickers.keySet())
        {
            if (picker == imagePickers.get(key))
            {
                groupId = (String)key;
                break;
            }
        }

        if (groupId != null && valueId != null && cartVariations != null)
        {
            //Update the cart model and the cart product only if group found and value id is valid
            cartVariations.setVariation(groupId, valueId);
            updateCart();
        }
    }

    /**
     * Same flow as onSelect, but the value id comes from field.getValue() and the group is
     * searched in selectFields.
     */
    @Override
    public final void onSelected(SelectField field)
    {
        String valueId = field.getValue();

        //Find group and field
        String groupId = null;
        for (Object key: selectFields.keySet())
        {
            if (field == selectFields.get(key))
            {
                groupId = (String)key;
                break;
            }
        }

        if (groupId != null && valueId != null && cartVariations != null)
        {
            //Update the cart model and the cart product only if group found and value id is valid
            cartVariations.setVariation(groupId, valueId);
            updateCart();
        }
    }

    /**
     * Handles only "Item". A rebuild happens for a different ProductState, or for the same one
     * while loaded is false. An item without variations clears and hides the views.
     */
    @Override
    public final void dispatchMessage(String messageType, Object value, Module sender)
    {
        if (messageType.equals("Item"))
        {
            //Get new cart item
            ProductState prodItem = (ProductState)value;
            if (prodItem != cartItem || !loaded)
            {
                cartItem = prodItem;

                //Get variations
                ArrayList variations = DataMap.getOrCreateList(prodItem.data, "Variation", false);
                if (variations == null)
                {
                    populate(null);
                    loaded = false;
                }
                else
                {
                    //Create new cart variations
                    cartVariations = new CartItem();

                    // The new CartItem created just above lets this product's defaults and choices
                    // start from an empty selection.
                    populate(variations);
                    loaded = true;
                }
            }
        }
    }

    /**
     * Converts fixed dp metrics to pixels and reads the label options. It creates the maps that
     * populate, onMeasure and the handlers depend on, keeps the module hidden until an item with
     * variations arrives, and pads it by spacing on top and twice that below.
     */
    @Override
    public final void initialize()
    {
        //Parse common properties
        setBackgroundDrawable(getModuleData().getDrawable("Background", 0xFFFFFFFF));
        maxImageHeight = BitmapUtils.dpToPx(40);
        labelMargin = BitmapUtils.dpToPx(10);
        spacing = BitmapUtils.dpToPx(5);
        textPadding = BitmapUtils.dpToPx(3);
        borderWidth = BitmapUtils.dpToPx(3);
        labelWidthPercent = 37.5f;
        Number labelPercent = ValueConverter.toNumber(getModuleData().conf.get("LabelWidthPercent"));
        if (labelPercent != null)
            labelWidthPercent = labelPercent.floatValue();
        labelOnLeft = false;
        String labelPosition = (String)getModuleData().conf.get("LabelPosition");
        if (labelPosition != null)
        {
            if (labelPosition.equals("Left"))
                labelOnLeft = true;
        }

        loaded = false;

        imagePickers = new HashMap();
        selectFields = new HashMap();
        titleViews = new HashMap();

        //Initially hidden
        setVisibility(View.INVISIBLE);
        setPadding(0, spacing, 0, spacing * 2);
    }

    /**
     * Sends "OrderItemUpdate" to the parent module with a CartAction of Type "Update" whose Value
     * is the current variation data; nothing is sent when the parent reference is missing or
     * cleared, or no cart model exists.
     */
    final void updateCart()
    {
        //Send the selected variations to the parent module
        if (getModuleData().parentRef != null && getModuleData().parentRef.get() != null && cartVariations != null)
        {
            //Deliver new data
            CartAction action = new CartAction();
            action.data.put("Type", "Update");
            action.data.put("Value", cartVariations.data);

            ModuleManager.getInstance();
            ModuleManager.deliverMessage("OrderItemUpdate", action, this, getModuleData().parentRef.get());
        }
    }
    
    /**
     * Example: width 800 px and 37.5% give a titleWidth of 300; a labelMargin of 30 gives a
     * contentWidth of 770, or 470 with labels on the left. With VisibleImages 5 and a spacing of
     * 15, round(470/5)-15 = 79, which is then capped at maxImageHeight. Without VisibleImages, the
     * maximum is used.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        
        //Compute title and content widths
        titleWidth = Math.round(width * labelWidthPercent / 100.0f);
        contentWidth = width - labelMargin;
        if (labelOnLeft)
            contentWidth = width - titleWidth - labelMargin;

        //Calculate image height
        imageHeight = maxImageHeight;
        Number visibleImages = ValueConverter.toNumber(getModuleData().conf.get("VisibleImages"));

        if (visibleImages != null && visibleImages.floatValue() > 0)
        {
            imageHeight = Math.round(contentWidth / visibleImages.floatValue()) - spacing;

            if (imageHeight > maxImageHeight)
            //Ensure max image height
                imageHeight = maxImageHeight;
        }

        //Only reposition when the width changes
        boolean widthChanged = width != lastWidth;
        // Child layout params are rewritten only on a width change; every measure still recomputes
        // the fields, which later populate calls use.
        lastWidth = width;

        if (widthChanged)
        {
            //Reposition
            for (HorizontalImagePicker picker: (Collection<HorizontalImagePicker>)imagePickers.values())
            {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)picker.getLayoutParams();
                lp.width = contentWidth;
                lp.height = imageHeight;

                picker.setSingleImageWidthFraction((float)(imageHeight + spacing) / contentWidth);
                picker.setPickerHeight(imageHeight);
            }

            for (SelectField picker: (Collection<SelectField>)selectFields.values())
            {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)picker.getLayoutParams();
                lp.width = contentWidth - labelMargin;
            }

            for (TextView title: (Collection<TextView>)titleViews.values())
            {
                // Only the top margin and width of titles follow the new metrics; the left margin
                // set in populate is kept.
                int titleTopMargin = 0;

                //Check for label on left
                if (labelOnLeft)
                    titleTopMargin = imageHeight / 3;

                RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams)title.getLayoutParams();
                tlp.topMargin = titleTopMargin;
                tlp.width = titleWidth;
            }
        }

        // The parent measures the children with the layout params updated above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
