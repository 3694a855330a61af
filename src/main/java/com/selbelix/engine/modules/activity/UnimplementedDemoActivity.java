/*
 * Applies the module configuration and inflates a fixed layout, with no other behaviour.
 */
package com.selbelix.engine.modules.activity;

import android.view.View;
import android.view.ViewGroup;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.modules.ActivityModule;

public class UnimplementedDemoActivity extends ActivityModule {

    @Override
    public final void initialize() {

        applyData(getModuleData().conf);

    }

    @Override
    public final View createView(org.holoeverywhere.LayoutInflater inflater, ViewGroup mContainer)
    {
        // Inflated without attaching (false), so the caller adds the view to the container.
        return (ViewGroup) inflater.inflate(LayoutResources.unimplementeddemoactivity, mContainer, false);
    }

}
