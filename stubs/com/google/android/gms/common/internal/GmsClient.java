// Stand-in for the Play services client base that PlusClientImpl extends, which binds to the
// services app on the device. This one binds to nothing: it never holds a service, so it answers
// as a device without Play services does: not connected, and every service call refused.
package com.google.android.gms.common.internal;

import android.os.IInterface;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.plus.internal.CallbackProxy;

import java.util.ArrayList;

public abstract class GmsClient<T extends IInterface> {
  /**
   * Listeners are only stored here: with no connect(), none ever hears of a connection or a
   * failure, while the Play services client reports one or the other after connect().
   */
  private final ArrayList<ConnectionCallbacks> connectionCallbacks =
      new ArrayList<ConnectionCallbacks>();
  private final ArrayList<OnConnectionFailedListener> connectionFailedListeners =
      new ArrayList<OnConnectionFailedListener>();
  private T service;

  public boolean isConnected() {
    return service != null;
  }

  protected void checkConnected() {
    if (!isConnected()) {
      throw new IllegalStateException("Not connected: Play services is not available");
    }
  }

  protected final T getService() {
    checkConnected();
    return service;
  }

  /** Results come only from a bound service; with none bound, nothing reaches here. */
  protected void doCallback(CallbackProxy<?> callback) {
  }

  public void registerConnectionCallbacks(ConnectionCallbacks listener) {
    if (!connectionCallbacks.contains(listener)) {
      connectionCallbacks.add(listener);
    }
  }

  public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
    return connectionCallbacks.contains(listener);
  }

  public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
    connectionCallbacks.remove(listener);
  }

  public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    if (!connectionFailedListeners.contains(listener)) {
      connectionFailedListeners.add(listener);
    }
  }

  public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
    return connectionFailedListeners.contains(listener);
  }

  public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    connectionFailedListeners.remove(listener);
  }
}
