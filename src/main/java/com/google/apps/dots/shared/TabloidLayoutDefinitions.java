/*
 * Holds fixed tile layouts for a tabloid grid and picks one of them at random for a device
 * category and orientation. Each layout pairs a 12-by-6 landscape TabloidDefinition with a 6-by-12
 * portrait one; read against those sizes, addTile takes column, row, width and height, and each
 * layout shown fills its grid with no gaps. The older tables wrap both orientations in
 * TabloidLayoutDefinition objects and order their tiles with the biggerFirst comparator.
 * getDefaultTabloidLayoutV2 instead picks one bare definition from the table for the device
 * category and orientation, using getItem to map the caller's random number onto an index.
 */
package com.google.apps.dots.shared;

import com.google.apps.dots.shared.TabloidLayoutDefinition.TabloidDefinition;
import com.google.apps.dots.shared.TabloidLayoutDefinition.TileDefinition;

import java.util.Comparator;

public class TabloidLayoutDefinitions {

  /**
   * Orders tiles by cell area, largest first, by flipping the sign of an ascending area
   * comparison; equal areas compare as 0.
   */
  private static final Comparator<TileDefinition> biggerFirst = new Comparator<TileDefinition>() {
    @Override
    public int compare(TileDefinition tile1, TileDefinition tile2) {
      // Boxing the first area lets compareTo be called on it; e.g. a 6x6 tile (36) against a 3x3
      // tile (9) gives a positive result, which the negation turns negative so the 6x6 tile sorts
      // first.
      Integer tile1Dim = tile1.cellWidth * tile1.cellHeight;
      return tile1Dim.compareTo(tile2.cellWidth * tile2.cellHeight) * -1;
    }
  };

  /**
   * Three tablet layouts of five tiles each; every one is sorted by biggerFirst, so in the first
   * landscape layout the 6x6 tile comes ahead of the four 3x3 tiles.
   */
  private static final TabloidLayoutDefinition[] TABLET_TABLOID_DEFAULT = {

    // bunch of 3 x 3
    new TabloidLayoutDefinition(

      new TabloidDefinition(12, 6)
        .addTile(0, 0, 6, 6)
        .addTile(6, 0, 3, 3)
        .addTile(9, 0, 3, 3)
        .addTile(6, 3, 3, 3)
        .addTile(9, 3, 3, 3)
        .sortTiles(biggerFirst),

      new TabloidDefinition(6, 12)
        .addTile(0, 0, 6, 5)
        .addTile(0, 5, 3, 3)
        .addTile(3, 5, 3, 4)
        .addTile(0, 8, 3, 4)
        .addTile(3, 9, 3, 3)
        .sortTiles(biggerFirst), 20),

    // 8x3 splash
    new TabloidLayoutDefinition(

      new TabloidDefinition(12, 6)
        .addTile(0, 0, 8, 3)
        .addTile(0, 3, 4, 3)
        .addTile(8, 0, 4, 3)
        .addTile(4, 3, 4, 3)
        .addTile(8, 3, 4, 3)
        .sortTiles(biggerFirst),

      new TabloidDefinition(6, 12)
        .addTile(0, 0, 3, 6)
        .addTile(0, 6, 3, 6)
        .addTile(3, 0, 3, 3)
        .addTile(3, 3, 3, 6)
        .addTile(3, 9, 3, 3)
        .sortTiles(biggerFirst), 20),

    // 4x3 splash
    new TabloidLayoutDefinition(

      new TabloidDefinition(12, 6)
        .addTile(0, 0, 4, 3)
        .addTile(4, 0, 4, 3)
        .addTile(0, 3, 4, 3)
        .addTile(8, 0, 4, 6)
        .addTile(4, 3, 4, 3)
        .sortTiles(biggerFirst),

      new TabloidDefinition(6, 12)
        .addTile(0, 0, 3, 6)
        .addTile(0, 6, 3, 3)
        .addTile(0, 9, 3, 3)
        .addTile(3, 0, 3, 6)
        .addTile(3, 6, 3, 6)
        .sortTiles(biggerFirst), 20)
  };

  /**
   * Landscape puts one 8x4 tile beside and above five 4x2 tiles; portrait has six equal 3x4 tiles,
   * so biggerFirst finds no area differences there.
   */
  private static final TabloidLayoutDefinition[] TABLET_TABLOID_VIDEO = {
    new TabloidLayoutDefinition(
      new TabloidDefinition(12, 6)
        .addTile(0, 0, 4, 2)
        .addTile(4, 0, 8, 4)
        .addTile(0, 2, 4, 2)
        .addTile(4, 4, 4, 2)
        .addTile(0, 4, 4, 2)
        .addTile(8, 4, 4, 2)
        .sortTiles(biggerFirst),
    new TabloidDefinition(6, 12)
        .addTile(0, 0, 3, 4)
        .addTile(3, 0, 3, 4)
        .addTile(0, 4, 3, 4)
        .addTile(3, 4, 3, 4)
        .addTile(0, 8, 3, 4)
        .addTile(3, 8, 3, 4)
        .sortTiles(biggerFirst), 20)
  };

  /**
   * Three tiles per orientation: a 6x6 tile plus two halves of the remaining area. This and the
   * following TOC tables call no sortTiles, so the 6x6 tile is added first.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_2 = new TabloidLayoutDefinition(

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 6, 6)
      .addTile(6, 0, 6, 3)
      .addTile(6, 3, 6, 3),

      new TabloidDefinition(6, 12)
      .addTile(0, 0, 6, 6)
      .addTile(0, 6, 3, 6)
      .addTile(3, 6, 3, 6), 20
  );

  /**
   * Same as TABLET_TOC_2 except that the second half is split into two 3x3 tiles, giving four
   * tiles.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_3 = new TabloidLayoutDefinition(

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 6, 6)
      .addTile(6, 0, 6, 3)
      .addTile(6, 3, 3, 3)
      .addTile(9, 3, 3, 3),

      new TabloidDefinition(6, 12)
      .addTile(0, 0, 6, 6)
      .addTile(0, 6, 3, 6)
      .addTile(3, 6, 3, 3)
      .addTile(3, 9, 3, 3), 20
  );

  /**
   * A 6x6 tile and four 3x3 tiles per orientation.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_4 = new TabloidLayoutDefinition(

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 6, 6)
      .addTile(6, 0, 3, 3)
      .addTile(9, 0, 3, 3)
      .addTile(6, 3, 3, 3)
      .addTile(9, 3, 3, 3),

      new TabloidDefinition(6, 12)
      .addTile(0, 0, 6, 6)
      .addTile(0, 6, 3, 3)
      .addTile(3, 6, 3, 3)
      .addTile(0, 9, 3, 3)
      .addTile(3, 9, 3, 3), 20
  );

  /**
   * From here each table keeps the 6x6 tile and splits its last 3x3 slot into thinner strips; here
   * it becomes a 3x2 and a 3x1 tile, giving six tiles.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_5 = new TabloidLayoutDefinition(

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 6, 6)
      .addTile(6, 0, 3, 3)
      .addTile(9, 0, 3, 3)
      .addTile(6, 3, 3, 3)
      .addTile(9, 3, 3, 2)
      .addTile(9, 5, 3, 1),

      new TabloidDefinition(6, 12)
      .addTile(0, 0, 6, 6)
      .addTile(0, 6, 3, 3)
      .addTile(3, 6, 3, 3)
      .addTile(0, 9, 3, 3)
      .addTile(3, 9, 3, 2)
      .addTile(3, 11, 3, 1), 20
  );

  /**
   * The last 3x3 slot becomes three 3x1 strips, for seven tiles per orientation.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_6 = new TabloidLayoutDefinition(

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 6, 6)
      .addTile(6, 0, 3, 3)
      .addTile(9, 0, 3, 3)
      .addTile(6, 3, 3, 3)
      .addTile(9, 3, 3, 1)
      .addTile(9, 4, 3, 1)
      .addTile(9, 5, 3, 1),

    new TabloidDefinition(6, 12)
      .addTile(0, 0, 6, 6)
      .addTile(0, 6, 3, 3)
      .addTile(3, 6, 3, 3)
      .addTile(0, 9, 3, 3)
      .addTile(3, 9, 3, 1)
      .addTile(3, 10, 3, 1)
      .addTile(3, 11, 3, 1), 20
  );

  /**
   * The right column of the landscape grid holds a 3x2 tile over four 3x1 strips, eight tiles in
   * all; portrait mirrors this in its lower right.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_7 = new TabloidLayoutDefinition(

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 6, 6)
      .addTile(6, 0, 3, 3)
      .addTile(6, 3, 3, 3)
      .addTile(9, 0, 3, 2)
      .addTile(9, 2, 3, 1)
      .addTile(9, 3, 3, 1)
      .addTile(9, 4, 3, 1)
      .addTile(9, 5, 3, 1),

    new TabloidDefinition(6, 12)
      .addTile(0, 0, 6, 6)
      .addTile(0, 6, 3, 3)
      .addTile(0, 9, 3, 3)
      .addTile(3, 6, 3, 2)
      .addTile(3, 8, 3, 1)
      .addTile(3, 9, 3, 1)
      .addTile(3, 10, 3, 1)
      .addTile(3, 11, 3, 1), 20
  );

  /**
   * The right column is six 3x1 strips, for nine tiles per orientation.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_8 = new TabloidLayoutDefinition(

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 6, 6)
      .addTile(6, 0, 3, 3)
      .addTile(6, 3, 3, 3)
      .addTile(9, 0, 3, 1)
      .addTile(9, 1, 3, 1)
      .addTile(9, 2, 3, 1)
      .addTile(9, 3, 3, 1)
      .addTile(9, 4, 3, 1)
      .addTile(9, 5, 3, 1),

    new TabloidDefinition(6, 12)
      .addTile(0, 0, 6, 6)
      .addTile(0, 6, 3, 3)
      .addTile(0, 9, 3, 3)
      .addTile(3, 6, 3, 1)
      .addTile(3, 7, 3, 1)
      .addTile(3, 8, 3, 1)
      .addTile(3, 9, 3, 1)
      .addTile(3, 10, 3, 1)
      .addTile(3, 11, 3, 1), 20
  );

  /**
   * Eight equal 3x3 tiles per orientation, with no tile larger than the others.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_NO_SPLASH = new TabloidLayoutDefinition(

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 3, 3)
      .addTile(3, 0, 3, 3)
      .addTile(6, 0, 3, 3)
      .addTile(9, 0, 3, 3)
      .addTile(0, 3, 3, 3)
      .addTile(3, 3, 3, 3)
      .addTile(6, 3, 3, 3)
      .addTile(9, 3, 3, 3),

    new TabloidDefinition(6, 12)
      .addTile(0, 0, 3, 3)
      .addTile(3, 0, 3, 3)
      .addTile(0, 3, 3, 3)
      .addTile(3, 3, 3, 3)
      .addTile(0, 6, 3, 3)
      .addTile(3, 6, 3, 3)
      .addTile(0, 9, 3, 3)
      .addTile(3, 9, 3, 3), 20
  );

  /**
   * Same tile geometry as TABLET_TOC_2, built as separate objects.
   */
  private static final TabloidLayoutDefinition PHONE_TOC_SPLASH = new TabloidLayoutDefinition(

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 6, 6)
      .addTile(6, 0, 6, 3)
      .addTile(6, 3, 6, 3),

      new TabloidDefinition(6, 12)
      .addTile(0, 0, 6, 6)
      .addTile(0, 6, 3, 6)
      .addTile(3, 6, 3, 6), 20
  );

  /**
   * Three equal strips: 4x6 columns in landscape, 6x4 rows in portrait.
   */
  private static final TabloidLayoutDefinition PHONE_TOC_3 = new TabloidLayoutDefinition(

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 4, 6)
      .addTile(4, 0, 4, 6)
      .addTile(8, 0, 4, 6),

    new TabloidDefinition(6, 12)
      .addTile(0, 0, 6, 4)
      .addTile(0, 4, 6, 4)
      .addTile(0, 8, 6, 4), 20
  );

  /**
   * Three-tile phone layouts; biggerFirst moves the 6x6 tile to the front in the first layout,
   * where it is added last.
   */
  private static final TabloidLayoutDefinition[] PHONE_TABLOID_DEFAULT = {

    // 2, splash
    new TabloidLayoutDefinition(

      new TabloidDefinition(12, 6)
        .addTile(0, 0, 3, 6)
        .addTile(3, 0, 3, 6)
        .addTile(6, 0, 6, 6)
        .sortTiles(biggerFirst),

      new TabloidDefinition(6, 12)
        .addTile(0, 0, 3, 6)
        .addTile(3, 0, 3, 6)
        .addTile(0, 6, 6, 6)
        .sortTiles(biggerFirst), 20),

    // splash, 2
    new TabloidLayoutDefinition(

      new TabloidDefinition(12, 6)
        .addTile(0, 0, 6, 6)
        .addTile(6, 0, 3, 6)
        .addTile(9, 0, 3, 6)
        .sortTiles(biggerFirst),

        new TabloidDefinition(6, 12)
        .addTile(0, 0, 6, 6)
        .addTile(0, 6, 3, 6)
        .addTile(3, 6, 3, 6)
        .sortTiles(biggerFirst), 20),

    // 3
    new TabloidLayoutDefinition(

      new TabloidDefinition(12, 6)
        .addTile(0, 0, 4, 6)
        .addTile(4, 0, 4, 6)
        .addTile(8, 0, 4, 6)
        .sortTiles(biggerFirst),

        new TabloidDefinition(6, 12)
        .addTile(0, 0, 6, 4)
        .addTile(0, 4, 6, 4)
        .addTile(0, 8, 6, 4)
        .sortTiles(biggerFirst), 20),
  };

  /**
   * Repeats the portrait halves of TABLET_TABLOID_DEFAULT as separate objects, without sortTiles,
   * so tiles stay in the order they are added.
   */
  private static final TabloidDefinition[] TABLET_TABLOID_DEFAULT_V2_PORTRAIT = {
    new TabloidDefinition(6, 12)
        .addTile(0, 0, 6, 5)
        .addTile(0, 5, 3, 3)
        .addTile(3, 5, 3, 4)
        .addTile(0, 8, 3, 4)
        .addTile(3, 9, 3, 3),

    new TabloidDefinition(6, 12)
        .addTile(0, 0, 3, 6)
        .addTile(0, 6, 3, 6)
        .addTile(3, 0, 3, 3)
        .addTile(3, 3, 3, 6)
        .addTile(3, 9, 3, 3),

    new TabloidDefinition(6, 12)
        .addTile(0, 0, 3, 6)
        .addTile(0, 6, 3, 3)
        .addTile(0, 9, 3, 3)
        .addTile(3, 0, 3, 6)
        .addTile(3, 6, 3, 6)
  };

  /**
   * Repeats the landscape halves of TABLET_TABLOID_DEFAULT, again without sortTiles.
   */
  private static final TabloidDefinition[] TABLET_TABLOID_DEFAULT_V2_LANDSCAPE = {
    new TabloidDefinition(12, 6)
      .addTile(0, 0, 6, 6)
      .addTile(6, 0, 3, 3)
      .addTile(9, 0, 3, 3)
      .addTile(6, 3, 3, 3)
      .addTile(9, 3, 3, 3),

    // 8x3 splash
    new TabloidDefinition(12, 6)
      .addTile(0, 0, 8, 3)
      .addTile(0, 3, 4, 3)
      .addTile(8, 0, 4, 3)
      .addTile(4, 3, 4, 3)
      .addTile(8, 3, 4, 3),

    // 4x3 splash
    new TabloidDefinition(12, 6)
      .addTile(0, 0, 4, 3)
      .addTile(4, 0, 4, 3)
      .addTile(0, 3, 4, 3)
      .addTile(8, 0, 4, 6)
      .addTile(4, 3, 4, 3)
  };

  /**
   * Two full-width tiles splitting the 12 rows 6/6, 7/5 and 5/7.
   */
  private static final TabloidDefinition[] PHONE_TABLOID_DEFAULT_V2_PORTRAIT = {
    new TabloidDefinition(6, 12)
        .addTile(0, 0, 6, 6)
        .addTile(0, 6, 6, 6),

    new TabloidDefinition(6, 12)
        .addTile(0, 0, 6, 7)
        .addTile(0, 7, 6, 5),

    new TabloidDefinition(6, 12)
        .addTile(0, 0, 6, 5)
        .addTile(0, 5, 6, 7)
  };

  /**
   * Two full-height tiles splitting the 12 columns 6/6, 7/5 and 5/7.
   */
  private static final TabloidDefinition[] PHONE_TABLOID_DEFAULT_V2_LANDSCAPE = {
      new TabloidDefinition(12, 6)
        .addTile(0, 0, 6, 6)
        .addTile(6, 0, 6, 6),

      new TabloidDefinition(12, 6)
        .addTile(0, 0, 7, 6)
        .addTile(7, 0, 5, 6),

      new TabloidDefinition(12, 6)
        .addTile(0, 0, 5, 6)
        .addTile(5, 0, 7, 6)
  };

  /**
   * The first two entries are the same objects as in the phone table, so any change to them shows
   * in both. Static fields initialise in textual order, so the phone table must stay declared
   * above this one or these reads would hit null.
   */
  private static final TabloidDefinition[] SMALL_TABLET_TABLOID_DEFAULT_V2_PORTRAIT = {
    PHONE_TABLOID_DEFAULT_V2_PORTRAIT[0],
    PHONE_TABLOID_DEFAULT_V2_PORTRAIT[1],

    new TabloidDefinition(6, 12)
        .addTile(0, 0, 3, 6)
        .addTile(3, 0, 3, 6)
        .addTile(0, 6, 6, 6),

    new TabloidDefinition(6, 12)
        .addTile(0, 0, 6, 6)
        .addTile(0, 6, 3, 6)
        .addTile(3, 6, 3, 6)
  };

  /**
   * Reuses all three phone landscape splits and adds a three-column split, giving four choices.
   */
  private static final TabloidDefinition[] SMALL_TABLET_TABLOID_DEFAULT_V2_LANDSCAPE = {
    PHONE_TABLOID_DEFAULT_V2_LANDSCAPE[0],
    PHONE_TABLOID_DEFAULT_V2_LANDSCAPE[1],
    PHONE_TABLOID_DEFAULT_V2_LANDSCAPE[2],

    new TabloidDefinition(12, 6)
      .addTile(0, 0, 4, 6)
      .addTile(4, 0, 4, 6)
      .addTile(8, 0, 4, 6)
  };

  /**
   * Two phone layouts with one large 8x6 (portrait 6x8) tile and two 4x3 (portrait 3x4) tiles.
   */
  private static final TabloidLayoutDefinition[] PHONE_TABLOID_VIDEO = {

    // Splash video
    new TabloidLayoutDefinition(

      new TabloidDefinition(12, 6)
        .addTile(0, 0, 4, 3)
        .addTile(0, 3, 4, 3)
        .addTile(4, 0, 8, 6)
        .sortTiles(biggerFirst),

      new TabloidDefinition(6, 12)
        .addTile(0, 0, 3, 4)
        .addTile(3, 0, 3, 4)
        .addTile(0, 4, 6, 8)
        .sortTiles(biggerFirst), 20),

    // Right video
    new TabloidLayoutDefinition(

      new TabloidDefinition(12, 6)
        .addTile(0, 0, 8, 6)
        .addTile(8, 0, 4, 3)
        .addTile(8, 3, 4, 3)
        .sortTiles(biggerFirst),

      new TabloidDefinition(6, 12)
        .addTile(0, 0, 6, 8)
        .addTile(0, 8, 3, 4)
        .addTile(3, 8, 3, 4)
        .sortTiles(biggerFirst), 20),
  };

  /**
   * Chooses a table by device category and orientation, then one definition from it by random, and
   * returns it in the slot for that orientation only.
   */
  public static TabloidLayoutDefinition getDefaultTabloidLayoutV2(int random,
      DeviceCategory deviceCategory, boolean isPortrait) {
    TabloidDefinition[] definitions;

    // A null deviceCategory throws NullPointerException here, as switching on a null enum does.
    switch (deviceCategory) {
      case PHONE:
        definitions = isPortrait ? PHONE_TABLOID_DEFAULT_V2_PORTRAIT :
            PHONE_TABLOID_DEFAULT_V2_LANDSCAPE;
        break;
      case SMALL_TABLET:
        definitions = isPortrait ? SMALL_TABLET_TABLOID_DEFAULT_V2_PORTRAIT :
            SMALL_TABLET_TABLOID_DEFAULT_V2_LANDSCAPE;
        break;
      // Every category other than PHONE and SMALL_TABLET takes the tablet tables.
      default:
        definitions = isPortrait ? TABLET_TABLOID_DEFAULT_V2_PORTRAIT :
            TABLET_TABLOID_DEFAULT_V2_LANDSCAPE;
        break;
    }

    // For example, a phone in portrait with random 7 gets index 7 % 3 = 1, the 7/5 row split.
    TabloidDefinition definition1 = getItem(definitions, random);
    // Exactly one of the two slots is filled, chosen by isPortrait; the other is passed as null.
    TabloidDefinition landscapeDefinition = isPortrait ? null : definition1;
    TabloidDefinition portraitDefinition = isPortrait ? definition1 : null;

    return new TabloidLayoutDefinition(landscapeDefinition, portraitDefinition, 15);
  }

  /**
   * Maps any int onto an index of a non-empty array; an empty array would make the remainder
   * divide by zero and throw ArithmeticException.
   */
  private static <T> T getItem(T[] items, int random) {
    // Negative inputs fold onto positive ones, so -5 and 5 pick the same item. Math.abs leaves
    // Integer.MIN_VALUE negative; its remainder is then 0 for a four-item array but -2 for a
    // three-item one, which throws ArrayIndexOutOfBoundsException.
    return items[Math.abs(random) % items.length];
  }
}
