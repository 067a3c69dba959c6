/*
 * Declares empty marker interfaces used as listener types for connection callbacks and connection
 * failures.
 */
package com.google.android.gms.common;

public interface GooglePlayServicesClient {
	public interface OnConnectionFailedListener {
	}

	public interface ConnectionCallbacks {
	}
}
