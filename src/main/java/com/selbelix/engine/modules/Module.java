/*
 * Contract for every engine module; ModuleManager sets its data before calling initialize.
 */
package com.selbelix.engine.modules;

public interface Module {
	void initialize();
	
	void dispatchMessage(String message, Object value, Module fromModule);
	
	boolean canNavigate(boolean showBackButton, String title, Module sourceModule);

	ModuleData getModuleData();
	
	void setModuleData(ModuleData data);
}
