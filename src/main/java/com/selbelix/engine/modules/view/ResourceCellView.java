/*
 * Image module that loads the "ThumbnailUrl" of a delivery record from a "Resource" message,
 * bypassing the cache. initialize turns off transitions and sets the KeepOld loading style.
 * Navigation is never blocked, and module data is held for the module manager.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;

import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.LoadingStyle;
import com.selbelix.engine.cart.model.DeliveryRecord;
import com.selbelix.engine.helpers.TransitionType;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleData;

public class ResourceCellView extends AssetImageView implements Module {

    public ResourceCellView(Context context) {
        super(context);
    }

    public ResourceCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResourceCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ================================================================== //
    // messages

    @Override
    public final void dispatchMessage(String type, Object message, Module sender) {
        if (type.equals("Resource")) {
            DeliveryRecord record = (DeliveryRecord) message;

            // The URL is read as a string from the record's data and loaded with
            // CachePolicy.NoCache.
            setImageFromUrl((String) record.data.get("ThumbnailUrl"), CachePolicy.NoCache);
        }
    }

    // ================================================================== //

    @Override
    public final boolean canNavigate(boolean back, String fromType, Module sender) {
        return true;
    }

    // ================================================================== //

    @Override
    public final void initialize() {
        // These settings must be in place before the first "Resource" message, since every load
        // uses them.
        transition = TransitionType.None;
        loadingStyle = LoadingStyle.KeepOld;
    }

    // ================================================================== //

    private ModuleData moduleData;
    /**
     * getModuleData returns null until setModuleData has been called.
     */
    @Override public ModuleData getModuleData() { return moduleData; }
    @Override public void setModuleData(ModuleData data) { moduleData = data; }

}
