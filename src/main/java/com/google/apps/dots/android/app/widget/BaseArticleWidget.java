/*
 * Shows one article post inside an HTML widget. onArticleAvailable stores the section, post result
 * and form, picks a display template, sets zoom, background and navigation touchpoints, installs a
 * web view client and loads the base HTML. When that client reports ready,
 * handleOnWebViewClientReady pushes the online flag, JSON store values, template properties and
 * encoded post data into the page script. The nested app bridge keeps the same app, section and
 * post so page script can open the media drawer and send analytics events. The nested client sends
 * link clicks either to another post in the app or to the browser.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.activity.EditionActivity;
import com.google.apps.dots.android.app.activity.MediaDrawerActivity;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.PostInfo;
import com.google.apps.dots.android.app.provider.PostUrlMatcher;
import com.google.apps.dots.android.app.store.DotsResolverAdapter;
import com.google.apps.dots.android.app.uri.UriDispatcher;
import com.google.apps.dots.android.app.util.ItemJsonSerializer;
import com.google.apps.dots.android.app.util.JsonUtil;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.PostUtil;
import com.google.apps.dots.android.app.util.ReadingActivityTracker;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

import java.util.Map;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

abstract public class BaseArticleWidget extends HtmlWidget {

  private static final String TAG = BaseArticleWidget.class.getSimpleName();

  /**
   * Shared reading tracker; it is passed to the app bridge and its pages-read count feeds the ad
   * block's pagesRead value.
   */
  private final ReadingActivityTracker readingActivity =
      DotsDepend.getInstance(ReadingActivityTracker.class);
  /**
   * Position of this widget in the paged list, exposed to page script as "postIndex" through the
   * JSON store.
   */
  private final int postIndex;
  private DotsShared.Section section;
  private DotsShared.PostResult postResult;
  private DotsShared.Form form;
  private DotsShared.DisplayTemplate.Template template;
  private boolean unzoomableMessageShown;
  private boolean isTextView; // Is this a text view of an image post?
  private boolean isReplicaView; // Is this an image view of a text post?
  /**
   * This page's offset from the list's centre page, added to the tracker's pages-read count when
   * computing pagesRead for ads.
   */
  private final int pagesOffsetFromCenter;

  public BaseArticleWidget(DotsActivity activity, String title,
      PagedWidgetList.LayoutContext layoutContext, String appId) {
    super(activity, null, title, appId);
    this.postIndex = layoutContext.getPosition();
    this.pagesOffsetFromCenter = layoutContext.getCenterOffset();
  }

  /**
   * Everything is skipped if the widget was already destroyed, so an article that arrives late is
   * ignored. The fields are set before template selection and updateEditionActivity because both
   * read them; postResult must be non-null because getPost is called on it.
   */
  protected void onArticleAvailable(DotsShared.Application app, DotsShared.Section section,
      DotsShared.PostResult postResult, DotsShared.Form form, final Runnable loadedAction) {
    if (isDestroyed.get()) {
      return;
    }
    ((ArticleWidgetAppBridge) appBridge).setData(app, section, postResult.getPost());
    this.section = section;
    this.postResult = postResult;
    this.form = form;
    // The template may be null; later steps then fall back to the default HTML layout and
    // handleOnWebViewClientReady skips handleLoadContent.
    this.template = util.getCorrectTemplate(form, postResult.getPost());
    updateEditionActivity();
    setZoomableFromTemplate();
    setBackgroundColorFromTemplate(template);

    setDotsWebViewClient(new ArticleDotsWebViewClient(getContext(), loadedAction));
    // These flags are reset for each article so a reused widget does not keep the previous
    // article's zoom-message state or view kind.
    unzoomableMessageShown = false;
    isTextView = false;
    isReplicaView = false;

    if (section != null) {
      // Sections flagged INTERACTIVE get no navigation touchpoints.
      setNavigationTouchpointsEnabled(
          !section.getFeaturesList().contains(DotsShared.FeatureFlag.INTERACTIVE)
      );
      // A section linked to an image section is a text view and one linked to a text section is a
      // replica; with a null section both stay false.
      isTextView = section.hasCorrespondingImageSectionId();
      isReplicaView = section.hasCorrespondingTextSectionId();
    }
    // Called last so it sees the template chosen above.
    loadBaseHtml();
  }

  /**
   * Runs only when hosted by an EditionActivity and both the post result and section are set,
   * since the options are keyed by post id.
   */
  private void updateEditionActivity() {
    if (!(activity instanceof EditionActivity) || postResult == null || section == null) {
      return;
    }
    EditionActivity casEditionActivity = (EditionActivity) activity;
    EditionActivity.PostDisplayOptions options =
        new EditionActivity.PostDisplayOptions(activity);
    // Text size controls are suppressed only when a template exists and it either asks for that or
    // the section is a replica; with no template they stay shown.
    options.suppressTextSizeControls = template != null
        && (template.getSuppressTextSizeControls()
        || (section != null && section.hasCorrespondingTextSectionId()));
    options.altFormats = PostUtil.getAltFormats(postResult.getPost());
    // With no template both orientations are allowed.
    options.hasPortrait = template == null || template.getPortraitDisplay().getShouldDisplay();
    options.hasLandscape = template == null || template.getLandscapeDisplay().getShouldDisplay();
    casEditionActivity.setPostDisplayOptions(postResult.getPost().getPostId(), options);
  }

  /**
   * The "zooming unavailable" toast appears at most once per loaded article and only in magazines
   * mode, and never for text views. In a replica view every attempt asks the EditionActivity to
   * possibly show the alternate format button.
   */
  @Override
  protected void onZoomAttempt() {
    // If this is a magazine, show a message indicating that zooming is not enabled.
    if (!zoomable && !isTextView && !unzoomableMessageShown) {
      if (util.isMagazines()) {
        Toast.makeText(getContext(), R.string.zooming_is_unavailable, Toast.LENGTH_SHORT).show();
      }
      unzoomableMessageShown = true;
    }
    if (isReplicaView){
      if (activity instanceof EditionActivity) {
        ((EditionActivity) activity).maybeShowAltFormatButton();
      }
    }
  }

  @Override
  public void loadBaseHtml() {
    DotsShared.DisplayTarget landscapeTarget = null, portraitTarget = null;
    if (template != null) {
      landscapeTarget = template.getLandscapeDisplay();
      portraitTarget = template.getPortraitDisplay();
    }
    if (landscape() && landscapeTarget != null) {
      loadBaseHtmlForTarget(landscapeTarget);
    } else if (!landscape() && portraitTarget != null) {
      loadBaseHtmlForTarget(portraitTarget);
    } else {
      super.loadBaseHtml();
    }
  }

  private void loadBaseHtmlForTarget(DotsShared.DisplayTarget target) {
    // A target that should not be displayed, or that has a width or height of zero or less, gets
    // the default layout.
    if (!target.getShouldDisplay() || target.getWidth() <= 0 || target.getHeight() <= 0) {
      // If the object doesn't want to be displayed, display in the default way.
      // If the width and/or height are invalid, behave as if not set.
      super.loadBaseHtml();
      return;
    }
    // Each ratio is target pixels per inch of widget. Example: target width 768 on a 1536 px
    // widget at xdpi 320, which is 4.8 in, gives 160.
    float widthDpi = target.getWidth() / getWidthInInches();
    float heightDpi = target.getHeight() / getHeightInInches();

    switch (target.getScaling()) {
      case NONE:
        super.loadBaseHtml();
        break;
      case FIT_BEST: {
        // Takes the larger ratio, the one for the dimension that constrains the target more: with
        // width 160 and height 200, 200 is used.
        float factorDpi = Math.max(widthDpi, heightDpi);
        loadBaseHtml(factorDpi, false);
        break;
      }
      case FIT_WIDTH:
        loadBaseHtml(widthDpi, false);
        break;
      case FIT_HEIGHT:
        loadBaseHtml(heightDpi, false);
        break;
      default:
        super.loadBaseHtml();
    }
  }

  private float getWidthInInches() {
    // Converts pixels to inches with the horizontal density.
    return getWidth() / util.getMetrics().xdpi;
  }

  private float getHeightInInches() {
    // Uses xdpi as well, so height in inches is measured with the horizontal density.
    return getHeight() / util.getMetrics().xdpi;
  }

  private boolean landscape() {
    return getWidth() >= getHeight();
  }

  /**
   * Runs when the web view client reports ready. The order is the online flag, the base JSON
   * store, the subclass template hook, then dots.store.setupPost and finally the template content.
   * loadPostData dereferences postResult, so onArticleAvailable must have run first.
   */
  public void handleOnWebViewClientReady() {
    // The widget might get destroyed while we're waiting for subsequent data.
    // Return if that happens.
    if (isDestroyed.get()) {
      return;
    }
    fixNavigatorOnline();
    populateJsonStore();
    setTemplateProperties();
    loadPostData();
    if (template != null) {
      handleLoadContent(template);
    }
  }

  @Override
  public void destroy() {
    // Only the first call clears the article state and calls super; later calls do nothing.
    if (!isDestroyed.get()) {
      postResult = null;
      form = null;
      section = null;
      template = null;
      super.destroy();
    }
  }

  protected void populateJsonStore() {
    // The base store entry is only the post's list position; subclasses can add more.
    putIntoJsonStore("postIndex", postIndex);
  }

  protected void setTemplateProperties() {
    // Sub classes can override.
  }

  protected void loadPostData() {
    // The post is encoded together with its form. A null result sends nothing; otherwise the JSON
    // is inlined as the argument of dots.store.setupPost.
    String postDataJson = itemSerializer.getEncodedPostData(postResult.getPost(), form);
    if (postDataJson != null) {
      String loadClause = String.format("dots.store.setupPost(%s);", postDataJson);
      executeStatements(loadClause);
    }
  }

  @Override
  public void notify(String eventName, Object... args) {
    // Page views reach the page only once its script is ready, and the first argument must be an
    // Integer page number. The statement calls triggerPageView only if the page defines it; every
    // other event, or a page view before the script is ready, goes to super.
    if (scriptReady && "pageview".equals(eventName)) {
      int pageNumber = (Integer) args[0];
      String stmt = "dots.layout.triggerPageView && dots.layout.triggerPageView(%s);";
      executeStatements(String.format(stmt, pageNumber));
      return;
    }
    super.notify(eventName, args);
  }

  public int getEstimatedPages() {
    // Returns at least 1, even while the page count is still 0 before layout.
    return Math.max(1, articleState.pageCount);
  }

  protected void fixNavigatorOnline() {
    // Tells the page script whether the device is offline.
    executeStatements(String.format("dots.androidOffline = %s;", !activity.isDeviceOnline()));
  }

  protected DotsShared.PostResult getPostResult() {
    return postResult;
  }

  protected String getPostId() {
    return postResult == null || postResult.getPost() == null ? null :
        postResult.getPost().getPostId();
  }

  protected DotsShared.Form getForm() {
    return form;
  }

  /**
   * Can only turn zoom on; zoom enabled elsewhere is left as it is.
   */
  private void setZoomableFromTemplate() {
    if (isZoomableFromTemplate()) {
      setZoomable(true);
    }
  }

  public boolean isZoomableFromTemplate() {
    return template != null && template.getZoomable();
  }

  protected ArrayNode getRolesBlockData(DotsShared.RoleList roles) {
    // Copies the role ids into a JSON array in list order.
    ArrayNode roleBlockData = JsonNodeFactory.instance.arrayNode();
    for (String roleId : roles.getRoleIdList()) {
      roleBlockData.add(roleId);
    }
    return roleBlockData;
  }

  /**
   * The ad templates and template selection are added only when configured, while postId and appId
   * are always added. pagesRead is the tracker count plus this page's offset from centre minus
   * one, floored at 0: count 3 with offset -1 gives 1, and count 0 with offset 0 gives 0.
   */
  protected ObjectNode getAdBlockData(DotsShared.Application app, DotsShared.Section section,
      DotsShared.PostSummary postSummary) {
    ObjectNode adBlockData = JsonNodeFactory.instance.objectNode();
    boolean isPhone = util.getDeviceCategory() == DeviceCategory.PHONE;
    String interstitialAdTemplate = getInterstitialAdTemplate(app, isPhone);
    String leaderboardAdTemplate = getLeaderboardAdTemplate(app, isPhone);
    String adTemplateSelection = getAdTemplateSelection(app);

    putIfExists(adBlockData, "interstitialAdTemplate", interstitialAdTemplate);
    putIfExists(adBlockData, "leaderboardAdTemplate", leaderboardAdTemplate);
    putIfExists(adBlockData, "adTemplateSelection", adTemplateSelection);
    adBlockData.put("postId", postSummary.getPostId());
    adBlockData.put("appId", postSummary.getAppId());

    // Populate page index. For first page, pagesRead value is passed as 0.
    adBlockData.put("pagesRead", Math.max(0, readingActivity.getPagesRead()
        + pagesOffsetFromCenter - 1));
    return adBlockData;
  }

  /**
   * Skips null values so unconfigured ad fields are left out of the JSON rather than written as
   * null.
   */
  private static void putIfExists(ObjectNode objectNode, String fieldName, String value) {
    if (value != null) {
      objectNode.put(fieldName, value);
    }
  }

  /**
   * Returns the phone or tablet template only when interstitial settings exist and their ad system
   * is not NONE; otherwise null.
   */
  private static String getInterstitialAdTemplate(DotsShared.Application app, boolean isPhone) {
    boolean hasAd = app.hasInterstitialAdSettings();
    boolean hasAdSystem = hasAd && app.getInterstitialAdSettings().getAdSystem() !=
        DotsShared.Application.AdSystem.NONE;
    return hasAdSystem ? (isPhone ? app.getInterstitialAdSettings().getPhoneTemplate() :
        app.getInterstitialAdSettings().getTabletTemplate()) : null;
  }

  /**
   * Same rule as the interstitial template, applied to the leaderboard settings.
   */
  private static String getLeaderboardAdTemplate(DotsShared.Application app, boolean isPhone) {
    boolean hasAd = app.hasLeaderboardAdSettings();
    boolean hasAdSystem = hasAd && app.getLeaderboardAdSettings().getAdSystem() !=
        DotsShared.Application.AdSystem.NONE;
    return hasAdSystem ? (isPhone ? app.getLeaderboardAdSettings().getPhoneTemplate() :
        app.getLeaderboardAdSettings().getTabletTemplate()) : null;
  }

  private static String getAdTemplateSelection(DotsShared.Application app) {
    return app.hasAdTemplateSelection() ? app.getAdTemplateSelection() : null;
  }

  @Override
  protected DotsWebView.AppBridge makeAppBridge(DotsActivity context) {
    // onArticleAvailable casts appBridge to ArticleWidgetAppBridge, so this must keep returning
    // that type.
    return new ArticleWidgetAppBridge(context, navigator, itemSerializer, this, prefs.get(),
        asyncHelper, readingActivity, appId);
  }

  /**
   * Bridge exposed to page script. Its app, section and post are set together by setData and
   * cleared by clearReferences; until set, or after clearing, openDrawer and article tracking do
   * nothing.
   */
  public static class ArticleWidgetAppBridge extends DotsWebView.AppBridge {

    protected DotsShared.Application app;
    protected DotsShared.Section section;
    protected DotsShared.Post post;

    public ArticleWidgetAppBridge(DotsActivity context,
                                  Navigator navigator,
                                  ItemJsonSerializer itemSerializer,
                                  BaseArticleWidget articleWidget,
                                  LocalPreferences prefs,
                                  AsyncHelper asyncHelper,
                                  ReadingActivityTracker readingActivity,
                                  String appId) {
      super(context, navigator, itemSerializer, articleWidget, prefs, asyncHelper, readingActivity,
          appId);
    }

    private void setData(DotsShared.Application app, DotsShared.Section section,
        DotsShared.Post post) {
      this.app = app;
      this.section = section;
      this.post = post;
    }

    @Override
    public void clearReferences() {
      super.clearReferences();
      app = null;
      section = null;
      post = null;
    }

    @Override
    public void openDrawer(String fieldId, int offset, boolean restrictToSingleField) {
      // Ignored when there is no activity or no post. A missing fieldId or a negative offset is
      // only logged; otherwise the post goes to the drawer as serialized protobuf bytes.
      if (activity == null || post == null) {
        return;
      }
      if (Strings.isNullOrEmpty(fieldId)) {
        Log.w(TAG, "openDrawer - unspecified fieldId: " + fieldId);
      } else if (offset < 0) {
        Log.w(TAG, "openDrawer - invalid offset: " + offset);
      } else {
        Intent intent = new Intent(activity, MediaDrawerActivity.class);
        intent.putExtra("fieldId", fieldId);
        intent.putExtra("offset", offset);
        intent.putExtra("post", post.toByteArray());
        // app is dereferenced without a check; setData sets it together with post.
        intent.putExtra("appName", app.getName());
        intent.putExtra("appIconId", app.getIconAttachmentId());
        intent.putExtra("restrictToSingleField", restrictToSingleField);
        activity.startActivityForResult(intent, 0);
      }
    }

    @Override
    public void trackEvent(final String action, final String postId, final int pageIndex,
        final String additionalData) {
      // super always runs; the extra app-family event is sent only for the post this bridge
      // currently holds.
      super.trackEvent(action, postId, pageIndex, additionalData);
      if (post == null || !post.getPostId().equals(postId)) {
        return;
      }
      // Copies the fields into locals so the provider uses these values even if clearReferences
      // nulls the fields before it runs.
      final DotsShared.Post post = this.post;
      final DotsShared.Section section = this.section;
      final DotsShared.Application app = this.app;
      DotsActivity.track(app.getAppFamilyId(), new AnalyticsEventBuilder.AnalyticsEventProvider() {
        @Override
        public DotsShared.AnalyticsEvent get() {
          // The JSON string becomes a map. category and label are removed to become event fields,
          // and the remaining pairs are attached as additional data. The page index is zero-based
          // and is sent plus one, so page 0 is reported as 1.
          Map<String, String> pairs = JsonUtil.jsonToStringMap(additionalData);
          String category = pairs.remove("category");
          String label = pairs.remove("label");

          DotsShared.AnalyticsEvent.Builder event = AnalyticsEventBuilder.newEvent(
              category, action, label, app, section == null ? null : section.getSectionId(),
              section == null ? null : section.getName(),
              post != null ? post.getSummary() : null,
              Integer.valueOf(pageIndex + 1));

          for (Map.Entry<String, String> entry : pairs.entrySet()) {
            event.addAdditionalData(DotsShared.AnalyticsEvent.NameValuePair.newBuilder()
                .setName(entry.getKey())
                .setValue(entry.getValue()));
          }

          return event.build();
        }
      });
    }
  }

  private class ArticleDotsWebViewClient extends DotsWebViewClient {

    private final Runnable loadedAction;

    public ArticleDotsWebViewClient(Context context, Runnable loadedAction) {
      this.loadedAction = loadedAction;
    }

    @Override
    public void onReady() {
      handleOnWebViewClientReady();
    }

    @Override
    public void onLayoutChange(int pageCount, boolean forceShowFirstPage, int pageWidth,
        int pageHeight) {
      // Passes loadedAction on to the layout handling on every layout change.
      handleOnLayoutChange(pageCount, forceShowFirstPage, pageWidth, pageHeight, loadedAction);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Links to posts always go to the handler. Any other link is first offered to a non-browser
      // app; if one takes it, true is returned and the web view does not load it.
      PostInfo postInfo = extractCurrentsPostInfo(url);
      boolean isCurrentsPost = postInfo != null && !Strings.isNullOrEmpty(postInfo.postId);
      if (isCurrentsPost || !UriDispatcher.startNonBrowserActivityIfAvailable(view.getContext(),
          url)) {
        return handleShouldOverrideUrlLoading(view, url, postInfo);
      } else {
        return true;
      }
    }

    /**
     * Only hierarchical URIs are checked. A currentsPostId query parameter gives a post id with no
     * app or section; otherwise the post is looked up by its URL, and the result can still be
     * null.
     */
    private PostInfo extractCurrentsPostInfo(String url) {
      PostInfo postInfo = null;
      Uri uri = Uri.parse(url);

      if (uri.isHierarchical()) {
        String postId = uri.getQueryParameter("currentsPostId");
        if (Strings.isNullOrEmpty(postId)) {
          // No postId in the URL, so look the post up by its URL instead.
          postInfo = PostUrlMatcher.findPostIdWithUrl(activity, appId, null, url);
        } else {
          postInfo = new PostInfo(null, null, postId);
        }
      }
      return postInfo;
    }

    /**
     * Always returns true, so the web view never loads the URL itself. Links that are not posts,
     * and links to the current post, go to the browser.
     */
    private boolean handleShouldOverrideUrlLoading(WebView view, final String url,
        final PostInfo postInfo) {
      // If this refers to another post, open that post up, using the local content resolver.
      // Otherwise, show the page in the browser.
      if (postInfo == null || Strings.isNullOrEmpty(postInfo.postId)
          || postInfo.postId.equals(getPostId())) {
        // Show in browser; it's either an external URL or the user clicked a self link.
        showUrlInBrowser(url);
      } else {
        final Navigator navigator = BaseArticleWidget.this.navigator;
        final DotsActivity context = activity;
        // The section lookup and the resolver query run on the DISK queue. The navigator and
        // activity are copied into locals for the background task, and the browser fallback is
        // posted back to the UI thread because it may show a toast.
        new QueueTask(DotsAsyncTask.Queue.DISK) {
          @Override
          public void doInBackground() {
            // Only posts in a known, non-social section are opened in the app.
            DotsShared.Section section = ApplicationDesignCache.getSingleton()
                .getSection(postInfo.appId, postInfo.sectionId);
            boolean isFollowablePostUrl = section != null &&
                section.getType() != DotsShared.Section.SectionType.SOCIAL;
            if (isFollowablePostUrl) {
              DotsResolverAdapter adapter = new DotsResolverAdapter(context.getContentResolver());
              DotsShared.PostResult postResult =
                  adapter.getPostResult(postInfo.appId, postInfo.postId);
              // A post found in the local store opens fully; otherwise a preview is shown by its
              // ids.
              if (postResult != null) {
                navigator.showPost(context, postResult.getPost());
              } else {
                navigator.showPostPreview(context, postInfo.postId, postInfo.appId, false);
              }
            } else {
              context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showUrlInBrowser(url);
                }
              });
            }
          }
        }.execute(asyncHelper);
      }
      return true;
    }

    private void showUrlInBrowser(String url) {
      // Finally, default to running it as a regular web link.
      if (!UriDispatcher.showUriIfHttp(getContext(), url)) {
        Toast.makeText(getContext(), R.string.nonhttp_url, Toast.LENGTH_SHORT).show();
      }
    }

  }
}
