/*
 * Exposes a public client whose every method forwards unchanged to a single PlusClientImpl, so
 * plus-one calls and listener registration all act on that one instance. The plus-one load, insert
 * and delete calls return nothing directly. Their results reach the OnPlusOneLoadedListener
 * through the implementation's callback path.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.internal.PlusClientImpl;

public class PlusClient implements GooglePlayServicesClient {
	/**
	 * Each PlusClient creates its own implementation, so two clients never share this field.
	 */
	private PlusClientImpl mPlusClientImpl = new PlusClientImpl();

	public interface OnPlusOneLoadedListener {
	}

	/**
	 * The implementation calls checkConnected before contacting the service. It reports a
	 * RemoteException to the listener with status code 8 rather than throwing it.
	 */
	public void loadPlusOne(OnPlusOneLoadedListener listener, String url) {
		this.mPlusClientImpl.loadPlusOne(listener, url);
	}

	public void insertPlusOne(OnPlusOneLoadedListener listener, String url,
			String token) {
		this.mPlusClientImpl.insertPlusOne(listener, url, token);
	}

	public void deletePlusOne(OnPlusOneLoadedListener listener, String url) {
		this.mPlusClientImpl.deletePlusOne(listener, url);
	}

	public boolean isConnected() {
		return this.mPlusClientImpl.isConnected();
	}

	public void registerConnectionCallbacks(ConnectionCallbacks listener) {
		this.mPlusClientImpl.registerConnectionCallbacks(listener);
	}

	/**
	 * These checks let views avoid registering twice, as PlusImageView and
	 * PlusOneButtonContentView do when attached.
	 */
	public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
		return this.mPlusClientImpl.isConnectionCallbacksRegistered(listener);
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
		this.mPlusClientImpl.unregisterConnectionCallbacks(listener);
	}

	public void registerConnectionFailedListener(
			OnConnectionFailedListener listener) {
		this.mPlusClientImpl.registerConnectionFailedListener(listener);
	}

	public boolean isConnectionFailedListenerRegistered(
			OnConnectionFailedListener listener) {
		return this.mPlusClientImpl.isConnectionFailedListenerRegistered(listener);
	}

	public void unregisterConnectionFailedListener(
			OnConnectionFailedListener listener) {
		this.mPlusClientImpl.unregisterConnectionFailedListener(listener);
	}
}
