/*
 * A titlebar button that switches between logging in and logging out. Its title follows the login
 * state: "LogoutTitle" while logged in, the module title otherwise. The title is set in initialize
 * and again on each LoginEvent or LogoutEvent it listens for. A tap logs out when logged in, or
 * navigates to the module named by "LoginModule".
 */
package com.selbelix.engine.modules.view;

import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

public class BasicTitlebarLoginButton extends BasicTitlebarButton
{
	public BasicTitlebarLoginButton(String title)
	{
		super(title);
	}

	/*
	 * Internal
	 */
	private void updateTitle(boolean isLoggedIn)
	{
		if(isLoggedIn)
		{
			setTitle(ValueConverter.toText(getModuleData().conf.get("LogoutTitle")));
		}
		else
		{
			setTitle(getModuleData().title);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selbelix.engine.modules.Module#dispatchMessage(java.lang.String, java.lang.Object, com.selbelix.engine.modules.Module)
	 */
	@Override
	public final void dispatchMessage(String event, Object data, Module caller)
	{
		if(event.equals("LoginEvent"))
		{
			updateTitle(true);
		}
		else if(event.equals("LogoutEvent"))
		{
			updateTitle(false);
		}
	}

	@Override
	public final void initialize()
	{
		super.initialize();
		
		// Sets the title from the current state before listening, so it is right before any event
		// arrives.
		updateTitle(CartManager.getInstance().isLoggedIn());

		ModuleManager.getInstance().addListener("LoginEvent", this);
		ModuleManager.getInstance().addListener("LogoutEvent", this);
	}

	@Override
	final void performAction()
	{
		if(CartManager.getInstance().isLoggedIn())
		{
			CartManager.getInstance().logout();
		}
		else
		{
			Integer loginModule = ValueConverter.toInteger(getModuleData().conf.get("LoginModule"));
			
			// Without a LoginModule setting, a tap while logged out does nothing.
			if(loginModule != null)
			{
				Module target = ModuleManager.getInstance().resolveTarget(loginModule, this);
				ModuleManager.getInstance().navigateTo(target, this, true, null);
			}
		}
	}
	
	/*
	 * Housekeeping
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// The listeners added in initialize are removed only here, when the object is finalized.
		ModuleManager.getInstance().removeListener("LoginEvent", this);
		ModuleManager.getInstance().removeListener("LogoutEvent", this);
		super.finalize();
	}
}
