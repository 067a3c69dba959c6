/*
 * Shows one post in full view, rendered from a template, inside its parent section. The
 * constructor stores the app design, section and post protos and applies the section's background
 * colour. loadDelayedContents is called once and resolves the PostResult, either the one passed in
 * or one fetched from the post result cache. It then picks the form for that result and hands both
 * to onArticleAvailable. populateJsonStore and setTemplateProperties supply the app, section, ad
 * and role data the template uses, and destroy drops every proto reference once.
 */
package com.google.apps.dots.android.dotslib.widget;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * Template driven implementation of post's full view option.
 */
public class ArticleWidget extends BaseArticleWidget implements BackgroundColorSupport {
  private static final Logd LOGD = Logd.get(ArticleWidget.class);

  private DotsShared.Section parentSection;
  private DotsShared.ApplicationDesign appDesign;
  private DotsShared.Application app;
  private DotsShared.PostSummary postSummary;
  private DotsShared.PostResult postResult;

  public ArticleWidget(DotsShared.ApplicationDesign appDesign, DotsShared.Section parentSection,
      DotsShared.PostSummary postSummary, DotsShared.PostResult optPostResult, DotsActivity activity,
      PagedWidgetList.LayoutContext layoutContext) {
    // The super call reads the title and app id, so postSummary and appDesign must be non-null
    // here even though optPostResult may be null.
    super(activity, postSummary.getTitle(), layoutContext, appDesign.getApplication().getAppId());
    applyFontSizePreference = true;
    this.parentSection = parentSection;
    this.appDesign = appDesign;
    this.app = appDesign.getApplication();
    this.postSummary = postSummary;
    this.postResult = optPostResult;

    // This runs after parentSection is assigned, because getBackgroundColor reads it. A null
    // colour means the section defines none, and the default background is kept.
    Integer bgColor = getBackgroundColor();
    if (bgColor != null) {
      setBackgroundColor(bgColor);
    }
  }

  @Override
  public Integer getBackgroundColor() {
    return colorHelper.getSectionBackgroundColor(parentSection);
  }

  @Override
  public void loadDelayedContents(final Runnable loadedAction) {
    // A second call throws IllegalStateException, because the state has already moved to LOADING
    // or beyond.
    Preconditions.checkState(delayedLoadState == DelayedContentWidget.DelayedLoadState.NOT_LOADED);
    delayedLoadState = DelayedContentWidget.DelayedLoadState.LOADING;
    if (postSummary != null && !Strings.isNullOrEmpty(postSummary.getPostId())) {
      final String postId = postSummary.getPostId();

      AsyncHelperCallback<DotsShared.PostResult> callback =
          new AsyncHelperCallback<DotsShared.PostResult>(asyncHelper) {
        @Override
        public void onResultPosted(DotsShared.PostResult result) {
          // A missing result is only logged in the magazines build; in other builds the user is
          // also sent to the home screen.
          if (result == null) {
            LOGD.w("Unable to load postResult for postId: %s", postId);
            if (!DotsDepend.isMagazines()) {
              DotsDepend.navigator().showHome(activity);
            }
          } else {
            // The form used to render the article is chosen from the app design for this
            // particular result.
            DotsShared.Form form = ApplicationDesignUtil.getFormForPostResult(appDesign, result);
            onArticleAvailable(app, parentSection, result, form, loadedAction);
          }
        }
      };
      // A result passed to the constructor skips the cache and runs the callback at once on the
      // calling thread. Otherwise the cache delivers the result later through asyncHelper.
      if (postResult == null) {
        DotsDepend.postResultCache().get(postId, postSummary.getAppId(), asyncHelper, callback);
      } else {
        callback.onResultPosted(postResult);
      }
    }
  }

  @Override
  protected void populateJsonStore() {
    putIntoJsonStore("adBlockData", getAdBlockData(app, parentSection, postSummary));
    // The section's header template string is stored for the article template, read through its
    // display options.
    putIntoJsonStore("sectionHeaderTemplate", parentSection.getDisplayOptions().getHeaderTemplate()
        .getMainTemplate().getTemplate());
    putIntoJsonStore("userRoles", getRolesBlockData(appDesign.getUserRoles()));

    // The widget's own keys are added first, and the base class then adds its entries to the same
    // store.
    super.populateJsonStore();
  }

  @Override
  protected void setTemplateProperties() {
    // A post can belong to a section other than the one it is shown in. In that case the section
    // is looked up in the app design cache by app id and section id.
    String postSectionId = getPostResult().getPost().getSectionId();
    DotsShared.Section postSection;
    if (postSectionId.equals(parentSection.getSectionId())) {
      postSection = parentSection;
    } else {
      postSection = DotsDepend.appDesignCache().getSection(app.getAppId(), postSectionId);
    }
    // If the section cannot be found, an empty name and a null section id are passed on, so the
    // template gets no section link.
    String sectionName = (postSection != null) ? postSection.getName() : "";
    setTemplateProperties(app.getName(), (postSection != null) ? postSectionId : null, sectionName);
    super.setTemplateProperties();
  }

  @Override
  public void destroy() {
    // Only the first call clears the fields and calls super.destroy; while isDestroyed is true,
    // later calls do nothing.
    if (!isDestroyed.get()) {
      postSummary = null;
      appDesign = null;
      app = null;
      parentSection = null;
      postResult = null;
      super.destroy();
    }
  }
}
