/*
 * Checks two rules of getDefaultTabloidLayoutV2. With the last argument true, a phone layout has
 * only a portrait definition, whose tile count matches tileCount and whose tiles run from largest
 * to smallest area in cells. A seed of -5 yields the very same landscape definition object as 5.
 */
package com.google.apps.dots.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.apps.dots.shared.TabloidLayoutDefinition.TabloidDefinition;
import com.google.apps.dots.shared.TabloidLayoutDefinition.TileDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabloidLayoutDefinitionsTest {

  @Test
  public void rowLayoutHasOnlyTheAskedOrientationWithTheBiggestTileFirst() {
    TabloidLayoutDefinition layout =
        TabloidLayoutDefinitions.getDefaultTabloidLayoutV2(7, DeviceCategory.PHONE, true);
    assertNull(layout.getTabloidDefinition(Orientation.LANDSCAPE));
    TabloidDefinition portrait = layout.getTabloidDefinition(Orientation.PORTRAIT);
    assertEquals(portrait.tiles.size(), layout.tileCount);
    for (int i = 1; i < portrait.tiles.size(); i++) {
      // Ties pass: a 2 by 2 tile (area 4) may precede a 4 by 1 (area 4), but not a 3 by 2 (area
      // 6).
      assertTrue(area(portrait.tiles.get(i - 1)) >= area(portrait.tiles.get(i)));
    }
  }

  @Test
  public void negativeSeedPicksTheSameDefinitionAsItsAbsoluteValue() {
    assertSame(
        TabloidLayoutDefinitions.getDefaultTabloidLayoutV2(-5, DeviceCategory.NORMAL_TABLET, false)
            .landscape,
        TabloidLayoutDefinitions.getDefaultTabloidLayoutV2(5, DeviceCategory.NORMAL_TABLET, false)
            .landscape);
  }

  private static int area(TileDefinition tile) {
    return tile.cellWidth * tile.cellHeight;
  }
}
