/*
 * Runs each plus-one operation by wrapping the caller's listener in a binder callback object and
 * passing that object to the remote IPlusService. When the service replies, onBundleLoaded turns
 * the raw status code and bundles into a ConnectionResult and an optional PlusOne. It then hands
 * them to doCallback as a PlusOneLoadedCallback. A RemoteException from the service call goes down
 * the same path with status code 8 and no data, so the listener sees failures in the same form as
 * replies.
 */
package com.google.android.gms.plus.internal;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.data.plusone.PlusOne;

public final class PlusClientImpl extends GmsClient<IPlusService> {

	public void loadPlusOne(PlusClient.OnPlusOneLoadedListener listener, String url) {
		this.checkConnected();
		PlusOneLoadedBinderCallbacks callbackProxy = new PlusOneLoadedBinderCallbacks(
				listener);
		try {
			this.getService().loadPlusOne(callbackProxy, url);
		} catch (RemoteException e) {
			// Feeds the failure into the normal reply path with null bundles, giving a
			// ConnectionResult(8, null) and a null PlusOne.
			callbackProxy.onBundleLoaded(8, null, null);
		}
	}

	public void insertPlusOne(PlusClient.OnPlusOneLoadedListener listener, String url,
			String token) {
		this.checkConnected();
		PlusOneLoadedBinderCallbacks callbackProxy = new PlusOneLoadedBinderCallbacks(
				listener);
		try {
			this.getService().insertPlusOne(callbackProxy, url, token);
		} catch (RemoteException e) {
			callbackProxy.onBundleLoaded(8, null, null);
		}
	}

	public void deletePlusOne(PlusClient.OnPlusOneLoadedListener listener, String url) {
		this.checkConnected();
		PlusOneLoadedBinderCallbacks callbackProxy = new PlusOneLoadedBinderCallbacks(
				listener);
		try {
			this.getService().deletePlusOne(callbackProxy, url);
		} catch (RemoteException re) {
			callbackProxy.onBundleLoaded(8, null, null);
		}
	}

	/**
	 * Receives the service's reply and keeps the listener until that reply arrives.
	 */
	final class PlusOneLoadedBinderCallbacks extends AbstractPlusCallbacks {
		private final PlusClient.OnPlusOneLoadedListener mListener;

		public PlusOneLoadedBinderCallbacks(PlusClient.OnPlusOneLoadedListener listener) {
			super();
			this.mListener = listener;
		}

		public void onBundleLoaded(int statusCode, Bundle resolution,
				Bundle plusOneBundle) {
			PendingIntent resolutionIntent;
			// A null resolution bundle means no PendingIntent; otherwise the intent is read from
			// the pendingIntent key.
			if (resolution == null) {
				resolutionIntent = null;
			} else {
				resolutionIntent = (PendingIntent) resolution.getParcelable("pendingIntent");
			}

			ConnectionResult status = new ConnectionResult(statusCode, resolutionIntent);
			PlusOne plusOne;

			// A null PlusOne tells the listener that no plus-one data came back, as on the
			// RemoteException path.
			if (plusOneBundle == null) {
				plusOne = null;
			} else {
				plusOne = new PlusOne(plusOneBundle);
			}

			// Delivery goes through the outer client's doCallback instead of calling the listener
			// directly here.
			PlusClientImpl.this.doCallback(new PlusOneLoadedCallback(mListener,
					status, plusOne));
		}
	}

	/**
	 * Carries the converted status and plus-one data together with the listener that should
	 * receive them.
	 */
	final class PlusOneLoadedCallback extends
			CallbackProxy<PlusClient.OnPlusOneLoadedListener> {
		public final PlusOne plusOne;
		public final ConnectionResult status;

		public PlusOneLoadedCallback(PlusClient.OnPlusOneLoadedListener listener,
				ConnectionResult status, PlusOne plusOne) {
			super(listener);
			this.status = status;
			this.plusOne = plusOne;
		}
	}
}
