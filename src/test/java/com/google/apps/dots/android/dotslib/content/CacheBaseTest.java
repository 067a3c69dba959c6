/*
 * Reads five keys at once through a cache built with a capacity argument of 2, whose load stores
 * and returns each key's upper-case form. The test checks that the synchronous list read returns
 * every value, in key order, though more keys miss than the cache holds.
 */
package com.google.apps.dots.android.dotslib.content;

import static org.junit.Assert.assertEquals;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Values read through a cache that loads its misses from a source.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheBaseTest {

  @Test
  public void synchronousListReadReturnsEveryValueWhenMoreAreMissingThanTheCacheHolds() {
    CacheBase cache = new CacheBase(RuntimeEnvironment.getApplication(),
        DotsAsyncTask.Queue.DISK, 2) {
      @Override
      protected Object load(String key) {
        // load both caches the value and returns it, and refreshKeys loads each key in turn, so
        // every miss ends with its value in the cache.
        putValue(key, key.toUpperCase());
        return key.toUpperCase();
      }

      @Override
      protected void refreshKeys(List<String> keys) {
        for (String key : keys) {
          load(key);
        }
      }
    };

    List<String> values = cache.getInternalSynchronous(Arrays.asList("a", "b", "c", "d", "e"));
    assertEquals(Arrays.asList("A", "B", "C", "D", "E"), values);
  }
}
