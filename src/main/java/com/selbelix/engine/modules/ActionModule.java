/*
 * Module with no view that stores the ModuleData it is given and leaves messages and
 * initialization empty for subclasses.
 */
package com.selbelix.engine.modules;

public class ActionModule implements Module {
    private ModuleData moduleData;

    @Override
    public void initialize() {
        
    }

    @Override
    public void dispatchMessage(String message, Object value, Module fromModule) {

    }

    @Override
    public final boolean canNavigate(boolean showBackButton, String title, Module sourceModule) {
        return true;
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
