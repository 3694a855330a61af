/*
 * FrameLayout that acts as a Module. It stores the ModuleData set on it and leaves messages and
 * initialization empty. View-type module classes are built by ModuleManager through their
 * (Context) constructor, and each constructor here also calls the initView hook.
 */
package com.selbelix.engine.modules;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.widget.FrameLayout;

public class FrameViewModule extends FrameLayout implements Module {
    private ModuleData moduleData;

    /**
     * initView runs from every constructor, before any subclass constructor body or field
     * initializer has run.
     */
    public FrameViewModule(Context context) {
        super(context);
        initView(context);
    }

    public FrameViewModule(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FrameViewModule(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Initialize the FrameLayout
     * 
     * @param context the view's context
     */
    protected void initView(Context context) {
    	
    }

    @Override
    public void dispatchMessage(String message, Object value, Module fromModule) {

    }

    @Override
    public boolean canNavigate(boolean showBackButton, String title, Module sourceModule) {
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
