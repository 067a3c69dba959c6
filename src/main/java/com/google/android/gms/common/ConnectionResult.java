/*
 * Holds an immutable status code with an optional PendingIntent; the shared RESULT_SUCCESS
 * instance is built once at class load with code 0 and no intent.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
	public static final ConnectionResult RESULT_SUCCESS;
	private final int mStatusCode;
	private final PendingIntent mPendingIntent;

	static {
		ConnectionResult success = new ConnectionResult(0, null);
		RESULT_SUCCESS = success;
	}

	public ConnectionResult(int statusCode, PendingIntent pendingIntent) {
		super();
		this.mStatusCode = statusCode;
		this.mPendingIntent = pendingIntent;
	}
}
