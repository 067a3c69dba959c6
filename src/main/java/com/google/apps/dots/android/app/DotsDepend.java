/*
 * Acts as a static service locator for the whole app. setApplication builds the shared object
 * graph once, storing ready objects in a class-keyed instance map and a provider for the database.
 * getInstance later resolves a type from the instance map first and the provider map second. A
 * ReentrantLock taken in the static initializer and released when setApplication ends makes
 * lookups from other threads wait until setup finishes. The remaining methods read resources,
 * styled attributes, intent extras, views and fragments through the stored Application or a given
 * Activity, and return class loaders for extra jars copied from assets during setup.
 */
package com.google.apps.dots.android.app;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.io.Closeables.closeQuietly;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.analytics.AnalyticsModule;
import com.google.apps.dots.android.app.analytics.DotsTracker;
import com.google.apps.dots.android.app.analytics.InternalAnalyticsTracker;
import com.google.apps.dots.android.app.analytics.InternalProtoTracker;
import com.google.apps.dots.android.app.analytics.MultiTracker;
import com.google.apps.dots.android.app.analytics.V1AnalyticsTracker;
import com.google.apps.dots.android.app.analytics.V2AnalyticsTracker;
import com.google.apps.dots.android.app.auth.AuthHelper;
import com.google.apps.dots.android.app.content.FileSynchronizer;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.http.AndroidIdRequestInterceptor;
import com.google.apps.dots.android.app.http.AuthRequestInterceptor;
import com.google.apps.dots.android.app.http.AuthResponseInterceptor;
import com.google.apps.dots.android.app.http.CountryOverrideRequestInterceptor;
import com.google.apps.dots.android.app.http.DeviceRequestInterceptor;
import com.google.apps.dots.android.app.http.DotsClient;
import com.google.apps.dots.android.app.http.HttpModule;
import com.google.apps.dots.android.app.http.UpgradeRequiredResponseInterceptor;
import com.google.apps.dots.android.app.http.UpgradeVersionRequestInterceptor;
import com.google.apps.dots.android.app.http.UrlResolver;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.preference.PreferenceKeys;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.DatabaseProvider;
import com.google.apps.dots.android.app.provider.database.DotsDatabase;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.uri.DotsUris;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.AttachmentUtil;
import com.google.apps.dots.android.app.util.ColorHelper;
import com.google.apps.dots.android.app.util.DotsConnectivityManager;
import com.google.apps.dots.android.app.util.ItemJsonSerializer;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.ReadingActivityTracker;
import com.google.apps.dots.android.app.util.RelDate;
import com.google.apps.dots.android.app.util.StrictChecker;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.widget.magazines.CachingBitmapPool;
import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.Maps;
import com.google.common.collect.MutableClassToInstanceMap;
import com.google.common.io.ByteStreams;
import com.google.inject.Provider;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.HttpClient;

public class DotsDepend {

  /**
   * Set within setApplication
   */
  private static Application application;

  private static final Logd LOGD = Logd.get(DotsDepend.class);

  /**
   * Holds the singletons built during setup, keyed by class; getInstance checks here before
   * providers, so a type present in both maps resolves to the stored instance.
   */
  private static ClassToInstanceMap<Object> instances = MutableClassToInstanceMap.create();

  /**
   * Types whose value comes from a provider on each lookup; setApplication registers only
   * DotsDatabase here.
   */
  private static Map<Class<?>, Provider<?>> providers = Maps.newHashMap();

  /**
   * Maps an extra jar's file name to the DexClassLoader built for it; a jar whose load failed has
   * no entry.
   */
  private static Map<String, ClassLoader> classloaders = Maps.newHashMap();

  /**
   * Set to true only as the last step of a setApplication that got through every step; checkSetup
   * reads it to skip the lock afterwards.
   */
  private static boolean setupIsDone = false;
  private static ReentrantLock lock = new ReentrantLock();

  static {
    // Held by whichever thread initializes this class and released only in setApplication's
    // finally block, so until then any other thread entering checkSetup blocks; the reentrant lock
    // lets the initializing thread itself pass straight through.
    lock.lock();
  }

  /**
   * Builds the dependencies in order, and each constructor takes objects made just before it: for
   * example DotsUris needs the UrlResolver, which needs LocalPreferences. Any reordering must keep
   * producers ahead of their users. The finally block releases the lock even when a step throws,
   * though setupIsDone then stays false.
   */
  public static void setApplication(Application application) {
    checkNotNull(application, "application cannot be null");

    try {
      // Setup runs once; a later call fails here instead of rebuilding the graph.
      checkState(!setupIsDone);
      // Stored first because later steps, such as newHttpClient and dynamicallyLoadLibrary, read
      // this static field rather than the parameter.
      DotsDepend.application = application;

      PreferenceKeys.initialize(application);

      // AndroidUtil and StrictChecker come first because preferences, stores, trackers and the
      // HTTP client all take one or both of them.
      AndroidUtil androidUtil = new AndroidUtil(application);
      instances.put(AndroidUtil.class, androidUtil);

      StrictChecker strictChecker = new StrictChecker(androidUtil);
      instances.put(StrictChecker.class, strictChecker);

      final LocalPreferences prefs = new LocalPreferences(application, androidUtil, strictChecker);
      instances.put(LocalPreferences.class, prefs);

      // Registered as a provider rather than an instance, so each getInstance(DotsDatabase.class)
      // calls DatabaseProvider.get instead of returning a stored object.
      providers.put(DotsDatabase.class, new DatabaseProvider(application, prefs));

      LiveContentUtil liveContentUtil = LiveContentUtil.getSingleton(application);
      instances.put(LiveContentUtil.class, liveContentUtil);

      RelDate relDate = RelDate.getInstance(application);
      instances.put(RelDate.class, relDate);

      SyncManager syncManager = SyncManager.getInstance(application);
      instances.put(SyncManager.class, syncManager);

      SyncUtil syncUtil = new SyncUtil(application, prefs);
      instances.put(SyncUtil.class, syncUtil);

      FileSynchronizer fileSynchronizer = FileSynchronizer
          .getInstance(application, false);
      instances.put(FileSynchronizer.class, fileSynchronizer);

      // setupTrackers also puts GAServiceManager and V1AnalyticsTracker into the instance map
      // itself; a lookup of DotsTracker returns the MultiTracker it builds.
      DotsTracker tracker = setupTrackers(application, androidUtil);
      instances.put(DotsTracker.class, tracker);

      UrlResolver resolver = new UrlResolver(application, prefs);
      instances.put(UrlResolver.class, resolver);

      DotsUris uris = new DotsUris(resolver, androidUtil, prefs);
      instances.put(DotsUris.class, uris);

      AccountManager accountManager = AccountManager.get(application);
      instances.put(AccountManager.class, accountManager);

      AuthHelper authHelper = new AuthHelper(accountManager, prefs);
      instances.put(AuthHelper.class, authHelper);

      // The same AuthHelper goes to both the auth request and auth response interceptors inside
      // this client.
      HttpClient httpClient = newHttpClient(androidUtil, authHelper, prefs);
      instances.put(HttpClient.class, httpClient);

      // DotsClient is built on the HttpClient and DotsUris created above, and is then shared by
      // AttachmentStore and DotsStore.
      DotsClient client = new DotsClient(uris, httpClient);
      instances.put(DotsClient.class, client);

      DotsConnectivityManager connManager = new DotsConnectivityManager(application, prefs);
      instances.put(DotsConnectivityManager.class, connManager);

      BlobStore blobStore = new BlobStore(application, prefs, strictChecker);
      instances.put(BlobStore.class, blobStore);

      AttachmentStore attachmentStore = new AttachmentStore(androidUtil, blobStore, client,
          connManager);
      instances.put(AttachmentStore.class, attachmentStore);

      DotsStore store = new DotsStore(attachmentStore, client, connManager);
      instances.put(DotsStore.class, store);

      AttachmentUtil attachmentUtil = new AttachmentUtil(blobStore, attachmentStore);
      instances.put(AttachmentUtil.class, attachmentUtil);

      Navigator navigator = new Navigator();
      instances.put(Navigator.class, navigator);

      ColorHelper colorHelper = new ColorHelper();
      instances.put(ColorHelper.class, colorHelper);

      SavedPostCache savedPostCache = new SavedPostCache(application, blobStore);
      instances.put(SavedPostCache.class, savedPostCache);

      instances.put(ReadingActivityTracker.class, new ReadingActivityTracker());

      instances.put(CachingBitmapPool.class, new CachingBitmapPool(androidUtil));

      instances.put(ItemJsonSerializer.class, new ItemJsonSerializer(relDate));

      // Create all extra jar classloaders
      for (String jar : getResources().getStringArray(R.array.extra_jars)) {
        // Each name in the extra_jars array is copied out of assets and given its own class
        // loader; a failing jar is skipped so the remaining jars, and setup as a whole, still
        // complete.
        try {
          dynamicallyLoadLibrary(jar, classloaders);
        } catch (Exception e) {
          // Only report the failure when running the magazines app
          if (androidUtil.isMagazines()) {
            // The failure is logged only when isMagazines() is true; otherwise it is dropped
            // without a log line.
            LOGD.e(e, "Could not load library: " + jar);
          }
        }
      }

      // Reached only if every step above succeeded; after that point checkSetup no longer touches
      // the lock.
      setupIsDone = true;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Builds four trackers over shared analytics objects: the V2 object goes to both
   * V2AnalyticsTracker and InternalAnalyticsTracker, and MultiTracker is constructed from all
   * four, with the proto and V1 trackers.
   */
  private static DotsTracker setupTrackers(Application application, AndroidUtil androidUtil) {
    AnalyticsModule analyticsModule = new AnalyticsModule();
    GoogleAnalyticsTracker v1TrackerObject =
        analyticsModule.provideTracker(application, androidUtil);
    GoogleAnalytics v2TrackerObject = analyticsModule.provideTrackerV2(application);
    GAServiceManager v2ServiceManagerObject =
        analyticsModule.provideServiceManagerV2(application);
    instances.put(GAServiceManager.class, v2ServiceManagerObject);

    InternalProtoTracker protoTracker = new InternalProtoTracker(application);
    V1AnalyticsTracker v1Tracker = new V1AnalyticsTracker(application, v1TrackerObject,
        androidUtil);
    instances.put(V1AnalyticsTracker.class, v1Tracker);
    V2AnalyticsTracker v2Tracker = new V2AnalyticsTracker(application, v2TrackerObject);
    InternalAnalyticsTracker internalTracker = new InternalAnalyticsTracker(application,
        v2TrackerObject, androidUtil);
    return new MultiTracker(protoTracker, v1Tracker, v2Tracker, internalTracker);
  }

  /**
   * Creates the app's HttpClient from five request interceptors and two response interceptors; it
   * reads the static application field, so setApplication must store that field before calling it.
   */
  private static HttpClient newHttpClient(AndroidUtil androidUtil, AuthHelper authHelper,
      LocalPreferences prefs) {
    HttpModule httpModule = new HttpModule();
    HttpClient httpClient = httpModule.provideHttpClient(application,
        httpModule.provideRequestInterceptors(
            new AuthRequestInterceptor(authHelper),
            new DeviceRequestInterceptor(androidUtil),
            new UpgradeVersionRequestInterceptor(),
            new AndroidIdRequestInterceptor(application),
            new CountryOverrideRequestInterceptor(prefs)),
        httpModule.provideResponseInterceptors(
            new AuthResponseInterceptor(authHelper),
            new UpgradeRequiredResponseInterceptor()));
    return httpClient;
  }

  /**
   * Returns the registered provider when one exists. Otherwise it returns a lazy provider whose
   * get calls getInstance each time, so the lookup, and any wait for setup, happens at get rather
   * than here.
   */
  public static <T> Provider<T> getProvider(final Class<T> type) {
    checkNotNull(type);
    //noinspection unchecked
    return providers.containsKey(type) ? (Provider<T>) providers.get(type) :
        new Provider<T>() {
          @Override
          public T get() {
            return getInstance(type);
          }
        };
  }

  public static boolean isSetupDone() {
    return setupIsDone;
  }

  /**
   * Waits for setup by taking and at once releasing the lock held since class initialization, and
   * skips this once setupIsDone is true. On the initializing thread the lock passes at once, so
   * checkApplication then throws NullPointerException if setApplication has not run.
   */
  private static void checkSetup() {
    if (!setupIsDone) {
      try {
        lock.lock();
      } finally {
        lock.unlock();
      }
    }

    checkApplication();
  }

  @SuppressWarnings("unchecked")
  public static <T> T getInstance(Class<T> type) {
    checkSetup();

    checkNotNull(type);

    if (instances.containsKey(type)) {
      T instance = (T) instances.get(type);
      if (instance != null) {
        return instance;
      }
    }

    if (providers.containsKey(type)) {
      Provider<T> provider = (Provider<T>) providers.get(type);
      if (provider != null) {
        return provider.get();
      }
    }

    // Any type found in neither map, or mapped to null, ends here.
    throw new UnsupportedOperationException(
        "Could not get dependency of type " + type.getCanonicalName());
  }

  @SuppressWarnings("unchecked")
  public static <T> T getView(Activity activity, int viewId) {
    checkNotNull(activity, "Must supply an activity to get a view");
    return (T) activity.findViewById(viewId);
  }

  @SuppressWarnings("unchecked")
  public static <T> T getFragment(FragmentActivity activity, int fragmentId) {
    checkNotNull(activity, "Must supply an activity to get a fragment");
    return (T) activity.getSupportFragmentManager().findFragmentById(fragmentId);
  }

  public static boolean getBooleanResource(int resId) {
    checkApplication();
    return application.getResources().getBoolean(resId);
  }

  public static String getStringResource(int resId) {
    checkApplication();
    return application.getResources().getString(resId);
  }

  /**
   * Throws NullPointerException with the setup message if setApplication has not stored the
   * application yet.
   */
  public static Resources getResources() {
    checkApplication();
    return application.getResources();
  }

  /**
   * Throws NullPointerException when the activity has no intent or the intent lacks this string
   * extra.
   */
  public static String getRequiredStringExtra(Activity activity, String extraName) {
    checkExtra(activity, extraName, true);

    String extra = activity.getIntent().getStringExtra(extraName);

    checkNotNull(extra, "No intent extra found for activity, required extra: " + extraName);

    return extra;
  }

  /**
   * Returns null when the extra is absent.
   */
  public static String getOptionalStringExtra(Activity activity, String extraName) {
    checkExtra(activity, extraName, false);

    return activity.getIntent().getStringExtra(extraName);
  }

  /**
   * Returns false when the extra is absent.
   */
  public static boolean getOptionalBooleanExtra(Activity activity, String extraName) {
    checkExtra(activity, extraName, false);

    return activity.getIntent().getBooleanExtra(extraName, false);
  }

  /**
   * Resolves attrs against the theme and defStyleId, reads one string, and recycles the TypedArray
   * only after the value is read, since a recycled array must not be used.
   */
  public static String getStyledStringAttribute(AttributeSet attrs, int theme, int defStyleId,
      int[] attrSet, int index) {
    TypedArray ta = application.obtainStyledAttributes(attrs, attrSet, theme, defStyleId);
    String value = ta.getString(index);
    ta.recycle();
    return value;
  }

  /**
   * Works like getStyledStringAttribute for an int, returning defaultValue when the attribute is
   * unset.
   */
  public static int getStyledIntAttribute(AttributeSet attrs, int theme, int defStyleId,
      int[] attrSet, int index, int defaultValue) {
    TypedArray ta = application.obtainStyledAttributes(attrs, attrSet, theme, defStyleId);
    int value = ta.getInt(index, defaultValue);
    ta.recycle();
    return value;
  }

  /**
   * Convenience method to retrieve a resource Id in a resource attr.
   */
  public static int getResourceId(AttributeSet attrs, int attr, int defaultValue) {
    // Wraps the single attr in a one-element array, so its value sits at index 0 below.
    TypedArray typedArray = application.obtainStyledAttributes(attrs, new int[]{attr});
    int resourceId = typedArray.getResourceId(0, defaultValue);
    typedArray.recycle();
    return resourceId;
  }

  /**
   * Gets the resource name for a given view
   */
  public static String getResourceName(View view) {
    // Stays null when the view's id has no resource entry, such as a view with no id, because
    // NotFoundException is caught and ignored.
    String name = null;
    try {
      name = getResources().getResourceName(view.getId());
    } catch (Resources.NotFoundException e) {
    }
    return name;
  }

  /**
   * Returns null for a jar not listed in extra_jars or one whose load failed during setup.
   */
  public static ClassLoader getClassLoaderForJar(String jar) {
    checkApplication();
    return classloaders.get(jar);
  }

  private static void checkApplication() {
    checkNotNull(application, "DotsDepend.setApplication was never called");
  }

  /**
   * extraName and activity must be non-null in every case; only the required path also checks for
   * a null intent.
   */
  private static void checkExtra(Activity activity, String extraName, boolean required) {
    checkNotNull(extraName, "Must supply an extra");
    checkNotNull(activity, "Must supply an activity to get extra: " + extraName);

    if (required) {
      checkNotNull(activity.getIntent(),
          "No intent found for activity, required extra: " + extraName);
    }
  }

  /**
   * Dynamically load a jar and insert it into the passed in classloader map.
   * @param jar Jar filename to load in
   * @param classloader Classloader map object
   */
  private static void dynamicallyLoadLibrary(String jar, Map<String, ClassLoader> classloader)
      throws IOException {

    // Copies the jar from assets into a private app directory, overwriting any earlier copy
    // because FileOutputStream truncates, then builds a DexClassLoader over that copy.
    Resources res = getResources();
    // internal storage file to dex optimize and load the copied jar file
    File dexInternalStoragePath = new File(application.getDir(
        res.getText(R.string.dex_storage_dir).toString(),
        Context.MODE_PRIVATE), jar);
    BufferedInputStream bis = null;
    OutputStream dexWriter = null;

    final int BUF_SIZE = res.getInteger(R.integer.dex_copy_buf_size);
    // The asset path is the asset_libs_dir text concatenated directly with the jar name, so that
    // resource must carry any separator.
    try {
      // Read jar from asset location
      bis = new BufferedInputStream(
          application.getAssets().open(
          res.getText(R.string.asset_libs_dir) + jar));

      dexWriter = new BufferedOutputStream(new FileOutputStream(dexInternalStoragePath));

      ByteStreams.copy(bis, dexWriter);
    } finally {
      // Both streams are closed before the class loader is built, so buffered bytes reach the file
      // first; a copy error still propagates as IOException to setApplication's catch.
      closeQuietly(dexWriter);
      closeQuietly(bis);
    }
    // Each jar gets its own optimized-dex directory, named from dex_output_prefix followed by the
    // jar name.
    File optimizedDexOutputPath = application.getDir(res.getText(
        R.string.dex_output_prefix).toString() + jar, Context.MODE_PRIVATE);

    // A null library path means no native libraries; the app's own loader is the parent, so
    // classes in the jar can see app classes.
    classloader.put(jar,
        new DexClassLoader(
            dexInternalStoragePath.getAbsolutePath(),
            optimizedDexOutputPath.getAbsolutePath(),
            null,
            application.getClassLoader()));

    LOGD.d("Extra library loaded: " + jar);
  }

}
