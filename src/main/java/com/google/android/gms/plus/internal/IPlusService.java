/*
 * A binder interface for the three plus-one operations. Each returns nothing, reports its result
 * through the callbacks object, and may throw RemoteException if the cross-process call fails.
 */
package com.google.android.gms.plus.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPlusService extends IInterface {
	void deletePlusOne(IPlusCallbacks callbacks, String url)
			throws RemoteException;

	void insertPlusOne(IPlusCallbacks callbacks, String url, String token)
			throws RemoteException;

	void loadPlusOne(IPlusCallbacks callbacks, String url)
			throws RemoteException;
}
