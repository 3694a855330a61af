/*
 * Root activity module. Android starts it from the intent that createRootIntent builds, and
 * initRootModule then fills its data from that intent's module id. Messages are ignored and
 * navigation is allowed, and both of those methods are final.
 */
package com.selbelix.engine.modules;

import android.os.Bundle;

import com.selbelix.engine.BaseRootActivity;

public class RootModule extends BaseRootActivity implements Module {
    private ModuleData moduleData;

    @Override
    public final void dispatchMessage(String message, Object value, Module fromModule) {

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
