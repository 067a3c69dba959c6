/*
 * A draggable row for one edition. It inflates its layout, shows the edition's icon and name, and
 * returns the family id from getData, so the container's getData lists ids in display order. Call
 * setCategory before setData, since setData builds the icon from the category and wires the delete
 * and pin buttons. The pin button switches the stored image sync mode for the app id between all
 * and required images, and its tag holds the current mode so each click knows which way to switch.
 * onDraw paints a one-pixel divider along the bottom.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences.ImageSyncMode;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.IconId;

/** Row representing an edition. */
public class DraggableSubscriptionRow extends DraggableRowsListView.DraggableRow<String> {

  private CacheableAttachmentView thumbnail;
  private TextView title;
  private ImageView dragHandle;
  private ImageButton pinnedImage;
  private String appFamilyId;
  private ImageButton delete;
  private DotsCategory category;
  private CheckBox checkbox;
  /**
   * One Paint shared by all rows, created by the first constructor that runs.
   */
  protected static Paint dividerColor;

  public DraggableSubscriptionRow(Context context) {
    this(context, null);
  }

  public DraggableSubscriptionRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.manage_edition_row, this, true);
    thumbnail = (CacheableAttachmentView) findViewById(R.id.thumbnail);
    title = (TextView) findViewById(R.id.title);
    dragHandle = (ImageView) findViewById(R.id.dragHandle);
    setBackgroundResource(R.drawable.manage_library_normal_light);
    pinnedImage = (ImageButton) findViewById(R.id.pinned_image);
    delete = (ImageButton) findViewById(R.id.delete);
    checkbox = (CheckBox) findViewById(R.id.checkbox);
    if (dividerColor == null) {
      dividerColor = new Paint();
      dividerColor.setColor(getResources().getColor(R.color.divider));
    }
    // Enables onDraw()
    setWillNotDraw(false);
  }

  /** Shows or hides the pin button. */
  public void showPin(boolean show) {
    pinnedImage.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Shows a checkbox in place of the delete button. The listener is set first, so it is called if
   * setChecked changes the state.
   */
  public void setCheckboxMode(boolean showAsChecked, CompoundButton.OnCheckedChangeListener listener) {
    checkbox.setVisibility(View.VISIBLE);
    delete.setVisibility(View.INVISIBLE);
    checkbox.setOnCheckedChangeListener(listener);
    checkbox.setChecked(showAsChecked);
  }

  /** Must be called before setData in order for the app icon to load correctly. */
  public void setCategory(DotsCategory category) {
    this.category = category;
  }

  /**
   * Sets the row data without a delete handler.
   */
  public void setData(String appFamilyId, String appId, String appName, String iconAttachmentId) {
    // Delegates with a null handler, so delete only removes the row from its container.
    setData(appFamilyId, appId, appName, iconAttachmentId, null);

  }

  public void setData(String appFamilyId, final String appId, final String appName,
      String iconAttachmentId,
      final OnClickListener deleteHandler) {
    this.appFamilyId = appFamilyId;
    title.setText(appName);
    int size = getContext().getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
    // Uses the category stored by setCategory, which is why that call must come first.
    IconId iconId = IconId.getAppIconId(appId, category, iconAttachmentId);
    iconId.apply(thumbnail, size);

    // Removes the row first, which marks the container modified, then runs the caller's handler if
    // there is one.
    delete.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        removeFromContainer();
        if (deleteHandler != null) {
          deleteHandler.onClick(v);
        }
      }
    });
    updatePinImage(DotsDepend.prefs().getImageSyncMode(appId));
    pinnedImage.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Example: if the tag is SYNC_ALL_IMAGES, the new mode is SYNC_REQUIRED_IMAGES and the
        // unpinned message is shown.
        boolean willUnpin = pinnedImage.getTag() == ImageSyncMode.SYNC_ALL_IMAGES;
        int message = willUnpin ? R.string.edition_has_been_unpinned : R.string
            .edition_has_been_pinned;
        ImageSyncMode newImageSyncMode =
            willUnpin ? ImageSyncMode.SYNC_REQUIRED_IMAGES : ImageSyncMode.SYNC_ALL_IMAGES;
        DotsDepend.prefs().setImageSyncMode(appId, newImageSyncMode);
        updatePinImage(newImageSyncMode);
        // The message string is formatted with the edition name.
        String annoyingLongToast = getContext().getResources().getString(message, appName);
        Toast.makeText(getContext(), annoyingLongToast, Toast.LENGTH_LONG).show();
      }
    });
    // Makes the row fill the list's width.
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  private void updatePinImage(ImageSyncMode imageSyncMode) {
    // Any mode other than SYNC_REQUIRED_IMAGES shows the pinned icon.
    pinnedImage.setImageResource(imageSyncMode == ImageSyncMode.SYNC_REQUIRED_IMAGES ? R.drawable
        .btn_download_stream : R.drawable.btn_download_pinned);
    pinnedImage.setTag(imageSyncMode);
  }

  @Override
  public String getData() {
    return appFamilyId;
  }

  @Override
  public View getDragHandle() {
    return dragHandle;
  }

  @Override
  public void onDrag() {
    // Moves focus to the title while the row is dragged.
    title.requestFocus();
  }

  @Override
  public void onDrop() {
    super.onDrop();
    // Padding is reapplied after every drop.
    int padding = getResources().getDimensionPixelSize(R.dimen.add_more_edition_padding);
    setPadding(padding, padding, padding, padding);
  }

  @Override
  public void disableDragging() {
    dragHandle = null; // So that it can't be selected by onTouch.
    // Replaces the normal background set in the constructor.
    setBackgroundColor(getResources().getColor(android.R.color.transparent));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Draws on the last pixel row, y = height - 1.
    canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, dividerColor);
  }

}
