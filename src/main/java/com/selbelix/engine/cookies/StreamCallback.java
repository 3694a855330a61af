/*
 * A callback pair that receives either a loaded input stream or the error.
 */
package com.selbelix.engine.cookies;

import java.io.InputStream;

public interface StreamCallback {
	public abstract void onError(Throwable error);

	public abstract void onStream(InputStream stream);
}
