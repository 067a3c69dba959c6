/*
 * Loads one post in preview mode through the dots client and renders it with an inner HTML article
 * widget, which sits under the loading and error views inflated from the layout. On success the
 * loading view is hidden, or a video-section post is handed to the navigator and the host is told
 * through videoShown; on failure the error text replaces both. Page changes are forwarded to the
 * EventHandler, and once layout has reported a final page count each later change also sends a
 * "pageview" notification. subscribeToEdition adds the post's app family on a database-write
 * queue, requests a sync, and then watches the edition's URI until its app design is cached before
 * reporting completion.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.sync.ForbiddenSyncException;
import com.google.apps.dots.android.dotslib.sync.HttpSyncException;
import com.google.apps.dots.android.dotslib.sync.OfflineSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.BaseArticleWidget;
import com.google.apps.dots.android.dotslib.widget.LoadingView;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.apps.dots.android.dotslib.widget.SimpleDotsWidgetStatusListener;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

import org.apache.http.HttpStatus;

/**
 * Frame that hosts an HTML-only article widget for a post preview, together with a loading view
 * and an error view.
 */
public class ArticlePreviewWidget extends FrameLayout {
  private static final Logd LOG = Logd.get(ArticlePreviewWidget.class);
  private final SimpleHtmlArticleWidget articleWidget;
  private final LoadingView loading;
  private final TextView errorText;
  private final ContentResolver resolver;
  private final EventHandler eventHandler;
  private final String postId;
  /**
   * Filled from the preview context on a successful load; until then it is empty, so a
   * subscription toast shown before loading finishes uses an empty name.
   */
  private String appName = "";
  /**
   * Becomes true on the first update whose page count is final; that update sends no pageview,
   * only the ones after it.
   */
  private boolean layoutFinished = false;

  public ArticlePreviewWidget(DotsActivity activity, EventHandler eventHandler, String postId,
      String appId) {
    super(activity);
    inflate(activity, R.layout.article_preview, this);
    this.eventHandler = eventHandler;
    this.postId = postId;
    resolver = activity.getApplicationContext().getContentResolver();
    loading = (LoadingView) findViewById(R.id.loading);
    errorText = (TextView) findViewById(R.id.errorText);
    articleWidget = new SimpleHtmlArticleWidget(activity, appId);
    articleWidget.setStatusListener(new SimpleDotsWidgetStatusListener() {
      @Override
      public void updatePageNumber(int pageNum, int pageCount, boolean isPageCountFinal) {
        eventHandler.updatePageNumber(postId, pageNum, pageCount, isPageCountFinal);
        // Example: (0, 3, false) is only forwarded; (0, 5, true) sets the flag; a later (1, 5,
        // true) also notifies pageview with 2, since pages are reported 1-based.
        if (layoutFinished) {
          articleWidget.notify("pageview", pageNum + 1);
        } else if (isPageCountFinal) {
          layoutFinished = true;
        }
      }
    });
    // Index 0 keeps the article under the loading and error views from the layout.
    addView(articleWidget, 0);
  }

  private void onError(String string) {
    // Both the spinner and the article are hidden so only the message shows.
    loading.setVisibility(INVISIBLE);
    articleWidget.setVisibility(INVISIBLE);
    errorText.setText(string);
    errorText.setVisibility(VISIBLE);
  }

  /**
   * Returns true if it's okay to scroll in the left/right direction.
   */
  @SuppressLint("NewApi")
  @Override
  public boolean canScrollHorizontally(int direction) {
    // On ICS and later the frame's own answer is used; on older versions the answer is false while
    // loading is visible, and otherwise comes from the article widget.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return super.canScrollHorizontally(direction);
    }
    return loading.getVisibility() == VISIBLE ? false :
        articleWidget.canScrollHorizontally(direction);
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

  /**
   * Article widget that loads the post preview and renders it as HTML; posts from video sections
   * are handed off to the navigator instead.
   */
  private class SimpleHtmlArticleWidget extends BaseArticleWidget {
    public SimpleHtmlArticleWidget(DotsActivity activity, String appId) {
      super(activity, "", new PagedWidgetList.LayoutContext(), appId);
      // Loading starts in the constructor. The Runnable only hides the loading view and is passed
      // on to onArticleAvailable.
      loadDelayedContents(new Runnable() {
        @Override
        public void run() {
          loading.setVisibility(INVISIBLE);
        }
      });
    }

    @Override
    public void loadDelayedContents(final Runnable loadedAction) {
      DotsDepend.dotsClient().asyncGetPost(postId, true /** preview_post * */, asyncHelper,
          new DotsCallback<DotsShared.PostResult>() {
            @Override
            public void onSuccess(final DotsShared.PostResult result) {
              final DotsShared.Application app = result.getPreviewContext().getApplication();
              appName = app.getName();
              final DotsShared.Section section = result.getPreviewContext().getSection();
              final DotsShared.Post post = result.getPost();
              final DotsShared.Form form = result.getPreviewContext().getSectionForm();
              // Video posts are never rendered here and loadedAction is not passed on; the host is
              // expected to close the preview in videoShown.
              if (section.getType() == DotsShared.Section.SectionType.VIDEOS) {
                // Video sections are shown through the navigator.
                DotsDepend.navigator().showPostAsVideo(activity, post);
                eventHandler.videoShown();
              } else {
                // Rendering is posted through asyncHelper, as is the error display below, instead
                // of running inside the callback.
                asyncHelper.post(new Runnable() {
                  @Override
                  public void run() {
                    onArticleAvailable(app, section, result, form, loadedAction);
                  }
                });
              }
            }

            @Override
            public void onException(final Throwable t) {
              asyncHelper.post(new Runnable() {
                @Override
                public void run() {
                  onError(activity.getString(getErrorText(t)));
                }
              });
            }

            // Maps failures to messages: forbidden gives not found, offline gives offline, an HTTP
            // 404 gives not found, and anything else is logged and gives failed. For example, an
            // HttpSyncException with a null status or 500 falls through to failed.
            private int getErrorText(Throwable t) {
              int errorText;
              if (t instanceof ForbiddenSyncException) {
                errorText = R.string.article_not_found;
              } else if (t instanceof OfflineSyncException) {
                errorText = R.string.article_offline;
              } else {
                if (t instanceof HttpSyncException) {
                  HttpSyncException se = (HttpSyncException) t;
                  Integer responseStatus = se.getResponseStatus();
                  // Objects.equal is null-safe, so a missing response status compares as not equal
                  // instead of failing on unboxing.
                  if (Objects.equal(responseStatus, HttpStatus.SC_NOT_FOUND)) {
                    return R.string.article_not_found;
                  }
                }
                LOG.w(t, "Unexpected article preview response");
                errorText = R.string.article_failed;
              }
              return errorText;
            }
          });
    }

    @Override
    protected void populateJsonStore() {
      // The preview context's ad, role and section-header entries are put in before the base class
      // fills the rest of the store.
      DotsShared.PostPreviewContext previewContext = getPostResult().getPreviewContext();
      DotsShared.Application app = previewContext.getApplication();
      DotsShared.Section section = previewContext.getSection();
      DotsShared.PostSummary postSummary = getPostResult().getPost().getSummary();
      DotsShared.RoleList userRoles = previewContext.getUserRoles();
      if (app != null) {
        putIntoJsonStore("adBlockData", getAdBlockData(app, section, postSummary));
      }
      if (userRoles != null) {
        putIntoJsonStore("userRoles", getRolesBlockData(userRoles));
      }
      putIntoJsonStore("sectionHeaderTemplate", previewContext.getSectionHeaderTemplate());
      super.populateJsonStore();
    }

    @Override
    protected void setTemplateProperties() {
      DotsShared.PostPreviewContext previewContext = getPostResult().getPreviewContext();
      // Template names come from the preview context's name strings, not from the Application
      // message used to set appName.
      String appName = previewContext.getAppName();
      String sectionName = previewContext.getSectionName();
      String sectionId = getPostResult().getPost().getSectionId();
      setTemplateProperties(appName, sectionId, sectionName);
      super.setTemplateProperties();
    }
  }

  public void subscribeToEdition(final DotsActivity activity, final SyncUtil syncUtil) {
    Toast.makeText(activity, activity.getString(R.string.subscribing_to_edition),
        Toast.LENGTH_SHORT).show();
    // Both ids are derived from the post id, so no network lookup is needed before subscribing.
    final String appFamilyId = ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APP_FAMILY);
    final String appId = ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APPLICATION);
    // A Handler made on the calling thread is passed to both execute and the ContentObserver, so
    // onChange is delivered on that thread's looper.
    final Handler handler = new Handler();
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        // The subscription is written before the full sync is requested, and the observer is
        // registered only after both, in onPostExecute.
        SubscriptionUtil.addSubscription(activity, appFamilyId, false);
        syncUtil.requestFullSync(false, activity.makeDefaultResultReceiver());
      }

      @Override
      protected void onPostExecute() {
        // notifyForDescendants is true, so changes to URIs under this application's URI also
        // trigger onChange.
        resolver.registerContentObserver(DatabaseConstants.Editions.getApplicationUri(appId), true,
            new ContentObserver(handler) {
              @Override
              public void onChange(boolean selfChange) {
                DotsShared.ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
                // A change can arrive before the design is cached. In that case the observer stays
                // registered and checks again on the next change, then unregisters after the first
                // success so the toast and the callback happen once.
                if (appDesign != null) {
                  Toast.makeText(activity,
                      activity.getString(R.string.subscription_added, appName), Toast.LENGTH_SHORT)
                      .show();
                  eventHandler.subscriptionCompleted();
                  resolver.unregisterContentObserver(this);
                }
              }
            });
      }
    }.execute(null, handler);
  }

  /**
   * Callbacks from the widget to its host: page changes, a video hand-off that replaces the
   * preview, and a completed subscription.
   */
  public interface EventHandler {
    void updatePageNumber(String postId, int pageNum, int pageCount, boolean isPageCountFinal);

    void videoShown();

    void subscriptionCompleted();
  }
}
