/*
 * An activity that edits a post in one section through a form taken from the current application
 * design. On create it reads the section id and an optional post id, finds the section and its
 * form, and builds Cancel and Save buttons. refresh then fetches the existing post and displays
 * it. displayPost builds one editor per supported form field and records it in fieldEditors. save
 * reads that map to validate the fields. It waits for any editor that is not ready, then rebuilds
 * the post's items from the editor values and upserts it through the store.
 */
package com.google.apps.dots.android.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.fields.FieldEditor;
import com.google.apps.dots.android.app.activity.fields.FieldEditor.ChangeHandler;
import com.google.apps.dots.android.app.activity.fields.SingleAudioEditor;
import com.google.apps.dots.android.app.activity.fields.SingleImageEditor;
import com.google.apps.dots.android.app.activity.fields.SingleNumberEditor;
import com.google.apps.dots.android.app.activity.fields.SingleTextChoiceEditor;
import com.google.apps.dots.android.app.activity.fields.SingleTextEditor;
import com.google.apps.dots.android.app.activity.fields.SingleVideoEditor;
import com.google.apps.dots.android.app.store.ErrorHandledCallback;
import com.google.apps.dots.android.app.sync.SyncProtoData;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.apps.dots.android.app.util.ItemUtil;
import com.google.apps.dots.android.app.widget.NavBar;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Origin;
import com.google.protos.dots.DotsShared.Item.Type;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.Section;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit post activity.
 */
public class EditPostActivity extends DotsActivity {
  private NavBar navBar;
  private LinearLayout fieldsLayout;

  private String sectionId;
  private String postId;
  protected Section section;
  protected Form form;
  protected Post post;
  /**
   * True while the saving progress dialog is showing. It stops repeated runs of save from opening
   * a second dialog. Validation failures reset it.
   */
  private boolean waiting;

  /**
   * Filled by generateFieldRow and read by every pass in save. A HashMap does not keep the form's
   * order, so validation reports whichever failing field it meets first.
   */
  private Map<Form.Field, FieldEditor> fieldEditors = new HashMap<Form.Field, FieldEditor>();

  public static final int AUDIO_FIELD_ACTIVITY = 0;
  public static final int IMAGE_FIELD_ACTIVITY = 1;
  public static final int MEDIA_LIST_FIELD_ACTIVITY = 2;
  public static final int VIDEO_CHOOSER_ACTIVITY = 3;

  /**
   * Must run after setContentView so the views can be found. postId may be null, and then refresh
   * loads nothing.
   */
  private void dotsDepend() {
    navBar = (NavBar) DotsDepend.getView(this, R.id.navBar);
    fieldsLayout = (LinearLayout) DotsDepend.getView(this, R.id.post_fields);

    sectionId = DotsDepend.getRequiredStringExtra(this, "sectionId");
    postId = DotsDepend.getOptionalStringExtra(this, "postId");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_post);

    dotsDepend();

    // pad fields at 10 percent of the minimum screen size measured in pixels.
    int padding = Math.min(util.getMetrics().widthPixels, util.getMetrics().heightPixels) / 10;
    fieldsLayout.setPadding(padding, (padding / 2), padding, (padding / 2));

    // SOFT_INPUT_ADJUST_NOTHING exists from API 11. With it the keyboard covers the fields instead
    // of resizing the window.
    if (android.os.Build.VERSION.SDK_INT >= 11) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    ApplicationDesign design = getCurrentAppDesign();
    section = ApplicationDesignUtil.getSection(design, sectionId);
    form = ApplicationDesignUtil.getFormForSection(design, sectionId);
    // Without a form there is nothing to edit, so no buttons or editors are built.
    if (form == null) {
      alert(R.string.contribute_noform);
      finish();
    } else {
      navBar.newBuilder()
          .addLeftButton(
              R.id.navCancelButton,
              getString(android.R.string.cancel),
              new OnClickListener() {
                @Override
                public void onClick(View v) {
                  cancelAttempt();
                }
              })
          .addRightButton(
              R.id.navSaveButton,
              getString(R.string.save),
              new OnClickListener() {
                @Override
                public void onClick(View view) {
                  save();
                }
              })
          .build();
      refresh();
    }
  }

  @Override
  public void onBackPressed() {
    // Back goes through the same discard confirmation as the Cancel button instead of closing at
    // once.
    cancelAttempt();
  }

  protected void cancelAttempt() {
    // Discard closes without saving. The negative button has no listener, so it only dismisses the
    // dialog.
    new AlertDialog.Builder(this)
        .setMessage(R.string.edit_cancel_message)
        .setTitle(R.string.edit_cancel_title)
        .setCancelable(true)
        .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  /**
   * This can be called again by an editor's change handler. Each call repeats the whole check from
   * the start, so values that changed while waiting are checked again.
   */
  protected void save() {
    // Validate.
    for (Map.Entry<Form.Field, FieldEditor> fieldEntry : fieldEditors.entrySet()) {
      Form.Field field = fieldEntry.getKey();
      FieldEditor fieldEditor = fieldEntry.getValue();
      // Catch required violations.
      if (field.getRequired() && fieldEditor.isReady() && !fieldEditor.hasValue()) {
        alert(String.format(getString(R.string.missing_required_field), field.getName()));
        // The dialog may already be showing from an earlier run that was waiting on an editor, so
        // it is hidden before returning.
        waiting = false;
        hideLoadingDialog();
        return;
      }
      // Catch validity violations.
      if (fieldEditor.isReady() && fieldEditor.hasValue() && !fieldEditor.isValid()) {
        alert(String.format(getString(R.string.invalid_field), field.getName()));
        waiting = false;
        hideLoadingDialog();
        return;
      }
    }
    // Show progress while saving.
    if (!waiting) {
      waiting = true;
      showProgressDialog(R.string.saving);
    }
    // Ensure that all fieldEditors are ready.
    for (Map.Entry<Form.Field, FieldEditor> fieldEntry : fieldEditors.entrySet()) {
      final FieldEditor editor = fieldEntry.getValue();
      // Only the first editor that is not ready gets a handler. The handler removes itself before
      // calling save again, so it fires once. That run then waits on the next editor that is not
      // ready, if any.
      if (!editor.isReady()) {
        editor.setChangeHandler(new ChangeHandler() {
          @Override
          public void changed() {
            editor.setChangeHandler(null);
            save();
          }
        });
        return;
      }
    }
    // The new post starts from the loaded post, keeps its other fields and drops all old items.
    // Only editors with a value add items back. Items for fields that have no editor, such as
    // LOCATION or DATETIME, do not carry over.
    Post.Builder postBuilder = Post.newBuilder(post)
        .setAppId(section.getAppId())
        .setSectionId(section.getSectionId())
        .clearItem();
    for (Map.Entry<Form.Field, FieldEditor> fieldEntry : fieldEditors.entrySet()) {
      Form.Field itemField = fieldEntry.getKey();
      FieldEditor editor = fieldEntry.getValue();
      if (editor.hasValue()) {
        Item item = Item.newBuilder()
            .addAllValue(editor.getValues())
            .setOrigin(Origin.USER)
            .setType(editor.getType())
            .setFieldId(itemField.getFieldId())
            .build();
        postBuilder.addItem(item);
      }
    }
    post = postBuilder.build();
    // On success the response's PostResult goes to onSaveFinished.
    store.upsertPost(this, post, new ErrorHandledCallback<SyncProtoData<PostResult>>() {
      @Override
      public void onSuccess(SyncProtoData<PostResult> response) {
        onSaveFinished(response.proto);
      }
    });
  }

  /**
   * Subclasses can override this to use the result. By default it just closes the activity.
   */
  protected void onSaveFinished(PostResult response) {
    finish();
  }

  @Override
  protected void refresh() {
    // The post is fetched only once. Later calls redraw the post already held.
    if (post == null) {
      if (postId != null) {
        store.getPost(this, postId, new ErrorHandledCallback<PostResult>() {
          @Override
          public void onSuccess(final PostResult response) {
            // The store callback may not run on the UI thread, so the post and views are updated
            // inside runOnUiThread.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                post = response.getPost();
                displayPost();
              }
            });
          }
        });
      }
    } else {
      displayPost();
    }
  }

  protected void displayPost() {
    // We're displaying every field in the form.
    fieldsLayout.removeAllViews();
    for (Form.Field field : form.getFieldList()) {
      addFieldEditor(field);
    }
  }

  private FieldEditor generateFieldRow(Form.Field field) {
    FieldEditor fieldEditor = null;
    Type type = field.getType();
    String postSectionId = post.getSectionId();
    String fieldId = field.getFieldId();
    List<Value> values;
    Item item = ItemUtil.getItem(post, fieldId);
    // Stored values are reused only when the item's type matches the field's type. Otherwise media
    // editors get null and start empty.
    if (item == null || item.getType() != type) {
      values = null;
    } else {
      values = item.getValueList();
    }
    String firstTextValue = ItemUtil.getFirstTextValue(item);
    Long firstNumberValue = ItemUtil.getFirstNumberValue(item);
    // LOCATION and DATETIME fields get no editor. IMAGE and AUDIO fields get one only when
    // multiple values are not allowed. Unlisted types fall back to a text editor.
    switch (type) {
      case LOCATION:
        break;
      case DATETIME:
        break;
      case TEXT:
        if (field.getLimitEntriesToChoices()) {
          fieldEditor = new SingleTextChoiceEditor(this, field.getChoicesList(), firstTextValue);
        } else {
          fieldEditor = new SingleTextEditor(this, field, firstTextValue, util);
        }
        break;
      case NUMBER:
        fieldEditor = new SingleNumberEditor(this, field, firstNumberValue, util);
        break;
      case IMAGE:
        if (!field.getAllowMutlipleValues()) {
          fieldEditor = new SingleImageEditor(this, appId, postSectionId, fieldId, values);
        }
        break;
      case AUDIO:
        if (!field.getAllowMutlipleValues()) {
          fieldEditor = new SingleAudioEditor(this, appId, postSectionId, fieldId, values);
        }
        break;
      case VIDEO:
        fieldEditor = new SingleVideoEditor(this, values);
        break;
      default:
        fieldEditor = new SingleTextEditor(this, field, firstTextValue, util);
    }
    // Fields with no editor are left out of the map, so save neither validates nor writes them.
    if (fieldEditor != null) {
      fieldEditors.put(field, fieldEditor);
    }
    return fieldEditor;
  }

  private void addFieldEditor(Form.Field field) {
    FieldEditor fieldEditor = generateFieldRow(field);
    // A field with no editor gets no label either.
    if (fieldEditor != null) {
      addFieldEditor(fieldEditor, field.getName(), fieldsLayout);
    }
  }

  /**
   * Public so an editor and its label can be placed in any layout. The name label goes first, so
   * it appears above the editor in a vertical LinearLayout.
   */
  public void addFieldEditor(FieldEditor editor, String name, ViewGroup layout) {
    // Add the field's name label.
    TextView row = new TextView(this);
    row.setText(name);
    row.setTextColor(getResources().getColor(R.color.gray_text));
    LayoutParams params2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    // The margins are raw pixels (left 2, top 20, bottom 5). They are not scaled for screen
    // density.
    params2.setMargins(2, 20, 0, 5);
    layout.addView(row, params2);
    // Attach the actual editor.
    layout.addView(editor.getView());
  }
}
