/*
 * Platform RelativeLayout that acts as a Module. It stores the ModuleData that ModuleManager sets
 * and leaves messages and initialization for subclasses to fill in.
 */
package com.selbelix.engine.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeViewModule extends RelativeLayout implements Module {
    private ModuleData moduleData;

    public RelativeViewModule(Context context) {
        super(context);
    }

    public RelativeViewModule(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeViewModule(Context context, AttributeSet attrs, int defStyle) {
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
