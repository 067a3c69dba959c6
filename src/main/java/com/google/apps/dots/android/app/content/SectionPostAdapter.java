/*
 * Base for adapters whose query depends on a section id: subclasses supply createQuery, and
 * setting a different section id rebuilds and restarts the query. The protected constructor starts
 * with no query, so nothing loads until a section is set.
 */
package com.google.apps.dots.android.app.content;

import android.content.Context;

/**
 * Adapter whose content query is built from the current section id.
 */
public abstract class SectionPostAdapter extends BaseQueryAdapter {

  protected String currentSectionId;

  protected SectionPostAdapter(Context context) {
    super(context, null, Priority.ASYNC_LOW);
  }

  public SectionPostAdapter(Context context, String sectionId) {
    this(context);
    currentSectionId = sectionId;
    changeQuery(createQuery());
  }

  protected void setSectionId(String sectionId) {
    setSectionId(sectionId, false);
  }

  /**
   * forceRequery reloads even for the same id, and a null current id also reloads.
   */
  protected void setSectionId(String sectionId, boolean forceRequery) {
    boolean sectionIdsMatch = !forceRequery && (currentSectionId != null)
        && currentSectionId.equals(sectionId);
    if (!sectionIdsMatch) {
      currentSectionId = sectionId;
      changeQuery(createQuery());
    }
  }

  public String getSectionId() {
    return currentSectionId;
  }

  protected abstract ContentQuery createQuery();

}
