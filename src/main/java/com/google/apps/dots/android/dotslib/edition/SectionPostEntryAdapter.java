/*
 * Serves the posts of one section as paged entries, with one loading placeholder at position 0
 * while isDataPending is true. While the placeholder is present, every post index is shifted by
 * one. The Section comes from a supplier, and refreshSection swaps it in and rebuilds the query
 * only when its updated time changes; checkForUpdate repeats that check. notifyDataSetChanged
 * clears the pending flag and notifyDataSetInvalidated sets it, so the count and index mapping
 * flip with each notification. Each row becomes an ArticleWidget or a NativeBodyDotsWidget. Rows
 * lacking a summary, design or section are filled from the cached post result.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.SoftAsserts;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.apps.dots.android.dotslib.widget.ArticleWidget;
import com.google.apps.dots.android.dotslib.widget.LoadingViewBuilder;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList.LayoutContext;
import com.google.apps.dots.android.dotslib.widget.TemplateHeaderWidget;
import com.google.apps.dots.android.dotslib.widget.magazines.NativeBodyDotsWidget;
import com.google.apps.dots.android.dotslib.widget.magazines.NativeBodyUtil;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.DisplayTemplate.TemplateType;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.PostPreviewContext;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.SectionType;

public class SectionPostEntryAdapter extends BasePostSummaryAdapter implements EntryAdapter {
  /**
   * Entry ID reported for the loading placeholder, so it never collides with a post ID.
   */
  private static final String DATA_PENDING = "dataPending";
  public static final String SECTION_TOC_PREFIX = "section_toc_";

  private final Supplier<Section> sectionSupplier;
  private Section section;
  /**
   * Starts true so the first page shows the loading view until the first change notification
   * arrives.
   */
  private boolean isDataPending = true;
  /**
   * Versions for positions without row values count down on each call, giving -1, -2, -3 and so
   * on, so a placeholder never reports the same version twice.
   */
  private int fakeVersion = -1;
  private boolean showPosts = true;
  private final boolean showOnlyGotoMenuPosts;

  public SectionPostEntryAdapter(Context appContext, Supplier<Section> sectionSupplier,
      boolean showOnlyGotoMenuPosts) {
    super(appContext);
    this.sectionSupplier = sectionSupplier;
    this.showOnlyGotoMenuPosts = showOnlyGotoMenuPosts;
    // The section must be set before auto-querying starts, because makeContentQuery builds its URI
    // and selection from it; if the supplier returns null here, section stays null and initQuery
    // is skipped.
    refreshSection();
    startAutoQuery();
  }

  private void refreshSection() {
    Section newSection = sectionSupplier.get();
    // A null from the supplier or an unchanged updated time keeps the old section and query.
    // Example: stored section updated at 100, supplier returns 100, nothing happens; it returns
    // 120, the section is replaced and initQuery runs.
    if (newSection != null
        && (section == null || newSection.getUpdated().getWhen() != section.getUpdated().getWhen())) {
      section = newSection;
      // Video sections hide their posts, so getCount then reports only the placeholder slot.
      showPosts = section.getType() != SectionType.VIDEOS;
      initQuery();
    }
  }

  /**
   * Returns the ID of the current section.
   */
  public String getSectionId() {
    return section == null ? null : section.getSectionId();
  }

  @Override
  protected String getAppIdForPostSummaryLoading() {
    return section == null ? null : section.getAppId();
  }

  @Override
  public boolean isDataPending() {
    return isDataPending;
  }

  @Override
  public int getCount() {
    int totalPosts = super.getCount();
    // Example: 5 loaded posts while pending gives 6, 5 once loaded, and 1 for a pending video
    // section.
    return (showPosts ? totalPosts : 0) + (isDataPending ? 1 : 0);
  }

  @Override
  public Object getItem(int position) {
    int adapterPosition = mapExternalIndexToAdapterIndex(position);
    // While pending, external position 0 maps to -1, so the placeholder has no item.
    return adapterPosition < 0 ? null : super.getContentValues(adapterPosition);
  }

  @Override
  public long getItemId(int position) {
    int adapterPosition = mapExternalIndexToAdapterIndex(position);
    // Long.MIN_VALUE stands as the placeholder's ID since it has no row.
    return adapterPosition < 0 ? Long.MIN_VALUE : super.getItemId(adapterPosition);
  }

  @Override
  public ExtendedContentValues getContentValues(int position) {
    int adapterPosition = mapExternalIndexToAdapterIndex(position);
    return adapterPosition < 0 ? null : super.getContentValues(adapterPosition);
  }

  @Override
  public PostSummary getPostSummary(int position) {
    int adapterPosition = mapExternalIndexToAdapterIndex(position);
    if (!isPositionValid(adapterPosition)) {
      return null;
    }
    ExtendedContentValues contentValues = super.getContentValues(adapterPosition);
    return (PostSummary) contentValues.get("_postSummary");
  }

  @Override
  public String getPostId(int position) {
    int adapterPosition = mapExternalIndexToAdapterIndex(position);
    if (!isPositionValid(adapterPosition)) {
      return null;
    }
    ExtendedContentValues contentValues = super.getContentValues(adapterPosition);
    return contentValues.getAsString(Columns.POST_ID_COLUMN.name);
  }

  @Override
  public View getEntryView(int position, Context context, Application app, LayoutContext layoutContext) {
    View view = null;
    boolean includeSectionHeader = false;
    ExtendedContentValues values = getContentValues(position);
    Section postSection = getSection(position);

    if (values != null) {
      view = createArticleView(values, context, layoutContext);
    } else if (isDataPending && position == 0) {
      view = createLoadingView(context);
    } else {
      Log.w("PostEntryAdapter", "BAD STATE - The adapter has a null view");
    }
    if (includeSectionHeader && view != null
        && postSection.getDisplayOptions().hasHeaderTemplate()) {
      Template headerTemplate = DotsDepend.util().getCorrectTemplate(
          postSection.getDisplayOptions().getHeaderTemplate());
      if (headerTemplate != null && !headerTemplate.getTemplateType().equals(TemplateType.NONE)
          && !Strings.isNullOrEmpty(headerTemplate.getTemplate())) {
        TemplateHeaderWidget headerWidget = new TemplateHeaderWidget(
            (DotsActivity) context, view, headerTemplate);
        if (app != null && postSection != null) {
          headerWidget.getHeader().setTemplateProperties(
              app.getName(), postSection.getSectionId(), postSection.getName());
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
    final String id;
    // While pending, position 0 gets the fixed placeholder ID, and every other position gets its
    // post ID through the shifted index.
    if (position == 0 && isDataPending) {
      id = DATA_PENDING;
    } else {
      id = getPostId(position);
    }
    return id;
  }

  @Override
  public int getEntryVersion(int position) {
    ExtendedContentValues values = getContentValues(position);
    int version;
    if (values != null) {
      // The version is the post's updated value, plus the translation's ordinal plus one when a
      // translation code is present. Example: updated 500 with a translation of ordinal 2 gives
      // 503, so a translated copy differs from the untranslated one.
      version = values.getAsInteger(Columns.POST_UPDATED_COLUMN.name);
      String translationCode = values.getAsString(Columns.TRANSLATION_CODE_COLUMN.name);
      if (!Strings.isNullOrEmpty(translationCode)) {
        version += Translation.fromLanguageCode(translationCode).ordinal() + 1;
      }
    } else {
      version = fakeVersion;
      fakeVersion--;
    }
    return version;
  }

  @Override
  public EntryType getEntryType(int position) {
    // Only the pending slot at position 0 is a placeholder; every other position is a section
    // entry.
    return position == 0 && isDataPending ? EntryType.PLACEHOLDER : EntryType.SECTION_ENTRY;
  }

  @Override
  public int getEntryCount(EntryType type) {
    switch (type) {
      // The placeholder is never counted, and a section with hidden posts reports zero entries.
      case SECTION_ENTRY: return showPosts ? super.getCount() : 0;
      default: return 0;
    }
  }

  @Override
  public int getEntryTypeAdjacentCount(int position) {
    return 1;
  }

  @Override
  protected ContentQuery makeContentQuery() {
    // URI, selection and sort order all come from the section last stored by refreshSection.
    Uri uri = DatabaseConstants.Posts.getUriForSection(section);
    SelectionBuilder selectionBuilder = DatabaseConstants.Posts.getSelectionForSection(section,
        showOnlyGotoMenuPosts);
    String sortOrder = DatabaseConstants.Posts.getSortOrderForSection(section);
    return new ContentQuery(uri, getDefaultProjection(), selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs(), sortOrder);
  }

  @Override
  public void notifyDataSetChanged() {
    // The flag changes before observers are notified, so they already see the new count and index
    // shift.
    isDataPending = false;
    super.notifyDataSetChanged();
  }

  @Override
  public void notifyDataSetInvalidated() {
    isDataPending = true;
    super.notifyDataSetInvalidated();
  }

  @Override
  public void checkForUpdate() {
    // Re-reads the section; the query is rebuilt only if its updated time changed.
    refreshSection();
  }

  @Override
  public boolean hasPages(int position) {
    return false;
  }

  private View createArticleView(ExtendedContentValues values, Context context,
      LayoutContext layoutContext) {
    String postId = values.getAsString(Columns.POST_ID_COLUMN.name);
    PostSummary postSummary = (PostSummary) values.get("_postSummary");
    Section section = (Section) values.get("_section");
    ApplicationDesign appDesign = (ApplicationDesign) values.get("_appDesign");
    PostResult postResult = (PostResult) values.get("_postResult");
    // A missing summary yields the empty-section layout in place of an article.
    SoftAsserts.assertNotNull(postSummary, getClass(), "Post not found: postId=%s", postId);
    if (postSummary == null) {
      return createEmptyPlaceholderView(context);
    }
    // The native body widget is used only when the summary carries a native body of a supported
    // version; otherwise ArticleWidget gets the row's post result, which may be absent.
    return postSummary.hasNativeBodySummary() && NativeBodyUtil.isSupportedVersion(
        postSummary.getNativeBodySummary().getNativeBodyVersion())
            ? new NativeBodyDotsWidget((DotsActivity) context, section, appDesign, postSummary)
            : new ArticleWidget(appDesign, section, postSummary, postResult, (DotsActivity) context,
              layoutContext);
  }

  private View createLoadingView(Context context) {
    View view = new LoadingViewBuilder(context).build();
    // A null color leaves the loading view's built-in background.
    Integer backgroundColor = DotsDepend.colorHelper().getSectionBackgroundColor(section);
    if (backgroundColor != null) {
      view.setBackgroundColor(backgroundColor);
    }
    return view;
  }

  private View createEmptyPlaceholderView(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    return inflater.inflate(R.layout.empty_section, null);
  }

  private int mapExternalIndexToAdapterIndex(int externalIndex) {
    // Example: while pending, external position 3 maps to adapter row 2; once loaded, positions
    // map one to one.
    return externalIndex - (isDataPending ? 1 : 0);
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues contentValues) {
    // Fallback happens when any one of the three values is missing. In that case all four keys are
    // overwritten from the post result cached under "SavedPostEditionApp", including values that
    // were already present.
    super.onLoadContentValues(contentValues);

    // When the summary, design or section is missing, fill them in from the cached post result.
    if (contentValues.get("_postSummary") == null
        || contentValues.get("_appDesign") == null
        || contentValues.get("_section") == null) {
      String postId = contentValues.getAsString(Columns.POST_ID_COLUMN.name);
      PostResult postResult = DotsDepend.postResultCache().get(postId, "SavedPostEditionApp");

      // With no cached result the row keeps its gaps, and createArticleView later shows the empty
      // placeholder when the summary is still missing.
      if (postResult != null) {
        PostSummary postSummary = postResult.getPost().getSummary();
        PostPreviewContext previewContext = postResult.getPreviewContext();
        Section section = previewContext.getSection();
        Application app = previewContext.getApplication();
        Form form = previewContext.getSectionForm();

        // buildPartial skips the protobuf check for required fields, so a design built only from
        // the preview context is accepted as is.
        ApplicationDesign appDesign = ApplicationDesign.newBuilder()
            .setApplication(app)
            .addSection(section)
            .addForm(form)
            .buildPartial();

        contentValues.put("_appDesign", appDesign);
        contentValues.put("_section", section);
        contentValues.put("_postResult", postResult);
        contentValues.put("_postSummary", postSummary);
      }
    }
  }
}
