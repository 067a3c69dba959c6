// Stand-in for the binder interface through which the Play services plus service answers the
// client's calls (IPlusService takes it). No service is ever bound, so nothing calls it.
package com.google.android.gms.plus.internal;

import android.os.IInterface;

public interface IPlusCallbacks extends IInterface {
}
