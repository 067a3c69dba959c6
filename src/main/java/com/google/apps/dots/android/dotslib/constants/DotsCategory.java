package com.google.apps.dots.android.dotslib.constants;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Map;

/**
 * Enumeration of the possible categories you may be able to select from. It is loosely based on
 * {@link DotsShared.Category}, but nothing need match the server exactly.
 *
 */
public enum DotsCategory {
  /**
   * Declaration order is the order values() returns, which getCategory walks when filling its
   * lookup map.
   */
  ADD(null, R.string.add_subscriptions, R.drawable.add_light),
  SAVED(null, R.string.saved_post_edition_title),
  ALL(null, R.string.category_all),
  FEATURED(null, R.string.category_featured),
  RECOMMENDED(null, R.string.category_recommended),
  BREAKING_STORIES(null, R.string.breaking_stories),
  NEWS(DotsShared.Category.NEWS, R.string.category_news),
  LIFESTYLE(DotsShared.Category.LIFESTYLE, R.string.category_lifestyle),
  BUSINESS(DotsShared.Category.BUSINESS, R.string.category_business),
  SCIENCE_TECH(DotsShared.Category.SCIENCE_TECH, R.string.category_science),
  SPORTS(DotsShared.Category.SPORTS, R.string.category_sports),
  ENTERTAINMENT(DotsShared.Category.ENTERTAINMENT, R.string.category_entertainment),
  DESIGN(DotsShared.Category.DESIGN, R.string.category_design),
  /**
   * BLOGS and WEB share a title resource, so both show the same label.
   */
  BLOGS(DotsShared.Category.BLOGS, R.string.feed_editions),
  WEB(DotsShared.Category.WEB, R.string.feed_editions),
  CURATORS(DotsShared.Category.CURATORS, R.string.category_curators),
  YOUTUBE(DotsShared.Category.YOUTUBE, R.string.category_youtube),
  OTHER(DotsShared.Category.OTHER, R.string.category_other),
  PICK_OF_WEEK(null, R.string.pick_of_the_week);

  private static final Logd LOGD = Logd.get(DotsCategory.class);

  /**
   * The associated category from {@link DotsShared.Category} for
   * categories that select editions. This may be null.
   */
  public final DotsShared.Category protoCategory;

  /**
   * string resource id for the human readable category title
   */
  public final int titleResource;

  /**
   * An associated drawable image for the tile view if not 0. Currently only
   * the ADD category uses this.
   */
  public final int imageResource;

  /**
   * Filled lazily in getCategory. Enum constants are constructed before static fields are
   * initialised, so the constructors could not add themselves here.
   */
  private static final Map<DotsShared.Category, DotsCategory> CATEGORY_MAP = Maps.newHashMap();

  private DotsCategory(DotsShared.Category protoCategory, int titleResource, int imageResource) {
    this.protoCategory = protoCategory;
    this.titleResource = titleResource;
    this.imageResource = imageResource;
  }

  private DotsCategory(DotsShared.Category protoCategory, int titleResource) {
    this.protoCategory = protoCategory;
    this.titleResource = titleResource;
    this.imageResource = 0;
  }

  public static DotsCategory getCategory(DotsShared.Category protoCategory) {
    // Only categories with a proto value are added, so categories with a null protoCategory are
    // never returned.
    if (CATEGORY_MAP.isEmpty()) {
      for (DotsCategory category : DotsCategory.values()) {
        if (category.protoCategory != null) {
          CATEGORY_MAP.put(category.protoCategory, category);
        }
      }
    }
    DotsCategory result = CATEGORY_MAP.get(protoCategory);
    // A null or unmapped proto category falls back to OTHER after logging an error.
    if (result == null) {
      LOGD.e("Unable to convert protoCategory %s to DotsCategory", protoCategory);
      result = DotsCategory.OTHER;
    }
    return result;
  }

  public Bitmap getImage(Context context) {
    // Returns null for categories without an image, which is every one except ADD.
    Bitmap bitmap = null;
    if (imageResource != 0) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Decodes at the image's stored pixel size, without scaling for screen density.
      options.inScaled = false;
      bitmap = BitmapFactory.decodeResource(context.getResources(), imageResource, options);
    }
    return bitmap;
  }

}
