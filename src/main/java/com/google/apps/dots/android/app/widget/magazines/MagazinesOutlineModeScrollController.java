package com.google.apps.dots.android.app.widget.magazines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.util.EmptyDrawable;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.widget.DotsSpace;
import com.google.apps.dots.android.app.widget.HorizontalListView;

/**
 * The scroll controller manages the scroll state of the magazines outline mode page. 
 * The controller is responsible for coordinating the following:
 *
 *   * Position of the thumbnail strips relative to the indexed content -- the correct thumbnail 
 *     should sit just below the pointer and only one thumbnail can be below the pointer 
 *     at a time.
 *   * Position of the seekbar relative to the indexed content
 *   * Text metadata associated to the thumbnail below the pointer
 */
public class MagazinesOutlineModeScrollController {

  private static final Logd LOGD = Logd.get(MagazinesOutlineModeScrollController.class);
  private final Context context;
  private final HorizontalListView thumbnailsView;
  private final MagazinesOutlineModeTextMetadataView textMetadataView;
  private final SeekBar seekbar;
  private final MagazinesOutlineModePostArrayAdapter adapter;
  private final DotsSpace header;
  private final DotsSpace footer;
  private final Handler handler = new Handler();

  /**
   * -1 means no initial position is pending.
   */
  private int initialPosition = -1;
  private int screenWidth = 0;
  private int stripMargin = 0;
  private DataSetObserver adapterObserver;

  public MagazinesOutlineModeScrollController(Context context,
      MagazinesOutlineModeTextMetadataView textMetadataView,
      HorizontalListView thumbnailsView,
      SeekBar seekbar,
      DotsSpace header,
      DotsSpace footer,
      MagazinesOutlineModePostArrayAdapter adapter) {
    this.context = context;
    this.textMetadataView = textMetadataView;
    this.thumbnailsView = thumbnailsView;
    this.seekbar = seekbar;
    this.header = header;
    this.footer = footer;
    this.adapter = adapter;
  }

  /**
   * Configures the Views to enable scroll control.
   */
  @SuppressLint("NewApi")
  public void init() {
    // Must run before setInitialPosition and before any scrolling, because it sets screenWidth,
    // stripMargin and the adapter's dimensions.
    Resources res = context.getResources();
    DisplayMetrics dm = res.getDisplayMetrics();
    screenWidth = dm.widthPixels;
    int screenHeight = dm.heightPixels;

    // The text area height and the strip margin come from resources.
    int textHeight = res.getDimensionPixelSize(R.dimen.magazines_outline_mode_text_area_height);
    stripMargin = res.getDimensionPixelSize(R.dimen.magazines_outline_mode_strip_margin);
    adapter.setViewDimensions(screenWidth, screenHeight, textHeight, stripMargin);

    // Determine the width of the portrait thumbnails that the adapter must supply, based on the 
    // number of thumbnails that must be shown.
    float numStrips = res.getInteger(R.integer.magazines_outline_mode_num_strips);
    // Float division, then truncated. For example, 1080 px and 3 strips give 360.
    int portraitThumbnailWidth = (int) (dm.widthPixels / numStrips);

    // The difference between the screen width and the thumbnail width is made up by spaces.
    // When the list view is at its end points, (scrolled fully left or fully right)
    // only the spaces will be visible, but the current thumbnail should be centered.
    // Thus, the header/footer view should be half of the difference.
    int dimension = screenWidth / 2 - portraitThumbnailWidth / 2;
    header.setDimensions(0, dimension);
    footer.setDimensions(0, dimension);

    adapter.setPortraitThumbnailWidth(portraitThumbnailWidth);

    // Use a higher scroll friction than the android default.
    float def = ViewConfiguration.getScrollFriction();
    thumbnailsView.getWrappedListView().setSelector(new EmptyDrawable());
    thumbnailsView.getWrappedListView().setFriction(def * 1.6f);

    // The OnScrollListener helps detect when the user has dragged the list enough that
    // the thumbnail strip underneath the pointer has changed. This triggers a spring effect
    // in the listview that centers the list on the thumbnail below the pointer.
    thumbnailsView.getWrappedListView().setOnScrollListener(new AbsListView.OnScrollListener() {
      // Stores whether or not the ListView is in a state where it's ok
      // to queue a recentering.
      boolean canRecenter = false;

      // Runs on every scroll step. It only updates the text and the seekbar, and it arms a single
      // recentering for the next idle state.
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Do nothing until the list has visible items.
        if (visibleItemCount > 0) {
          canRecenter = true;
          updateMiddleItem(false);
        }
      }
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch(scrollState) {
          case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            if (canRecenter) {
              canRecenter = false;
              // The recentering is posted, so it starts after this callback returns. canRecenter
              // is cleared first so only one is queued.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  updateMiddleItem(true);
                }
              });
            }
            break;
          default:
            break;
        }
      }
    });
    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags scroll the list. setSeekbarPosition sets progress with fromUser false,
        // so it causes no scroll back.
        if (fromUser) scrollToIndex(progress);
      }
      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    // When the adapter data set changes, scroll to the pending initial position
    // once it has become valid.
    adapterObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        handler.post(new Runnable() {
          @Override
          public void run() {
            maybeScrollToInitialPosition();
          }
        });
      }
    };
    adapter.registerDataSetObserver(adapterObserver);
  }

  /**
   * Valid only after init, which creates adapterObserver.
   */
  public void destroy() {
    adapter.unregisterDataSetObserver(adapterObserver);
  }

  /**
   * If the index is not yet valid, for example while the count is 0, it stays pending until a data
   * change makes it valid. It is applied once and then reset.
   */
  public void setInitialPosition(int position) {
    this.initialPosition = position;
    maybeScrollToInitialPosition();
  }

  private void maybeScrollToInitialPosition() {
    if (isValidIndex(initialPosition)) {
      scrollToIndex(initialPosition);
      initialPosition = -1;
    }
  }

  /**
   * Returns -1 when no strip is under the pointer. In that case nothing is updated.
   */
  public int updateMiddleItem(boolean scrollIntoPosition) {
    int middleIndex = getMiddleIndex();
    if (middleIndex != -1) {
      textMetadataView.setMetadata(adapter.getMetadata(middleIndex), middleIndex);
      if (scrollIntoPosition) {
       scrollToIndex(middleIndex);
      } else {
        setSeekbarPosition(middleIndex);
      }
    }
    return middleIndex;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < adapter.getCount();
  }

  /*
   * Updates the seekbar and scrolls the thumbnails so that the strip at index
   * is centered on the screen.
   */
  public void scrollToIndex(int index) {
    if (isValidIndex(index)) {
      setSeekbarPosition(index);
      ListView listView = thumbnailsView.getWrappedListView();
      int firstVisiblePosition = listView.getFirstVisiblePosition();
      // +1 skips the header at list position 0, and the result is relative to the first visible
      // child. For example, index 4 with first visible 3 gives child 2.
      int viewPositionFromIndex = index + 1 - firstVisiblePosition;
      View scrollToView = listView.getChildAt(viewPositionFromIndex);
      // For example, a 1080 px screen and a 360 px strip give an offset of 360.
      int horizontalOffset = getScreenWidth() / 2 - adapter.getDimensions(index).width / 2;

      // Adjust to account for the margins between the thumbnails
      // Need to shift each thumbnail to the right a little to
      // align half the margin on the left and right of the thumbnails.
      if (index > 0) {
        horizontalOffset -= stripMargin / 2;
      }
      if (scrollToView != null) {
        int distanceToTheThumbnail = scrollToView.getTop() - listView.getScrollY()
            - horizontalOffset;
        // A strip that is already centered starts no new scroll, so recentering does not repeat
        // itself.
        if (distanceToTheThumbnail != 0) {
          listView.smoothScrollBy(distanceToTheThumbnail, 250);
        }
      } else {
        // If the view has not been drawn yet, instead the selection can be set directly and
        // clobber the current scroll state of the list.
        thumbnailsView.getWrappedListView().setSelectionFromTop(index + 1, horizontalOffset);
      }
    }
  }

  public void setSeekbarPosition(int index) {
    // Set every time because the count can change. The max never goes below 0, even with an empty
    // adapter.
    seekbar.setMax(Math.max(0, adapter.getCount() - 1));
    seekbar.setProgress(index);
  }

  public int getMiddleIndex() {
    // Determine the adapter index of the thumbnail below the pointer.
    // There should only ever be one.
    int position = thumbnailsView.getWrappedListView().pointToPosition(0, getScreenWidth() / 2);
    // -1 to account for header view
    return (position > 0 && isValidIndex(position - 1)) ? position - 1 : -1;
  }

  public int getScreenWidth() {
    return screenWidth;
  }
}
