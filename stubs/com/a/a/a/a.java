// Stand-in for the HTTP client's response handler (outside code that can't be had): hands the
// body or the error to the StreamCallback on the main looper.
package com.a.a.a;

import android.os.Handler;
import android.os.Looper;

import com.selbelix.engine.cookies.StreamCallback;

import java.io.ByteArrayInputStream;

public class a {
	private final StreamCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public a(StreamCallback callback) {
		this.callback = callback;
	}

	void a(final byte[] body) {
		handler.post(new Runnable() {
			public void run() {
				if (callback != null)
					callback.onStream(new ByteArrayInputStream(body));
			}
		});
	}

	public void a(final Throwable error) {
		handler.post(new Runnable() {
			public void run() {
				if (callback != null)
					callback.onError(error);
			}
		});
	}
}
