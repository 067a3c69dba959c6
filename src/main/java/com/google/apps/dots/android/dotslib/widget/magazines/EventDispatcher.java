package com.google.apps.dots.android.dotslib.widget.magazines;

import android.net.Uri;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;

/**
 * Dispatches events to "callbacks". Provides functionality for defining a set of Uris for which events
 * should be dispatched along with the set of callbacks that choose to listen for a specified Uri.
 */
public class EventDispatcher {
  private static final Logd LOGD = Logd.get(EventDispatcher.class);

  /**
   * Depth counts nested dispatches, as when a handler dispatches its target. Count covers every
   * dispatch within one top-level dispatch and resets when depth returns to zero.
   */
  private static final int MAX_DISPATCH_DEPTH = 16;
  private static final int MAX_DISPATCH_COUNT = 128;

  private final String scheme;
  private final String authority;
  private int dispatchCount;
  private int dispatchDepth;
  private boolean isStopped;

  private final ArrayListMultimap<Uri, CallbackRecord> uriIndex = ArrayListMultimap.create();
  private final ArrayListMultimap<EventScope, CallbackRecord> scopeIndex = ArrayListMultimap.create();
  private EventCallback unhandledEventCallback = null;

  public EventDispatcher(String scheme, String authority) {
    this.scheme = scheme;
    this.authority = authority;
  }

  public void setUnhandledEventCallback(EventCallback callback) {
    this.unhandledEventCallback = callback;
  }

  public void stop() {
    isStopped = true;
  }

  private Uri canonicalize(Uri event) {
    String eventScheme = event.getScheme();
    String eventAuthority = event.getEncodedAuthority();
    String eventPath = event.getEncodedPath();

    // A path with no leading slash is already in canonical form.
    boolean relative = eventPath != null && eventPath.length() > 0 && eventPath.charAt(0) != '/';

    // Don't do work if not necessary.
    if (eventScheme == null && eventAuthority == null && relative) return event;

    Uri.Builder builder = event.buildUpon();

    // Empty scheme should refer to global default
    if (eventScheme != null && eventScheme.equals(scheme)) {
      builder.scheme(null);
      eventScheme = null;
    }
    // Optimizing out the scheme implies optimizing out the authority
    if (eventScheme == null) {
      // Similarly, an empty authority refers to global default
      if (eventAuthority != null && eventAuthority.equals(authority)) {
        builder.authority(null);
        eventAuthority = null;
      }
      // Optimizing out the authority implies optimizing out the initial /
      if (eventAuthority == null && !relative && eventPath != null && eventPath.length() > 0) {
        // Drop the leading slash.
        eventPath = eventPath.substring(1);
        builder.encodedPath(eventPath);
      }
    }
    return builder.build();
  }

  Uri canonicalize(String event) {
    return canonicalize(Uri.parse(event));
  }

  /**
   * Drops query and fragment so callbacks match on scheme, authority and path only. Callbacks
   * still receive the full Uri with its parameters.
   */
  Uri forMatch(Uri uri) {
    if (uri.isOpaque()) {
      // Can't clear query on opaque uri; can only clear fragment.
      String fragment = uri.getFragment();
      if (fragment != null) {
        uri = uri.buildUpon().fragment(null).build();
      }
    } else {
      // Parameters are stripped for logical dispatch.
      String fragment = uri.getFragment();
      String query = uri.getQuery();
      if (fragment != null || query != null) {
        uri = uri.buildUpon().query(null).fragment(null).build();
      }
    }
    return uri;
  }

  private void callMatchingCallbacks(Uri matchEvent, Uri fullEvent) {
    boolean handled = false;
    for (CallbackRecord record : uriIndex.get(matchEvent)) {
      record.callback.onEvent(fullEvent);
      handled = true;
    }
    // The fallback runs only when no callback is registered under the match key.
    if (!handled && unhandledEventCallback != null) {
      unhandledEventCallback.onEvent(fullEvent);
    }
  }

  private void dispatch(Uri matchEvent, Uri fullEvent) {
    if (isStopped) return;
    dispatchDepth += 1;
    dispatchCount += 1;
    try {
      // Past either limit the event is dropped, but the counters still unwind in the finally
      // block.
      if (dispatchDepth >= MAX_DISPATCH_DEPTH || dispatchCount >= MAX_DISPATCH_COUNT) {
        // Handlers that dispatch to each other in a cycle end up here.
        LOGD.w("Exceeding dispatch limits. Infinite loop?");
      } else {
        callMatchingCallbacks(matchEvent, fullEvent);
      }
    } finally {
      // Count resets only when the outermost dispatch returns, so its limit spans a whole chain of
      // nested dispatches.
      dispatchDepth -= 1;
      if (dispatchDepth == 0) {
        dispatchCount = 0;
      }
    }
  }

  /**
   * Dispatches to all matching listeners.
   */
  public void dispatch(String event) {
    Uri eventUri = canonicalize(event);
    Uri eventUriForMatch = forMatch(eventUri);
    dispatch(eventUriForMatch, eventUri);
  }

  /**
   * When event matching "event" is dispatched, dispatches event matching "targetEvent".
   */
  public void addHandler(String event, EventScope scope, final String targetEvent) {
    Preconditions.checkNotNull(scope);
    CallbackRecord record = new CallbackRecord(canonicalize(event), scope, new EventCallback() {
      // The target is canonicalized once, at registration. The incoming event is ignored, and the
      // target is dispatched as a nested call that counts toward the depth limit.
      private final Uri fullEvent = canonicalize(targetEvent);
      private final Uri matchEvent = forMatch(fullEvent);

      public void onEvent(Uri event) {
        dispatch(matchEvent, fullEvent);
      }
    });
    // Both indexes hold the same record, so removing a scope can find every record it owns.
    // Registering the same event twice adds a second record, and both fire.
    uriIndex.put(record.uri, record);
    scopeIndex.put(record.scope, record);
  }

  /**
   * Calls "callback" on match.
   *
   * @param event A URI that can either be absolute or the pathname portion relative to the
   *        dispatcher's base URI.
   * @param scope the scope of the callback.
   * @param callback how to process events that hit the callback.
   */
  public void addCallback(String event, EventScope scope, EventCallback callback) {
    Preconditions.checkNotNull(scope);
    CallbackRecord record =
        new CallbackRecord(canonicalize(event), scope, callback);
    uriIndex.put(record.uri, record);
    scopeIndex.put(record.scope, record);
  }

  public void removeHandlersAndCallbacks(EventScope scope) {
    for (CallbackRecord record : scopeIndex.removeAll(scope)) {
      // remove(key, value) drops only this record, so other scopes' records under the same Uri
      // stay.
      uriIndex.remove(record.uri, record);
    }
  }

  public boolean hasListenerFor(String event) {
    return uriIndex.containsKey(forMatch(canonicalize(event)));
  }

  public int getHandlerAndCallbackCount() {
    // Counts records, so duplicate registrations are counted separately.
    return uriIndex.size();
  }

  public static interface EventCallback {
    void onEvent(Uri fullUri);
  }

  public static class EventScope {
  }

  private static class CallbackRecord {
    public final Uri uri;
    public final EventScope scope;
    public final EventCallback callback;

    public CallbackRecord(Uri uri, EventScope scope, EventCallback callback) {
      this.uri = uri;
      this.scope = scope;
      this.callback = callback;
    }
  }
}
