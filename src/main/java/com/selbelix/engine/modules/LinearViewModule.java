/*
 * LinearLayout that acts as a Module. It stores the ModuleData that ModuleManager sets and leaves
 * messages and initialization for subclasses.
 */
package com.selbelix.engine.modules;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.widget.LinearLayout;

public class LinearViewModule extends LinearLayout implements Module {
    private ModuleData moduleData;

    public LinearViewModule(Context context) {
        super(context);
    }

    public LinearViewModule(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearViewModule(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void dispatchMessage(String message, Object value, Module fromModule) {

    }

    @Override
    public final boolean canNavigate(boolean showBackButton, String title, Module sourceModule) {
        return true;
    }
    
    @Override
	public void initialize() {
        
    }

    @Override
    public ModuleData getModuleData() {
        return moduleData;
    }

    @Override
    public void setModuleData(ModuleData data) {
        moduleData = data;
    }

}
