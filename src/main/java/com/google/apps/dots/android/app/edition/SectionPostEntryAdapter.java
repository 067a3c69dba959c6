/*
 * Feeds one section's posts to a paged view, with an extra loading placeholder at position 0 while
 * data is pending. External positions are shifted down by one while isDataPending is true, so
 * every per-position accessor maps its index before calling the base adapter. notifyDataSetChanged
 * clears the pending flag and notifyDataSetInvalidated sets it again, and the count and index
 * mapping change with it. The section comes from a supplier. refreshSection replaces it, and calls
 * initQuery again, only when its updated timestamp changes. Each row is filled from the post
 * result cache when its summary, section or app design is missing.
 */
package com.google.apps.dots.android.app.edition;

import static com.google.apps.dots.android.app.provider.DatabaseConstants.Posts.getSelectionForSection;
import static com.google.apps.dots.android.app.provider.DatabaseConstants.Posts.getSortOrderForSection;
import static com.google.apps.dots.android.app.provider.DatabaseConstants.Posts.getUriForSection;
import static com.google.apps.dots.android.app.provider.database.Columns.POST_ID_COLUMN;
import static com.google.apps.dots.android.app.provider.database.Columns.POST_UPDATED_COLUMN;
import static com.google.apps.dots.android.app.provider.database.Columns.TRANSLATION_CODE_COLUMN;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.content.ExtendedContentValues;
import com.google.apps.dots.android.app.content.PostResultCache;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ColorHelper;
import com.google.apps.dots.android.app.util.SoftAsserts;
import com.google.apps.dots.android.app.util.Translation;
import com.google.apps.dots.android.app.widget.ArticleWidget;
import com.google.apps.dots.android.app.widget.LoadingViewBuilder;
import com.google.apps.dots.android.app.widget.PagedWidgetList.LayoutContext;
import com.google.apps.dots.android.app.widget.TemplateHeaderWidget;
import com.google.apps.dots.android.app.widget.magazines.NativeBodyDotsWidget;
import com.google.apps.dots.android.app.widget.magazines.NativeBodyUtil;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DisplayTemplate;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.PostPreviewContext;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.SectionType;

/**
 * Adapter backed by PostSummaryCache to feed the paged view with PostSummary/PostResult pairs for a
 * specific Section.
 */
public class SectionPostEntryAdapter extends BasePostSummaryAdapter implements EntryAdapter {

  private static final String DATA_PENDING = "dataPending";
  protected static final String POST_RESULT_KEY = "_postResult";
  public static final String SECTION_TOC_PREFIX = "section_toc_";

  /**
   * Starts true, so position 0 is the placeholder until the first notifyDataSetChanged.
   */
  private boolean isDataPending = true;
  private final boolean showOnlyGotoMenuPosts;

  // Used to assign fake version numbers to null post summaries
  private int fakeVersion = -1;

  private void dotsDepend() {
    util = DotsDepend.getInstance(AndroidUtil.class);
    color = DotsDepend.getInstance(ColorHelper.class);
  }

  private AndroidUtil util;
  private ColorHelper color;

  private Section section;

  // Posts aren't shown for video sections.
  private boolean showPosts = true;
  private final Supplier<Section> sectionSupplier;

  public SectionPostEntryAdapter(Context appContext, Supplier<Section> sectionSupplier,
      boolean showOnlyGotoMenuPosts) {
    super(appContext);
    // Runs before anything else, so util and color are set before any view is built.
    dotsDepend();
    this.sectionSupplier = sectionSupplier;
    this.showOnlyGotoMenuPosts = showOnlyGotoMenuPosts;
    // Sets section before startAutoQuery. If the supplier returns null here, section stays null
    // and initQuery is not called.
    refreshSection();
    startAutoQuery();
  }

  private void refreshSection() {
    Section newSection = sectionSupplier.get();
    // A null from the supplier keeps the previous section. A section with the same updated time is
    // treated as unchanged, so the query is not rebuilt.
    if (newSection != null &&
        (section == null || newSection.getUpdated().getWhen() != section.getUpdated().getWhen())) {
      // section is assigned before initQuery because makeContentQuery reads it.
      this.section = newSection;
      showPosts = section.getType() != SectionType.VIDEOS;
      initQuery();
    }
  }

  public String getSectionId() {
    return section == null ? null : section.getSectionId();
  }

  @Override
  public boolean isDataPending() {
    return isDataPending;
  }

  @Override
  public int getCount() {
    int posts = super.getCount();
    // Example: with 5 posts and data pending this returns 6. A video section with data pending
    // returns 1, only the placeholder.
    return (showPosts ? posts : 0) + (isDataPending ? 1 : 0);
  }

  @Override
  public Object getItem(int position) {
    position = mapExternalIndexToAdapterIndex(position);
    // While pending, external 0 maps to -1 and returns null. External 3 maps to adapter row 2.
    return (position < 0) ? null : super.getContentValues(position);
  }

  @Override
  public long getItemId(int position) {
    position = mapExternalIndexToAdapterIndex(position);
    // Long.MIN_VALUE stands for the placeholder row, which has no adapter row.
    return (position < 0) ? Long.MIN_VALUE : super.getItemId(position);
  }

  @Override
  public ExtendedContentValues getContentValues(int position) {
    position = mapExternalIndexToAdapterIndex(position);
    return (position < 0) ? null : super.getContentValues(position);
  }

  @Override
  public PostSummary getPostSummary(int position) {
    position = mapExternalIndexToAdapterIndex(position);
    // Uses isPositionValid rather than a sign check, so an index past the end also yields null.
    return
        !isPositionValid(position) ? null :
        (PostSummary) super.getContentValues(position).get("_postSummary");
  }

  @Override
  public String getPostId(int position) {
    position = mapExternalIndexToAdapterIndex(position);
    return
        !isPositionValid(position) ? null :
        super.getContentValues(position).getAsString(POST_ID_COLUMN.name);
  }

  @Override
  public View getEntryView(int position, Context context, Application app,
      LayoutContext layoutContext) {
    View view = null;
    boolean includeSectionHeader = false;

    // getContentValues already shifts the position, so the raw position is passed here.
    ExtendedContentValues values = getContentValues(position);
    Section postSection = getSection(position);
    // Real rows take priority. The loading view is used only for the placeholder slot, and any
    // other null row returns a null view after the warning.
    if (values != null) {
      view = createArticleView(values, context, layoutContext);
    } else if (isDataPending && position == 0) {
      view = createLoadingView(context);
    } else {
      Log.w("PostEntryAdapter", "BAD STATE - The adapter has a null view");
    }

    if (includeSectionHeader && view != null && postSection.getDisplayOptions()
        .hasHeaderTemplate()) {
      DisplayTemplate.Template headerTemplate =
          util.getCorrectTemplate(postSection.getDisplayOptions().getHeaderTemplate());
      if (headerTemplate != null && headerTemplate.getTemplateType() !=
          DisplayTemplate.TemplateType.NONE && !Strings.isNullOrEmpty(headerTemplate.getTemplate())) {
        TemplateHeaderWidget headerWidget = new TemplateHeaderWidget((DotsActivity) context, view,
            headerTemplate);
        // Set header template properties
        if (app != null && postSection != null) {
          headerWidget.getHeader()
              .setTemplateProperties(app.getName(), postSection.getSectionId(), postSection.getName());
        }
        view = headerWidget;
      }
    }

    return view;
  }
  
  public Section getSection() {
    return section;
  }

  @Override
  public String getEntryId(int position) {
    // The placeholder has a fixed id, so it can be matched across calls while loading continues.
    if (position == 0 && isDataPending) {
      return DATA_PENDING;
    }
    return getPostId(position);
  }

  @Override
  public int getEntryVersion(int position) {
    ExtendedContentValues values = getContentValues(position);
    if (values != null) {
      // The version is the post's updated value, raised by the translation's ordinal plus one. For
      // example, updated 100 with a language whose ordinal is 2 gives 103, so switching
      // translation changes the version.
      int version = values.getAsInteger(POST_UPDATED_COLUMN.name);
      String translationCode = values.getAsString(TRANSLATION_CODE_COLUMN.name);
      if (!Strings.isNullOrEmpty(translationCode)) {
        version += Translation.fromLanguageCode(translationCode).ordinal() + 1;
      }
      return version;
    }
    // Return a new negative number on each call.
    return fakeVersion--;
  }

  @Override
  public EntryType getEntryType(int position) {
    return (position == 0 && isDataPending) ? EntryType.PLACEHOLDER : EntryType.SECTION_ENTRY;
  }

  @Override
  public int getEntryCount(EntryType type) {
    // Counts only real post rows. The placeholder is never included, and a video section reports
    // zero.
    return type == EntryType.SECTION_ENTRY ? (showPosts ? super.getCount() : 0) : 0;
  }

  @Override
  public int getEntryTypeAdjacentCount(int position) {
    return 1;
  }

  @Override
  protected ContentQuery makeContentQuery() {
    Uri uri = getUriForSection(section);
    SelectionBuilder sBuilder = getSelectionForSection(section, showOnlyGotoMenuPosts);
    String sortOrder = getSortOrderForSection(section);
    return new ContentQuery(uri, getDefaultProjection(), sBuilder.getSelection(),
        sBuilder.getSelectionArgs(), sortOrder);
  }

  @Override
  public void notifyDataSetChanged() {
    // The base count is read while the pending flag is still set, then the flag is cleared before
    // observers are notified. Observers therefore see positions without the placeholder shift.
    super.getCount();
    isDataPending = false;
    super.notifyDataSetChanged();
  }

  @Override
  public void notifyDataSetInvalidated() {
    // Setting the flag first means observers see the placeholder at position 0 and every post
    // shifted by one.
    isDataPending = true;
    super.notifyDataSetInvalidated();
  }

  @Override
  public void checkForUpdate() {
    // Only the section is re-checked here. The query is rebuilt only if the section's updated time
    // has moved.
    refreshSection();
  }

  @Override
  public boolean hasPages(int position) {
    return false;
  }

  private View createArticleView(ExtendedContentValues values, Context context,
      LayoutContext layoutContext) {
    String postId = values.getAsString(POST_ID_COLUMN.name);
    PostSummary summary = (PostSummary) values.get("_postSummary");
    Section section = (Section) values.get("_section");
    ApplicationDesign appDesign = (ApplicationDesign) values.get("_appDesign");
    PostResult result = (PostResult) values.get(POST_RESULT_KEY);
    // Picks the view by content. A missing summary gives the empty-section layout. A native body
    // summary with a supported version gives NativeBodyDotsWidget, and anything else gives
    // ArticleWidget. Both widgets require context to be a DotsActivity.
    SoftAsserts.assertNotNull(summary, getClass(), "Post not found: postId=%s", postId);
    return summary == null? createEmptyPlaceholderView(context) :
        summary.hasNativeBodySummary()
            && NativeBodyUtil.isSupportedVersion(summary.getNativeBodySummary().getNativeBodyVersion()) ?
        new NativeBodyDotsWidget((DotsActivity) context, section, appDesign, summary) :
        new ArticleWidget(appDesign, section, summary, result, (DotsActivity) context,
            layoutContext);
  }

  private View createLoadingView(Context context) {
    View loadingView = new LoadingViewBuilder(context).build();
    // Apply the section background color, if there is one.
    Integer backgroundColor = color.getSectionBackgroundColor(section);
    if (backgroundColor != null) {
      loadingView.setBackgroundColor(backgroundColor);
    }
    return loadingView;
  }

  private View createEmptyPlaceholderView(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    return inflater.inflate(R.layout.empty_section, null);
  }

  private int mapExternalIndexToAdapterIndex(int position) {
    // Subtracts one only while the placeholder occupies position 0, so external 0 becomes -1 at
    // that time.
    return position - (isDataPending ? 1 : 0);
  }

  @Override
  protected String getAppIdForPostSummaryLoading() {
    return section == null ? null : section.getAppId();
  }

  // Fill in the post summary, post result, section and app design from the post result cache
  // when any of them is missing.
  @Override
  protected void onLoadContentValues(ExtendedContentValues contentValues) {
    super.onLoadContentValues(contentValues);

    // Returns early only when all three values are present. If any one is missing, all four values
    // are replaced from the post result cache.
    if (contentValues.get("_postSummary") != null && contentValues.get("_appDesign") != null &&
        contentValues.get("_section") != null) {
      return;
    }

    String postId = contentValues.getAsString(POST_ID_COLUMN.name);
    PostResult postResult = PostResultCache.getSingleton().get(postId,
        "SavedPostEditionApp");
    // On a cache miss the values are left as the base adapter set them, and createArticleView then
    // shows the empty placeholder if there is no summary.
    if (postResult != null) {
      PostSummary summary = postResult.getPost().getSummary();
      PostPreviewContext context = postResult.getPreviewContext();
      Section section = context.getSection();
      Application app = context.getApplication();
      Form form = context.getSectionForm();
      // Builds an application design that holds only the application, section and form from the
      // preview context. buildPartial skips the check for required fields.
      ApplicationDesign appDesign =
          ApplicationDesign.newBuilder().setApplication(app).addSection(section).addForm(form)
              .buildPartial();
      contentValues.put("_appDesign", appDesign);
      contentValues.put("_section", section);
      contentValues.put(POST_RESULT_KEY, postResult);
      contentValues.put("_postSummary", summary);
    }
  }
}
