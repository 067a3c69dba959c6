/*
 * Static lookups over an ApplicationDesign proto: find a section by id, resolve a section's form
 * through its form id, and fall back to a post result's preview-context form when the design has
 * none. Sections are listed in the application's ordered id list first, then any remaining ones,
 * with hidden sections left out; the format overload narrows that list further. hasToc reads the
 * application's table-of-contents template and splash type. A null design or id yields null, an
 * empty list or false rather than an exception.
 */
package com.google.apps.dots.android.app.util;

import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.newArrayListWithCapacity;
import static com.google.common.collect.Maps.newHashMapWithExpectedSize;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.common.base.Predicate;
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

  public static Section getSection(ApplicationDesign applicationDesign, String sectionId) {
    if (applicationDesign == null || sectionId == null) {
      return null;
    }
    // Linear scan; if ids repeat, the first matching section wins.
    for (Section section : applicationDesign.getSectionList()) {
      if (sectionId.equals(section.getSectionId())) {
        return section;
      }
    }
    return null;
  }

  public static Form getFormForSection(ApplicationDesign applicationDesign, String sectionId) {
    if (applicationDesign == null || sectionId == null) {
      return null;
    }
    List<Section> sections = applicationDesign.getSectionList();
    for (Section section : sections) {
      // When the matched section's form id matches no form, the loop goes on, so a later section
      // with the same id can still supply the form.
      if (sectionId.equals(section.getSectionId())) {
        String formId = section.getFormId();
        if (formId != null) {
          List<Form> forms = applicationDesign.getFormList();
          for (Form form : forms) {
            if (formId.equals(form.getFormId())) {
              return form;
            }
          }
        }
      }
    }

    return null;
  }

  public static Form getFormForPostResult(ApplicationDesign applicationDesign,
      PostResult postResult) {
    // postResult must be non-null. The design's form wins; the preview context's form is used only
    // when the design has none for the post's section.
    String sectionId = postResult.getPost().getSectionId();
    Form form = getFormForSection(applicationDesign, sectionId);
    if (form == null && postResult.hasPreviewContext()) {
      PostPreviewContext previewContext = postResult.getPreviewContext();
      if (previewContext.hasSectionForm()) {
        form = previewContext.getSectionForm();
      }
    }
    return form;
  }

  /**
   * Returns the ordered sections that apply to the given post format. Sections that have a
   * corresponding image section are excluded for TEXT, sections that have a corresponding text
   * section are excluded for REPLICA; all other sections are included.
   */
  public static List<Section> getOrderedSections(ApplicationDesign design,
      final PostFormat textOrReplica) {
    // filter returns a lazy view, so newArrayList copies it into a list of its own. Example: a
    // section with a corresponding image id is dropped for TEXT but kept for REPLICA.
    return newArrayList(filter(getOrderedSections(design), new Predicate<Section>() {
      @Override
      public boolean apply(Section input) {
        // A section with both corresponding ids is judged only by the image check, because of the
        // else-if.
        if (input.hasCorrespondingImageSectionId()) {
          return textOrReplica != PostFormat.TEXT;
        } else if (input.hasCorrespondingTextSectionId()) {
          return textOrReplica != PostFormat.REPLICA;
        }
        return true;
      }
    }));
  }

  public static List<Section> getOrderedSections(ApplicationDesign applicationDesign) {
    if (applicationDesign == null) {
      return newArrayList();
    }

    Application application = applicationDesign.getApplication();
    if (application.getOrderedSectionIdCount() == 0) {
      // Unordered, return in unspecified order.
      List<Section> allSections = newArrayList();
      for (Section section : applicationDesign.getSectionList()) {
        if (!section.getHidden()) {
          allSections.add(section);
        }
      }
      return allSections;
    }

    // Ordered.

    // Build of map of all sections by ID.
    Map<String, Section> sectionMap = newHashMapWithExpectedSize(applicationDesign.getSectionCount());
    for (Section section : applicationDesign.getSectionList()) {
      sectionMap.put(section.getSectionId(), section);
    }

    // Build list of sections in the specified order, removing them from our map (so that we
    // may append any remaining sections, in arbitrary order, to the end).
    List<Section> allSections = newArrayListWithCapacity(application.getOrderedSectionIdCount());
    for (String sectionId : application.getOrderedSectionIdList()) {
      // Removing, rather than reading, keeps an id listed twice from being added twice and keeps
      // hidden sections out of the append loop below; ids with no section are skipped.
      Section section = sectionMap.remove(sectionId);
      if (section != null && !section.getHidden()) {
        allSections.add(section);
      }
    }
    // Append any sections not originally found in the ordered list of sections.
    for (Section section : sectionMap.values()) {
      if (!section.getHidden()) {
        allSections.add(section);
      }
    }
    return allSections;
  }

  public static boolean hasToc(ApplicationDesign applicationDesign) {
    Boolean hasToc = false;
    AndroidUtil util = DotsDepend.getInstance(AndroidUtil.class);
    if (applicationDesign != null) {
      Application application = applicationDesign.getApplication();
      // True for a CUSTOM template, or a DEFAULT one paired with a CUSTOM splash type; any other
      // template type gives false.
      Template tocTemplate = util.getCorrectTemplate(application.getTocTemplate());
      if (tocTemplate.getTemplateType() == TemplateType.CUSTOM
          || (tocTemplate.getTemplateType() == TemplateType.DEFAULT && application
              .getTocSplashType() == TocSplashType.CUSTOM)) {
        hasToc = true;
      }
      return hasToc;
    }
    return hasToc;
  }

}
