package com.google.apps.dots.android.dotslib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.widget.HtmlWidget;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Wraps ConnectivityManager with some useful Dots specific concepts.
 */
public class DotsConnectivityManager {

  private final ConnectivityManager manager;
  private boolean hasConnectivity;
  private final Context context;
  private final LocalPreferences prefs;
  /**
   * An unsynchronized set that the receiver iterates on its delivery thread.
   */
  private Set<EventHandler> eventHandlers = Sets.newHashSet();
  

  public DotsConnectivityManager(Context context, LocalPreferences prefs) {
    this.context = context.getApplicationContext();
    manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.prefs = prefs;
    // Reads the current state up front so the first broadcast is compared against the real
    // connection state.
    hasConnectivity = isConnected();
    
    BroadcastReceiver receiver = new BroadcastReceiver() {
      
      @Override
      public void onReceive(Context context, Intent intent) {
        // If the extra is missing, this counts as connected.
        boolean newHasConnectivity = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // Handlers hear only about transitions. Repeated broadcasts with the same state are
        // ignored.
        if (newHasConnectivity != hasConnectivity) {
          hasConnectivity = newHasConnectivity;
          // Clear any current cached HTML files when connecting.
          if (hasConnectivity) {
            HtmlWidget.clearCachedFiles();
          } 
          // Removals are collected and applied after the loop, since removing during iteration
          // would throw ConcurrentModificationException.
          Set<EventHandler> eventHandlersToRemove = Sets.newHashSet();
          for (EventHandler eventHandler : eventHandlers) {
            if (hasConnectivity) {
              if (eventHandler.connectivityIsBack()) {
                eventHandlersToRemove.add(eventHandler);
              }
            } else {
              if (eventHandler.lostConnectivity()) {
                eventHandlersToRemove.add(eventHandler);
              }
            }
          }
          eventHandlers.removeAll(eventHandlersToRemove);
        }
      }
    };
    this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }
  
  public void registerEventHandler(EventHandler eventHandler) {
    eventHandlers.add(eventHandler);
  }
  
  public void unregisterEventHandler(EventHandler eventHandler) {
    eventHandlers.remove(eventHandler);
  }

  /**
   * @return true if there is connectivity
   */
  public boolean isConnected() {
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * @return true if the active network is metered
   */
  public boolean isMetered() {
    return ConnectivityManagerCompat.isActiveNetworkMetered(manager);
  }

  /**
   * @return true if the phone is being charged (AC or USB)
   */
  public boolean isCharging() {
    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // Passing a null receiver returns the last sticky battery intent without registering anything.
    Intent batteryStatus = context.registerReceiver(null, filter);
    // If the extra is missing, -1 is used and the result counts as not charging. Only AC and USB
    // count as charging.
    int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    return chargePlug == BatteryManager.BATTERY_PLUGGED_AC
        || chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
  }

  /**
   * @return true if background sync is allowed
   */
  public boolean isBackgroundSyncAllowed() {
    // Each preference adds a restriction only when it is enabled. Connectivity is always required.
    return isConnected()
        && (!prefs.getSyncOnlyIfCharging() || isCharging())
        && (!prefs.getSyncOnlyIfUnmeteredNetwork() || !isMetered());
  }
  
  /**
   * @return true if content downloads are allowed
   */
  public boolean isContentDownloadAllowed() {
    // Also requires that the app has launched at least once.
    return isContentDownloadPossible() && isContentDownloadPermitted() 
        && prefs.getHasAppLaunched();
  }

  /**
   * @return true if there is connectivity
   */
  public boolean isContentDownloadPossible() {
    return isConnected();
  }

  /**
   * @return true if the content download setting allows downloading on the current network
   */
  public boolean isContentDownloadPermitted() {
    // Only the unmetered-only mode restricts downloads. Every other mode allows them on any
    // network.
    switch (prefs.getContentDownloadMode()) {
      case DOWNLOAD_CONTENT_UNMETERED_ONLY:
        return !isMetered();
      default:
        return true;
    }
  }
  
  public static interface EventHandler {
    /**
     * Called when the network goes away
     * @return whether to remove this event handler
     */
    public boolean lostConnectivity();
    /**
     * Called when the network comes back
     * @return whether to remove this event handler
     */
    public boolean connectivityIsBack();

  }

}
