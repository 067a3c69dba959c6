/*
 * Applies one item group of a sync response to an ApplicationDesign builder supplied by the
 * provider, with the group type fixed at construction. APPLICATION items replace the builder's
 * application and also queue an update of the edition row for the request context's app id on the
 * shared ContentOperations. FORM and SECTION items replace any existing entry with the same id,
 * and MEDIA_LIBRARY_ATTACHMENT items append their item id. Deletes remove the forms, sections or
 * attachment ids named in the list. Each method asks the provider for the builder again, so all
 * edits land on whatever builder it returns.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

public class AppDesignSyncNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(AppDesignSyncNode.class);

  private final Provider<DotsShared.ApplicationDesign.Builder> appDesignProvider;
  private final DotsSync.SyncResponseHeader.ItemGroup.Type itemGroupType;
  private final String appId;
  private final ContentOperations operations;

  public AppDesignSyncNode(Context context, SyncResponseData responseData, Provider<DotsShared.ApplicationDesign.Builder> appDesignProvider,
      DotsSync.SyncResponseHeader.ItemGroup.Type itemGroupType, ContentOperations operations) {
    super(context, responseData);
    this.appDesignProvider = appDesignProvider;
    this.itemGroupType = itemGroupType;
    // The request context serves as the app id whose edition row APPLICATION items update.
    appId = responseData.getRequestContext();
    this.operations = operations;
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return itemGroupType;
  }

  @Override
  protected void processInsert(String itemId, InputStream itemStream) throws SyncException {
    // Only the first three cases parse the item stream. Group types not listed here fall through
    // without any effect.
    switch (itemGroupType) {
      case APPLICATION:
        try {
          DotsShared.Application application = DotsShared.Application.parseFrom(itemStream);
          appDesignProvider.get().setApplication(application);
          ContentValues values = DatabaseConstants.Editions.toContentValues(application);
          Uri editionUri = DatabaseConstants.Editions.getApplicationUri(appId);
          // Goes through the shared ContentOperations, so the write happens whenever that object's
          // owner executes its queued operations.
          operations.update(editionUri, values, null, null);
        } catch (IOException e) {
          throw new ParsingSyncException("Failed to parse Application proto");
        }
        break;
      case FORM:
        try {
          DotsShared.Form form = DotsShared.Form.parseFrom(itemStream);
          updateForm(form);
        } catch (IOException e) {
          throw new ParsingSyncException("Failed to parse Form proto");
        }
        break;
      case SECTION:
        try {
          DotsShared.Section section = DotsShared.Section.parseFrom(itemStream);
          updateSection(section);
        } catch (IOException e) {
          throw new ParsingSyncException("Failed to parse Form proto");
        }
        break;
      case MEDIA_LIBRARY_ATTACHMENT:
        // Attachment items carry no parsed body; only the item id is appended, so the same id
        // inserted twice appears twice.
        appDesignProvider.get().addAttachmentIds(itemId);
        break;
    }
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    // A set gives constant-time membership checks while the loops below scan forms, sections or
    // attachment ids.
    Set<String> deleteSet = Sets.newHashSet(deletes);
    final DotsShared.ApplicationDesign.Builder appDesign = appDesignProvider.get();
    switch (itemGroupType) {
      case APPLICATION:
        // APPLICATION deletes are only logged; the builder's application is left unchanged.
        LOGD.w("Received APPLICATION item group deletes");
        break;
      case FORM:
        // The index advances only when nothing was removed, because removeForm shifts later forms
        // down. For example, with ids [a, b, c] and deletes {a, b}, index 0 is removed twice
        // before c is kept.
        for (int i = 0; i < appDesign.getFormCount();) {
          if (deleteSet.contains(appDesign.getForm(i).getFormId())) {
            appDesign.removeForm(i);
          } else {
            i++;
          }
        }
        break;
      case SECTION:
        // The same removal loop as for forms, keyed by section id.
        for (int i = 0; i < appDesign.getSectionCount();) {
          if (deleteSet.contains(appDesign.getSection(i).getSectionId())) {
            appDesign.removeSection(i);
          } else {
            i++;
          }
        }
        break;
      case MEDIA_LIBRARY_ATTACHMENT:
        // Attachment ids are rebuilt in order without the deleted ones, then replace the whole
        // repeated field.
        List<String> newAttachmentIds = Lists.newLinkedList();
        for (String attachmentId : appDesign.getAttachmentIdsList()) {
          if (!deleteSet.contains(attachmentId)) {
            newAttachmentIds.add(attachmentId);
          }
        }
        appDesign.clearAttachmentIds().addAllAttachmentIds(newAttachmentIds);
        break;
    }
  }

  private void updateForm(DotsShared.Form form) {
    DotsShared.ApplicationDesign.Builder appDesign = appDesignProvider.get();
    // Removes at most one existing form with the same id, then appends the new form. As a result,
    // a replaced form moves to the end of the list.
    for (int i = 0; i < appDesign.getFormCount(); i++) {
      if (appDesign.getForm(i).getFormId().equals(form.getFormId())) {
        appDesign.removeForm(i);
        break;
      }
    }
    appDesign.addForm(form);
  }

  private void updateSection(DotsShared.Section section) {
    DotsShared.ApplicationDesign.Builder appDesign = appDesignProvider.get();
    // Like updateForm: at most one matching section is removed, and the new section goes last.
    for (int i = 0; i < appDesign.getSectionCount(); i++) {
      if (appDesign.getSection(i).getSectionId().equals(section.getSectionId())) {
        appDesign.removeSection(i);
        break;
      }
    }
    appDesign.addSection(section);
  }
}
