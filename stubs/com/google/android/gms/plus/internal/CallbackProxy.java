// Stand-in for the Play services holder of a result on its way to a client listener, which
// GmsClient.doCallback takes. It keeps the listener it is made for.
package com.google.android.gms.plus.internal;

public abstract class CallbackProxy<L> {
  protected final L listener;

  public CallbackProxy(L listener) {
    this.listener = listener;
  }
}
