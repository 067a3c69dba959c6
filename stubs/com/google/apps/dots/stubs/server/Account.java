// Stands in for the app's content server: what it keeps for one account.
package com.google.apps.dots.stubs.server;

import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.Library;
import com.google.protos.dots.DotsShared.PostReadState;
import com.google.protos.dots.DotsShared.ReadingPosition;
import com.google.protos.dots.DotsShared.SectionBlacklist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of one account, as its requests changed it. Times are server times in milliseconds.
 * Requests change it while holding the server's lock; the public accessors take that lock and
 * copy.
 */
public class Account {
  private final Object lock;

  Account(Object lock) {
    this.lock = lock;
  }

  /** A value and the server time it was last changed. */
  static class Stamped<T> {
    final T value;
    final long time;

    Stamped(T value, long time) {
      this.value = value;
      this.time = time;
    }
  }

  /** Edition subscriptions in the account's order. */
  final List<Library.Subscription> editionSubscriptions = new ArrayList<Library.Subscription>();
  final List<Library.Subscription> breakingStorySubscriptions =
      new ArrayList<Library.Subscription>();
  long libraryUpdateTime;
  /** Post id to saved (true) or unsaved (false), with the time of the change. */
  final Map<String, Stamped<Boolean>> savedPosts = new LinkedHashMap<String, Stamped<Boolean>>();
  final Map<String, Stamped<PostReadState.State>> readStates =
      new LinkedHashMap<String, Stamped<PostReadState.State>>();
  /** App id to the sections the user does not want to see. */
  final Map<String, Stamped<SectionBlacklist>> preferredSections =
      new LinkedHashMap<String, Stamped<SectionBlacklist>>();
  /** App family ids and category names the user does not want recommended. */
  final Set<String> blacklist = new LinkedHashSet<String>();
  /** App id to the last reading position. */
  final Map<String, Stamped<ReadingPosition>> readingPositions =
      new LinkedHashMap<String, Stamped<ReadingPosition>>();
  final List<AnalyticsEvent> analyticsEvents = new ArrayList<AnalyticsEvent>();
  /** Issues removed from the library (hidePurchasedApp). */
  final Set<String> hiddenApps = new LinkedHashSet<String>();

  /** App family ids of the subscribed editions, in order. */
  public List<String> subscriptions() {
    synchronized (lock) {
      List<String> ids = new ArrayList<String>();
      for (Library.Subscription subscription : editionSubscriptions) {
        ids.add(subscription.getSubscriptionId());
      }
      return ids;
    }
  }

  public List<String> savedPostIds() {
    synchronized (lock) {
      List<String> ids = new ArrayList<String>();
      for (Map.Entry<String, Stamped<Boolean>> entry : savedPosts.entrySet()) {
        if (entry.getValue().value) {
          ids.add(entry.getKey());
        }
      }
      return ids;
    }
  }

  public Map<String, PostReadState.State> readStates() {
    synchronized (lock) {
      Map<String, PostReadState.State> states = new LinkedHashMap<String, PostReadState.State>();
      for (Map.Entry<String, Stamped<PostReadState.State>> entry : readStates.entrySet()) {
        states.put(entry.getKey(), entry.getValue().value);
      }
      return states;
    }
  }

  public Map<String, List<String>> preferredSectionBlacklists() {
    synchronized (lock) {
      Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
      for (Map.Entry<String, Stamped<SectionBlacklist>> entry : preferredSections.entrySet()) {
        lists.put(entry.getKey(), entry.getValue().value.getBlacklistedSectionIdsList());
      }
      return lists;
    }
  }

  public Set<String> blacklist() {
    synchronized (lock) {
      return new LinkedHashSet<String>(blacklist);
    }
  }

  public Map<String, ReadingPosition> readingPositions() {
    synchronized (lock) {
      Map<String, ReadingPosition> positions = new LinkedHashMap<String, ReadingPosition>();
      for (Map.Entry<String, Stamped<ReadingPosition>> entry : readingPositions.entrySet()) {
        positions.put(entry.getKey(), entry.getValue().value);
      }
      return positions;
    }
  }

  public List<AnalyticsEvent> analyticsEvents() {
    synchronized (lock) {
      return new ArrayList<AnalyticsEvent>(analyticsEvents);
    }
  }
}
