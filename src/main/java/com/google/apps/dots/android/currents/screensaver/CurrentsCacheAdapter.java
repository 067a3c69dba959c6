/*
 * Supplies TileDreamView with tiles built from the stories in a CurrentsCache. newTileColumn walks
 * the cache with a storyIndex cursor that persists between calls, packs stories into a one-column
 * or two-column grid of cells, and after the last story emits a promo column before starting over.
 * Each story's bitmap is fetched into Story.primaryImageBitmap while a column is planned, then
 * handed to the tile's ImageView when the tile view is built; recycleTile and recycleDetailView
 * later recycle those bitmaps. Detail views open the article preview activity in the target
 * package, and the promo tile and zero-state label launch that package.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache adapter for Currents.
 */
public class CurrentsCacheAdapter implements Constants, TileDreamView.TileAdapter {

  private static final ScreensaverLog LOG = ScreensaverLog.get(CurrentsCacheAdapter.class);

  /**
   * Class name inside the target package; getDetailView pairs it with getTargetPackageName to form
   * the component it starts.
   */
  private static final String PREVIEW_ACTIVITY =
      "com.google.apps.dots.android.dotslib.activity.ArticlePreviewActivity";

  private final Context context;
  private final CurrentsCache currentsCache;
  private final LayoutInflater inflater;
  /**
   * Flips each time a column places a tall story, so tall tiles alternate between starting in the
   * top row and starting one row lower.
   */
  private boolean shouldOffsetTall;
  /**
   * Cursor into the cache that persists across newTileColumn calls. It can be left at the story
   * count, so that the following call emits the promo column and resets it to 0.
   */
  private int storyIndex;

  public CurrentsCacheAdapter(Context context, CurrentsCache currentsCache) {
    this.context = context;
    this.currentsCache = currentsCache;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * A story counts as wide when primaryImageBounds.x is 900 or more; newTileColumn may then give
   * it a 2x2 block.
   */
  private boolean isWide(CurrentsCache.Story story) {
    return story.primaryImageBounds.x >= 900;
  }

  /**
   * A story counts as tall when its text is longer than 500 characters; newTileColumn may then
   * give it two cells of one column.
   */
  private boolean isTall(CurrentsCache.Story story) {
    return story.text.length() > 500;
  }

  @Override
  public void restart() {
    currentsCache.restart();
  }

  @Override
  public boolean isEmpty() {
    return currentsCache.getStoryCount() == 0;
  }

  @Override
  public View getDetailView(final Context context, String tileId, final Runnable onExit) {
    // Returns null when the cache has no story for tileId, before any view is inflated.
    final CurrentsCache.Story story = currentsCache.getStory(tileId);
    if (story == null) {
      return null;
    }

    View v = null;
    if (story.isPhoto) {
      v = createPhotoDetailView(story);
    } else {
      v = createArticleDetailView(story);
    }

    Button open = (Button) v.findViewById(R.id.screensaver_open);
    open.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LOG.d(false, "Package name: %s", currentsCache.getTargetPackageName());
        // Starts the preview activity for this post in the target package. FLAG_ACTIVITY_NEW_TASK
        // is required by Android when the starting context is not an Activity.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setComponent(new ComponentName(currentsCache.getTargetPackageName(), PREVIEW_ACTIVITY));
        i.putExtra("postId", story.postId);
        i.putExtra("appId", story.appId);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        onExit.run();
      }
    });
    return v;
  }

  private View createArticleDetailView(CurrentsCache.Story story) {
    View v = inflater.inflate(R.layout.screensaver_article_detail, null);
    ImageView imageView = (ImageView) v.findViewById(R.id.screensaver_article_image);
    // Loads a fresh bitmap from the cache, because the tile's bitmap was moved into the tile view
    // and cleared from the story.
    imageView.setImageBitmap(currentsCache.getBitmap(story.primaryImageId));

    TextView titleView = (TextView) v.findViewById(R.id.screensaver_article_title);
    titleView.setText(story.title);
    titleView.setTypeface(getBoldCondensed(context));

    TextView authorView = (TextView) v.findViewById(R.id.screensaver_article_author);
    authorView.setText(story.author);

    TextView timeView = (TextView) v.findViewById(R.id.screensaver_article_time);
    setTimeDisplay(timeView, story.time);

    TextView textView = (TextView) v.findViewById(R.id.screensaver_article_text);
    textView.setVisibility(View.VISIBLE);
    textView.setText(story.text);
    return v;
  }

  private View createPhotoDetailView(CurrentsCache.Story s) {
    View v = inflater.inflate(R.layout.screensaver_photo_detail, null);
    ImageView photoImage = (ImageView) v.findViewById(R.id.screensaver_photo_image);
    photoImage.setImageBitmap(currentsCache.getBitmap(s.primaryImageId));
    photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

    TextView photoTitle = (TextView) v.findViewById(R.id.screensaver_photo_title);
    photoTitle.setText(s.title);

    TextView photoByline = (TextView) v.findViewById(R.id.screensaver_photo_byline);
    photoByline.setText(s.author);
    return v;
  }

  @Override
  public void recycleDetailView(View v, String tileId) {
    // Looks up only the view with the photo image id; recycleImageView skips it when findViewById
    // returns null.
    ImageView photoImage = (ImageView) v.findViewById(R.id.screensaver_photo_image);
    recycleImageView(tileId, photoImage);
  }

  @Override
  public void recycleTile(View v, String tileId) {
    ImageView photoImage = (ImageView) v.findViewById(R.id.screensaver_photo_image);
    // A tile may be a photo tile or an article tile with either image view. All three ids are
    // tried, and the ones absent from this tile come back null and are skipped.
    ImageView headlineImageView = (ImageView) v.findViewById(R.id.screensaver_article_headline_image);
    ImageView imageView = (ImageView) v.findViewById(R.id.screensaver_article_image);
    
    for (ImageView iv : new ImageView[] { photoImage, headlineImageView, imageView }) {
      recycleImageView(tileId, iv);
    }
  }

  /**
   * Recycles the bitmap behind the ImageView's drawable, after which that bitmap can no longer be
   * drawn, so the view must not be shown again. Drawables that are not BitmapDrawable, and null
   * bitmaps, are left alone.
   */
  private void recycleImageView(String tileId, ImageView iv) {
    if (iv != null) {
      LOG.d(false, "Recycling tile %s %s", tileId, context.getResources().getResourceEntryName(iv.getId()));
      Drawable d = iv.getDrawable();
      if (d instanceof BitmapDrawable) {
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        if (b != null) {
          b.recycle();
        }
      }
    }
  }

  /**
   * Fills one column of rows cells, or a two-column block when a wide story is chosen. It takes
   * stories from storyIndex onward until remainingCells reaches zero or the cache runs out, and
   * skips stories without a bitmap. Returns null when the cache is empty or getStory returns null,
   * which discards any stories already collected in this call.
   */
  @Override
  public TileDreamView.TileColumn newTileColumn(Context context, int rows, float aspectRatio,
      int maxCols, Runnable onExit) {
    CurrentsCache.Story wideStory = null;
    CurrentsCache.Story tallStory = null;
    List<CurrentsCache.Story> stories = new ArrayList<>();
    int remainingCells = rows;
    // storyIndex advances after every story, including skipped ones, but not on the break or on a
    // return.
    for (; remainingCells > 0; storyIndex++) {
      int storyCount = currentsCache.getStoryCount();
      if (storyIndex >= storyCount) {
        if (!stories.isEmpty()) {
          // Show the stories already collected; the next call shows the promo column.
          break;
        }
        // End of the cache: start over and show the promo column.
        storyIndex = 0;
        if (storyCount == 0) {
          return null;
        }
        if (storyCount > 10) {
          currentsCache.reindex();
        }
        return newPromoTileColumn(rows, onExit);
      }
      CurrentsCache.Story story = currentsCache.getStory(storyIndex);
      if (story == null) {
        // No more stories currently available.
        return null;
      }
      story.primaryImageBitmap = currentsCache.getBitmap(story.primaryImageId);
      if (story.primaryImageBitmap == null) {
        // For whatever reason, the story image is not available. Try the next
        // one.

        continue;
      }
      stories.add(story);
      // Wide accounting example with rows = 4: a wide story found first leaves remainingCells = 4
      // + (4 - 4) = 4, which is the 2*rows - 4 single cells beneath the block. Found after one
      // single, it leaves 3 + 0 = 3, which still gives 4 singles in total. The remainingCells >= 1
      // check always holds inside the loop.
      if (maxCols >= 2 && remainingCells >= 1 && wideStory == null && isWide(story)) {
        // Only one wide story allowed per column.
        wideStory = story;
        if (tallStory != null) {
          // An earlier tall story falls back to a single cell.
          tallStory = null;
          // The tall story was charged two cells. It stays in stories as a plain single, so one
          // cell is refunded.
          remainingCells++;
        }

        // Top aligned wide story spanning two columns; the rest of both
        // columns is filled with single tiles.
        remainingCells += rows - 4;
      } else if (wideStory == null && tallStory == null && remainingCells >= 2 && isTall(story)) {
        // Only one tall story allowed per column.
        tallStory = story;

        // Tall story takes two cells.
        remainingCells -= 2;
      } else {
        remainingCells -= 1;
      }
    }

    LOG.d(false, "column stories size %s", stories.size());
    // Sized while the wide or tall story is still in the list, so after that story is removed
    // below, the array has one slot for it plus one for each single.
    TileDreamView.Tile[] tiles = new TileDreamView.Tile[stories.size()];
    if (wideStory != null) {
      tiles[0] = createStoryTile(wideStory, 2, 2, 0, 0);
      stories.remove(wideStory);
      int remainingRows = rows - 2;
      for (int i = 0; i < stories.size(); i++) {
        // Singles fill the rows below the 2x2 block, column by column. With rows = 4,
        // remainingRows = 2, so i = 0..3 land at (0,2), (0,3), (1,2) and (1,3).
        tiles[i + 1] = createStoryTile(stories.get(i), 1, 1, i / remainingRows, i % remainingRows + 2);
      }
      return new TileDreamView.TileColumn(2, tiles);
    } else {
      int y = 0; // Index for the current grid y coordinate;
      int i = 0; // Index for the next tile;
      if (tallStory != null) {
        stories.remove(tallStory);

        // Toggle each time we attempt to add this tall story. This alternates
        // placing the story starting at the top and one row lower, providing
        // variety.
        shouldOffsetTall = !shouldOffsetTall;
        // Example with rows = 3, one tall story and one single: with the offset, the single sits
        // at y 0 and the tall story at y 1-2; without it, the tall story takes y 0-1 and the
        // single takes y 2. With no other story, the tall story stays at the top.
        if (shouldOffsetTall && !stories.isEmpty()) {
          // offset the tall by one unit.
          tiles[i++] = createStoryTile(stories.get(0), 1, 1, 0, y++);
          stories.remove(0);
        }
        tiles[i++] = createStoryTile(tallStory, 1, 2, 0, y);
        y += 2;
      }
      for (int j = 0; j < stories.size(); j++) {
        tiles[i++] = createStoryTile(stories.get(j), 1, 1, 0, y++);
      }
      return new TileDreamView.TileColumn(1, tiles);
    }
  }

  /**
   * Builds a single tile with id "promo" that spans one column and all rows, and is marked as
   * having no detail. Clicking it launches the target app and then runs onExit.
   */
  private TileDreamView.TileColumn newPromoTileColumn(int rows, final Runnable onExit) {
    View v = inflater.inflate(R.layout.screensaver_promo_tile, null);
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openApp();
        onExit.run();
      }
    });
    TileDreamView.Tile tile = new TileDreamView.Tile("promo", v, 1, rows, 0, 0);
    tile.hasDetail = false;
    return new TileDreamView.TileColumn(1, tile);
  }

  @Override
  public int getZeroStateLabelText() {
    return R.string.screensaver_no_content_available;
  }

  @Override
  public int getZeroStateLabelIcon() {
    return R.mipmap.ic_launcher_currents;
  }

  @Override
  public void onClickZeroStateLabel() {
    openApp();
  }

  /**
   * Starts the target package through the launch intent that PackageManager reports for it, with
   * the launcher category added.
   */
  private void openApp() {
    Intent mainIntent = new Intent(Intent.ACTION_MAIN);
    PackageManager manager = context.getPackageManager();
    Intent i = manager.getLaunchIntentForPackage(currentsCache.getTargetPackageName());
    i.addCategory(Intent.CATEGORY_LAUNCHER);
    context.startActivity(i);
  }

  /**
   * Width and height are in grid cells, and x and y give the top-left cell. The post id becomes
   * the tile id, which getDetailView looks up with getStory.
   */
  private TileDreamView.Tile createStoryTile(CurrentsCache.Story story, int gridWidth,
      int gridHeight, int gridX, int gridY) {
    View v;
    if (!story.isPhoto) {
      v = createArticleTileView(story, gridHeight);
    } else {
      v = createPhotoTileView(story);
    }
    return new TileDreamView.Tile(story.postId, v, gridWidth, gridHeight, gridX, gridY);
  }

  private View createPhotoTileView(CurrentsCache.Story story) {
    View v = inflater.inflate(R.layout.screensaver_photo_tile, null);
    ImageView photoImage = (ImageView) v.findViewById(R.id.screensaver_photo_image);
    // Moves the bitmap from the story into the view and clears the story's reference, so from here
    // on only the view, and later recycleTile, holds it.
    photoImage.setImageBitmap(story.primaryImageBitmap);
    story.primaryImageBitmap = null;

    TextView photoTitle = (TextView) v.findViewById(R.id.screensaver_photo_title);
    photoTitle.setText(story.title);

    TextView photoByline = (TextView) v.findViewById(R.id.screensaver_photo_byline);
    photoByline.setText(story.author);
    return v;
  }

  private View createArticleTileView(CurrentsCache.Story story, int rows) {
    View v = inflater.inflate(R.layout.screensaver_article_tile, null);

    TextView titleView = (TextView) v.findViewById(R.id.screensaver_article_title);
    titleView.setText(story.title);
    titleView.setTypeface(getBoldCondensed(context));

    TextView authorView = (TextView) v.findViewById(R.id.screensaver_article_author);
    authorView.setText(story.author);

    TextView timeView = (TextView) v.findViewById(R.id.screensaver_article_time);
    setTimeDisplay(timeView, story.time);

    // Two-row article tiles (tall or wide) show the headline image plus the body text, and one-row
    // tiles show only the small image. Any other height leaves the bitmap on the story.
    if (rows == 2) {
      ImageView headlineImageView = (ImageView) v.findViewById(R.id.screensaver_article_headline_image);
      headlineImageView.setVisibility(View.VISIBLE);
      headlineImageView.setImageBitmap(story.primaryImageBitmap);
      story.primaryImageBitmap = null;
      TextView textView = (TextView) v.findViewById(R.id.screensaver_article_text);
      textView.setVisibility(View.VISIBLE);
      textView.setText(story.text);
    }
    if (rows == 1) {
      ImageView imageView = (ImageView) v.findViewById(R.id.screensaver_article_image);
      imageView.setVisibility(View.VISIBLE);
      imageView.setImageBitmap(story.primaryImageBitmap);
      story.primaryImageBitmap = null;
    }

    return v;
  }

  /**
   * A null string from timeDisplay hides the view with GONE.
   */
  private void setTimeDisplay(TextView timeView, long time) {
    String timeDisplay = timeDisplay(time);
    timeView.setVisibility(timeDisplay == null ? View.GONE : View.VISIBLE);
    timeView.setText(timeDisplay);
  }

  /**
   * Gives the age relative to now. Under a minute gives right_now, which includes times in the
   * future; under two minutes gives one minute; under an hour gives whole minutes; under two hours
   * gives one hour; under 50 hours gives whole hours; anything older gives null. Example: 95
   * minutes ago takes the one-hour branch, and 5 h 40 min gives hours = 5.
   */
  private String timeDisplay(long time) {
    Resources res = context.getResources();
    long MINUTE = 60 * 1000;
    long HOUR = 60 * MINUTE;
    long timeDelta = System.currentTimeMillis() - time;
    int minutes = (int) (timeDelta / MINUTE);
    int hours = (int) (timeDelta / HOUR);
    if (timeDelta < MINUTE) {
      return res.getString(R.string.right_now);
    } else if (timeDelta < 2 * MINUTE) {
      return res.getQuantityString(R.plurals.minute_count, 1);
    } else if (timeDelta < HOUR) {
      return res.getQuantityString(R.plurals.minute_count, minutes, minutes);
    } else if (timeDelta < 2 * HOUR) {
      return res.getQuantityString(R.plurals.hour_count, 1);
    } else if (timeDelta < 50 * HOUR) {
      return res.getQuantityString(R.plurals.hour_count, hours, hours);
    } else {
      return null;
    }
  }

  /**
   * Loaded from assets on first use and shared by all instances for the life of the process.
   */
  private static Typeface CONDENSED_BOLD;

  private static Typeface getBoldCondensed(Context context) {
    if (CONDENSED_BOLD == null) {
      String ttfFilename = "Roboto-BoldCondensed";
      String ttfPath = "fonts/" + ttfFilename + ".ttf";
      CONDENSED_BOLD = Typeface.createFromAsset(context.getAssets(), ttfPath);
    }
    return CONDENSED_BOLD;
  }
}
