/*
 * Displays one article post inside an HTML web view and connects it to the hosting activity. The
 * article flows in through onArticleAvailable, which stores the post, section, form and chosen
 * template. It then pushes display options to an EditionActivity, installs a per-article web view
 * client and loads base HTML scaled to the template's display target. When that client reports
 * ready, handleOnWebViewClientReady injects the offline flag, JSON store values, template
 * properties and the encoded post into the page script; it reads the post stored earlier, so
 * onArticleAvailable has to come first. The nested bridge receives the same app, section and post
 * and serves JavaScript calls for the media drawer, audio and analytics. The nested client sends
 * clicked links to an in-app post, another app or the browser.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.activity.MediaDrawerActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.PostInfo;
import com.google.apps.dots.android.dotslib.provider.PostUrlMatcher;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.apps.dots.android.dotslib.store.DotsResolverAdapter;
import com.google.apps.dots.android.dotslib.uri.UriDispatcher;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.AudioReceiver;
import com.google.apps.dots.android.dotslib.util.AudioUtil;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.util.JsonUtil;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ReadingActivityTracker;
import com.google.apps.dots.android.dotslib.widget.DotsWebView.AppBridge;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.Application.AdSystem;
import com.google.protos.dots.DotsShared.DisplayTarget;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.FeatureFlag;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.RoleList;
import com.google.protos.dots.DotsShared.Section;

import java.util.Map;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Per-article state is replaced on each onArticleAvailable call and cleared in destroy. Subclasses
 * extend populateJsonStore and setTemplateProperties, which run on every ready callback.
 */
public abstract class BaseArticleWidget extends HtmlWidget {

  private static final String TAG = BaseArticleWidget.class.getSimpleName();
  private final ReadingActivityTracker readingActivity =
      DotsDepend.readingActivityTracker();
  /**
   * Position taken from the layout context; the page script receives it as "postIndex" through the
   * JSON store.
   */
  private final int postIndex;
  /**
   * Center offset from the layout context; it is added to the reading tracker's page count when ad
   * data is built.
   */
  private final int pagesOffsetFromCenter;

  private PostResult postResult;
  private Form form;
  private Section section;
  private Template template;
  /**
   * Limits the zoom-unavailable handling to once per loaded article; onArticleAvailable resets it.
   */
  private boolean unzoomableMessageShown;
  /**
   * True when the section has a corresponding image section id; such sections never get the
   * zoom-unavailable toast.
   */
  private boolean isTextView;
  /**
   * True when the section has a corresponding text section id; each zoom attempt then asks the
   * activity to maybe show the alt-format button.
   */
  private boolean isReplicaView;
  /**
   * Registered on attach and unregistered on detach, so audio errors produce a toast only while
   * the widget is in a window.
   */
  private final AudioReceiver audioReceiver;

  public BaseArticleWidget(DotsActivity activity, String title,
                           PagedWidgetList.LayoutContext layoutContext, final String appId) {
    super(activity, null, title, appId);
    this.postIndex = layoutContext.getPosition();
    this.pagesOffsetFromCenter = layoutContext.getCenterOffset();

    this.audioReceiver = new AudioReceiver() {
      @Override
      protected void onReceiveUpdate(Bundle extras) {
        // Only the error status shows the audio error; every other status, including a missing one,
        // is ignored.
        int status = extras.getInt(AudioPlayerService.EXTRA_STATUS,
            AudioPlayerService.STATUS_EMPTY);
        switch (status) {
          case AudioPlayerService.STATUS_ERROR:
            Toast.makeText(getContext(), R.string.audio_error, Toast.LENGTH_SHORT).show();
          default:
            break;
        }
      }
    };
  }

  @SuppressLint("NewApi")
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registration follows super, and the matching unregistration in onDetachedFromWindow precedes
    // super, keeping the receiver's lifetime inside the attached period.
    audioReceiver.register(getContext());
  }

  @Override
  protected void onDetachedFromWindow() {
    audioReceiver.unregister(getContext());
    super.onDetachedFromWindow();
  }

  protected void onArticleAvailable(Application app, Section section, PostResult postResult,
                                    Form form, final Runnable loadedAction) {
    // Data that arrives after destroy is dropped, so a destroyed widget is not repopulated or
    // reloaded.
    if (isDestroyed.get()) {
      return;
    }
    ((ArticleWidgetAppBridge) appBridge).setData(app, section, postResult.getPost());
    this.section = section;
    this.postResult = postResult;
    this.form = form;
    // The template may be null; later code treats null as "no template": default layout, zoom
    // unchanged, both orientations allowed.
    template = DotsDepend.util().getCorrectTemplate(form, postResult.getPost());
    // Runs only after section, postResult and template are assigned, because it reads all three.
    updateEditionActivity();
    setZoomableFromTemplate();
    setBackgroundColorFromTemplate(template);
    // A new client is made for each article so that loadedAction reaches handleOnLayoutChange for
    // this load.
    setDotsWebViewClient(new ArticleDotsWebViewClient(getContext(), loadedAction));

    // reset fields
    unzoomableMessageShown = false;
    isTextView = false;
    isReplicaView = false;

    // With a null section, both view flags stay false and the navigation touchpoint setting is
    // left as it was.
    if (section != null) {
      setNavigationTouchpointsEnabled(
          !section.getFeaturesList().contains(FeatureFlag.INTERACTIVE));
      isTextView = section.hasCorrespondingImageSectionId();
      isReplicaView = section.hasCorrespondingTextSectionId();
    }

    // HTML loads last, after all fields are set, because the ready callback it triggers reads
    // them.
    loadBaseHtml();
  }

  private void updateEditionActivity() {
    if (activity instanceof EditionActivity && postResult != null && section != null) {
      EditionActivity editionActivity = (EditionActivity) activity;
      EditionActivity.PostDisplayOptions options =
          new EditionActivity.PostDisplayOptions(activity);
      // Text size controls are hidden when the template asks, or when the section has a text twin.
      // Without a template they are never hidden.
      options.suppressTextSizeControls = (template != null)
          ? template.getSuppressTextSizeControls()
          || (section != null && section.hasCorrespondingTextSectionId()) : false;
      options.altFormats = ItemUtil.getAltFormats(
          ItemUtil.getItem(postResult.getPost(), "altFormat"));
      // With no template, both orientations are reported as displayable.
      options.hasPortrait = (template == null) ? true :
          template.getPortraitDisplay().getShouldDisplay();
      options.hasLandscape = (template == null) ? true :
          template.getLandscapeDisplay().getShouldDisplay();
      editionActivity.setPostDisplayOptions(postResult.getPost().getPostId(), options);
    }
  }

  @Override
  protected void onZoomAttempt() {
    // The toast shows only for magazine builds, but the flag is set either way, so the check runs
    // once per article.
    if (!zoomable) {
      if (!isTextView && !unzoomableMessageShown) {
        if (DotsDepend.isMagazines()) {
          Toast.makeText(getContext(), R.string.zooming_is_unavailable, Toast.LENGTH_SHORT).show();
        }
        unzoomableMessageShown = true;
      }
    }
    // This runs on every zoom attempt, whether or not the widget is zoomable.
    if (isReplicaView && activity instanceof EditionActivity) {
      ((EditionActivity) activity).maybeShowAltFormatButton();
    }
  }

  @Override
  public void loadBaseHtml() {
    // A template yields both targets and one is chosen by orientation. Without a template both
    // stay null and the default layout loads.
    DisplayTarget portraitTarget = null;
    DisplayTarget landscapeTarget = null;
    if (template != null) {
      portraitTarget = template.getPortraitDisplay();
      landscapeTarget = template.getLandscapeDisplay();
    }
    if (landscape() && landscapeTarget != null) {
      loadBaseHtmlForTarget(landscapeTarget);
    } else if (!landscape() && portraitTarget != null) {
      loadBaseHtmlForTarget(portraitTarget);
    } else {
      super.loadBaseHtml();
    }
  }

  private void loadBaseHtmlForTarget(DisplayTarget t) {
    // Targets that are hidden or have no size fall back to the default layout.
    if (!t.getShouldDisplay() || t.getWidth() <= 0 || t.getHeight() <= 0) {
      super.loadBaseHtml();
      return;
    }
    // Each factor is the target dimension divided by the view dimension in inches. For example, a
    // target width of 6 on a 3-inch-wide view gives 2.0.
    float fitWidth = t.getWidth() / getWidthInInches();
    float fitHeight = t.getHeight() / getHeightInInches();
    switch (t.getScaling()) {
      case NONE:
        super.loadBaseHtml();
        break;
      case FIT_BEST:
        // The larger factor wins. With a fitWidth of 2.0 and a fitHeight of 1.5, the page loads at
        // 2.0.
        loadBaseHtml(Math.max(fitWidth, fitHeight), false);
        break;
      case FIT_WIDTH:
        loadBaseHtml(fitWidth, false);
        break;
      case FIT_HEIGHT:
        loadBaseHtml(fitHeight, false);
        break;
      default:
        super.loadBaseHtml();
        break;
    }
  }

  private float getWidthInInches() {
    return getWidth() / DotsDepend.util().getXDpi();
  }

  private float getHeightInInches() {
    // Height is also divided by the horizontal density, so both axes use one scale.
    return getHeight() / DotsDepend.util().getXDpi();
  }

  private boolean landscape() {
    // A square view counts as landscape.
    return getWidth() >= getHeight();
  }

  /**
   * Order of injection: offline flag, JSON store, template properties, post data, then content for
   * the template if one exists. A destroyed widget skips everything.
   */
  public void handleOnWebViewClientReady() {
    if (!isDestroyed.get()) {
      fixNavigatorOnline();
      populateJsonStore();
      setTemplateProperties();
      loadPostData();
      if (template != null) {
        handleLoadContent(template);
      }
    }
  }

  @Override
  public void destroy() {
    // The guard makes repeated destroy calls do nothing after the first.
    if (!isDestroyed.get()) {
      postResult = null;
      form = null;
      section = null;
      template = null;
      super.destroy();
    }
  }

  protected void populateJsonStore() {

    putIntoJsonStore("postIndex", postIndex);

  }

  protected void setTemplateProperties() {
    // Override as necessary
  }

  private void loadPostData() {
    // Dereferences the stored postResult, so this must follow onArticleAvailable. A null encoding
    // means no statement is run.
    String encodedPostData =
        DotsDepend.itemJsonSerializer().getEncodedPostData(postResult.getPost(), form);
    if (encodedPostData != null) {
      // The encoding is inserted unquoted as the call's argument, so it must already be a valid
      // script expression.
      String loadStmt = String.format("dots.store.setupPost(%s);", encodedPostData);
      executeStatements(loadStmt);
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void notify(String state, Object... args) {
    // A pageview that arrives before the script is ready is not dropped here; it falls through to
    // super.notify like any unknown state. args[0] must be an Integer page number.
    if (scriptReady && "pageview".equals(state)) {
      int pageNum = ((Integer) args[0]).intValue();
      String stmt = "dots.layout.triggerPageView && dots.layout.triggerPageView(%s);";
      executeStatements(String.format(stmt, pageNum));
    } else if ("pause".equals(state)) {
      // Pause and resume are forwarded only on Honeycomb and later, where WebView has onPause and
      // onResume; earlier versions ignore them.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        onPause();
      }
    } else if ("resume".equals(state)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        onResume();
      }
    } else {
      super.notify(state, args);
    }
  }

  /**
   * Returns an estimate of the number of pages.
   */
  public int getEstimatedPages() {
    // Returns at least 1, even before layout reports any pages.
    return Math.max(1, articleState.pageCount);
  }

  /**
   * Writes the inverse of isDeviceOnline, so dots.androidOffline is true exactly when the activity
   * reports no connection.
   */
  protected void fixNavigatorOnline() {
    // Tell the page whether the device is currently offline.
    executeStatements(
        String.format("dots.androidOffline = %s;", Boolean.valueOf(!activity.isDeviceOnline())));
  }

  protected PostResult getPostResult() {
    return postResult;
  }

  protected String getPostId() {
    // Null when no article has been set or after destroy.
    return (postResult != null && postResult.getPost() != null)
        ? postResult.getPost().getPostId() : null;
  }

  private void setZoomableFromTemplate() {
    // This can only switch zoom on; a non-zoomable template leaves the current setting alone.
    if (isZoomableFromTemplate()) {
      setZoomable(true);
    }
  }

  public boolean isZoomableFromTemplate() {
    return template != null && template.getZoomable();
  }

  protected ArrayNode getRolesBlockData(RoleList roleList) {
    // Role ids keep their list order in the JSON array.
    ArrayNode allowedRolesArray = JsonNodeFactory.instance.arrayNode();
    for (String roleId : roleList.getRoleIdList()) {
      allowedRolesArray.add(roleId);
    }
    return allowedRolesArray;
  }

  protected ObjectNode getAdBlockData(Application app, Section section, PostSummary postSummary) {
    ObjectNode adBlockData = JsonNodeFactory.instance.objectNode();
    // Phone devices get the phone templates; every other category gets the tablet ones.
    final boolean isPhone = DotsDepend.util().getDeviceCategory() == DeviceCategory.PHONE;

    String interstitialAdTemplate = getInterstitialAdTemplate(app, isPhone);
    String leaderboardAdTemplate = getLeaderboardAdTemplate(app, isPhone);
    String adTemplateSelection = getAdTemplateSelection(app);

    // Missing templates leave their keys out entirely instead of writing null values.
    putIfExists(adBlockData, "interstitialAdTemplate", interstitialAdTemplate);
    putIfExists(adBlockData, "leaderboardAdTemplate", leaderboardAdTemplate);
    putIfExists(adBlockData, "adTemplateSelection", adTemplateSelection);
    adBlockData.put("postId", postSummary.getPostId());
    adBlockData.put("appId", postSummary.getAppId());
    // Pages already read plus the center offset, minus one, floored at 0. With 3 pages read and an
    // offset of 0 this gives 2; with 0 read it gives 0 instead of -1.
    adBlockData.put("pagesRead",
        Math.max(0, readingActivity.getPagesRead() + pagesOffsetFromCenter - 1));
    return adBlockData;
  }

  private static void putIfExists(ObjectNode objectNode, String fieldName,
                                  String fieldValue) {
    if (fieldValue != null) {
      objectNode.put(fieldName, fieldValue);
    }
  }

  private static String getInterstitialAdTemplate(Application app,
                                                  boolean isPhone) {
    String interstitialAdTemplate = null;
    if (app.hasInterstitialAdSettings()) {
      AdSystem adSystem = app.getInterstitialAdSettings().getAdSystem();
      // An ad system of NONE counts as no ads, so no template is chosen even when settings exist.
      boolean adsActive = (adSystem != AdSystem.NONE);
      if (adsActive) {
        interstitialAdTemplate =
            isPhone ? app.getInterstitialAdSettings().getPhoneTemplate() :
                app.getInterstitialAdSettings().getTabletTemplate();
      }
    }
    return interstitialAdTemplate;
  }

  private static String getLeaderboardAdTemplate(Application app, boolean isPhone) {
    String leaderboardAdTemplate = null;
    if (app.hasLeaderboardAdSettings()) {
      AdSystem adSystem = app.getLeaderboardAdSettings().getAdSystem();
      boolean adsActive = (adSystem != AdSystem.NONE);
      if (adsActive) {
        leaderboardAdTemplate =
            isPhone ? app.getLeaderboardAdSettings().getPhoneTemplate() :
                app.getLeaderboardAdSettings().getTabletTemplate();
      }
    }
    return leaderboardAdTemplate;
  }

  private static String getAdTemplateSelection(Application app) {
    String adTemplateSelection = null;
    if (app.hasAdTemplateSelection()) {
      adTemplateSelection = app.getAdTemplateSelection();
    }
    return adTemplateSelection;
  }

  @Override
  protected AppBridge makeAppBridge(DotsActivity context) {
    // Supplies the bridge type that onArticleAvailable casts to when handing over article data.
    return new ArticleWidgetAppBridge(context, this, asyncHelper, readingActivity, appId);
  }

  public static class ArticleWidgetAppBridge extends AppBridge {
    protected Application app;
    protected Post post;
    protected Section section;

    public ArticleWidgetAppBridge(DotsActivity context, BaseArticleWidget articleWidget,
                                  AsyncHelper asyncHelper, ReadingActivityTracker readingActivity,
                                  String appId) {
      super(context, articleWidget, asyncHelper, readingActivity, appId);
    }

    /**
     * Called from onArticleAvailable each time a new article arrives.
     */
    private void setData(Application app, Section section, Post post) {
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

    @JavascriptInterface
    @Override
    public void openDrawer(final String fieldId, final int offset,
                           final boolean restrictToSingleField) {
      // Requests made before article data arrives, or after clearReferences, are ignored.
      if (activity == null || post == null) {
        return;
      }
      if (Strings.isNullOrEmpty(fieldId)) {
        Log.w(TAG, "openDrawer - unspecified fieldId: " + fieldId);
        return;
      }
      if (offset < 0) {
        Log.w(TAG, "openDrawer - invalid offset: " + offset);
        return;
      }

      Intent openDrawer = new Intent(activity, MediaDrawerActivity.class);
      openDrawer.putExtra("fieldId", fieldId);
      openDrawer.putExtra("offset", offset);
      // The post is passed as serialized proto bytes in the intent extras.
      openDrawer.putExtra("post", post.toByteArray());
      openDrawer.putExtra("appName", app.getName());
      openDrawer.putExtra("appIconId", app.getIconAttachmentId());
      openDrawer.putExtra("restrictToSingleField", restrictToSingleField);
      // The drawer result comes back to the activity under PICK_MEDIA_OFFSET_REQUEST.
      activity.startActivityForResult(openDrawer, Navigator.PICK_MEDIA_OFFSET_REQUEST);
    }

    @JavascriptInterface
    @Override
    public void openAudio(final String id) {
      if (activity == null || post == null || Strings.isNullOrEmpty(id)) {
        return;
      }
      // The audio item uses the activity's current app id, not the appId given to this bridge.
      final String appId = activity.getCurrentAppId();
      AudioItem audioItem = new AudioItem(id, post.getPostId(), post.getSectionId(), appId);
      AudioUtil.startAudio(activity, audioItem);
    }

    @JavascriptInterface
    @Override
    public void trackEvent(final String action, final String postId, final int pageIndex,
                           final String additionalData) {
      // The base tracking always runs; the extra analytics event is built only when postId matches
      // the current post.
      super.trackEvent(action, postId, pageIndex, additionalData);

      if (post == null || !post.getPostId().equals(postId)) {
        return;
      }

      // The fields are copied into locals so the provider keeps these values even if
      // clearReferences later nulls the fields.
      final Post post = this.post;
      final Section section = this.section;
      final Application app = this.app;

      DotsActivity.track(app.getAppFamilyId(), new AnalyticsEventBuilder.AnalyticsEventProvider() {
        @Override
        public AnalyticsEvent get() {
          // Category and label are removed from the map, so only the remaining pairs become
          // additional data. The page index is sent one-based.
          Map<String, String> additionalDataMap = JsonUtil.jsonToStringMap(additionalData);
          String category = additionalDataMap.remove("category");
          String eventLabel = additionalDataMap.remove("label");

          AnalyticsEvent.Builder b = AnalyticsEventBuilder.newEvent(category, action, eventLabel,
              app,
              section == null ? null : section.getSectionId(),
              section == null ? null : section.getName(),
              post == null ? null : post.getSummary(), pageIndex + 1);
          for (Map.Entry<String, String> entry : additionalDataMap.entrySet()) {
            b.addAdditionalData(AnalyticsEvent.NameValuePair.newBuilder().setName(entry.getKey())
                .setValue(entry.getValue()));
          }
          return b.build();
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
      // The ready callback from the page starts the data injection in handleOnWebViewClientReady.
      handleOnWebViewClientReady();
    }

    @Override
    public void onLayoutChange(int pageCount, boolean isDone, int pageWidth, int pageHeight) {
      handleOnLayoutChange(pageCount, isDone, pageWidth, pageHeight, loadedAction);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // If the URL references a post, open it in the app.
      PostInfo postInfo = extractCurrentsPostInfo(url);
      // A recognized post goes to the handler, which still opens the browser if it is the post
      // already shown.
      if (postInfo != null && !Strings.isNullOrEmpty(postInfo.postId)) {
        return handleShouldOverrideUrlLoading(view, url, postInfo);
      }

      // Try to start a non-browser activity to handle the URL.
      if (UriDispatcher.startNonBrowserActivityIfAvailable(view.getContext(), url)) {
        return true;
      }

      // No post ID or activity, so show the page in the web browser.
      return handleShouldOverrideUrlLoading(view, url, postInfo);
    }

    private PostInfo extractCurrentsPostInfo(String url) {
      PostInfo postInfo = null;
      Uri uri = Uri.parse(url);
      // Opaque URIs such as mailto: are not hierarchical and yield no post info.
      if (uri.isHierarchical()) {
        String currentsPostId = uri.getQueryParameter("currentsPostId");
        // An explicit currentsPostId query value takes precedence; otherwise the URL is matched
        // against known post URLs for this app.
        if (Strings.isNullOrEmpty(currentsPostId)) {
          postInfo = PostUrlMatcher.findPostIdWithUrl(activity, appId, null, url);
        } else {
          postInfo = new PostInfo(null, null, currentsPostId);
        }
      }
      return postInfo;
    }

    private boolean handleShouldOverrideUrlLoading(WebView view, String url, PostInfo postInfo) {
      // Links to nothing recognizable, or to the post already displayed, open in the browser.
      if (postInfo == null || Strings.isNullOrEmpty(postInfo.postId) ||
          postInfo.postId.equals(getPostId())) {
        showUrlInBrowser(url);
      } else {
        final Navigator navigator = DotsDepend.navigator();
        final DotsActivity context = activity;
        // The section lookup runs on the disk queue. The browser fallback is posted back to the UI
        // thread because it may show a toast.
        new QueueTask(DotsAsyncTask.Queue.DISK) {
          @Override
          public void doInBackground() {
            Section section = DotsDepend.appDesignCache()
                .getSection(postInfo.appId, postInfo.sectionId);
            // Unknown sections and social sections open the link in the browser instead of in the
            // app.
            if (section == null || section.getType() == Section.SectionType.SOCIAL) {
              context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showUrlInBrowser(url);
                }
              });
            } else {
              DotsResolverAdapter contentResolverApi = new DotsResolverAdapter(
                  context.getContentResolver());
              PostResult postResult = contentResolverApi.getPostResult(
                  postInfo.appId, postInfo.postId);
              // A stored post opens directly; otherwise the post id is opened as a preview.
              if (postResult != null) {
                // The post is available. Let's just open the post.
                navigator.showPost(context, postResult.getPost());
              } else {
                // Let's try loading it as a preview since it's not in the datastore.
                navigator.showPostPreview(context, postInfo.postId, postInfo.appId, false);
              }
            }
          }
        }.execute(asyncHelper);
      }
      // Always true, so the WebView never loads the clicked URL itself.
      return true;
    }

    private void showUrlInBrowser(String url) {
      // A toast appears when the URL is not HTTP and UriDispatcher does not show it.
      if (!UriDispatcher.showUriIfHttp(getContext(), url)) {
        Toast.makeText(getContext(), R.string.nonhttp_url, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
