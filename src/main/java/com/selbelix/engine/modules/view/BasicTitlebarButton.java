/*
 * An action-bar button module. populateMenu adds it as an item that is always shown with its text,
 * and a tap runs performAction. performAction reads "Module" and "Action" from the configuration:
 * it connects the given module, then sends an "Action" message carrying the action's Type to the
 * module named in the action, or else to the parent module. initialize registers the button with
 * its parent through ModuleManager.
 */
package com.selbelix.engine.modules.view;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import com.selbelix.engine.controllers.ActionMenuItem;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleData;
import com.selbelix.engine.modules.ModuleManager;

import java.util.HashMap;

public class BasicTitlebarButton extends ActionMenuItem implements MenuItem.OnMenuItemClickListener, Module
{
	public BasicTitlebarButton(String title)
	{
		super(title);
	}

	/*
	 * Properties
	 */
	private ModuleData mModuleData = null;

	@Override
	public ModuleData getModuleData()
	{
		return mModuleData;
	}

	@Override
	public void setModuleData(ModuleData desc)
	{
		mModuleData = desc;
	}

	/*
	 * Actionbar
	 */
	@Override
	public void populateMenu(Menu m)
	{
		String title = this.title;
		
		// A button with a null title adds no menu item and so can never be tapped.
		if(title != null)
		{
			MenuItem item = m.add(title);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item.setOnMenuItemClickListener(this);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		performAction();
		// Returning true marks the tap as handled.
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selbelix.engine.modules.Module#dispatchMessage(java.lang.String, java.lang.Object, com.selbelix.engine.modules.Module)
	 */
	@Override
	public void dispatchMessage(String event, Object data, Module caller)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.selbelix.engine.modules.Module#canNavigate(boolean, java.lang.String, com.selbelix.engine.modules.Module)
	 */
	@Override
	public final boolean canNavigate(boolean forward, String deeplink, Module origin)
	{
		return true;
	}
	
	/*
	 * Internal
	 */
	@Override
	public void initialize()
	{
		ModuleManager.getInstance().registerWithParent(this);
	}

	/**
	 * Package-private so the login and logout buttons in this package can replace the tap
	 * behaviour.
	 */
	void performAction()
	{
		Integer module = ValueConverter.toInteger(getModuleData().conf.get("Module"));
		HashMap<String,Object> action = ValueConverter.toMap(getModuleData().conf.get("Action"));
		String title = getModuleData().title;
		
		// connect module
		if(module != null)
		{
			// Connecting a module and sending an action are independent, so one configuration can
			// do both.
			ModuleManager.getInstance().connectModule(module, this, title);
		}
		
		// perform action
		if(action != null)
		{
			String type = (String)action.get("Type");
			Integer target = ValueConverter.toInteger(action.get("Module"));

			// Without a Type no message is sent, even when a target Module is configured.
			if(type != null)
			{
				Module targetModule = null;
				if(target != null)
				{
					// resolve target
					targetModule = ModuleManager.getInstance().resolveTarget(target, this);
				}
				else if(getModuleData().parentRef != null)
				{
					// default target
					targetModule = getModuleData().parentRef.get();
				}

				// targetModule is null here when the action names no Module and parentRef is null.
				ModuleManager.getInstance().deliverMessage("Action", type, this, targetModule);
			}
		}
	}
}
