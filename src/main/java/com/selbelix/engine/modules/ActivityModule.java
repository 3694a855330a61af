/*
 * Module that is also a ViewController, so ModuleManager.navigate can either push it onto a
 * navigation bar or make its own navigation controller the model of its activity. It keeps the
 * ModuleData set after construction and leaves messages and initialization empty.
 */
package com.selbelix.engine.modules;

import com.selbelix.engine.ViewController;

import java.util.HashMap;

public class ActivityModule extends ViewController implements Module {
    private ModuleData moduleData;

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

    /** Applies what every activity module takes from its data: the title that the bar shows. */
    protected final void applyData(HashMap conf) {
        // Reads moduleData, so setModuleData must already have run.
        setName(moduleData.title);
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
