/*
 * Shows one post fetched from the server together with its preview context, inside a layout that
 * also holds a loading view and an error text. The constructor adds an inner article widget whose
 * own constructor immediately requests the post. On success, a video-section post is handed to the
 * navigator; any other post is rendered as an article, whose JSON store and template properties
 * are filled from the preview context. On failure, the loading and article views are hidden and a
 * message chosen from the exception type is shown. Page changes, video display and subscription
 * completion are reported through EventHandler.
 */
package com.google.apps.dots.android.app.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.http.DotsClient;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.sync.ForbiddenSyncException;
import com.google.apps.dots.android.app.sync.HttpSyncException;
import com.google.apps.dots.android.app.sync.OfflineSyncException;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.apps.dots.android.app.widget.BaseArticleWidget;
import com.google.apps.dots.android.app.widget.LoadingView;
import com.google.apps.dots.android.app.widget.PagedWidgetList;
import com.google.apps.dots.android.app.widget.SimpleDotsWidgetStatusListener;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostPreviewContext;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.RoleList;
import com.google.protos.dots.DotsShared.Section;

import org.apache.http.HttpStatus;

/**
 * A widget to preview a post. Only content that is provided as part of the
 * post result and its preview context is shown.
 */
public class ArticlePreviewWidget extends FrameLayout {

  private static final Logd LOG = Logd.get(ArticlePreviewWidget.class);

  private final String postId;
  private final LoadingView loading;
  private final TextView errorText;
  private final ContentResolver resolver;
  private final SimpleHtmlArticleWidget articleWidget;
  private final DotsClient dotsClient;
  private final EventHandler eventHandler;
  /**
   * Stays empty until a post loads successfully; the subscription toast in subscribeToEdition
   * formats this value, so subscribing before the load finishes shows an empty name.
   */
  private String appName = "";

  public ArticlePreviewWidget(DotsActivity activity, final EventHandler eventHandler,
      final String postId, final String appId) {
    super(activity);
    // Must run before the findViewById calls below, which look up views created by this inflation.
    inflate(activity, R.layout.article_preview, this);
    this.eventHandler = eventHandler;
    this.postId = postId;
    dotsClient = DotsDepend.getInstance(DotsClient.class);
    resolver = activity.getApplicationContext().getContentResolver();
    loading = (LoadingView) findViewById(R.id.loading);
    errorText = (TextView) findViewById(R.id.errorText);
    articleWidget = new SimpleHtmlArticleWidget(activity, appId);
    articleWidget.setStatusListener(new SimpleDotsWidgetStatusListener() {
      @Override
      public void updatePageNumber(final int pageNum, final int pageCount,
          boolean isPageCountFinal) {
        eventHandler.updatePageNumber(postId, pageNum, pageCount, isPageCountFinal);
        // The first update with a final page count only sets the flag and sends no pageview; every
        // later update sends a one-based page number, e.g. pageNum 2 is sent as 3.
        if (layoutFinished) {
          articleWidget.notify("pageview", pageNum + 1);
        } else if (isPageCountFinal) {
          layoutFinished = true;
        }
      }
    });
    // Index 0 places the article beneath the inflated loading and error views, since later
    // FrameLayout children draw on top.
    addView(articleWidget, 0);
  }

  private boolean layoutFinished = false;

  private class SimpleHtmlArticleWidget extends BaseArticleWidget {

    public SimpleHtmlArticleWidget(DotsActivity activity, String appId) {
      super(activity, "", new PagedWidgetList.LayoutContext(), appId);
      // The passed runnable travels into onArticleAvailable as its loaded action and hides the
      // loading view once the article is available.
      loadDelayedContents(new Runnable() {
        @Override
        public void run() {
          loading.setVisibility(INVISIBLE);
        }
      });
    }

    /**
     * Loads the post together with its preview context.
     */
    @Override
    public void loadDelayedContents(final Runnable loadedAction) {
      // Success and failure are handled in the callback below; UI updates are posted through
      // asyncHelper, except the video branch, which calls the navigator directly.
      dotsClient.asyncGetPost(postId, true, asyncHelper,
          new DotsCallback<DotsShared.PostResult>() {
            @Override
            public void onException(final Throwable t) {
              asyncHelper.post(new Runnable() {
                @Override
                public void run() {
                  ArticlePreviewWidget.this.onError(activity.getString(getErrorText(t)));
                }
              });
            }

            // Forbidden maps to not-found, offline maps to offline, and an HTTP failure maps to
            // not-found only when its status equals 404. A null status compares unequal through
            // Objects.equal, so it falls through, like every other exception, to the logged
            // generic failure.
            private int getErrorText(Throwable t) {
              int errorTextId;
              if (t instanceof ForbiddenSyncException) {
                errorTextId = R.string.article_not_found;
              } else if (t instanceof OfflineSyncException) {
                errorTextId = R.string.article_offline;
              } else {
                if (t instanceof HttpSyncException) {
                  Integer responseStatus = ((HttpSyncException) t).getResponseStatus();
                  if (Objects.equal(responseStatus, HttpStatus.SC_NOT_FOUND)) {
                    // 404
                    return R.string.article_not_found;
                  }
                }
                LOG.w(t, "Unexpected article preview response");
                errorTextId = R.string.article_failed;
              }
              return errorTextId;
            }

            @Override
            public void onSuccess(final PostResult result) {
              final Application app =
                  result.getPreviewContext().getApplication();
              ArticlePreviewWidget.this.appName = app.getName();
              final Section section =
                  result.getPreviewContext().getSection();
              final Post post = result.getPost();
              final Form form = result.getPreviewContext().getSectionForm();
              // In the video branch, loadedAction is never run, so the loading view is not hidden
              // by this path.
              if (section.getType() == Section.SectionType.VIDEOS) {
                navigator.showPostAsVideo(activity, post);
                eventHandler.videoShown();
              } else {
                asyncHelper.post(new Runnable() {
                  @Override
                  public void run() {
                    onArticleAvailable(app, section, result, form,
                        loadedAction);
                  }
                });
              }
            }
          });
    }

    @Override
    protected void populateJsonStore() {
      // Ad block data is added only when the application is non-null, and user roles only when the
      // role list is non-null. The section header template is always stored, and the superclass
      // fills the rest afterwards.
      PostPreviewContext previewContext = getPostResult().getPreviewContext();
      Application app = previewContext.getApplication();
      Section section = previewContext.getSection();
      PostSummary postSummary = getPostResult().getPost().getSummary();
      RoleList roles = previewContext.getUserRoles();
      if (app != null) {
        putIntoJsonStore("adBlockData", getAdBlockData(app, section, postSummary));
      }
      if (roles != null) {
        putIntoJsonStore("userRoles", getRolesBlockData(roles));
      }
      putIntoJsonStore("sectionHeaderTemplate", previewContext.getSectionHeaderTemplate());
      super.populateJsonStore();
    }

    @Override
    protected void setTemplateProperties() {
      // Names come from the preview context, while the section id comes from the post itself;
      // these are set before the superclass applies its own properties.
      PostPreviewContext previewContext = getPostResult().getPreviewContext();
      String appName = previewContext.getAppName();
      String sectionName = previewContext.getSectionName();
      String sectionId = getPostResult().getPost().getSectionId();
      setTemplateProperties(appName, sectionId, sectionName);
      super.setTemplateProperties();
    }
  }

  /**
   * Hides both the spinner and the article, so only the error text remains visible.
   */
  private void onError(String errorText) {
    loading.setVisibility(INVISIBLE);
    articleWidget.setVisibility(INVISIBLE);
    this.errorText.setText(errorText);
    this.errorText.setVisibility(VISIBLE);
  }

  @SuppressLint("NewApi")
  @Override
  public boolean canScrollHorizontally(int direction) {
    // From API 14 on, the FrameLayout implementation is used. Below that, scrolling is refused
    // while loading is visible, and otherwise delegated to the article widget.
    if (Build.VERSION.SDK_INT >= 14) {
      return super.canScrollHorizontally(direction);
    } else {
      return loading.getVisibility() == VISIBLE ? false : articleWidget
          .canScrollHorizontally(direction);
    }
  }

  public String getPostId() {
    return postId;
  }

  public int getPageCount() {
    return articleWidget.getPageCount();
  }

  public int getPageNumber() {
    return articleWidget.getCurrentPage();
  }

  public interface EventHandler {

    void updatePageNumber(String postId, int pageNumber, int pageCount, boolean isPageCountFinal);

    void videoShown();

    void subscriptionCompleted();

  }

  public void subscribeToEdition(final DotsActivity activity, final SyncUtil syncUtil) {
    Toast.makeText(activity, activity.getString(R.string.subscribing_to_edition),
        Toast.LENGTH_SHORT).show();

    // Both ids are extracted from the post id, so the subscription targets the edition the post
    // belongs to.
    final String appFamilyId = ObjectId.findIdOfType(postId, ObjectIdProto.Type.APP_FAMILY);
    final String appId = ObjectId.findIdOfType(postId, ObjectIdProto.Type.APPLICATION);
    // Created on the calling thread; it is passed to the task and to the content observer, so
    // onChange callbacks arrive on that thread's looper.
    final Handler handler = new Handler();

    // The subscription is added and a full sync requested on the database-write queue. The
    // observer is registered only afterwards, on the application's URI including descendants. Each
    // change checks the design cache; once a design exists, it shows a toast, notifies the handler
    // and unregisters. Until then, it keeps listening.
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        SubscriptionUtil.addSubscription(activity, appFamilyId, false);
        syncUtil.requestFullSync(false, activity.makeDefaultResultReceiver());
      }

      @Override
      protected void onPostExecute() {
        resolver.registerContentObserver(
            DatabaseConstants.Editions.getApplicationUri(appId), true, new ContentObserver(handler) {
              @Override
              public void onChange(boolean selfChange) {
                ApplicationDesign appDesign = ApplicationDesignCache.getSingleton().get(appId);
                if (appDesign != null) {
                  Toast.makeText(activity,
                      activity.getString(R.string.subscription_added, appName),
                      Toast.LENGTH_SHORT).show();
                  eventHandler.subscriptionCompleted();
                  resolver.unregisterContentObserver(this);
                }
              }
            });
      }
    }.execute(null, handler);
  }

}
