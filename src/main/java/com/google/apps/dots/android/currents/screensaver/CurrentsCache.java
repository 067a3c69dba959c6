/*
 * Builds and serves an in-memory list of screensaver stories from posts that the CurrentsClient
 * supplies. The constructor queues doReindex on a single-thread executor. When no stories exist
 * yet, that first pass is capped at INDEX_INITIAL_CUTOFF kept posts, and it then queues a full
 * pass on the same executor. The list lives in a static field guarded by storiesLock, so every
 * instance shares it, and getStory and getStoryCount poll until the first pass finishes. getBitmap
 * decodes an attachment on the caller's thread, apart from indexing.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.SystemClock;

import com.google.common.io.Closeables;
import com.google.protos.dots.DotsShared;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Indexes posts from the Currents database on a background executor and keeps the resulting list
 * of stories in memory.
 */
public class CurrentsCache implements Constants {

  private static final ScreensaverLog LOG = ScreensaverLog.get(CurrentsCache.class);

  /**
   * Set and cleared only inside doReindex, which always runs on the one background thread.
   */
  private boolean isReindexing;

  /**
   * This will remain true until the first completion of doReindex. It allows us to make a fast
   * initial pass through the index, then do a longer more diverse index in the background.
   */
  private volatile boolean isFirstTime;
  /**
   * Picks which section supplies the next story when the photo and article queues are interleaved.
   */
  private final Random random = new Random();

  /** The list of stories, shared by all instances. */
  private static List<Story> stories;
  private static final Object storiesLock = new Object();
  /**
   * Has one worker thread, so queued reindex runs execute in submission order and never overlap.
   */
  private final Executor background = Executors.newSingleThreadExecutor();

  private final CurrentsClient currentsClient;

  public CurrentsCache(Context context, CurrentsClient currentsClient) {
    if (SPEW) {
      LOG.d(SPEW, "new CurrentsCache(%s)", currentsClient.getClass().getSimpleName());
    }
    this.currentsClient = currentsClient;

    // Initialize data.
    synchronized (storiesLock) {
      // isFirstTime should always be the opposite of stories==null.
      isFirstTime = (stories == null);
    }
    // The first index starts at once. Readers block on isFirstTime, so when an earlier instance
    // already filled the static list they do not wait.
    background.execute(reindexRunnable);
  }

  public String getTargetPackageName() {
    return currentsClient.getTargetPackageName();
  }

  /**
   * Drops the shared list without touching isFirstTime, so readers get null or a count of zero
   * until a later reindex or restart fills it again.
   */
  public void clear() {
    if (SPEW) {
      LOG.d(SPEW, "clear()");
    }
    synchronized (storiesLock) {
      stories = null;
    }
  }

  /**
   * Triggers a new first-time index if the cache holds no stories.
   */
  @SuppressWarnings("resource")
  public void restart() {
    if (SPEW) {
      LOG.d(SPEW, "restart()");
    }

    synchronized (storiesLock) {
      // Requiring isFirstTime to be false avoids queueing a second initial pass while one is still
      // pending. The flag is set under the lock before the run is queued, so readers start
      // blocking at once.
      if (!isFirstTime && (stories == null || stories.isEmpty())) {
        LOG.d(SPEW, "no stories in the cache! trigger first time");
        isFirstTime = true;
        background.execute(reindexRunnable);
      }
    }

  }

  public Bitmap getBitmap(String imageId) {
    // Makes two attempts. An OutOfMemoryError on the first forces a garbage collection and loops
    // again, and on the second it is rethrown. A null stream returns null, and so does a stream
    // BitmapFactory cannot decode.
    final int MAX_RETRIES = 2;
    for (int tries = MAX_RETRIES; tries > 0; tries--) {
      InputStream is = null;
      try {
        is = currentsClient.getAttachmentStream(imageId);
        if (is == null) {
          return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        if (SPEW && bitmap != null) {
          LOG.d(SPEW, "%sx%s bitmap for image %s", bitmap.getWidth(), bitmap.getHeight(), imageId);
        }
        return bitmap;
      } catch (OutOfMemoryError oome) {
        if (tries > 1) {
          LOG.w("Out of memory caught, forcing GC");
          System.gc();
        } else {
          // Re-throw OOME and die.
          throw oome;
        }
      } finally {
        // Runs on the return path and on the retry path alike, so each attempt's stream is closed
        // before the next one opens.
        Closeables.closeQuietly(is);
      }
    }
    throw new IllegalStateException("Should not get here");
  }

  /**
   * Scans linearly by postId once the first pass is done, and returns null when the list is absent
   * or has no match.
   */
  public Story getStory(String postId) {
    blockUntilFirstTimeComplete();
    synchronized (storiesLock) {
      if (stories != null) {
        for (Story story : stories) {
          if (story.postId.equals(postId)) {
            return story;
          }
        }
      }
    }
    return null;
  }

  public Story getStory(int position) {
    if (SPEW) {
      LOG.d(SPEW, "getStory(%s)", position);
    }
    blockUntilFirstTimeComplete();
    synchronized (storiesLock) {
      // A position out of range throws from List.get rather than returning null.
      return (stories == null) ? null : stories.get(position);
    }
  }

  public int getStoryCount() {
    blockUntilFirstTimeComplete();
    synchronized (storiesLock) {
      return (stories == null) ? 0 : stories.size();
    }
  }

  /**
   * Polls every 100 ms. isFirstTime is volatile, so the background thread clearing it becomes
   * visible here. An interrupt is printed and polling continues, so a caller cannot be interrupted
   * out of the wait.
   */
  private void blockUntilFirstTimeComplete() {
    while (isFirstTime) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public void reindex() {
    if (SPEW) {
      LOG.d(SPEW, "reindex()");
    }
    background.execute(reindexRunnable);
  }

  private final Runnable reindexRunnable = new Runnable() {
    @Override
    public void run() {
      doReindex();
    }
  };

  /**
   * Scans posts newest first, filters them, and groups the survivors by section into photo and
   * article queues. It then interleaves the queues into at most INDEX_DESIRED_SIZE stories and
   * publishes the result under the lock.
   */
  private void doReindex() {
    String phase = isFirstTime ? "initial" : "full";
    LOG.d(SPEW, "doReindex(%s)", phase);
    if (isReindexing) {
      LOG.d(SPEW, "Already reindexing, aborting");
      return;
    }
    isReindexing = true;

    long millis = SystemClock.uptimeMillis();
    Map<String, Queue<Story>> articlesBySection = new HashMap<String, Queue<Story>>();
    Map<String, Queue<Story>> photosBySection = new HashMap<String, Queue<Story>>();

    Set<String> titles = new HashSet<String>();
    Set<String> primaryImageIds = new HashSet<String>();

    // Despite its name, photoCap limits all kept stories: 1000 normally, or 10 on a first pass.
    // totalCap and minParity let a scan stop once 400 stories include at least 200 photos.
    int photoCap = INDEX_FULL_CUTOFF;
    int totalCap = INDEX_DESIRED_SIZE;
    int minParity = INDEX_DESIRED_SIZE / 2;
    if (isFirstTime) {
      // cap the initial pass to a quick read.
      photoCap = INDEX_INITIAL_CUTOFF;
    }

    int photoCount = 0;
    int articleCount = 0;

    Map<String, String> appNamesById = getAppNamesById();

    Cursor cursor = currentsClient.queryPosts("postExternalCreatedTime desc");
    try {
      while (cursor != null && cursor.moveToNext()) {
        String appId = getString(cursor, "appId");
        String sectionId = getString(cursor, "sectionId");
        String postId = getString(cursor, "postId");
        // Rows whose column is null or not numeric are skipped.
        long postExternalCreatedTime;
        try {
          postExternalCreatedTime = Long.parseLong(getString(cursor, "postExternalCreatedTime"));
        } catch (NumberFormatException e) {
          LOG.d(SPEW, "Skipping (%s, %s), bad created time", appId, postId);
          continue;
        }
        String postTitle = getString(cursor, "postTitle");

        // Titles are recorded before the later filters, so a post rejected for its image still
        // blocks later posts with the same title.
        if (titles.contains(postTitle)) {
          LOG.d(SPEW, "Skipping (%s, %s), duplicate title: ", appId, postId, postTitle);
          continue;
        }
        titles.add(postTitle);

        DotsShared.PostResult postResult = currentsClient.readPostResult(appId, postId);
        if (postResult == null) {
          LOG.d(SPEW, "Skipping (%s,%s), PostResult not found", appId, postId);
          continue;
        }

        DotsShared.Item.Value.Image primaryImage = postResult.getPost().getSummary().getPrimaryImage();
        // Checks the width and height declared in the post summary, not the decoded bitmap. A post
        // needs an attachment and at least 500 by 200.
        if (!primaryImage.hasAttachmentId() || primaryImage.getWidth() < MIN_IMAGE_WIDTH
            || primaryImage.getHeight() < MIN_IMAGE_HEIGHT) {
          LOG.d(SPEW, "Skipping (%s, %s), not a great image", appId, postId);
          continue;
        }

        String primaryImageId = primaryImage.getAttachmentId();
        // Two posts sharing one attachment would show the same picture, so only the first, newest
        // one is kept.
        if (primaryImageIds.contains(primaryImageId)) {
          LOG.d(SPEW, "Skipping (%s, %s), duplicate imageId: ", appId, postId, primaryImageId);
          continue;
        }
        primaryImageIds.add(primaryImageId);
        Point primaryImageBounds =
            new Point(primaryImage.getWidth(), primaryImage.getHeight());

        // get text summary
        String text = postResult.getPost().getSummary().getAbstract();

        // get author
        String author = appNamesById.get(appId);
        // The author starts as the edition name from appNamesById and gains " | " plus the summary
        // author's name when that name is non-empty.
        DotsShared.PostSummary.Author authorName = postResult.getPost().getSummary().getAuthor();
        String authorNameString = (authorName == null) ? null : authorName.getName();
        if (authorNameString != null && authorNameString.length() > 0) {
          author += " | " + authorNameString;
        }

        DotsShared.Section.SectionType sectionType = postResult.getPost().getSummary().getSectionType();
        // A story counts as a photo when its section type is PHOTOS or its abstract is null or
        // under 100 characters. For example, a 60-character abstract makes any post a photo.
        boolean isPhoto =
            sectionType == DotsShared.Section.SectionType.PHOTOS
                || (text == null || text.length() < PHOTO_STORY_CHARCOUNT);
        Story story =
            new Story(postId, appId, primaryImageId, primaryImageBounds, postTitle, author, postExternalCreatedTime,
                text, isPhoto);
        Map<String, Queue<Story>> sectionsMap = (isPhoto) ? photosBySection : articlesBySection;
        if (!sectionsMap.containsKey(sectionId)) {
          sectionsMap.put(sectionId, new LinkedList<Story>());
        }
        sectionsMap.get(sectionId).add(story);
        if (isPhoto) {
          photoCount++;
        } else {
          articleCount++;
        }

        // On a first pass this stops after 10 kept stories. A full pass stops at 1000, or sooner
        // through the parity check below, for example at 400 kept with 200 or more photos.
        if (photoCount + articleCount >= photoCap) {
          LOG.d(SPEW, "Overall limit reached: %s", photoCap);
          break;
        }
        if (photoCount >= minParity && photoCount + articleCount >= totalCap) {
          LOG.d(SPEW, "Desired photos reached: %s", photoCount);
          break;
        }
      }

      List<Story> storiesCopy = new ArrayList<Story>();
      photoCount = 0;
      articleCount = 0;
      // as long as there is more data left, slosh from both maps, ensuring 50/50 parity. Once one
      // runs out, just keep taking the other one.
      while (!articlesBySection.isEmpty() || !photosBySection.isEmpty()) {
        Map<String, Queue<Story>> sectionsMap;
        if (articlesBySection.isEmpty()) {
          sectionsMap = photosBySection;
        } else if (photosBySection.isEmpty()) {
          sectionsMap = articlesBySection;
        } else if (storiesCopy.size() % 2 == 0) {
          sectionsMap = photosBySection;
        } else {
          sectionsMap = articlesBySection;
        }
        // The head of each queue is its newest remaining story, because the queues were filled in
        // descending creation time.
        int id = random.nextInt(sectionsMap.size());
        String sectionId = elementAt(sectionsMap.keySet(), id);
        Queue<Story> sectionPosts = sectionsMap.get(sectionId);
        Story post = sectionPosts.poll();
        storiesCopy.add(post);
        // Removing emptied sections lets map emptiness end the loop, and it keeps nextInt from
        // ever choosing an empty queue.
        if (sectionPosts.isEmpty()) {
          sectionsMap.remove(sectionId);
        }
        if (post.isPhoto) {
          photoCount++;
        } else {
          articleCount++;
        }

        if (storiesCopy.size() >= totalCap) {
          LOG.d(SPEW, "Desired size reached: %s", totalCap);
          break;
        }
      }
      long endMillis = SystemClock.uptimeMillis();
      LOG.d(SPEW, "Index(%s) completed in %sms: Total(%s) = Photos(%s) + Articles(%s)", phase,
          endMillis - millis, storiesCopy.size(), photoCount, articleCount);

      // The new list replaces the old one in a single assignment under the lock, so readers see
      // either the whole old list or the whole new one.
      synchronized (storiesLock) {
        stories = storiesCopy;
      }
      isReindexing = false;
      // Always fire off a full reindex after a partial.
      if (isFirstTime) {
        isFirstTime = false;
        background.execute(reindexRunnable);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Maps each edition's appId to its appName, and a later row with the same appId overwrites the
   * earlier one. A null cursor gives an empty map.
   */
  private Map<String, String> getAppNamesById() {
    Map<String, String> appNamesById = new HashMap<String, String>();
    Cursor cursor = currentsClient.queryEditions(null);
    try {
      while (cursor != null && cursor.moveToNext()) {
        String appId = getString(cursor, "appId");
        String appName = getString(cursor, "appName");
        appNamesById.put(appId, appName);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }

    }
    return appNamesById;
  }

  /**
   * Walks the iterator to a zero-based index. The caller passes nextInt(size), so the index is
   * always in range, and HashMap key order does not matter because the choice is random anyway.
   */
  private static <T> T elementAt(Iterable<T> iterable, int element) {
    Iterator<T> iter = iterable.iterator();
    T t = iter.next();
    while (element-- > 0) {
      t = iter.next();
    }
    return t;
  }

  /**
   * Looks the column up by name on every call.
   */
  private static String getString(Cursor cursor, String columnName) {
    return cursor.getString(cursor.getColumnIndex(columnName));
  }

  /**
   * Every field is final except primaryImageBitmap, which nothing in this class sets.
   * primaryImageBounds holds the declared image width and height.
   */
  public static class Story {
    public final String postId;
    public final String appId;
    public final String primaryImageId;
    public Bitmap primaryImageBitmap;
    public final Point primaryImageBounds;
    public final String title;
    public final String author;
    public final long time;
    public final String text;
    public final boolean isPhoto;

    Story(String postId, String appId, String primaryImageId, Point primaryImageBounds,
        String title, String author, long time, String text, boolean isPhoto) {
      this.postId = postId;
      this.appId = appId;
      this.primaryImageId = primaryImageId;
      this.primaryImageBounds = primaryImageBounds;
      this.title = title;
      this.author = author;
      this.time = time;
      this.text = text;
      this.isPhoto = isPhoto;
    }
  }
}
