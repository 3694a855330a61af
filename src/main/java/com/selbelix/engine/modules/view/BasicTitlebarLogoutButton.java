/*
 * A titlebar button that logs the user out and is registered with its parent only while logged in.
 * initialize matches the registration to the current login state and subscribes to LoginEvent and
 * LogoutEvent, which register or unregister it. A tap calls logout only while logged in.
 */
package com.selbelix.engine.modules.view;

import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

public class BasicTitlebarLogoutButton extends BasicTitlebarButton
{
	public BasicTitlebarLogoutButton(String title)
	{
		super(title);
	}

	/*
	 * Internal
	 */
	private void setListening(boolean onOff)
	{
		if(onOff)
		{
			ModuleManager.getInstance().registerWithParent(this);
		}
		else
		{
			ModuleManager.getInstance().unregisterFromParent(this);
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
			setListening(true);
		}
		else if(event.equals("LogoutEvent"))
		{
			setListening(false);
		}
	}

	@Override
	public final void initialize()
	{
		super.initialize();

		// super.initialize has already registered the button, so when logged out this call undoes
		// that registration.
		setListening(CartManager.getInstance().isLoggedIn());
		
		ModuleManager.getInstance().addListener("LoginEvent", this);
		ModuleManager.getInstance().addListener("LogoutEvent", this);
	}

	@Override
	final void performAction()
	{
		if(CartManager.getInstance().isLoggedIn())
		{
			// A tap while logged out does nothing.
			CartManager.getInstance().logout();
		}
	}
	
	/*
	 * Housekeeping
	 */
	@Override
	protected void finalize() throws Throwable
	{
		ModuleManager.getInstance().removeListener("LoginEvent", this);
		ModuleManager.getInstance().removeListener("LogoutEvent", this);
		super.finalize();
	}
}
