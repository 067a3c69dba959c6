// Stand-in for the push-messaging client library's broadcast receiver: hands each REGISTRATION
// and RECEIVE intent to the app's receiver service, the service in this package that declares the
// same action in the manifest.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = "C2DMBroadcastReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent query = new Intent(intent.getAction()).setPackage(context.getPackageName());
    ResolveInfo service = context.getPackageManager().resolveService(query, 0);
    if (service == null) {
      Log.w(TAG, "No receiver service declared for " + intent.getAction());
      return;
    }
    // Unlike the C2DM library, no wake lock is held while the service starts.
    context.startService(new Intent(intent)
        .setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
  }
}
