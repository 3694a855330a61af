/*
 * Holder that bundles a message name, its value and a module.
 */
package com.selbelix.engine.modules;

public final class ModuleMessage {
	public String name;
	public Object value;
	public Module module;
	
	public ModuleMessage(String name, Object value, Module module) {
		this.name = name;
		this.value = value;
		this.module = module;
	}
}
