// Plain stand-in for the Play Services messaging client (not served; a push service is a host):
// register hands out a new token for the sender, and a message intent says its own type in the
// extra "message_type" ("gcm" when it says none).
package com.google.android.gms.b;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class a {
	private final String packageName;

	private a(Context context) {
		packageName = context.getPackageName();
	}

	public static a a(Context context) {
		return new a(context);
	}

	/**
	 * Builds the token locally, without the network call that Play Services registration makes.
	 */
	public String a(String senderId) throws IOException {
		if (senderId == null || senderId.length() == 0)
			throw new IOException("INVALID_SENDER");
		return packageName + ":" + senderId + ":" + UUID.randomUUID();
	}

	public static String a(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
