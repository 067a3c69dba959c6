/*
 * Caches ApplicationDesign protos, each keyed by app id and read from the blob store as APP_DESIGN
 * blobs, holding at most 15 at a time. Plain get overloads forward to the BlobStoreCache lookups.
 * The section and form helpers load the whole design first and then search it with
 * ApplicationDesignUtil. Their callback variants pass null to the caller when either the design or
 * the item is missing, logging which step failed.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.BlobStore.BlobType;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Section;

import java.util.List;

/**
 * Generic cache for fetching, holding and manipulating ApplicationDesign protos.
 */
public class ApplicationDesignCache extends BlobStoreCache<ApplicationDesign> {
  private static final Logd LOGD = Logd.get(ApplicationDesignCache.class);

  private static final int MAX_ENTRIES = 15;

  public ApplicationDesignCache(Context context, BlobStore blobStore) {
    super(context, blobStore, MAX_ENTRIES, BlobType.APP_DESIGN, ApplicationDesign.newBuilder());
  }

  @Override
  protected Pair<String, String> splitKey(String appId) {
    // Both halves of the pair are the app id itself, so one id fills both parts of the key the
    // base class asks for.
    return Pair.create(appId, appId);
  }

  public void get(String appId, AsyncHelper optAsyncHelper,
      final DotsSimpleCallback<ApplicationDesign> callback) {
    getInternal(appId, optAsyncHelper, callback);
  }

  public ApplicationDesign get(String appId) {
    return getInternalSynchronous(appId);
  }

  public void get(List<String> appIds, AsyncHelper optAsyncHelper,
      final DotsSimpleCallback<List<ApplicationDesign>> callback) {
    getInternal(appIds, optAsyncHelper, callback);
  }

  public List<ApplicationDesign> get(List<String> appIds) {
    return getInternalSynchronous(appIds);
  }

  public void put(String appId, ApplicationDesign appDesign) {
    cache.put(appId, appDesign);
  }

  public Section getSection(String appId, String sectionId) {
    // A null sectionId returns null at once, without loading the design.
    return sectionId == null ? null : ApplicationDesignUtil.getSection(get(appId), sectionId);
  }

  /**
   * The callback always fires exactly once, with the section or with null. For example, a missing
   * design logs the first warning and passes null without searching for the section.
   */
  public void getSection(final String appId, final String sectionId, AsyncHelper optAsyncHelper,
      final DotsSimpleCallback<Section> callback) {
    get(appId, optAsyncHelper, new DotsSimpleCallback<ApplicationDesign>() {
      @Override
      public void onResult(ApplicationDesign appDesign) {
        Section section = null;
        if (appDesign == null) {
          LOGD.w("ApplicationDesign not found for appId: %s", appId);
        } else {
          section = ApplicationDesignUtil.getSection(appDesign, sectionId);
          if (section == null) {
            LOGD.w("Section not found for appId: %s, sectionId: %s", appId, sectionId);
          }
        }
        callback.onResult(section);
      }
    });
  }

  public Form getFormForSection(final String appId, String sectionId) {
    // The design is loaded synchronously and may be null when it is passed on. Any null result is
    // logged before it is returned.
    Form form = ApplicationDesignUtil.getFormForSection(get(appId), sectionId);
    if (form == null) {
      LOGD.w("Form not found for appId: %s, sectionId: %s", appId, sectionId);
    }
    return form;
  }

  /**
   * Mirrors getSection's async flow: one callback with the form or with null, and a warning naming
   * whichever lookup failed.
   */
  public void getFormForSection(final String appId, final String sectionId,
      AsyncHelper optAsyncHelper, final DotsSimpleCallback<Form> callback) {
    get(appId, optAsyncHelper, new DotsSimpleCallback<ApplicationDesign>() {
      @Override
      public void onResult(ApplicationDesign appDesign) {
        Form form = null;
        if (appDesign == null) {
          LOGD.w("ApplicationDesign not found for appId: %s", appId);
        } else {
          form = ApplicationDesignUtil.getFormForSection(appDesign, sectionId);
          if (form == null) {
            LOGD.w("Form not found for appId: %s, sectionId: %s", appId, sectionId);
          }
        }
        callback.onResult(form);
      }
    });
  }

}
