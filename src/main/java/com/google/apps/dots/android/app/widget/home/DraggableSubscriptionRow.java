/*
 * A row in a drag-reorderable list that shows one edition's icon, title, drag handle, pin button
 * and delete button. Call setCategory before setData, because setData builds the icon from the
 * stored category. setData binds the title and icon and wires two buttons. Delete removes the row
 * and then runs an optional handler. Pin toggles the app's image sync mode in LocalPreferences and
 * keeps the button's image and tag in step with it. The row's list value is the app family id, not
 * the app id.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.widget.CacheableAttachmentView;
import com.google.apps.dots.android.app.widget.IconId;

public class DraggableSubscriptionRow extends DraggableRowsListView.DraggableRow<String> {

   private CacheableAttachmentView thumbnail;
   private TextView title;
   private ImageView dragHandle;
   private ImageButton pinnedImage;
   private ImageButton delete;
   private String appFamilyId;
   private DotsCategory category;
   private final LocalPreferences prefs;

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
      // Resolved once per row through DotsDepend. Both click handlers read and write image sync
      // modes through it, keyed by app id.
      prefs = DotsDepend.getInstance(LocalPreferences.class);
   }

   public void showPin(boolean showPin) {
      // INVISIBLE rather than GONE keeps the button's space, so hiding the pin does not shift the
      // other views in the row.
      pinnedImage.setVisibility(showPin ? View.VISIBLE : View.INVISIBLE);
   }

   public void setCategory(DotsCategory category) {
      this.category = category;
   }

   /**
    * Same binding with no delete handler; the delete button still removes the row from its
    * container.
    */
   public void setData(String appFamilyId, final String appId, final String appName,
         String iconAttachmentId) {
      setData(appFamilyId, appId, appName, iconAttachmentId, null);
   }

   public void setData(String appFamilyId, final String appId, final String appName,
         String iconAttachmentId, final View.OnClickListener deleteHandler) {
      this.appFamilyId = appFamilyId;

      title.setText(appName);
      int iconSize = getContext().getResources()
            .getDimensionPixelSize(R.dimen.app_grid_icon_size);
      // Uses the category field as it is now, so a later setCategory call does not change an icon
      // that is already applied; if setCategory was never called this passes null.
      IconId iconId = IconId.getAppIconId(appId, category, iconAttachmentId);
      iconId.apply(thumbnail, iconSize);

      delete.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The row removes itself before the caller's handler runs, and the handler gets the
            // clicked button as its view.
            removeFromContainer();
            if (deleteHandler != null) {
               deleteHandler.onClick(v);
            }
         }
      });

      // Seeds the button from the stored mode; after this the click handler reads the state from
      // the button's tag, not from prefs.
      updatePinImage(prefs.getImageSyncMode(appId));

      pinnedImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            int msg;
            // The tag is compared by identity with the enum constant, so any tag other than
            // SYNC_ALL_IMAGES, including null, counts as unpinned and the click pins.
            boolean isPinned =
                  pinnedImage.getTag() == LocalPreferences.ImageSyncMode.SYNC_ALL_IMAGES;
            final LocalPreferences.ImageSyncMode syncMode;
            if (isPinned) {
               msg = R.string.edition_has_been_unpinned;
               syncMode = LocalPreferences.ImageSyncMode.SYNC_REQUIRED_IMAGES;
            } else {
               msg = R.string.edition_has_been_pinned;
               syncMode = LocalPreferences.ImageSyncMode.SYNC_ALL_IMAGES;
            }
            // The new mode is saved before the image changes, so the button shows what was stored.
            prefs.setImageSyncMode(appId, syncMode);
            updatePinImage(syncMode);
            // The chosen string resource is formatted with the app name as its argument.
            String str = getContext().getResources().getString(msg, appName);
            Toast.makeText(getContext(), str, Toast.LENGTH_LONG).show();
         }
      });

      setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
   }

   private void updatePinImage(LocalPreferences.ImageSyncMode state) {
      // Only SYNC_REQUIRED_IMAGES gets the stream drawable; every other value gets the pinned
      // drawable.
      pinnedImage.setImageResource(
            state == LocalPreferences.ImageSyncMode.SYNC_REQUIRED_IMAGES ?
                  R.drawable.btn_download_stream : R.drawable.btn_download_pinned);
      // The tag holds the current mode so the next pin click knows which way to toggle.
      pinnedImage.setTag(state);
   }

   @Override
   public String getData() {
      // The family id identifies this row's data within the draggable list.
      return appFamilyId;
   }

   @Override
   public View getDragHandle() {
      return dragHandle;
   }

   @Override
   public void onDrag() {
      title.requestFocus();
   }

   @Override
   public void onDrop() {
      super.onDrop();
      // reset padding after dragging is complete.
      int dragPadding = getResources().getDimensionPixelSize(R.dimen.add_more_edition_padding);
      // One dimension is applied to all four sides once the drop ends.
      setPadding(dragPadding, dragPadding, dragPadding, dragPadding);
   }

   @Override
   public void disableDragging() {
      // After this getDragHandle returns null and the row's background drawable is cleared.
      dragHandle = null;
      setBackgroundResource(0);
   }
}
