// Stand-in for the Play services base of the client's plus callbacks: a local binder that is
// its own IPlusCallbacks; subclasses add the result methods.
package com.google.android.gms.plus.internal;

import android.os.Binder;
import android.os.IBinder;

public abstract class AbstractPlusCallbacks extends Binder implements IPlusCallbacks {
  @Override
  public IBinder asBinder() {
    return this;
  }
}
