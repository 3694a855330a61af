package com.selbelix.engine.helpers;

/**
 * thread carrying an optional payload object
 *
 */
public class PayloadThread extends Thread{

	/**
	 * Subclasses read payload in run(); the base run does nothing.
	 */
	protected Object payload = null;
	
	@Override
	public void run() {
	}

}
