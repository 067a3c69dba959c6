package com.google.apps.dots.android.app.widget.magazines;

import android.net.Uri;

import com.google.apps.dots.android.app.util.Logd;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

/**
 * Routes events by URI between objects. Don't make these URIs meaningful (e.g. by
 * making them look like URLs for real resources). They are just hierarchical
 * strings.
 * <p>
 * Relative URIs are resolved against the scheme and authority given to the
 * dispatcher.
 * <p>
 * Matching works on base URIs, i.e., with trimmed query and fragment part.
 * This helps to keep Java code independent from parameters used in the event
 * handlers. Callbacks still receive the full event URI.
 */
public class EventDispatcher {
  /**
   * Caps the total dispatches caused by one top-level event and the nesting depth, so a cycle of
   * handlers ends with a warning instead of recursing without end.
   */
  private static final int MAX_DISPATCH_COUNT = 128;
  private static final int MAX_DISPATCH_DEPTH = 16;

  private static final Logd LOGD = Logd.get(EventDispatcher.class);

  private final String scheme;
  private final String authority;
  private int dispatchCount;
  private int dispatchDepth;
  private boolean isStopped;
  private final Multimap<Uri, EventCallback> callbackMap = ArrayListMultimap.create();
  private EventCallback unhandledEventCallback = null;

  public interface EventCallback {
    void onEvent(Uri uri);
  }

  public EventDispatcher(String scheme, String authority) {
    this.scheme = scheme;
    this.authority = authority;
  }

  public void setUnhandledEventCallback(EventCallback unhandledEventCallback) {
    this.unhandledEventCallback = unhandledEventCallback;
  }

  public void stop() {
    isStopped = true;
  }

  Uri resolve(String string) {
    Uri uri = Uri.parse(string);
    // Absolute strings are kept as given; only relative ones get this dispatcher's scheme and
    // authority.
    if (uri.isRelative()) {
      uri = uri.buildUpon().scheme(scheme).authority(authority).build();
    }
    return uri;
  }

  Uri forMatch(Uri uri) {
    // Android reports no query for opaque URIs, so only the fragment is trimmed here.
    if (uri.isOpaque()) {
      if (uri.getFragment() != null) {
        uri = uri.buildUpon().fragment(null).build();
      }
    } else {
      if ((uri.getFragment() != null) || (uri.getQuery() != null)) {
        uri = uri.buildUpon()
            .query(null)
            .fragment(null)
            .build();
      }
    }
    return uri;
  }

  private void callMatchingCallbacks(Uri matchEvent, Uri fullEvent) {
    boolean handled = false;
    for (EventCallback callback : callbackMap.get(matchEvent)) {
      callback.onEvent(fullEvent);
      handled = true;
    }
    // The fallback runs only when no callback is registered for the match key.
    if (!handled && unhandledEventCallback != null) {
      unhandledEventCallback.onEvent(fullEvent);
    }
  }

  private void dispatch(Uri matchEvent, Uri fullEvent) {
    // After stop() every dispatch is ignored; nothing clears isStopped.
    if (!isStopped) {
      dispatchDepth++;
      dispatchCount++;
      try {
        // Depth below 16 means at most 15 nested levels run; deeper or over-budget events are
        // logged and dropped.
        if (dispatchDepth < MAX_DISPATCH_DEPTH && dispatchCount < MAX_DISPATCH_COUNT) {
          callMatchingCallbacks(matchEvent, fullEvent);
        } else {
          LOGD.w("Exceeding dispatch limits. Infinite loop?");
        }
      } finally {
        dispatchDepth--;
        // The count resets only when the outermost dispatch returns, so 128 covers the whole chain
        // started by one event.
        if (dispatchDepth == 0) {
          dispatchCount = 0;
        }
      }
    }
  }

  public void dispatch(String string) {
    Uri fullUri = resolve(string);
    Uri matchUri = forMatch(fullUri);
    dispatch(matchUri, fullUri);
  }

  /**
   * Forwards events matching string to targetString, resolved once at registration. The incoming
   * URI's query and fragment are not passed on.
   */
  public void addHandler(String string, final String targetString) {
    Uri matchedUri = resolve(string);
    EventCallback callback = new EventCallback() {
      private final Uri fullEvent = resolve(targetString);
      private final Uri matchEvent = forMatch(fullEvent);

      @Override
      public void onEvent(Uri uri) {
        // Forwarding goes through the limited dispatch, so handler chains count toward depth and
        // count.
        dispatch(matchEvent, fullEvent);
      }
    };
    callbackMap.put(matchedUri, callback);
  }

  public void addCallback(String string, EventCallback callback) {
    Uri matchedUri = resolve(string);
    callbackMap.put(matchedUri, callback);
  }
}
