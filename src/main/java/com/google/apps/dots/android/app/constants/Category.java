/*
 * Fixed list of browsing categories, each pairing an optional protobuf category with a string
 * resource for its display title. FEATURED and RECOMMENDED carry a null proto category, so code
 * that maps entries onto the proto enum has to allow for null.
 */
package com.google.apps.dots.android.app.constants;

import com.google.android.apps.currents.R;
import com.google.protos.dots.DotsShared;

public enum Category {
  FEATURED(null, R.string.category_featured),
  RECOMMENDED(null, R.string.category_recommended),
  NEWS(DotsShared.Category.NEWS, R.string.category_news),
  LIFESTYLE(DotsShared.Category.LIFESTYLE, R.string.category_lifestyle),
  BUSINESS(DotsShared.Category.BUSINESS, R.string.category_business),
  SCIENCE_TECH(DotsShared.Category.SCIENCE_TECH, R.string.category_science),
  SPORTS(DotsShared.Category.SPORTS, R.string.category_sports),
  ENTERTAINMENT(DotsShared.Category.ENTERTAINMENT, R.string.category_entertainment),
  DESIGN(DotsShared.Category.DESIGN, R.string.category_design),
  BLOGS(DotsShared.Category.BLOGS, R.string.category_blogs),
  CURATORS(DotsShared.Category.CURATORS, R.string.category_curators),
  OTHER(DotsShared.Category.OTHER, R.string.category_other);

  // Null for ones that don't correspond to a proto category, like recommended.
  public final DotsShared.Category protoCategory;
  /**
   * Android string resource id for the category title, resolved through a Context when shown.
   */
  public final int titleResource;

  Category(DotsShared.Category protoCategory, int titleResource) {
    this.protoCategory = protoCategory;
    this.titleResource = titleResource;
  }
}
