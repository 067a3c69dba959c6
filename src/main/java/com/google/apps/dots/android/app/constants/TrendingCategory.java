/*
 * Enumerates trending news categories, each with a short lookup code, title and subtitle string
 * resources, a display color and an ordering position. Colors are parsed from hex strings once,
 * when the enum constants are created. getCategoryForTrendingCode builds a code-to-category map on
 * its first call and answers every later lookup from that map.
 */
package com.google.apps.dots.android.app.constants;

import android.graphics.Color;

import com.google.android.apps.currents.R;
import com.google.common.collect.Maps;

import java.util.Map;

public enum TrendingCategory {
  TOP_STORIES("h", R.string.trending_top, R.string.trending_top_description, Color.parseColor("#0346E2"), 1),
  WORLD("w", R.string.trending_world, R.string.trending_world_description, Color.parseColor("#D84A38"), 2),
  BUSINESS("b", R.string.trending_business, R.string.trending_business_description, Color.parseColor("#00810B"), 3),
  ENTERTAINMENT("e", R.string.trending_entertainment, R.string.trending_entertainment_description, Color.parseColor("#EAA000"), 4),
  SPORTS("s", R.string.trending_sports, R.string.trending_sports_description, Color.parseColor("#993399"), 5),
  HEALTH("m", R.string.trending_health, R.string.trending_health_description, Color.parseColor("#FF6600"), 6),
  TECHNOLOGY("tc", R.string.trending_technology, R.string.trending_technology_description, Color.parseColor("#657DBE"), 7),
  SCIENCE("snc", R.string.trending_science, R.string.trending_science_description, Color.parseColor("#4DC962"), 8);

  /**
   * Stays null until the first lookup fills it from values().
   */
  private static Map<String, TrendingCategory> codeToCategory = null;
  public final String trendingCode;
  public final int titleResource;
  public final int subtitleResource;
  public final int color;
  /**
   * One-based order, from 1 for TOP_STORIES up to 8 for SCIENCE, following declaration order.
   */
  public final int position;

  TrendingCategory(String trendingCode, int titleResource, int subtitleResource, int color,
      int position) {
    this.trendingCode = trendingCode;
    this.titleResource = titleResource;
    this.subtitleResource = subtitleResource;
    this.color = color;
    this.position = position;
  }

  /**
   * For example "tc" returns TECHNOLOGY, while a code such as "t" matches no entry and yields
   * null.
   */
  public static TrendingCategory getCategoryForTrendingCode(String code) {
    if (codeToCategory == null) {
      codeToCategory = Maps.newHashMap();
      for (TrendingCategory category: TrendingCategory.values()) {
        codeToCategory.put(category.trendingCode, category);
      }
    }
    return codeToCategory.get(code);
  }
}
