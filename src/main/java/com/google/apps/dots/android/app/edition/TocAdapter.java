/*
 * Exposes a reader's table of contents as a single adapter item when the app design has a TOC
 * template, with a nested TocEntryAdapter that builds one view per TOC page. setAppId registers a
 * content observer on the app's edition URI and calls update(); the observer calls update() again
 * when the cached application proto changes. update() first rebuilds synchronously from
 * ApplicationDesignCache, and for non-custom templates starts a DotsAsyncTask whose
 * UpdateResults.get queries featured posts and post times, then feeds them back into
 * update(results) in onPostExecute. That second pass splits the ordered sections across tabloid
 * pages, with an optional splash tile on the first page. Each pass replaces tocEntries,
 * orderedSections and sectionDataMap, and the inner adapter reads those fields when it builds
 * views.
 */
package com.google.apps.dots.android.app.edition;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.PostSummaryCache;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.database.FeaturedTable;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.apps.dots.android.app.util.ColorHelper;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.RelDate;
import com.google.apps.dots.android.app.widget.HtmlWidget;
import com.google.apps.dots.android.app.widget.LoadingViewBuilder;
import com.google.apps.dots.android.app.widget.SplashImageTileView;
import com.google.apps.dots.android.app.widget.TabloidView;
import com.google.apps.dots.android.app.widget.TemplateHeaderWidget;
import com.google.apps.dots.android.app.widget.TocSectionTileView;
import com.google.apps.dots.shared.Orientation;
import com.google.apps.dots.shared.TabloidLayoutDefinition;
import com.google.apps.dots.shared.TabloidLayoutDefinitions;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DisplayTemplate;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.TocSplashType;

import java.util.List;
import java.util.Map;

/**
 * Adapter that represents the Table of Contents in the reader.
 * If the TOC is enabled in the application design, getCount() returns 1 and getItem()
 * returns a TocEntryAdapter, which supplies the TOC page views.
 * If the TOC is not enabled, getCount() returns 0.
 */
public class TocAdapter extends BaseAdapter implements EntryAdapterProvider {
  /**
   * Cast to DotsActivity for orientation, widgets and navigation, so it must be a DotsActivity.
   */
  private final Context context;
  /**
   * Every section of the design; used to find the member sections of DataSource sections, while
   * orderedSections holds the sections shown as tiles.
   */
  private List<Section> allSections;
  /**
   * One TocInfo per TOC page; reset to an empty list at the start of every update pass, so the
   * inner adapter's counts never see null.
   */
  private List<TocInfo> tocEntries;
  /**
   * Created when the TOC switches from disabled to enabled and set to null when it switches back;
   * otherwise kept across updates.
   */
  private TocEntryAdapter tocEntryAdapter;
  private List<Section> orderedSections;
  /**
   * Keyed by section id; null until background results arrive, and replaced wholesale by each
   * results pass.
   */
  private Map<String, SectionData> sectionDataMap;
  private boolean enabled;
  private DisplayTemplate.Template template;
  private DisplayTemplate.Template headerTemplate;
  private boolean isCustomToc;
  private String appId;
  /**
   * Guards registerObserver's checkState and keeps unregisterObserver from unregistering twice.
   */
  private boolean observerRegistered;
  private final ContentObserver appDesignObserver;
  /**
   * Last application proto read from the cache; the observer compares against it to skip
   * notifications that change nothing.
   */
  private DotsShared.Application application;
  /**
   * Pending background load; cancelled whenever a new update starts.
   */
  private DotsAsyncTask<?, ?, ?> updateTask;
  private String name;

  public TocAdapter(Context context) {
    dotsDepend();
    this.context = context;
    // new Handler() binds to the looper of the constructing thread, so onChange is delivered there
    // and the constructor needs a thread with a Looper.
    appDesignObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        ApplicationDesign appDesign = ApplicationDesignCache.getSingleton().get(appId);
        // Objects.equal tolerates nulls; repeated notifications carrying an unchanged application
        // proto trigger no update.
        if (appDesign != null && !Objects.equal(appDesign.getApplication(), application)) {
          application = appDesign.getApplication();
          update();
        }
      }
    };
  }

  // Information about a single TOC entry
  private static class TocInfo {
    boolean isAutoSplash;
    boolean isCustom;
    TabloidLayoutDefinition tabloidLayoutDef;
    String splashId;
    PostSummary splashPostSummary;
    int sectionOffset;
    int sectionCount;
  }


  public String getName() {
    // Falls back to the string resource while the TOC name is unset or empty.
    return Strings.isNullOrEmpty(name) ? context.getString(R.string.table_of_contents) : name;
  }

  public void setAppId(String appId) {
    // Setting the same id again is a no-op, so no observer churn and no reload.
    if (!Objects.equal(this.appId, appId)) {
      this.appId = appId;
      // Must precede registerObserver, whose checkState fails if an observer is still registered.
      unregisterObserver();
      if (appId != null) {
        registerObserver(appId);
      }
      update();
    }
  }

  @Override
  public int getCount() {
    return enabled ? 1 : 0;
  }

  @Override
  public Object getItem(int position) {
    // The inner adapter, or null while the TOC is disabled.
    return tocEntryAdapter;
  }

  @Override
  public long getItemId(int position) {
    return TOC_ADAPTER_ID;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // No view of its own; pages are built by TocEntryAdapter.getEntryView.
    return null;
  }

  @Override
  public EntryAdapter getEntryAdapter(int position) {
    return tocEntryAdapter;
  }

  @Override
  public String getEntryId(int position) {
    return null;
  }

  private void update() {
    // Cancelling first keeps a slower task for an earlier app or design from overwriting newer
    // results.
    if (updateTask != null) {
      // Cancel the old task.
      updateTask.cancel(true);
      updateTask = null;
    }
    // Synchronous pass without results; it returns true only when the TOC is enabled and not
    // custom, i.e. when section data must be loaded.
    boolean needsAsyncUpdate = update(null);
    if (appId != null && needsAsyncUpdate) {
      updateTask = new DotsAsyncTask<Void, Void, UpdateResults>(1, Queue.DATABASE_READ) {
        @Override
        protected UpdateResults doInBackground(Void... params) {
          return UpdateResults.get(context, appId);
        }

        @Override
        protected void onPostExecute(UpdateResults result) {
          update(result);
        }
      }.execute();
    }
  }

  /** Processes the results from UpdateResults.get(), and update the adapter. */
  private boolean update(UpdateResults updateResults) {
    // Captured before the reset so enable and disable transitions can be detected below.
    boolean wasEnabled = enabled;
    template = null;
    headerTemplate = null;
    enabled = false;
    orderedSections = null;
    sectionDataMap = null;
    tocEntries = Lists.newArrayList();
    // Reloaded from the cache below; with no cached design the application stays null and the TOC
    // stays disabled.
    application = null;
    if (appId != null) {
      ApplicationDesign appDesign = ApplicationDesignCache.getSingleton().get(appId);
      if (appDesign != null) {
        application = appDesign.getApplication();
      }
    }

    if (application != null) {
      template = application.hasTocTemplate() ? util.getCorrectTemplate(application.getTocTemplate()) : null;
      headerTemplate = application.hasTocHeaderTemplate() ? util.getCorrectTemplate(application.getTocHeaderTemplate()) : null;
      // A TOC needs a template whose type is not NONE.
      enabled = template != null && template.getTemplateType() != DisplayTemplate.TemplateType.NONE;
      name = application.getTocName();
    }

    // An enabled TOC needs background data unless the custom branch below clears this.
    boolean needsAsyncUpdate = enabled;

    if (enabled && !wasEnabled) {
      // TOC is enabled, but not the adapter, so create a new adapter with data.
      tocEntryAdapter = new TocEntryAdapter();
    } else if (!enabled && wasEnabled) {
      // TOC is disabled, but not the adapter, so notify consumers that the
      // previous data is invalid.
      tocEntryAdapter = null;
      notifyDataSetInvalidated();
    }

    // A custom HTML template renders without section data, so it is populated on the synchronous
    // pass.
    isCustomToc = enabled && template != null && template.getTemplateType() == DisplayTemplate.TemplateType.CUSTOM;
    if (enabled && (updateResults != null || isCustomToc)) {
      // Populate adapter with entry info.
      needsAsyncUpdate = false;
      // tocEntryAdapter is non-null here because enabled implies it was either just created or
      // kept from a previous enabled pass.
      tocEntryAdapter.setAppId(appId);
      if (isCustomToc) {
        tocEntries.add(createTocInfoCustomTemplate());
      } else {
        ApplicationDesign appDesign = ApplicationDesignCache.getSingleton().get(appId);
        if (appDesign == null) {
          // needsAsyncUpdate is already false, so no task is started; notifyDataSetChanged is also
          // skipped on this path.
          return needsAsyncUpdate;
        }

        String splashAttachmentId = null;
        PostSummary splashPostSummary = null;
        // AUTO takes the splash image from the app-wide featured post found by the background
        // query.
        boolean crawlForSplashImage = application.getTocSplashType() == TocSplashType.AUTO;
        if (application.getTocSplashType() == TocSplashType.CUSTOM) {
          // A custom splash prefers the attachment matching the current orientation and falls back
          // to the other; e.g. landscape with an empty landscape id uses the portrait id.
          if (((DotsActivity) context).getOrientation() == Orientation.LANDSCAPE) {
            if (!Strings.isNullOrEmpty(application.getTocSplashLandscapeAttachmentId())) {
              splashAttachmentId = application.getTocSplashLandscapeAttachmentId();
            } else {
              splashAttachmentId = application.getTocSplashPortraitAttachmentId();
            }
          } else if (!Strings.isNullOrEmpty(application.getTocSplashPortraitAttachmentId())) {
            splashAttachmentId = application.getTocSplashPortraitAttachmentId();
          } else {
            splashAttachmentId  = application.getTocSplashLandscapeAttachmentId();
          }
        }

        allSections = appDesign.getSectionList();
        orderedSections = ApplicationDesignUtil.getOrderedSections(appDesign);

        if (crawlForSplashImage) {
          // updateResults is non-null here, since the non-custom branch is only reached with
          // results.
          String splashPostId = updateResults.splashPostId;
          PostSummary splashCandidate = updateResults.splashCandidate;
          // Without a candidate that has a primary image there is no AUTO splash and
          // splashAttachmentId stays null.
          if (splashCandidate != null && splashCandidate.hasPrimaryImage()) {
            splashPostSummary = splashCandidate;
            splashAttachmentId = splashPostSummary.getPrimaryImage().getAttachmentId();
          }
        }
        sectionDataMap = updateResults.sectionDataMap;
        int remainingSections = orderedSections.size();
        // Index into orderedSections of the first section on the current page.
        int offset = 0;
        boolean includeSplash = splashAttachmentId != null;

        // For each toc page (tile layout)
        do {
          // The layout depends on whether the splash is included, how many sections remain and the
          // device category.
          TabloidLayoutDefinition tabloidLayoutDef = TabloidLayoutDefinitions.getTocLayout(
              includeSplash, remainingSections, util.getDeviceCategory());
          // The splash takes one tile of the first page only, so it is never split over
          // multiple pages:
          int sectionCount = Math.min(tabloidLayoutDef.tileCount -
              (includeSplash ? 1 : 0), remainingSections);

          // Example: if the first layout has 6 tiles, a splash and 10 sections give sectionCount
          // min(5, 10) = 5; the next page starts at offset 5 with 5 remaining and no splash.
          TocInfo tocInfo = createTocInfoTabloid(tabloidLayoutDef, splashAttachmentId, splashPostSummary, offset, sectionCount, crawlForSplashImage);
          tocEntries.add(tocInfo);

          // Without splash on subsequent pages
          includeSplash = false;
          splashAttachmentId = null;
          remainingSections -= tocInfo.sectionCount;
          offset += tocInfo.sectionCount;
        } while (remainingSections > 0);
      }
    }
    // Fired on both passes so observers see entries reset by the synchronous pass and filled by
    // the results pass.
    notifyDataSetChanged();
    return needsAsyncUpdate;
  }

  private static TocInfo createTocInfoCustomTemplate() {
    // A custom page carries no layout, splash or section range; the whole page is the HTML
    // template.
    TocInfo ti = new TocInfo();
    ti.isCustom = true;
    return ti;
  }

  private static TocInfo createTocInfoTabloid(TabloidLayoutDefinition tabloidLayoutDef,
      String splashId, PostSummary splashPostSummary, int sectionOffset, int sectionCount, boolean isAutoSplash) {
    TocInfo ti = new TocInfo();
    ti.isCustom = false;
    ti.tabloidLayoutDef = tabloidLayoutDef;
    ti.splashId = splashId;
    ti.splashPostSummary = splashPostSummary;
    ti.sectionOffset = sectionOffset;
    ti.sectionCount = sectionCount;
    ti.isAutoSplash = isAutoSplash;
    return ti;
  }

  /** Retrieves data that is needed by the TocAdapter. This is meant to be run in the background. */
  private static class UpdateResults {
    public Map<String, SectionData> sectionDataMap;
    public String splashPostId;
    public PostSummary splashCandidate;

    public static UpdateResults get(Context context, String appId) {
      // Runs inside the background task; it reads the content provider and post cache and touches
      // no adapter fields.
      ContentResolver cr = context.getContentResolver();

      // Get the featured post ids of this app
      String selection = "appId = ?";
      String[] selectionArgs = new String[] {appId};

      String[] projection = FeaturedTable.PROJECTION;

      Cursor cursor = cr.query(DotsContentUris.FEATURED,
          projection, selection, selectionArgs, null);
      List<String> postIds = Lists.newArrayList();
      String splashPostId = null;
      try {
        while (cursor.moveToNext()) {
          String sectionId = cursor.getString(cursor.getColumnIndex("sectionId"));
          String postId = cursor.getString(cursor.getColumnIndex("postId"));
          // The featured row whose sectionId is "app" is the app-wide featured post used as the
          // splash; if there are several such rows, the last one read wins.
          boolean isAppFeatured = "app".equals(sectionId);
          // Rows with an empty post id are ignored.
          if (!Strings.isNullOrEmpty(postId)) {
            if (isAppFeatured) {
              splashPostId = postId;
            } else {
              postIds.add(postId);
            }
          }
        }
      } finally {
        // Closing in finally releases the cursor even if reading a row throws.
        cursor.close();
      }

      PostSummaryCache cache = PostSummaryCache.getSingleton();
      // Summaries missing from the cache come back null and are skipped below.
      List<PostSummary> unordered = cache.get(postIds, appId);
      Map<String, SectionData> sectionDataMap = Maps.newHashMap();
      for (PostSummary postSummary : unordered) {
        if (postSummary != null) {
          String sectionId = postSummary.getSectionId();
          SectionData sectionData = new TocAdapter.SectionData();
          sectionData.postSummary = postSummary;
          sectionData.mostRecentPostTime = getMostRecentPostTime(context, sectionId, postSummary);
          // Two featured posts in the same section overwrite each other, leaving the one later in
          // the list.
          sectionDataMap.put(sectionId, sectionData);
        }
      }

      UpdateResults results = new UpdateResults();
      results.splashPostId = splashPostId;
      if (splashPostId != null) {
        // May stay null if the post is not cached, in which case update() adds no AUTO splash.
        results.splashCandidate = PostSummaryCache.getSingleton().get(splashPostId, appId);
      }
      results.sectionDataMap = sectionDataMap;
      return results;
    }

    private static long getMostRecentPostTime(Context context, String sectionId,
        PostSummary featuredPost) {
      ContentResolver cr = context.getContentResolver();
      // Starts from the featured post's creation time and raises it to the newest post in the
      // section; e.g. featured 1000 with rows 900 and 1500 yields 1500, and with no featured post
      // and no rows the result is 0.
      long mostRecentPostTime = 0;
      if (featuredPost != null) {
        mostRecentPostTime = featuredPost.getExternalCreated();
      }

      // Hit the database to check for a more recently created post
      String whereSection = "sectionId = ?";
      String[] whereArgs = new String[] {sectionId};
      String[] projection = {
          "postExternalCreatedTime"
      };
      Cursor cursor = cr.query(DotsContentUris.POSTS,
          projection, whereSection, whereArgs, null);

      List<PostSummary> allPostSummarys = Lists.newArrayList();

      while (cursor.moveToNext()) {
        long createdTime = cursor.getLong(cursor.getColumnIndex(
            "postExternalCreatedTime"));
        if (createdTime > mostRecentPostTime) {
          mostRecentPostTime = createdTime;
        }
      }
      cursor.close();
      return mostRecentPostTime;
    }
  }

  /**
   * Data for a single section
   */
  private static class SectionData {
    PostSummary postSummary;
    long mostRecentPostTime;
  }

  /**
   * Supplies one entry per TocInfo; it reads the enclosing adapter's fields directly, so its
   * counts and views follow the latest update pass.
   */
  private class TocEntryAdapter extends BaseAdapter implements EntryAdapter {

    private String entryAppId;
    /**
     * True until setAppId receives a non-null id; getEntryView shows a loading view meanwhile.
     */
    private boolean isLoading = true;
    private int fakeVersion = 0;

    public void setAppId(String appId) {
      // A repeated id leaves loading state and listeners untouched.
      if (entryAppId == null || !entryAppId.equals(appId)) {
        // Stores the enclosing adapter's appId, which is the value update() passes in.
        this.entryAppId = TocAdapter.this.appId;
        isLoading = true;
        // Invalidate first so consumers drop old pages, then report the new data once an id is
        // present.
        notifyDataSetInvalidated();
        if (appId != null) {
          isLoading = false;
          notifyDataSetChanged();
        }
      }
    }

    @Override
    public boolean isDataPending() {
      return isLoading;
    }

    @Override
    public int getCount() {
      return tocEntries.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      // Ids count down from TOC_ID: position 0 gives TOC_ID, position 1 gives TOC_ID - 1, none
      // colliding with TOC_ADAPTER_ID, which is TOC_ID + 1.
      return TOC_ID - position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return null;
    }

    @Override
    public View getEntryView(int position, Context context, DotsShared.Application app) {
      View tocView;
      // A placeholder is shown while loading or when no application proto is supplied.
      if (isLoading || app == null) {
        tocView = new LoadingViewBuilder(context).build();
      } else {
        TocInfo tocInfo = tocEntries.get(position);
        if (tocInfo.isCustom) {
          HtmlWidget htmlWidget = new HtmlWidget(((DotsActivity) context),  template, context.getResources().getString(R.string.fetching_lastest_stories));
          htmlWidget.setTemplateProperties(app.getName(),  null, getName());
          tocView = htmlWidget;
        } else {
          tocView = makeTabloidTocView(context, tocInfo);
        }

        // Example: with ShowHeaderOnFirstTocPage false, page 0 has no header and pages 1 and later
        // are wrapped with one.
        final boolean shouldShowHeader = headerTemplate != null &&
            headerTemplate.getTemplateType() != DisplayTemplate.TemplateType.NONE &&
            !Strings.isNullOrEmpty(headerTemplate.getTemplate()) &&
            (app.getShowHeaderOnFirstTocPage() || position > 0);
        if (shouldShowHeader) {
          TemplateHeaderWidget headerWidget =
              new TemplateHeaderWidget((DotsActivity) context, tocView, headerTemplate);
          headerWidget.getHeader().setTemplateProperties(app.getName(), null, getName());
          tocView = headerWidget;
        }
      }


      return tocView;
    }

    private View makeTabloidTocView(final Context context, final TocInfo tocInfo) {
      // The page uses the layout chosen for it in update(); the template background color applies
      // only when ColorHelper returns one.
      TabloidView tabloidView = new TabloidView((DotsActivity) context, tocInfo.tabloidLayoutDef);
      Integer bgColor = color.getTemplateBackgroundColor(template);
      if (bgColor != null) {
        tabloidView.setBackgroundColor(bgColor);
      }

      // The splash is added before the section tiles, so it fills the first tile; only the first
      // page carries a splashId.
      if (tocInfo.splashId != null) {
        // The AUTO splash opens its featured post on click; a custom splash built from an
        // attachment id has no click handler.
        if (tocInfo.isAutoSplash) {
          SplashImageTileView autoSplash = SplashImageTileView.makeTile(context, tocInfo.splashPostSummary, relDate);
          autoSplash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              navigator.showPost(((DotsActivity) context), tocInfo.splashPostSummary);
            }
          });
          tabloidView.addTile(autoSplash);
        } else {
          tabloidView.addTile(SplashImageTileView.makeTile(context, tocInfo.splashId));
        }
      }

      // Tiles for this page are the sections in [sectionOffset, sectionOffset + sectionCount) of
      // orderedSections.
      for (int i = tocInfo.sectionOffset; i < tocInfo.sectionOffset + tocInfo.sectionCount; i++) {
        // For each section tile
        final Section section = orderedSections.get(i);
        PostSummary featuredPost = getFeaturedPost(section);

        SectionData sectionData = sectionDataMap.get(section.getSectionId());
        TocSectionTileView tile = TocSectionTileView.makeTile(context, section, featuredPost,
            sectionData == null ? 0l : sectionData.mostRecentPostTime, relDate);
        tabloidView.addTile(tile);
        tile.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            navigator.showSection(context, section.getAppId(), section.getSectionId());
          }
        });
      }
      return tabloidView;
    }

    private PostSummary getFeaturedPost(Section section) {
      // For SECTIONS DataSources, returns the newest featured post among member sections, where an
      // empty member list means every section; e.g. members A (created 50) and B (created 80) give
      // B's post. Other sections use their own entry, or null.
      PostSummary featuredPost;
      if (section.hasDataSource()
          && section.getDataSource().getType() == DotsShared.DataSource.Type.SECTIONS) {
        // Special handling for DataSource sections. Since DataSources have no content, we just use
        // the most recent featured post from its member sections.
        featuredPost = null;
        List<String> dataSourceSectionIds = section.getDataSource().getSectionData().getSectionIdList();

        for (Section sourceSection : allSections) {
          if (dataSourceSectionIds.isEmpty() || dataSourceSectionIds.contains(sourceSection.getSectionId())) {
            SectionData sectionData = sectionDataMap.get(sourceSection.getSectionId());
            if (sectionData != null) {
              PostSummary sectionFeaturedPost = sectionData.postSummary;
              if (featuredPost == null || sectionFeaturedPost.getExternalCreated() >
                  featuredPost.getExternalCreated()) {
                featuredPost = sectionFeaturedPost;
              }
            }
          }
        }
      } else {
        SectionData sectionData = sectionDataMap.get(section.getSectionId());
        featuredPost = sectionData == null ? null : sectionData.postSummary;
      }
      return featuredPost;
    }

    @Override
    public String getEntryId(int position) {
      return null;
    }

    @Override
    public int getEntryVersion(int position) {
      // Returns a different number on every call, so each request reports a new version.
      return fakeVersion++;
    }

    @Override
    public EntryType getEntryType(int position) {
      return EntryType.TOC;
    }

    @Override
    public int getEntryCount(EntryType entryType) {
      return entryType == EntryType.TOC ? tocEntries.size() : 0;
    }

    @Override
    public int getEntryTypeAdjacentCount(int position) {
      // Positions inside the TOC report the whole run of TOC pages as adjacent; other positions
      // report 1.
      return position < tocEntries.size() ? tocEntries.size() : 1;
    }

    @Override
    public void checkForUpdate() {
    }

    @Override
    public boolean hasPages(int position) {
      return true;
    }
  }

  private void registerObserver(String appId) {
    // Throws IllegalStateException if an observer is already registered; an empty id registers
    // nothing and leaves the flag false.
    Preconditions.checkState(!observerRegistered);
    if (!Strings.isNullOrEmpty(appId)) {
      // Listen for app design changes
      Uri editionUri = DatabaseConstants.Editions.getApplicationUri(appId);
      // notifyForDescendants is false, so only changes to this exact application URI are observed.
      context.getContentResolver().registerContentObserver(editionUri, false, appDesignObserver);
      observerRegistered = true;
    }
  }

  private void unregisterObserver() {
    if (observerRegistered) {
      context.getApplicationContext().getContentResolver().unregisterContentObserver(appDesignObserver);
      // Cleared so a later registerObserver passes its checkState.
      observerRegistered = false;
    }
  }

  public void close() {
    // Only drops the observer registration; entries, appId and any pending updateTask are left as
    // they are.
    unregisterObserver();
  }

  // Dependencies
  private ColorHelper color;
  private Navigator navigator;
  private RelDate relDate;
  private AndroidUtil util;
  /**
   * Called first in the constructor so these helpers exist before any update runs.
   */
  private void dotsDepend() {
    color = DotsDepend.getInstance(ColorHelper.class);
    navigator = DotsDepend.getInstance(Navigator.class);
    relDate = DotsDepend.getInstance(RelDate.class);
    util = DotsDepend.getInstance(AndroidUtil.class);
  }

  /** Base id for the TOC entries; each entry's id counts down from it. */
  public static final long TOC_ID = Long.MAX_VALUE - 15;

  /** Id for the TOC AdapterItem. */
  public static final long TOC_ADAPTER_ID = Long.MAX_VALUE - 14;
}
