/*
 * Builds placeholder "breaking stories" application summaries, designs and sections for each
 * DotsCategory, and fetches live content to fill post summary adapters. getPostSummaryAdapter gets
 * the category back from a placeholder app id. It then shows a stored list, fetches one now, or
 * fetches once connectivity returns. fillPostSummaries first checks a five-minute cache, then
 * sends a live content request. Its response handler rebuilds the category's sections, which drops
 * the stored design so getApplicationDesign rebuilds it, and then turns each article into a post
 * summary. The per-category maps are plain HashMaps, read and written both by the public methods
 * and by the response callback.
 */
package com.google.apps.dots.android.dotslib.util;

import static com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle.TABLOID;

import android.content.Context;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.edition.PostSummaryList;
import com.google.apps.dots.android.dotslib.edition.PostSummaryListAdapter;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.ApplicationSummary.Type;
import com.google.protos.dots.DotsShared.DisplayTemplate;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.DisplayTemplate.TemplateType;
import com.google.protos.dots.DotsShared.LiveContent;
import com.google.protos.dots.DotsShared.LiveContent.Article;
import com.google.protos.dots.DotsShared.LiveContent.Article.Link;
import com.google.protos.dots.DotsShared.LiveContent.NewsSection;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.PostSummary.Author;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions;
import com.google.protos.dots.DotsShared.Section.SectionType;
import com.google.protos.dots.DotsSync.SyncRequestHeader.LiveContentRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LiveContentUtil {
  private static final Logd LOGD = Logd.get(LiveContentUtil.class);
  /**
   * Every placeholder id starts with this prefix; isBreakingStory and isBreakingStoryFamily test
   * for it joined with the app or family marker.
   */
  private static final String BREAKING_STORY_ID_PREFIX = "BreakingStory_";
  private static final String FAMILY_PREFIX = "AppFamilyId_";
  private static final String LIVE_CONTENT_LINK_ID = "LiveContentLink";
  /**
   * Id of the single fallback section that updateSections builds when a response lists no
   * sections.
   */
  private static final String DEFAULT_NEWS_SECTION_ID = "";

  private final Context appContext;
  private final DotsConnectivityManager connectivityManager;
  private final Map<DotsCategory, ApplicationSummary> categoryAppSummaryMap;
  private final Map<DotsCategory, ApplicationDesign> categoryAppDesignMap;
  /**
   * getSections hands out the stored list instances; updateSections swaps in a new list rather
   * than changing the old one.
   */
  private final Map<DotsCategory, List<Section>> categorySectionsMap;
  /**
   * Keyed by app id joined with the prefixed section id, so the same news section id gets separate
   * entries per category.
   */
  private final Map<String, Section> nameToSectionMap;
  /**
   * Holds the last fetched list per app id with no expiry, so getPostSummaryAdapter can still show
   * it offline after the cache entry has expired.
   */
  private final Map<String, PostSummaryList> appIdPostSummaryMap;
  private final Cache<String, PostSummaryList> postSummaryCache;

  public LiveContentUtil(Context context, DotsConnectivityManager connectivityManager) {
    appContext = context.getApplicationContext();
    this.connectivityManager = connectivityManager;
    categoryAppSummaryMap = Maps.newHashMap();
    categoryAppDesignMap = Maps.newHashMap();
    categorySectionsMap = Maps.newHashMap();
    nameToSectionMap = Maps.newHashMap();
    appIdPostSummaryMap = Maps.newHashMap();
    // Entries expire 300 seconds after being written, after which fillPostSummaries sends a new
    // request.
    postSummaryCache = CacheBuilder.newBuilder()
        .concurrencyLevel(2)
        .expireAfterWrite(300L, TimeUnit.SECONDS)
        .build();
  }

  /**
   * Builds the TRENDING summary on first use and keeps it for the life of this object; its ids
   * come from getAppFamilyId and getAppId.
   */
  public ApplicationSummary getApplicationSummary(DotsCategory category) {
    ApplicationSummary appSummary = categoryAppSummaryMap.get(category);
    if (appSummary == null) {
      appSummary = ApplicationSummary.newBuilder()
          .setAppFamilyId(getAppFamilyId(category))
          .setAppId(getAppId(category))
          .setType(Type.TRENDING)
          .setTitle(appContext.getString(R.string.breaking_stories))
          .build();
      categoryAppSummaryMap.put(category, appSummary);
    }
    return appSummary;
  }

  /**
   * Kept until updateSections removes it after a section change; the design copies the section
   * list in at build time, so later list swaps need this rebuild.
   */
  public ApplicationDesign getApplicationDesign(DotsCategory category) {
    ApplicationDesign appDesign = categoryAppDesignMap.get(category);
    // The breaking stories app has no stored design, so compose one here.
    if (appDesign == null) {
      appDesign = ApplicationDesign.newBuilder()
          .setApplication(Application.newBuilder()
              .setAppId(getAppId(category))
              .setAppFamilyId(getAppFamilyId(category))
              .setName(appContext.getString(R.string.breaking_stories))
              .build())
          .addAllSection(getSections(category))
          .build();
      categoryAppDesignMap.put(category, appDesign);
    }
    return appDesign;
  }

  /**
   * On first call this stores and returns an empty list, so a design built before any response has
   * no sections.
   */
  public List<Section> getSections(DotsCategory category) {
    List<Section> sections = categorySectionsMap.get(category);
    if (sections == null) {
      sections = Lists.newArrayList();
      categorySectionsMap.put(category, sections);
    }
    return sections;
  }

  /**
   * Because getSection returns cached instances, a response with the same sections gives a list
   * equal to the stored one.
   */
  private void updateSections(DotsCategory category, List<NewsSection> newsSections) {
    List<Section> sections = Lists.newArrayList();
    for (NewsSection newsSection : newsSections) {
      sections.add(getSection(category, newsSection));
    }
    // Fall back to a single default section when no sections were returned.
    if (sections.isEmpty()) {
      // Gives the category one section titled with the breaking stories string, so the design
      // never ends up with zero sections after a response.
      sections.add(getSection(category, DEFAULT_NEWS_SECTION_ID, appContext.getString(
          R.string.breaking_stories)));
    }
    // If the sections list is the same as stored, then don't update.
    if (sections.equals(categorySectionsMap.get(category))) {
      return;
    }
    // If it is different, then update.
    categorySectionsMap.put(category, sections);
    // Dropping the design makes the next getApplicationDesign call rebuild it with the new list,
    // which the response handler does right after this call.
    categoryAppDesignMap.remove(category);
  }

  public Section getSection(DotsCategory category, NewsSection newsSection) {
    return getSection(category, newsSection.getId(), newsSection.getName());
  }

  /**
   * Example: RECOMMENDED with id "x" uses the key "BreakingStory_AppId_RECOMMENDED" +
   * "BreakingStory_SectionId_x"; a later call with the same id but another name returns the first
   * section.
   */
  private Section getSection(DotsCategory category, String id, String name) {
    // This cache is keyed by the app id and section id. The first call for an id fixes that
    // section's name and display options for its category.
    Section section = nameToSectionMap.get(getAppId(category) + getSectionId(id));
    if (section == null) {
      Section.Builder sectionBuilder = Section.newBuilder()
          .setAppId(getAppId(category))
          .setSectionId(getSectionId(id))
          .setDisplayOptions(DisplayOptions.newBuilder()
              .setDisplayStyle(TABLOID)
              .setPhoneDisplayStyle(TABLOID))
          .setName(name);

      // RECOMMENDED sections also get a header template whose main template type is NONE, added on
      // top of the tabloid display options.
      if (category == DotsCategory.RECOMMENDED) {
        sectionBuilder.setDisplayOptions(sectionBuilder.getDisplayOptions().toBuilder()
            .setHeaderTemplate(DisplayTemplate.newBuilder()
                .setMainTemplate(Template.newBuilder()
                    .setTemplateType(TemplateType.NONE))));
      }
      // buildPartial skips the required-field check that build performs.
      section = sectionBuilder.buildPartial();
      nameToSectionMap.put(getAppId(category) + getSectionId(id), section);
    }
    return section;
  }

  public String getAppFamilyId(DotsCategory category) {
    // Example: RECOMMENDED gives "BreakingStory_AppFamilyId_RECOMMENDED".
    return BREAKING_STORY_ID_PREFIX + FAMILY_PREFIX + category.name();
  }

  public String getAppId(DotsCategory category) {
    return BREAKING_STORY_ID_PREFIX + "AppId_" + category.name();
  }

  /**
   * Strips the app id prefix by length without checking it, then parses the rest with valueOf. Ids
   * that are shorter than the prefix, or whose rest is not a constant name, throw, so check them
   * with isBreakingStory first.
   */
  public DotsCategory getCategoryFromAppId(String appId) {
    String category = appId.substring((BREAKING_STORY_ID_PREFIX + "AppId_").length());
    return DotsCategory.valueOf(category);
  }

  public DotsCategory getCategoryFromAppFamilyId(String appFamilyId) {
    // Same as getCategoryFromAppId, but for ids made by getAppFamilyId.
    String category = appFamilyId.substring((BREAKING_STORY_ID_PREFIX + FAMILY_PREFIX).length());
    return DotsCategory.valueOf(category);
  }

  public String getSectionId(String newsSectionId) {
    return BREAKING_STORY_ID_PREFIX + "SectionId_" + newsSectionId;
  }

  public static boolean isBreakingStory(String appId) {
    // Returns false for null instead of throwing.
    return appId != null && appId.startsWith(BREAKING_STORY_ID_PREFIX + "AppId_");
  }

  public static boolean isBreakingStoryFamily(String appFamilyId) {
    return appFamilyId != null && appFamilyId.startsWith(BREAKING_STORY_ID_PREFIX
        + FAMILY_PREFIX);
  }

  public static boolean isLiveContentLink(PostSummary postSummary) {
    // Matches the post ids that fillPostSummaries builds for LINK articles by putting this marker
    // before the URL.
    return postSummary != null && postSummary.getPostId().startsWith(LIVE_CONTENT_LINK_ID);
  }

  /**
   * Fills the PostSummaryListAdapter with post summaries. If category is set to RECOMMENDED, then
   * fetch the recommended stories and converting them to post summaries.
   */
  private void fillPostSummaries(final DotsCategory category,
      final PostSummaryListAdapter adapter) {
    final String appId = getAppId(category);
    // The cache is keyed by app id, so each category has at most one cached list.
    PostSummaryList postSummaries = postSummaryCache.getIfPresent(appId);
    if (postSummaries != null) {
      adapter.setPostSummaryList(postSummaries);
      return;
    }
    // Do not have a stored post summary list. Query for one.
    LiveContentRequest.Builder builder = LiveContentRequest.newBuilder();
    // RECOMMENDED sends category 0 with the RECOMMENDATION type; every other category sends its
    // proto category number with the NEWS type.
    if (category == DotsCategory.RECOMMENDED) {
      builder.setCategory(0)
          .setType(LiveContentRequest.Type.RECOMMENDATION);
    } else {
      builder.setCategory(category.protoCategory.getNumber())
          .setType(LiveContentRequest.Type.NEWS);
    }

    // A new executor is made for each fetch, with a request header from SyncNodes.
    SyncResponseHandlerExecutor executor = new SyncResponseHandlerExecutor(SyncNodes
        .makeRequestHeader());
    DotsCallback<SyncResponseData> responseHandler = new DotsCallback<SyncResponseData>() {
      @Override
      public void onSuccess(SyncResponseData response) {
        try {
          // Accumulates over every insert in the response, so the list published for a later
          // insert also holds the articles of earlier inserts.
          List<ExtendedContentValues> items = Lists.newArrayList();
          while (response.nextGroup()) {
            while (response.nextInsert()) {
              LiveContent liveContent = LiveContent.parseFrom(response.getCurrentItemStream());
              // Sections are updated before the design is fetched, so the design and the
              // nameToSectionMap entries used below reflect this response's sections.
              updateSections(category, liveContent.getSectionsList());
              ApplicationDesign appDesign = getApplicationDesign(category);
              for (Article article : liveContent.getArticlesList()) {
                PostSummary postSummary = null;
                // This is the raw news section id. It is prefixed for the post's section id, and
                // looked up with the app id in nameToSectionMap, which may have no entry for it.
                String sectionId = article.getNewsSectionId();
                // Convert the articles to post summaries so that they can be passed to the
                // PostSummaryListAdapter.
                switch (article.getType()) {
                  case LINK:
                    Link link = article.getLink();
                    postSummary = PostSummary.newBuilder()
                        .setPostId(LIVE_CONTENT_LINK_ID + link.getUrl())
                        .setSectionId(getSectionId(sectionId))
                        .setAppId(appId)
                        .setSectionType(SectionType.NEWS)
                        .setTitle(link.getTitle())
                        .setAbstract(link.getAbstract())
                        .setExternalCreated(link.getExternalCreated())
                        .setCreated(link.getExternalCreated())
                        .setShareUrl(link.getUrl())
                        .setFavicon(link.getThumbnail())
                        .setPrimaryImage(link.getPrimaryImage())
                        .setAuthor(Author.newBuilder().setName(link.getPublisher()))
                        .build();
                    break;
                  case POST:
                    // Server-sent posts are used with their existing summary unchanged.
                    postSummary = article.getPost().getPost().getSummary();
                    break;
                  default:
                    LOGD.e("Unknown live content type");
                    break;
                }
                if (postSummary != null) {
                  items.add(PostSummaryList.convertPostSummary(
                      postSummary, appDesign, nameToSectionMap.get(appId + getSectionId(sectionId))));
                }
              }
              // An insert with no articles leaves the adapter, map and cache as they were.
              if (liveContent.getArticlesCount() > 0) {
                PostSummaryList postSummaryList = new PostSummaryList(items);
                appIdPostSummaryMap.put(appId, postSummaryList);
                // Written to both stores: the map is the offline fallback and the cache decides
                // when to refetch.
                postSummaryCache.put(appId, postSummaryList);
                adapter.setPostSummaryList(postSummaryList);
              }
            }
          }
        } catch (Exception e) {
          // Any failure, including a parse error, is only logged; the adapter keeps whatever list
          // it already had.
          LOGD.e(e, "Error getting news for category %s", category.toString());
        }
      }

      @Override
      public void onException(Throwable t) {
        // Request failures are only logged, and the adapter stays empty unless it was filled
        // earlier.
        LOGD.e(t, "Error getting news for category %s", category.toString());
      }
    };

    // The request must be added before execute is called.
    executor.addLiveContentRequest(builder.build(), responseHandler);
    executor.execute();
  }

  /**
   * Depending on if the data is cached filling the PostSummaryListAdapter
   * using different methods.
   */
  public BasePostSummaryAdapter getPostSummaryAdapter(String appId, boolean refresh) {
    // Throws for ids that getAppId did not produce.
    final DotsCategory category = getCategoryFromAppId(appId);
    final PostSummaryListAdapter adapter = new PostSummaryListAdapter(appContext) {
      @Override
      public boolean hasQueriedOnce() {
        // While offline the adapter reports that it has queried, even if no fetch has run.
        return super.hasQueriedOnce() || !connectivityManager.isConnected();
      }
    };
    // Fetches when nothing is stored, or on refresh while connected. A refresh while offline with
    // a stored list falls to the else branch and shows the stored list.
    if (!appIdPostSummaryMap.containsKey(appId) || (refresh && connectivityManager.isConnected())) {
      if (connectivityManager.isConnected()) {
        fillPostSummaries(category, adapter);
      } else {
        // With nothing stored and no connection, the fetch waits until connectivity returns and
        // fills this same adapter then.
        connectivityManager.registerEventHandler(new DotsConnectivityManager.EventHandler() {
          @Override
          public boolean connectivityIsBack() {
            fillPostSummaries(category, adapter);
            return true;
          }

          @Override
          public boolean lostConnectivity() {
            return false;
          }
        });
      }
    } else {
      // Shows the stored list even if its cache entry has expired.
      adapter.setPostSummaryList(appIdPostSummaryMap.get(appId));
    }
    List<String> postIds = Lists.newArrayList();
    for (int i = 0; i < adapter.getCount(); i++) {
      postIds.add(adapter.getPostSummary(i).getPostId());
    }
    return adapter;
  }
}
