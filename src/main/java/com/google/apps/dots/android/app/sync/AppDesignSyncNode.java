/*
 * Merges one item group of an application design sync into the ApplicationDesign builder obtained
 * from appDesignProvider, with the group type fixed at construction. processInsert parses each
 * item as the proto for that type and replaces or adds it in the builder. For APPLICATION items it
 * also writes the edition row for the request's app id through operations. processDeletes removes
 * the forms, sections or attachment ids named in the delete list, and parse failures surface as
 * ParsingSyncException.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.ContentOperations;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Provider;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * {@link ItemGroupNode} that is constructed to handle APPLICATION, FORM, SECTION, and
 * MEDIA_LIBRARY_ATTACHMENT item groups.
 */
public class AppDesignSyncNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(AppDesignSyncNode.class);

  private final Provider<DotsShared.ApplicationDesign.Builder> appDesignProvider;
  protected final BlobStore blobStore;
  private final DotsSync.SyncResponseHeader.ItemGroup.Type itemGroupType;
  private final String appId;
  private final ContentOperations operations;

  public AppDesignSyncNode(Context context, BlobStore blobStore, SyncResponseData responseData,
                           Provider<DotsShared.ApplicationDesign.Builder> appDesignProvider,
                           DotsSync.SyncResponseHeader.ItemGroup.Type itemGroupType,
                           ContentOperations operations) {
    super(context, responseData);
    this.appDesignProvider = appDesignProvider;
    this.blobStore = blobStore;
    this.itemGroupType = itemGroupType;
    // The request context of the response is taken as the app id whose edition row APPLICATION
    // items update.
    this.appId = responseData.getRequestContext();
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
    switch (itemGroupType) {
      case APPLICATION:
        try {
          DotsShared.Application application = DotsShared.Application.parseFrom(itemStream);
          // The parsed Application replaces the one on the builder, and the edition row for appId
          // gets column values built from the same proto.
          appDesignProvider.get().setApplication(application);

          // Update the app edition.
          ContentValues values = DatabaseConstants.Editions.toContentValues(application);
          Uri editionUri = DatabaseConstants.Editions.getApplicationUri(appId);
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
          throw new ParsingSyncException("Failed to parse Section proto");
        }
        break;
      case MEDIA_LIBRARY_ATTACHMENT:
        // Attachments carry no body here; only the item id is appended to the repeated field, so a
        // repeated id is added again.
        appDesignProvider.get().addAttachmentIds(itemId);
        break;
    }
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    // A hash set makes each membership test constant time and collapses duplicate ids in the
    // delete list.
    Set<String> deleteSet = Sets.newHashSet(deletes);
    DotsShared.ApplicationDesign.Builder appDesign = appDesignProvider.get();
    switch (itemGroupType) {
      case APPLICATION:
        LOGD.w("Received APPLICATION item group deletes");
        break;
      case FORM:
        // The index moves on only when nothing is removed, because removeForm shifts later forms
        // down; with forms a, b, c and deletes {a, b}, i stays 0 while a and then b go, and then c
        // is kept.
        for (int i = 0; i < appDesign.getFormCount(); ) {
          if (deleteSet.contains(appDesign.getForm(i).getFormId())) {
            appDesign.removeForm(i);
          } else {
            i++;
          }
        }
        break;
      case SECTION:
        // Same in-place removal as for forms: i advances only past kept sections, so no shifted
        // entry is skipped.
        for (int i = 0; i < appDesign.getSectionCount(); ) {
          if (deleteSet.contains(appDesign.getSection(i).getSectionId())) {
            appDesign.removeSection(i);
          } else {
            i++;
          }
        }
        break;
      case MEDIA_LIBRARY_ATTACHMENT:
        // Attachment ids are filtered into a new list and written back in their original order,
        // replacing the repeated field wholesale instead of editing it by index.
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

  /**
   * Replaces a form by id: only the first entry with the same id is removed, and the new form is
   * appended, so a replaced form moves to the end of the list.
   */
  private void updateForm(DotsShared.Form form) {
    DotsShared.ApplicationDesign.Builder appDesign = appDesignProvider.get();
    // First, check to see if Form already exists in cache and remove it.
    for (int i = 0; i < appDesign.getFormCount(); i++) {
      if (appDesign.getForm(i).getFormId().equals(form.getFormId())) {
        appDesign.removeForm(i);
        break;
      }
    }
    // Now update the cache with the new Form.
    appDesign.addForm(form);
  }

  /**
   * Section counterpart of updateForm, with the same first-match removal and append.
   */
  private void updateSection(DotsShared.Section section) {
    DotsShared.ApplicationDesign.Builder appDesign = appDesignProvider.get();
    // First, check to see if Section already exists in cache and remove it.
    for (int i = 0; i < appDesign.getSectionCount(); i++) {
      if (appDesign.getSection(i).getSectionId().equals(section.getSectionId())) {
        appDesign.removeSection(i);
        break;
      }
    }
    // Now update the cache with the new Section.
    appDesign.addSection(section);
  }
}
