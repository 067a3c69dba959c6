/*
 * Describes a tile grid layout with a separate definition for each orientation and a shared
 * padding value. Tiles are added with chained addTile calls and can be reordered with sortTiles.
 * The outer constructor then records the tile count once and checks that both orientations agree
 * on it.
 */
package com.google.apps.dots.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabloidLayoutDefinition {
  public final TabloidDefinition landscape;
  public final TabloidDefinition portrait;
  public final int tileCount;
  public final int cellPadding;

  /**
   * At least one definition must be non-null; if both are null, reading portrait.tiles throws
   * NullPointerException. Tiles added after construction do not change tileCount.
   */
  public TabloidLayoutDefinition(TabloidDefinition landscape, TabloidDefinition portrait, int cellPadding) {
    if (landscape == null) {
      tileCount = portrait.tiles.size();
    } else if (portrait == null) {
      tileCount = landscape.tiles.size();
    } else if (landscape.tiles.size() != portrait.tiles.size()) {
      throw new IllegalArgumentException(
          "Portrait and landscape definitions must have the same" + "number of tiles");
    } else {
      tileCount = landscape.tiles.size();
    }
    this.landscape = landscape;
    this.portrait = portrait;
    this.cellPadding = cellPadding;
  }

  /**
   * Any value other than PORTRAIT, including null, returns the landscape definition, which may
   * itself be null.
   */
  public TabloidDefinition getTabloidDefinition(Orientation orient) {
    return orient == Orientation.PORTRAIT ? portrait : landscape;
  }

  public static class TileDefinition {
    public final int cellX;
    public final int cellY;
    public final int cellWidth;
    public final int cellHeight;

    public TileDefinition(int cellX, int cellY, int cellWidth, int cellHeight) {
      this.cellX = cellX;
      this.cellY = cellY;
      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
    }
  }

  public static class TabloidDefinition {
    /**
     * Tile order is the order of addTile calls until sortTiles reorders it.
     */
    public List<TileDefinition> tiles = new ArrayList<TileDefinition>();
    public final int cellCountX;
    public final int cellCountY;

    public TabloidDefinition(int cellCountX, int cellCountY) {
      this.cellCountX = cellCountX;
      this.cellCountY = cellCountY;
    }

    public TabloidDefinition addTile(int cellX, int cellY, int cellWidth, int cellHeight) {
      tiles.add(new TileDefinition(cellX, cellY, cellWidth, cellHeight));
      return this;
    }

    /**
     * Sorts in place with a stable sort, so tiles that compare equal keep their insertion order.
     */
    public TabloidDefinition sortTiles(Comparator<TileDefinition> comparator) {
      Collections.sort(tiles, comparator);
      return this;
    }
  }
}
