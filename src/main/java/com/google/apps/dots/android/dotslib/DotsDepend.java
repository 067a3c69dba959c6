/*
 * Gives the whole process one static access point for the app's shared services. Each static
 * accessor forwards to the single registered DotsDepend instance, whose getter builds its object
 * on first use, stores it in a protected field and gets that object's own dependencies through
 * other static accessors. setup runs once: it records the application context and the instance,
 * then has setupInternal build the whole object graph, starting with content URIs, async queues,
 * preferences and the data-wipe check. Because impl, appContext and the setup flag are shared
 * static state, setup must come before any accessor that goes through impl. Subclasses can
 * override single getters to supply other implementations, and the static helpers read resources,
 * styled attributes and intent extras or load extra jars from assets.
 */
package com.google.apps.dots.android.dotslib;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.apps.dots.android.dotslib.analytics.DotsTracker;
import com.google.apps.dots.android.dotslib.analytics.InternalAnalyticsTracker;
import com.google.apps.dots.android.dotslib.analytics.InternalProtoTracker;
import com.google.apps.dots.android.dotslib.analytics.MultiTracker;
import com.google.apps.dots.android.dotslib.analytics.V2AnalyticsTracker;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.auth.AuthHelper;
import com.google.apps.dots.android.dotslib.content.AppFamilySummaryCache;
import com.google.apps.dots.android.dotslib.content.ApplicationDesignCache;
import com.google.apps.dots.android.dotslib.content.ApplicationSummaryCache;
import com.google.apps.dots.android.dotslib.content.FileSynchronizer;
import com.google.apps.dots.android.dotslib.content.PostReadStateSyncableContent;
import com.google.apps.dots.android.dotslib.content.PostResultCache;
import com.google.apps.dots.android.dotslib.content.PostSummaryCache;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.content.SubscriptionCache;
import com.google.apps.dots.android.dotslib.http.AndroidIdRequestInterceptor;
import com.google.apps.dots.android.dotslib.http.AuthRequestInterceptor;
import com.google.apps.dots.android.dotslib.http.AuthResponseInterceptor;
import com.google.apps.dots.android.dotslib.http.CountryOverrideRequestInterceptor;
import com.google.apps.dots.android.dotslib.http.DeviceRequestInterceptor;
import com.google.apps.dots.android.dotslib.http.DotsClient;
import com.google.apps.dots.android.dotslib.http.HttpModule;
import com.google.apps.dots.android.dotslib.http.UpgradeRequiredResponseInterceptor;
import com.google.apps.dots.android.dotslib.http.UpgradeVersionRequestInterceptor;
import com.google.apps.dots.android.dotslib.http.UrlResolver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.preference.PreferenceKeys;
import com.google.apps.dots.android.dotslib.provider.AttachmentStore;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.DatabaseProvider;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.BytePool;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.DataWipeUtil;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.ItemJsonSerializer;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ReadingActivityTracker;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.util.StrictChecker;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.WebViewTracker;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.magazines.CachingBitmapPool;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Dependency injector for common Dots objects.
 */
public abstract class DotsDepend {

  private static final Logd LOGD = Logd.get(DotsDepend.class);

  /**
   * Cache of class loaders keyed by jar name. A failed load is stored as a null value, so
   * containsKey still reports that name as handled and the load is not retried.
   */
  protected static Map<String, ClassLoader> classLoaders = Maps.newHashMap();
  /**
   * Guards setup so that only one caller builds the graph, even if several threads call setup at
   * once.
   */
  private static Object lock = new Object();
  /**
   * The instance that every static accessor forwards to. It is assigned inside setup before
   * setupInternal runs, because the accessors used during construction route back through it.
   */
  protected static DotsDepend impl;
  /**
   * Always the application context rather than whatever context the caller passed, so a stored
   * reference does not keep an Activity alive.
   */
  protected static Context appContext;
  /**
   * Becomes true only after one of the setup paths has finished, so clearCaches and later setup
   * calls can detect that setup already happened.
   */
  private static boolean setupIsDone = false;
  private static boolean isMagazines = false;
  /**
   * Unlike the other services, this field and liveContentUtil below are static, so one stored
   * instance is shared no matter which DotsDepend instance created it.
   */
  protected static DataWipeUtil dataWipeUtil;
  protected static LiveContentUtil liveContentUtil;

  /**
   * Lighter setup path that sets only the context, the content authority and the magazines flag.
   * It leaves impl untouched, so after this path alone only helpers that read appContext directly
   * are usable. It does not take the setup lock.
   */
  public static void setupForFeedbackProcess(Context context, boolean magazines) {
    if (!setupIsDone) {
      appContext = context.getApplicationContext();
      setupContentAuthority();
      isMagazines = magazines;
      setupIsDone = true;
    }
  }

  /**
   * Convenience method for setting up for unit tests.
   */
  public static void setupForTests(Context context, boolean isMagazines) {
    // An anonymous subclass that overrides nothing, so tests get every default getter.
    setup(context, isMagazines, new DotsDepend() {});
  }

  /**
   * Reads the content authority from resources and registers it with DotsContentUris. checkState
   * throws IllegalStateException if the resource still holds the placeholder value, which means
   * the app must override that string resource.
   */
  protected static void setupContentAuthority() {
    String authority = appContext.getResources().getString(R.string.content_authority);
    Preconditions.checkState(!"MUST_OVERRIDE".equals(authority));
    DotsContentUris.init(authority);
  }


  /**
   * The context is checked before taking the lock, so a null fails fast even on repeat calls. A
   * second call is ignored entirely, including its dotsDepend argument, so the first registered
   * instance stays in place for the life of the process.
   */
  protected static void setup(Context context, boolean magazines, DotsDepend dotsDepend) {
    Preconditions.checkNotNull(context, "context cannot be null");
    synchronized (lock) {
      if (!setupIsDone) {
        LOGD.i("Setup");
        isMagazines = magazines;
        appContext = context.getApplicationContext();
        impl = dotsDepend;
        // Runs while the lock is still held and before setupIsDone is set, so a concurrent caller
        // waits and then sees a fully built graph.
        dotsDepend.setupInternal();
        setupIsDone = true;
        LOGD.i("Setup complete.");
      }
    }
  }

  /**
   * Builds every service eagerly. Each getter pulls in its own dependencies on demand, so the
   * listed order mostly settles when each object is created. The few steps whose order truly
   * matters come first: the content authority, the async queues that initClassLoaders later uses,
   * PreferenceKeys before prefs, and the data-wipe check before the database is opened.
   */
  protected void setupInternal() {
    setupContentAuthority();
    LOGD.d("Starting async queues ...");
    DotsAsyncTask.init();
    LOGD.d("Setting dependencies...");
    // LocalPreferences need access to PreferenceKeys be initalized first.
    PreferenceKeys.initialize(appContext);
    // Needed by most others
    util();
    // Created ahead of prefs because LocalPreferences and BlobStore take it as a constructor
    // argument.
    strictChecker();
    // Provides access to preferences.
    prefs();
    // Check for data wipe before opening the DB.
    if (DataWipeUtil.clearDataOnRestartIfNeeded(appContext, prefs())) {
      // Things have changed, drop this instance of prefs and start over.
      prefs = null;
      // Clearing the field and calling the accessor again builds fresh preferences. This works
      // because impl is this instance, so the static call reaches the field that was just set to
      // null.
      prefs();
    }
    // Opened only after the data-wipe check, so a wipe cannot run against an open database.
    databaseProvider();
    blobStore();
    relDate();
    appFamilySummaryCache();
    appDesignCache();
    appSummaryCache();
    postSummaryCache();
    postResultCache();
    subscriptionCache();
    syncManager();
    syncUtil();
    fileSynchronizer();
    v2ServiceManager();
    dotsTracker();
    urlResolver();
    dotsUris();
    accountManager();
    savedPostCache();
    postReadStateSyncableContent();
    authHelper();
    httpClient();
    dotsClient();
    connectivityManager();
    attachmentStore();
    dotsStore();
    colorHelper();
    readingActivityTracker();
    bitmapPool();
    bytePool();
    itemJsonSerializer();
    liveContentUtil();
    webViewTracker();
    navigator();
    dataWipeUtil();
    // Only queues a background task, so setup does not wait for jars to be copied.
    initClassLoaders();
    // Passes the util field directly; util() earlier in this method has already filled it.
    AttachmentViewCacheManager.initCaches(appContext, util);
  }

  // accessors
  public static Context appContext() {
    return appContext;
  }

  public static AndroidUtil util() {
    // Like every static accessor below, this throws NullPointerException if impl was never set by
    // setup.
    return impl.getUtil();
  }

  protected AndroidUtil util;

  /**
   * Lazy creation pattern shared by every getter below: build on the first call, store the result
   * in the field, and return the same instance afterwards. The getters are not synchronized, so
   * they rely on setupInternal having built each object under the setup lock.
   */
  public AndroidUtil getUtil() {
    if (util == null) {
      util = new AndroidUtil(appContext);
    }
    return util;
  }

  public static StrictChecker strictChecker() {
    return impl.getStrictChecker();
  }

  protected StrictChecker strictChecker;

  public StrictChecker getStrictChecker() {
    if (strictChecker == null) {
      strictChecker = new StrictChecker(util());
    }
    return strictChecker;
  }

  protected LocalPreferences prefs;

  public static LocalPreferences prefs() {
    return impl.getPrefs();
  }

  public LocalPreferences getPrefs() {
    if (prefs == null) {
      // Its dependencies are fetched through the static accessors, so a subclass's overridden util
      // or strictChecker getter is honoured here.
      prefs = new LocalPreferences(appContext, util(), strictChecker());
    }
    return prefs;
  }

  protected DatabaseProvider databaseProvider;

  public static DatabaseProvider databaseProvider() {
    return impl.getDatabaseProvider();
  }

  public DatabaseProvider getDatabaseProvider() {
    if (databaseProvider == null) {
      // The database provider depends on prefs, which is why the data-wipe step that may rebuild
      // prefs runs before this.
      databaseProvider = new DatabaseProvider(appContext, prefs());
    }
    return databaseProvider;
  }

  protected BlobStore blobStore;

  public static BlobStore blobStore() {
    return impl.getBlobStore();
  }

  public BlobStore getBlobStore() {
    if (blobStore == null) {
      blobStore = new BlobStore(appContext, prefs(), strictChecker());
    }
    return blobStore;
  }

  protected RelDate relDate;

  public static RelDate relDate() {
    return impl.getRelDate();
  }

  public RelDate getRelDate() {
    if (relDate == null) {
      // Uses RelDate's own factory rather than a constructor, so the stored object is whatever
      // getInstance returns for the app context.
      relDate = RelDate.getInstance(appContext);
    }
    return relDate;
  }

  protected SyncManager syncManager;

  public static SyncManager syncManager() {
    return impl.getSyncManager();
  }

  public SyncManager getSyncManager() {
    if (syncManager == null) {
      // Building the sync manager also forces the application summary cache into existence if it
      // is not there yet.
      syncManager = new SyncManager(appContext, appSummaryCache());
    }
    return syncManager;
  }

  protected SyncUtil syncUtil;

  public static SyncUtil syncUtil() {
    return impl.getSyncUtil();
  }

  public SyncUtil getSyncUtil() {
    if (syncUtil == null) {
      syncUtil = new SyncUtil(appContext, prefs());
    }
    return syncUtil;
  }

  protected FileSynchronizer fileSynchronizer;

  public static FileSynchronizer fileSynchronizer() {
    return impl.getFileSynchronizer();
  }

  public FileSynchronizer getFileSynchronizer() {
    if (fileSynchronizer == null) {
      // The false argument is passed straight to FileSynchronizer's factory; its meaning is
      // defined there.
      fileSynchronizer = FileSynchronizer.getInstance(appContext, false);
    }
    return fileSynchronizer;
  }

  protected GAServiceManager v2ServiceManager;

  public static GAServiceManager v2ServiceManager() {
    return impl.getV2ServiceManager();
  }

  public GAServiceManager getV2ServiceManager() {
    if (v2ServiceManager == null) {
      v2ServiceManager = GAServiceManager.getInstance();
      // disable periodic dispatching.
      v2ServiceManager.setDispatchPeriod(-1);
    }
    return v2ServiceManager;
  }

  protected DotsTracker dotsTracker;

  public static DotsTracker dotsTracker() {
    return impl.getDotsTracker();
  }

  /**
   * Combines three trackers into one MultiTracker, so a single DotsTracker call reaches the proto
   * tracker, the v2 Analytics tracker and the internal analytics tracker. The v2 tracker and the
   * internal tracker share the same GoogleAnalytics instance.
   */
  public DotsTracker getDotsTracker() {
    if (dotsTracker == null) {
      GoogleAnalytics v2TrackerObject = GoogleAnalytics.getInstance(appContext);
      InternalProtoTracker protoTracker =
          new InternalProtoTracker(appContext);
      V2AnalyticsTracker v2Tracker = new V2AnalyticsTracker(appContext, v2TrackerObject);
      InternalAnalyticsTracker analyticsTracker =
          new InternalAnalyticsTracker(appContext, v2TrackerObject, util());
      dotsTracker =
          new MultiTracker(protoTracker, v2Tracker,
              analyticsTracker
              );
    }
    return dotsTracker;
  }

  protected UrlResolver urlResolver;

  public static UrlResolver urlResolver() {
    return impl.getUrlResolver();
  }

  public UrlResolver getUrlResolver() {
    if (urlResolver == null) {
      urlResolver = new UrlResolver(appContext, prefs());
    }
    return urlResolver;
  }

  protected DotsUris dotsUris;

  public static DotsUris dotsUris() {
    return impl.getDotsUris();
  }

  public DotsUris getDotsUris() {
    if (dotsUris == null) {
      // Needs the URL resolver and the app-family summary cache, so asking for dotsUris first
      // creates those if they are missing.
      dotsUris = new DotsUris(urlResolver(), prefs(), appFamilySummaryCache());
    }
    return dotsUris;
  }

  protected AccountManager accountManager;

  public static AccountManager accountManager() {
    return impl.getAccountManager();
  }

  public AccountManager getAccountManager() {
    if (accountManager == null) {
      accountManager = AccountManager.get(appContext);
    }
    return accountManager;
  }

  protected AuthHelper authHelper;

  public static AuthHelper authHelper() {
    return impl.getAuthHelper();
  }

  public AuthHelper getAuthHelper() {
    if (authHelper == null) {
      // Building the auth helper also builds the sync manager and, through it, the application
      // summary cache.
      authHelper = new AuthHelper(accountManager(), prefs(), syncManager());
    }
    return authHelper;
  }

  protected HttpClient httpClient;

  public static HttpClient httpClient() {
    return impl.getHttpClient();
  }

  public HttpClient getHttpClient() {
    if (httpClient == null) {
      // Building the client forces authHelper to exist first, because the auth interceptors hold
      // it.
      httpClient = newHttpClient(appContext, util(), authHelper(), prefs());
    }
    return httpClient;
  }

  protected DotsClient dotsClient;

  public static DotsClient dotsClient() {
    return impl.getDotsClient();
  }

  public DotsClient getDotsClient() {
    if (dotsClient == null) {
      // Combines URI building with the interceptor-wrapped HTTP client, so every request made
      // through DotsClient passes through the interceptors set up in newHttpClient.
      dotsClient = new DotsClient(dotsUris(), httpClient());
    }
    return dotsClient;
  }

  protected DotsConnectivityManager connectivityManager;

  public static DotsConnectivityManager connectivityManager() {
    return impl.getConnectivityManager();
  }

  public DotsConnectivityManager getConnectivityManager() {
    if (connectivityManager == null) {
      connectivityManager = new DotsConnectivityManager(appContext, prefs());
    }
    return connectivityManager;
  }

  protected AttachmentStore attachmentStore;

  public static AttachmentStore attachmentStore() {
    return impl.getAttachmentStore();
  }

  public AttachmentStore getAttachmentStore() {
    if (attachmentStore == null) {
      // Stacks on blobStore, dotsClient and connectivity, so the first call can pull in most of
      // the HTTP and storage graph.
      attachmentStore =
          new AttachmentStore(util(), blobStore(), dotsClient(),
              connectivityManager());
    }
    return attachmentStore;
  }

  protected DotsStore dotsStore;

  public static DotsStore dotsStore() {
    return impl.getDotsStore();
  }

  public DotsStore getDotsStore() {
    if (dotsStore == null) {
      dotsStore =
          new DotsStore(attachmentStore(), dotsClient(),
              connectivityManager());
    }
    return dotsStore;
  }

  protected Navigator navigator;

  public static Navigator navigator() {
    return impl.getNavigator();
  }

  public Navigator getNavigator() {
    if (navigator == null) {
      // Has the widest set of dependencies. Calling this first would build prefs, stores, sync,
      // caches, URIs and connectivity in one step, which is why dataWipeUtil, which needs it,
      // comes late in setup.
      navigator =
          new Navigator(appContext, prefs(), dotsStore(), syncUtil(),
              appDesignCache(), subscriptionCache(), urlResolver(),
              dotsUris(), connectivityManager(),
              postReadStateSyncableContent());
    }
    return navigator;
  }

  protected ColorHelper colorHelper;

  public static ColorHelper colorHelper() {
    return impl.getColorHelper();
  }

  public ColorHelper getColorHelper() {
    if (colorHelper == null) {
      colorHelper = new ColorHelper(util());
    }
    return colorHelper;
  }

  protected SavedPostCache savedPostCache;

  public static SavedPostCache savedPostCache() {
    return impl.getSavedPostCache();
  }

  public SavedPostCache getSavedPostCache() {
    if (savedPostCache == null) {
      savedPostCache = new SavedPostCache(appContext, blobStore());
    }
    return savedPostCache;
  }

  protected PostReadStateSyncableContent postReadStateSyncableContent;

  public static PostReadStateSyncableContent postReadStateSyncableContent() {
    return impl.getPostReadStateSyncableContent();
  }

  public PostReadStateSyncableContent getPostReadStateSyncableContent() {
    if (postReadStateSyncableContent == null) {
      postReadStateSyncableContent = new PostReadStateSyncableContent(appContext);
    }
    return postReadStateSyncableContent;
  }

  protected ReadingActivityTracker readingActivityTracker;

  public static ReadingActivityTracker readingActivityTracker() {
    return impl.getReadingActivityTracker();
  }

  public ReadingActivityTracker getReadingActivityTracker() {
    if (readingActivityTracker == null) {
      readingActivityTracker = new ReadingActivityTracker();
    }
    return readingActivityTracker;
  }

  protected CachingBitmapPool bitmapPool;

  /**
   * Pool of bitmaps suitable for re-use. Must be freed with {@link #freeNativeBodyMemory} when
   * memory is needed.
   */
  public static CachingBitmapPool bitmapPool() {
    return impl.getBitmapPool();
  }

  public CachingBitmapPool getBitmapPool() {
    if (bitmapPool == null) {
      // Both pools hand out reusable native-backed buffers; freeNativeBodyMemory purges them
      // together.
      bitmapPool = new CachingBitmapPool(util());
    }
    return bitmapPool;
  }

  protected BytePool bytePool;

  /**
   * Pool of byte[]s suitable for re-use. Must be freed with {@link #freeNativeBodyMemory} when
   * memory is needed.
   */
  public static BytePool bytePool() {
    return impl.getBytePool();
  }

  public BytePool getBytePool() {
    if (bytePool == null) {
      bytePool = new BytePool(util());
    }
    return bytePool;
  }

  protected ItemJsonSerializer itemJsonSerializer;

  public static ItemJsonSerializer itemJsonSerializer() {
    return impl.getItemJsonSerializer();
  }

  public ItemJsonSerializer getItemJsonSerializer() {
    if (itemJsonSerializer == null) {
      // Depends on relDate and postResultCache, both of which setupInternal has already built by
      // the time this runs.
      itemJsonSerializer = new ItemJsonSerializer(relDate(), postResultCache());
    }
    return itemJsonSerializer;
  }

  public static LiveContentUtil liveContentUtil() {
    return impl.getLiveContentUtil();
  }

  public LiveContentUtil getLiveContentUtil() {
    // Stored in the static field, so this check sees an instance made by any DotsDepend object.
    if (liveContentUtil == null) {
      liveContentUtil =
          new LiveContentUtil(appContext, connectivityManager());
    }
    return liveContentUtil;
  }

  public static WebViewTracker webViewTracker() {
    return impl.getWebViewTracker();
  }

  protected WebViewTracker webViewTracker;

  public WebViewTracker getWebViewTracker() {
    if (webViewTracker == null) {
      webViewTracker = new WebViewTracker(appContext);
    }
    return webViewTracker;
  }

  protected AppFamilySummaryCache appFamilySummaryCache;

  public static AppFamilySummaryCache appFamilySummaryCache() {
    return impl.getAppFamilySummaryCache();
  }

  public AppFamilySummaryCache getAppFamilySummaryCache() {
    if (appFamilySummaryCache == null) {
      appFamilySummaryCache = new AppFamilySummaryCache(appContext);
    }
    return appFamilySummaryCache;
  }

  protected ApplicationDesignCache appDesignCache;

  public static ApplicationDesignCache appDesignCache() {
    return impl.getAppDesignCache();
  }

  public ApplicationDesignCache getAppDesignCache() {
    if (appDesignCache == null) {
      appDesignCache = new ApplicationDesignCache(appContext, blobStore());
    }
    return appDesignCache;
  }

  protected ApplicationSummaryCache appSummaryCache;

  public static ApplicationSummaryCache appSummaryCache() {
    return impl.getAppSummaryCache();
  }

  public ApplicationSummaryCache getAppSummaryCache() {
    if (appSummaryCache == null) {
      appSummaryCache = new ApplicationSummaryCache(appContext);
    }
    return appSummaryCache;
  }

  protected PostSummaryCache postSummaryCache;

  public static PostSummaryCache postSummaryCache() {
    return impl.getPostSummaryCache();
  }

  public PostSummaryCache getPostSummaryCache() {
    if (postSummaryCache == null) {
      postSummaryCache = new PostSummaryCache(appContext, blobStore());
    }
    return postSummaryCache;
  }

  protected PostResultCache postResultCache;

  public static PostResultCache postResultCache() {
    return impl.getPostResultCache();
  }

  public PostResultCache getPostResultCache() {
    if (postResultCache == null) {
      postResultCache = new PostResultCache(appContext, blobStore());
    }
    return postResultCache;
  }

  protected SubscriptionCache subscriptionCache;

  public static SubscriptionCache subscriptionCache() {
    return impl.getSubscriptionCache();
  }

  public SubscriptionCache getSubscriptionCache() {
    if (subscriptionCache == null) {
      subscriptionCache = new SubscriptionCache(appContext);
    }
    return subscriptionCache;
  }

  public static DataWipeUtil dataWipeUtil() {
    return impl.getDataWipeUtil();
  }

  public DataWipeUtil getDataWipeUtil() {
    if (dataWipeUtil == null) {
      // Needs navigator and therefore most of the graph. It is built near the end of
      // setupInternal, once its dependencies already exist.
      dataWipeUtil = new DataWipeUtil(appContext, prefs(), navigator());
    }
    return dataWipeUtil;
  }

  public static boolean isMagazines() {
    return isMagazines;
  }

  /**
   * Clears the content caches: the {@link AppFamilySummaryCache}, {@link ApplicationDesignCache},
   * {@link ApplicationSummaryCache}, {@link PostSummaryCache}, {@link PostResultCache},
   * {@link SubscriptionCache} and the attachment view caches, then frees native body memory.
   */
  public static void clearCaches() {
    // The log line runs even when the method then returns early.
    LOGD.i("clearCaches");
    // Before setup this is a silent no-op rather than a NullPointerException from the accessors
    // below.
    if (!setupIsDone || impl == null) {
      return;
    }
    appFamilySummaryCache().clear();
    appDesignCache().clear();
    appSummaryCache().clear();
    postSummaryCache().clear();
    postResultCache().clear();
    subscriptionCache().clear();
    AttachmentViewCacheManager.clearCaches();
    // Frees the pooled buffers last, after the caches that might still refer to them have been
    // cleared.
    freeNativeBodyMemory();
  }

  /**
   * When memory is needed, call this to free all native (bitmap, byte[]'s) body memory.
   */
  public static void freeNativeBodyMemory() {
    // There is no setup check here, so this relies on impl being set. Each purge goes through the
    // lazy getter, so a pool that did not exist yet is created and then purged.
    bytePool().purge();
    bitmapPool().purge();
  }

  /**
   * Builds the client from five request interceptors (auth, device, upgrade version, Android ID,
   * country override) and two response interceptors (auth, upgrade required), passed to HttpModule
   * in the order listed. Both auth interceptors share the same AuthHelper.
   */
  private static HttpClient newHttpClient(Context context, AndroidUtil androidUtil,
      AuthHelper auth, LocalPreferences prefs) {
    HttpModule httpModule = new HttpModule();
    AuthRequestInterceptor authRequestInterceptor =
        new AuthRequestInterceptor(auth);
    DeviceRequestInterceptor deviceRequestInterceptor = new DeviceRequestInterceptor(androidUtil);
    UpgradeVersionRequestInterceptor upgradeVersionRequestInterceptor =
        new UpgradeVersionRequestInterceptor(context);
    AndroidIdRequestInterceptor androidIdRequestInterceptor =
        new AndroidIdRequestInterceptor(context);
    CountryOverrideRequestInterceptor countryOverrideRequestInterceptor =
        new CountryOverrideRequestInterceptor(prefs);
    AuthResponseInterceptor authResponseInterceptor = new AuthResponseInterceptor(auth);
    UpgradeRequiredResponseInterceptor upgradeRequiredResponseInterceptor =
        new UpgradeRequiredResponseInterceptor();
    return httpModule.provideHttpClient(context,
        httpModule.provideRequestInterceptors(authRequestInterceptor, deviceRequestInterceptor,
            upgradeVersionRequestInterceptor, androidIdRequestInterceptor,
            countryOverrideRequestInterceptor),
        httpModule.provideResponseInterceptors(authResponseInterceptor,
            upgradeRequiredResponseInterceptor));
  }

  public static boolean isSetupDone() {
    // Also true after setupForFeedbackProcess, so a true result does not by itself guarantee that
    // impl is set.
    return setupIsDone;
  }

  @SuppressWarnings("unchecked")
  public static <T> T getView(Activity activity, int id) {
    Preconditions.checkNotNull(activity, "Must supply an activity to get a view");
    // The cast is unchecked, so asking for the wrong type shows up as a ClassCastException where
    // the result is assigned. An id with no matching view gives null.
    return (T) activity.findViewById(id);
  }

  @SuppressWarnings("unchecked")
  public static <T> T getFragment(FragmentActivity activity, int id) {
    Preconditions.checkNotNull(activity, "Must supply an activity to get a fragment");
    // Uses the support fragment manager, so only fragments added through it are found. It returns
    // null when no fragment has this id, under the same unchecked cast as getView.
    return (T) activity.getSupportFragmentManager().findFragmentById(id);
  }

  public static boolean getBooleanResource(int id) {
    // Throws NullPointerException with a setup message if no setup path has set appContext.
    checkApplication();
    return appContext.getResources().getBoolean(id);
  }

  public static String getStringResource(int id) {
    checkApplication();
    return appContext.getResources().getString(id);
  }

  public static Resources getResources() {
    checkApplication();
    return appContext.getResources();
  }

  public static String getRequiredStringExtra(Activity activity, String extra) {
    checkExtra(activity, extra, true);
    String extraVal = activity.getIntent().getStringExtra(extra);
    // Two checks: checkExtra has already required the intent itself, and this line requires the
    // extra, so a missing value throws instead of returning null.
    Preconditions.checkNotNull(extraVal, "No intent extra found for activity, required extra: " + extra);
    return extraVal;
  }

  public static String getOptionalStringExtra(Activity activity, String extra) {
    checkExtra(activity, extra, false);
    return activity.getIntent().getStringExtra(extra);
  }

  public static boolean getRequiredBooleanExtra(Activity activity, String extra) {
    checkExtra(activity, extra, true);
    // Only the intent's presence is enforced. A missing boolean extra still gives false, the same
    // as the optional variant.
    return activity.getIntent().getBooleanExtra(extra, false);
  }

  public static boolean getOptionalBooleanExtra(Activity activity, String extra) {
    checkExtra(activity, extra, false);
    return activity.getIntent().getBooleanExtra(extra, false);
  }

  public static String getStyledStringAttribute(AttributeSet attrs, int defStyleAttr,
      int defStyleRes, int[] resId, int idx) {
    // Resolves attributes against the application context, so the application theme applies rather
    // than an Activity theme. These styled helpers do not call checkApplication, so they fail with
    // a plain NullPointerException before setup.
    TypedArray a = appContext.obtainStyledAttributes(attrs, resId, defStyleAttr, defStyleRes);
    String value = a.getString(idx);
    // Recycled right after reading, since a TypedArray must not be used after recycle and is
    // returned to a shared pool.
    a.recycle();
    return value;
  }

  public static int getStyledIntAttribute(AttributeSet attrs, int defStyleAttr, int defStyleRes,
      int[] resId, int idx, int defValue) {
    TypedArray a = appContext.obtainStyledAttributes(attrs, resId, defStyleAttr, defStyleRes);
    // defValue is returned when the attribute is absent in both attrs and the default style.
    int value = a.getInt(idx, defValue);
    a.recycle();
    return value;
  }

  public static Drawable getStyledDrawableAttribute(AttributeSet attrs, int defStyleAttr,
      int defStyleRes, int[] resId, int idx) {
    TypedArray a = appContext.obtainStyledAttributes(attrs, resId, defStyleAttr, defStyleRes);
    Drawable value = a.getDrawable(idx);
    a.recycle();
    return value;
  }

  public static int getResourceId(AttributeSet attrs, int idx, int defValue) {
    // Here idx is an attribute id wrapped in a one-element array, so the value is always read back
    // from index 0.
    TypedArray a = appContext.obtainStyledAttributes(attrs, new int[] {idx});
    int value = a.getResourceId(0, defValue);
    a.recycle();
    return value;
  }

  /**
   * Gets the resource name from an {@link android.view.View}'s ID.
   * Returns {@code null} if no resource with that ID is found.
   */
  public static String getResourceName(View view) {
    String name = null;
    try {
      // A view without an id, such as one with View.NO_ID, raises NotFoundException, which is
      // turned into null below.
      name = getResources().getResourceName(view.getId());
    } catch (Resources.NotFoundException e) {
      // Do nothing, result is already null.
    }
    return name;
  }

  /**
   * The first request for a name copies and loads the jar while holding the classLoaders lock, so
   * concurrent requests for any jar wait. Later requests return the cached loader, or the cached
   * null if loading failed.
   */
  public static ClassLoader getClassLoaderForJar(String name) {
    checkApplication();
    ClassLoader classLoader = null;
    synchronized(classLoaders) {
      if (classLoaders.containsKey(name)) {
        classLoader = classLoaders.get(name);
      } else {
        try {
          classLoader = dynamicallyLoadLibrary(name);
          LOGD.d("Extra library loaded: " + name);
        } catch (Exception e) {
          // Failures are only logged for Magazines.
          if (util().isMagazines()) {
            LOGD.e(e, "Could not load library: " + name);
          }
        }
        // Runs on success and failure alike, so a failed load is remembered as null and not tried
        // again.
        classLoaders.put(name, classLoader);
      }
    }
    return classLoader;
  }

  private static void checkApplication() {
    // Guards the resource helpers: a missing context gives a clear message instead of a bare
    // NullPointerException deep inside a call.
    Preconditions.checkNotNull(appContext, "DotsDepend.setup was never called");
  }

  private static void checkExtra(Activity activity, String extra, boolean isRequired) {
    Preconditions.checkNotNull(extra, "Must supply an extra");
    Preconditions.checkNotNull(activity, "Must supply an activity to get extra: " + extra);
    if (isRequired) {
      // Only the required variants insist on an intent; the optional ones skip this check.
      Preconditions.checkNotNull(activity.getIntent(), "No intent found for activity, required extra: " + extra);
    }
  }

  /**
   * Runs on the DISK queue that DotsAsyncTask.init started earlier in setupInternal. Each jar
   * listed in the extra_jars resource is loaded through getClassLoaderForJar, so the resulting
   * loaders land in the shared cache.
   */
  private static void initClassLoaders() {
    (new QueueTask(DotsAsyncTask.Queue.DISK) {

      @Override
      protected void doInBackground() {
        LOGD.d("Load dynamic libraries...");
        // Loads the jars one after another, so a failure in one is caught inside
        // getClassLoaderForJar and does not stop the next.
        String[] jars = getResources().getStringArray(R.array.extra_jars);
        for (String jarName : jars) {
          getClassLoaderForJar(jarName);
        }
      }
    }).execute(null);
  }

  /**
   * Copies the java library (*.jar) from the assets folder to the internal storage. Then, creates a {@link DexClassLoader}
   * with this library.
   *
   * Returns the new {@link DexClassLoader}.
   */
  private static ClassLoader dynamicallyLoadLibrary(String libraryName) throws IOException {
    Resources res = getResources();
    // The copy goes to a private app directory named by a string resource and keeps the jar's own
    // file name. A fresh copy overwrites any earlier file on each load.
    File dexFileInInternalMemory = new File(appContext.getDir(res.getText(
        R.string.dex_storage_dir).toString(), Context.MODE_PRIVATE), libraryName);
    BufferedInputStream dexReader = null;
    OutputStream dexWriter = null;
    // Read from resources here, but ByteStreams.copy below uses its own buffering and never uses
    // this value.
    int readingBufferSize = res.getInteger(R.integer.dex_copy_buf_size);
    try {
       // The asset path is the asset_libs_dir prefix concatenated with the jar name, so the prefix
       // must end with a separator if the jars sit in a subfolder.
       dexReader = new BufferedInputStream(appContext.getAssets().open(
          res.getText(R.string.asset_libs_dir) + libraryName));
       dexWriter = new BufferedOutputStream(new FileOutputStream(dexFileInInternalMemory));

      // transfer bytes from the inputfile to the outputfile
      ByteStreams.copy(dexReader, dexWriter);
    } finally {
      // The writer is closed before the class loader reads the file, so buffered bytes are flushed
      // to disk first. The true argument swallows an IOException from close, while IOExceptions
      // from open or copy still propagate to the caller.
      Closeables.close(dexWriter, true);
      Closeables.closeQuietly(dexReader);
    }

    // Create a DexClassLoader
    File optimizedDexOutputPath = appContext.getDir(res.getText(R.string.dex_output_prefix) + libraryName, Context.MODE_PRIVATE);
    // Each library gets its own optimized-output directory (the prefix plus the jar name), so
    // libraries do not share cached dex output. The loader's parent is the app's class loader, so
    // loaded classes can see the app's own classes.
    return new dalvik.system.DexClassLoader(
                    dexFileInInternalMemory.getAbsolutePath(),
                    optimizedDexOutputPath.getAbsolutePath(), null,
                    appContext.getClassLoader());
  }

}
