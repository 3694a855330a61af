/*
 * Checked exception pairing a ConfError code with an optional message; the one-argument
 * constructor leaves the message null.
 */
package com.selbelix.engine.conf;

public class ConfException extends java.lang.Exception {
	public ConfException(ConfError error) {
		this.error = error;
	}
	
	public ConfException(ConfError error, String msg) {
	    super(msg);
	    this.error = error;
	}
	
	public final ConfError getError() {
		return error;
	}
	
	private ConfError error;
}
