/*
 * Looks up sections and forms inside an ApplicationDesign proto and builds the list of visible
 * sections in display order. The section and form lookups scan lists linearly by id and return
 * null on a null design, a null id or no match. getFormForPostResult falls back to a form carried
 * in the post's preview context when the design gives none for the post's section. The ordered
 * list follows the application's ordered id list first, appends the remaining sections and drops
 * hidden ones. A filtered variant removes text or image counterpart sections by post format, and
 * hasToc decides from the TOC template and splash type.
 */
package com.google.apps.dots.android.dotslib.util;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.newArrayListWithCapacity;
import static com.google.common.collect.Maps.newHashMapWithExpectedSize;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.DisplayTemplate.TemplateType;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.PostPreviewContext;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.TocSplashType;

import java.util.List;
import java.util.Map;

public class ApplicationDesignUtil {

  /**
   * Returns the first section whose id equals sectionId, or null when either argument is null or
   * nothing matches.
   */
  public static Section getSection(ApplicationDesign appDesign, String sectionId) {
    if (appDesign == null || sectionId == null) {
      return null;
    }
    for (Section sec : appDesign.getSectionList()) {
      if (sectionId.equals(sec.getSectionId())) {
        return sec;
      }
    }
    return null;
  }

  /**
   * For each section with a matching id, searches the design's forms for that section's form id. A
   * matching section whose form is not found falls through, so a later section with the same id
   * can still match; null is returned if none does.
   */
  public static Form getFormForSection(ApplicationDesign appDesign, String sectionId) {
    if (appDesign == null || sectionId == null) {
      return null;
    }
    for (Section sec : appDesign.getSectionList()) {
      if (sectionId.equals(sec.getSectionId())) {
        String formId = sec.getFormId();
        if (formId != null) {
          for (Form form : appDesign.getFormList()) {
            if (formId.equals(form.getFormId())) {
              return form;
            }
          }
        }
      }
    }
    return null;
  }

  public static Form getFormForPostResult(ApplicationDesign appDesign,
      PostResult postResult) {
    // postResult is dereferenced before any check, so it must not be null.
    String sectionId = postResult.getPost().getSectionId();
    Form sectionForm = ApplicationDesignUtil.getFormForSection(appDesign, sectionId);
    // The preview context's form is consulted only when the design yields no form, so a form found
    // in the design always takes precedence.
    if (sectionForm == null && postResult.hasPreviewContext()) {
      PostPreviewContext previewContext = postResult.getPreviewContext();
      if (previewContext.hasSectionForm()) {
        return previewContext.getSectionForm();
      }
    }
    return sectionForm;
  }

  public static List<Section> getOrderedSections(ApplicationDesign appDesign,
      final PostFormat textOrReplica) {
    return newArrayList(Iterables.filter(getOrderedSections(appDesign), new Predicate<Section>() {
      @Override
      public boolean apply(Section input) {
        // A section with a corresponding image section id is dropped only for TEXT, and one with
        // only a corresponding text section id is dropped only for REPLICA. Sections with neither
        // id, and both kinds for any other format or null, are kept. For example, with REPLICA a
        // section having just correspondingTextSectionId is removed.
        if (input.hasCorrespondingImageSectionId()) {
          return textOrReplica != PostFormat.TEXT;
        } else if (input.hasCorrespondingTextSectionId()) {
          return textOrReplica != PostFormat.REPLICA;
        }
        return true;
      }
    }));
  }

  public static List<Section> getOrderedSections(ApplicationDesign appDesign) {
    List<Section> result;
    // A null design gives an empty mutable list, not null.
    if (appDesign == null) {
      result = newArrayList();
    } else {
      Application app = appDesign.getApplication();
      // With no ordering, the design's own section order is kept.
      if (app.getOrderedSectionIdCount() == 0) {
        // No ordering on the app, use default ordering.
        result = newArrayList();
        for (Section s : appDesign.getSectionList()) {
          if (!s.getHidden()) {
            result.add(s);
          }
        }
      } else {
        // Keyed by section id, so when ids repeat, the later section replaces the earlier one.
        Map<String, Section> secs = newHashMapWithExpectedSize(appDesign.getSectionCount());
        for (Section s : appDesign.getSectionList()) {
          secs.put(s.getSectionId(), s);
        }
        result = newArrayListWithCapacity(app.getOrderedSectionIdCount());
        // Add in the sections according to the user-defined ordering. Sections that have
        // been removed will not be in the map so those will be ignored.
        for (String sectionId : app.getOrderedSectionIdList()) {
          // Removing rather than reading means an id listed twice adds its section once, and
          // leaves in the map only the sections that the ordering did not mention.
          Section s = secs.remove(sectionId);
          if (s != null && !s.getHidden()) {
            result.add(s);
          }
        }
        // Add any remaining sections at the end.
        for (Section s : secs.values()) {
          if (!s.getHidden()) {
            result.add(s);
          }
        }
      }
    }
    return result;
  }


  public static boolean hasToc(ApplicationDesign appDesign) {
    if (appDesign != null) {
      Application app = appDesign.getApplication();
      // True when the corrected TOC template is CUSTOM, or when it is DEFAULT and the splash type
      // is CUSTOM; a null design gives false.
      Template tocTemplate = DotsDepend.util()
          .getCorrectTemplate(app.getTocTemplate());
      if (tocTemplate.getTemplateType() == TemplateType.CUSTOM ||
          (tocTemplate.getTemplateType() == TemplateType.DEFAULT &&
          app.getTocSplashType() == TocSplashType.CUSTOM)) {
        return true;
      }
    }
    return false;
  }
}
