/*
 * Turns an EditionTreeAdapter into an expandable list of sections, each showing a capped number of
 * posts followed by a "more" row when the tree holds more children. When the tree's first group is
 * a table of contents, each group position here is shifted by one before reaching the tree, and
 * SECTION_TOC children are stepped over inside each group. postsPerSectionCap keeps the per-group
 * cap: it is rebuilt when the group count changes, lowered when a group changes, and doubled when
 * a "more" row is tapped. open and close register and unregister the tree observer, which turns
 * tree changes into list notifications. showGroupItem and showChildItem turn taps into navigation
 * and analytics.
 */
package com.google.apps.dots.android.dotslib.activity.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.edition.EditionTreeAdapter;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter;
import com.google.apps.dots.android.dotslib.edition.TreeAdapter;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.util.SoftAsserts;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * This uses the groups as section headers and lists of adjacent posts/images as children.
 * 
 */
public class GotoAdapter extends BaseExpandableListAdapter {
  /**
   * Child view types reported by getChildType, letting the list recycle post rows and "more" rows
   * separately.
   */
  private static final int CHILD_TYPE_POST = 0;
  private static final int CHILD_TYPE_MORE = 1;

  private final EditionTreeAdapter treeAdapter;
  private final TreeAdapter.TreeDataSetObserver treeDataSetObserver;

  /**
   * Indexed by this adapter's group position (TOC already excluded), one entry per group counted
   * at the last refresh.
   */
  private int[] postsPerSectionCap; // Max posts per group we'll show.

  private final PostSummaryView.Builder postViewBuilder;
  private final String appId;
  private final DotsShared.Item.Value.AltFormat.PostFormat currentPostFormat;
  /**
   * Makes repeated open or close calls register or unregister the observer only once.
   */
  private boolean observerRegistered = false;

  public GotoAdapter(EditionTreeAdapter treeAdapter, String appId,
      DotsShared.Item.Value.AltFormat.PostFormat currentPostFormat) {
    this.treeAdapter = treeAdapter;
    this.appId = appId;
    this.currentPostFormat = currentPostFormat;
    this.postViewBuilder = PostSummaryView.newBuilder()
        .setShowDateAndAuthor(true);
    // Saved post editions show the edition in place of the author in post summaries.
    if (SavedPostCache.isSavedPostEdition(appId)) {
      postViewBuilder.setReplaceAuthorWithEdition(true);
    }

    // Only receives tree events between open and close.
    treeDataSetObserver = new TreeAdapter.TreeDataSetObserver() {
      @Override
      public void onGroupChanged(int groupPosition) {
        recalculatePostsForGroupIndex(groupPosition);
        notifyDataSetChanged();
      }

      @Override
      public void onGroupCountChange() {
        // The group count changed, so the cap array is resized and every cap reset.
        refreshPostsPerSection();
        notifyDataSetChanged();
      }

      @Override
      public void onGroupInvalidated(int groupPosition) {
        recalculatePostsForGroupIndex(groupPosition);
        // Reports the data as invalid rather than merely changed.
        notifyDataSetInvalidated();
      }
    };
    refreshPostsPerSection();
  }

  /**
   * Takes a tree group position and subtracts the offset to index the cap array. With a TOC as
   * tree group 0 there is no cap entry for it, so nothing changes. A single-group list takes that
   * group's full SECTION_ENTRY count; otherwise the cap can only be lowered to the group's child
   * count, e.g. cap 4 with 2 children becomes 2, and a group with no children keeps its cap.
   */
  private void recalculatePostsForGroupIndex(int groupPosition) {
    // The TOC group has no cap to recalculate.
    if (groupPosition == 0 && getGroupPositionOffset() == 1) {
    } else if (groupPosition == 0 && postsPerSectionCap.length == 1) {
      postsPerSectionCap[0] =
          treeAdapter.getChildCount(getGroupPositionOffset(), EntryAdapter.EntryType.SECTION_ENTRY);
    } else {
      int index = groupPosition - getGroupPositionOffset();
      int childCount = treeAdapter.getChildCount(groupPosition);
      if (childCount > 0) {
        postsPerSectionCap[index] = Math.min(postsPerSectionCap[index], childCount);
      }
    }
  }

  private void refreshPostsPerSection() {
    // Sized by getGroupCount, which already leaves out the TOC group.
    postsPerSectionCap = new int[getGroupCount()];
    if (postsPerSectionCap.length == 1) {
      // Special case for a single group: show all of its posts
      postsPerSectionCap[0] =
          treeAdapter.getChildCount(getGroupPositionOffset(), EntryAdapter.EntryType.SECTION_ENTRY);
    } else {
      // Cap comes from the tree's group count including any TOC: 2 groups give 3 * (6 - 2) = 12, 5
      // groups give 3, and 6 or more give 2.
      int cap = (treeAdapter.getGroupCount() < 6) ? 3 * (6 - treeAdapter.getGroupCount()) : 2;
      // Outside magazines, any tree with more than one group caps each section at 2.
      if (!DotsDepend.isMagazines() && treeAdapter.getGroupCount() > 1) {
        cap = 2;
      }

      for (int index = 0; index < postsPerSectionCap.length; index++) {
        postsPerSectionCap[index] = cap;
      }
    }
  }

  /**
   * Call before the list is shown so tree changes reach it; close must be called to stop them.
   */
  public void open() {
    if (!observerRegistered) {
      treeAdapter.registerDataSetObserver(treeDataSetObserver);
      observerRegistered = true;
    }
  }

  public void close() {
    if (observerRegistered) {
      treeAdapter.unregisterDataSetObserver(treeDataSetObserver);
      observerRegistered = false;
    }
  }

  /**
   * Compute the treeAdapter's adjusted childPosition, skipping the SECTION_TOC.
   */
  private int getTreeChildPosition(int groupPosition, int childPosition) {
    // Adds the group's SECTION_TOC count, e.g. with one such entry list child 0 maps to tree child
    // 1.
    return treeAdapter.getChildCount(groupPosition, EntryAdapter.EntryType.SECTION_TOC) + childPosition;
  }

  /**
   * Returns 1 when the first group is the table of contents, which is skipped, otherwise 0.
   */
  private int getGroupPositionOffset() {
    // Looks at the first child of tree group 0; evaluated on each position conversion, so it
    // follows the tree's current contents.
    EntryAdapter.EntryType type = treeAdapter.getChildEntryType(0, 0);
    return (type == EntryAdapter.EntryType.TOC) ? 1 : 0;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    int treeGroupPosition = groupPosition + getGroupPositionOffset();
    return treeAdapter.getChildItem(treeGroupPosition,
        getTreeChildPosition(treeGroupPosition, childPosition));
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // A null child falls back to the empty string's hash; ids are content hashes of the child
    // items.
    return MoreObjects.firstNonNull(getChild(groupPosition, childPosition), "").hashCode();
  }

  @Override
  public int getChildTypeCount() {
    return 2;
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    // The slot just past the cap is the "more" row, e.g. with cap 3 children 0 to 2 are posts and
    // child 3 is "more".
    return (childPosition == postsPerSectionCap[groupPosition]) ?
        CHILD_TYPE_MORE : CHILD_TYPE_POST;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    Context context = parent.getContext();
    int treeGroupPosition = groupPosition + getGroupPositionOffset();

    DotsShared.Section section = getSectionByGroupPosition(groupPosition);
    boolean sectionIsImages = section != null && hasCorrespondingImageSection(section);
    View rt;

    // Render a "more" link if this is the last child.
    if (isMoreLink(groupPosition, childPosition)) {
      if (convertView != null) {
        rt = convertView;
      } else {
        rt = LayoutInflater.from(context).inflate(R.layout.more_from_section, null);
      }

      String sectionId = treeAdapter.getGroupId(treeGroupPosition);
      TextView textView = (TextView) rt.findViewById(R.id.more_from_section_text);
      textView.setText(String.format(context.getString(R.string.goto_more),
          treeAdapter.getGroupDisplayName(treeGroupPosition)));

      // Extra bottom padding for the more link of the last group.
      if (groupPosition == getGroupCount() - 1) {
        rt.setPadding(rt.getPaddingLeft(), rt.getPaddingTop(), rt.getPaddingRight(),
            context.getResources().getDimensionPixelSize(R.dimen.list_item_padding));
      }
    } else {
      // Render a post, either a new one or re-use passed convertView if possible.
      final PostSummaryView postView;
      if (convertView != null) {
        // Rebinds a recycled row through the builder instead of inflating a new one.
        postView = postViewBuilder.build(convertView);
      } else {
        postView = postViewBuilder.build(context, parent);
      }

      int realChildPosition = getTreeChildPosition(treeGroupPosition, childPosition);
      final DotsShared.PostSummary postSummary =
          treeAdapter.getChildEntryPostSummary(treeGroupPosition, realChildPosition);
      // Binds only when the tree has a summary at that position.
      if (postSummary != null) {
        postView.bindPostSummaryToView(postSummary);
      }

      rt = postView.getView();
    }
    return rt;
  }

  private boolean isMoreLink(int groupPosition, int childPosition) {
    int treeGroupPosition = groupPosition + getGroupPositionOffset();
    // With cap 2 and 5 tree children, child 2 is a "more" link; with exactly 2 children there is
    // none.
    boolean rt = childPosition == postsPerSectionCap[groupPosition] &&
        treeAdapter.getChildCount(treeGroupPosition) > postsPerSectionCap[groupPosition];
    return rt;
  }

  private DotsShared.Section getSectionByGroupPosition(int groupPosition) {
    String sectionId = treeAdapter.getGroupId(getGroupPositionOffset() + groupPosition);
    // Section metadata from the app design cache by app and section id; null when the group has no
    // id.
    return (sectionId == null) ? null : DotsDepend.appDesignCache().getSection(appId, sectionId);
  }

  private boolean hasCorrespondingTextSection(DotsShared.Section section) {
    return !Strings.isNullOrEmpty(section.getCorrespondingTextSectionId());
  }

  private boolean hasCorrespondingImageSection(DotsShared.Section section) {
    return !Strings.isNullOrEmpty(section.getCorrespondingImageSectionId());
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // A section that has a corresponding text section renders no children.
    DotsShared.Section section = getSectionByGroupPosition(groupPosition);
    if (section != null && hasCorrespondingTextSection(section)) {
      return 0;
    } else {
      int treeGroupPosition = groupPosition + getGroupPositionOffset();
      // Counts only SECTION_ENTRY children and allows one extra slot for the "more" row, e.g. 10
      // entries with cap 3 give 4 children, 2 entries give 2.
      int kids = treeAdapter.getChildCount(treeGroupPosition, EntryAdapter.EntryType.SECTION_ENTRY);
      return Math.min(kids, postsPerSectionCap[groupPosition] + 1);
    }
  }

  @Override
  public Object getGroup(int groupPosition) {
    // Offset to skip the TOC section, if there is one
    return treeAdapter.getGroupDisplayName(getGroupPositionOffset() + groupPosition);
  }

  @Override
  public int getGroupCount() {
    // Leaves out the TOC group when there is one.
    return treeAdapter.getGroupCount() - getGroupPositionOffset();
  }

  @Override
  public long getGroupId(int groupPosition) {
    String id = treeAdapter.getGroupId(getGroupPositionOffset() + groupPosition);
    // Long hash of the section id, or -1 when the group has no id.
    return (id == null) ? -1 : StringUtil.getLongHash(id);
  }

  @Override
  public int getGroupType(int groupPosition) {
    return 0;
  }

  @Override
  public int getGroupTypeCount() {
    return 1;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    Context context = parent.getContext();
    DotsShared.Section section = getSectionByGroupPosition(groupPosition);
    int treeGroupPosition = groupPosition + getGroupPositionOffset();
    // If this is the only section in GOTO, don't render a header
    boolean isSingleSection = getGroupCount() == 1
        || (getGroupCount() == 2 && section != null && hasCorrespondingImageSection(section));
    // A section with a text counterpart is the images section: it gets an empty header view and,
    // per getChildrenCount, no children.
    boolean isImagesSection = section != null && hasCorrespondingTextSection(section);
    View rt;

    if (isSingleSection || isImagesSection) {
      // If this is an "images" section, make group header invisible
      rt = new View(context);
    } else {
      // Reuses convertView only when its view id equals the section_name layout id; otherwise
      // inflates a header and sets its text size in pixels.
      if (convertView != null && convertView.getId() == R.layout.section_name) {
        rt = convertView;
      } else {
        rt = LayoutInflater.from(context).inflate(R.layout.section_name, parent, false);
        TextView title = ((TextView) rt.findViewById(R.id.section_name));
        final int textSize = context.getResources().getDimensionPixelSize(
            R.dimen.goto_section_text_size);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      }

      TextView headerText = (TextView) rt.findViewById(R.id.section_name);
      String groupDisplayName = treeAdapter.getGroupDisplayName(treeGroupPosition);
      // A null name is shown as empty; names are upper-cased.
      WidgetUtil.fastSetText(headerText, Strings.nullToEmpty(groupDisplayName).toUpperCase());

      // Compute section padding.
      rt.setPadding(context.getResources().getDimensionPixelSize(R.dimen.list_item_padding),
          (treeGroupPosition == 0)
          // Top padding for the first group.
          ? context.getResources().getDimensionPixelSize(R.dimen.list_item_padding)
          // Top padding for group separators.
          : context.getResources().getDimensionPixelSize(R.dimen.list_section_padding),
          context.getResources().getDimensionPixelSize(R.dimen.list_item_padding), 0);
    }
    return rt;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  public void showGroupItem(DotsActivity activity, int groupPosition) {
    String sectionId = treeAdapter.getGroupId(getGroupPositionOffset() + groupPosition);
    // Does nothing when the app id or section id is missing.
    if (appId != null && sectionId != null) {
      DotsDepend.navigator().showSection(activity, appId, sectionId);
    }
  }

  /**
   * Returns false when the tap only expanded a section through its "more" row, true otherwise,
   * even when no post was found.
   */
  public boolean showChildItem(DotsActivity activity, final int groupPosition, int childPosition) {
    if (isMoreLink(groupPosition, childPosition)) {
      // Doubling shows more posts on each tap, e.g. cap 2 becomes 4 and a new "more" row appears
      // if the tree holds more than 4 children.
      postsPerSectionCap[groupPosition] *= 2;
      notifyDataSetChanged();
      return false;
    } else {
      int treeGroupPosition = groupPosition + getGroupPositionOffset();
      final DotsShared.PostSummary postSummary = treeAdapter.getChildEntryPostSummary(treeGroupPosition,
          getTreeChildPosition(treeGroupPosition, childPosition));
      // A missing summary is reported as a soft assertion, then the tap is ignored.
      SoftAsserts.assertNotNull(postSummary, GotoAdapter.class,
          "No child entry post: groupPosition=%s, childPosition=%s", treeGroupPosition,
          childPosition);
      if (postSummary != null) {
        // Tracks the tap under the post's app family id with category "navigation" and action
        // "navgotomenu".
        DotsActivity.track(ObjectId.tryFindIdOfType(postSummary.getAppId(),
            DotsShared.ObjectIdProto.Type.APP_FAMILY),
            new AnalyticsEventBuilder.AnalyticsEventProvider() {
              @Override
              public DotsShared.AnalyticsEvent get() {
                return AnalyticsEventBuilder.getBasicAnalyticsEvent(postSummary)
                    .setCategory("navigation")
                    .setAction("navgotomenu").build();
              }
            });

        // Look for a replica access method for this post.
        if (currentPostFormat == DotsShared.Item.Value.AltFormat.PostFormat.REPLICA) {
          DotsShared.Item.Value.AltFormat altFormat =
              PostUtil.getReplicaAltFormat(appId, postSummary.getPostId());
          if (altFormat != null) {
            // Show the replica.
            PostUtil.showAltFormat(activity, altFormat, appId);
            return true;
          }
        }

        // Saved post editions open the post at its start within a fixed section id instead of
        // passing the summary.
        if (SavedPostCache.isSavedPostEdition(appId)) {
          DotsDepend.navigator().showPost(activity, 
              appId, "SavedPostEditionSection", 
              postSummary.getPostId(), PageLocation.fromFraction(0f), false, true, false, null);
        } else {
          // Other editions get standard treatment.
          DotsDepend.navigator().showPost(activity, postSummary);
        }
      }
    }
    return true;
  }
}
