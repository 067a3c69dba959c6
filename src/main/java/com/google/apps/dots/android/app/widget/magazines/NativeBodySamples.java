/*
 * Builds a sample native body, a 3x3 tic-tac-toe board wired entirely through event URIs. Each
 * cell stacks five parts in the same rectangle: a gray blank frame, a hidden red frame, a hidden
 * blue frame, a button, and a three-state switch. Touching the button dispatches a skip of one on
 * the switch. Each switch state shows one frame when it turns on and hides it when it turns off,
 * so repeated taps step the cell from blank to red to blue. All cells sit in one dark frame under
 * a root part of the same size.
 */
package com.google.apps.dots.android.app.widget.magazines;

import com.google.apps.dots.shared.EventCode;
import com.google.protos.dots.DotsNativeBody.Appearance;
import com.google.protos.dots.DotsNativeBody.Event;
import com.google.protos.dots.DotsNativeBody.EventFilter;
import com.google.protos.dots.DotsNativeBody.EventHandler;
import com.google.protos.dots.DotsNativeBody.LayoutDetails;
import com.google.protos.dots.DotsNativeBody.NativeBody;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart.Type;
import com.google.protos.dots.DotsNativeBody.Rectangle;
import com.google.protos.dots.DotsNativeBody.SwitchDetails;

public class NativeBodySamples {

  /**
   * Tic-Tac-Toe scratchpad.
   */
  public static NativeBody makeTicTacToe() {
    final int WIDTH = 1000;
    final int GRID_SIZE = 3;
    final int GRID_SPACING = 20;
    // Four gaps separate three cells, so (1000 - 20 * 4) / 3 gives 920 / 3, which integer division
    // truncates to 306.
    final int CELL_WIDTH = (WIDTH - GRID_SPACING * (GRID_SIZE + 1)) / GRID_SIZE;
    final NativeBodyPart.Builder framePart = NativeBodyPart.newBuilder()
        .setPartId("framePart")
        .setType(Type.FRAME_PART)
        .setLayoutDetails(LayoutDetails.newBuilder()
            .setLocation(Rectangle.newBuilder().setWidth(WIDTH).setHeight(WIDTH)))
        .setAppearance(Appearance.newBuilder().setBackgroundColor("#333333"));

    for (int x = 0; x < GRID_SIZE; x++) {
      for (int y = 0; y < GRID_SIZE; y++) {
        // The cell's left edge is the gap plus x cells and gaps before it: 20, 346 and 672 for x =
        // 0, 1, 2. The last cell ends at 978, leaving 22 px of border on that side.
        final int leftEdge = x * (CELL_WIDTH + GRID_SPACING) + GRID_SPACING;
        final int topEdge = y * (CELL_WIDTH + GRID_SPACING) + GRID_SPACING;

        // IDs embed the cell coordinates so each of the nine cells has its own part IDs for the
        // event URIs to address.
        String blankPartId = String.format("blank_%d_%d", x, y);
        String redPartId = String.format("red_%d_%d", x, y);
        String bluePartId = String.format("blue_%d_%d", x, y);
        String buttonPartId = String.format("button_%d_%d", x, y);
        String switchPartId = String.format("switch_%d_%d", x, y);

        // The switch holds the cell's state: 0 blank, 1 red, 2 blue. It has no layout of its own.
        NativeBodyPart.Builder switchPart = NativeBodyPart.newBuilder()
            .setPartId(switchPartId)
            .setType(Type.SWITCH_PART)
            .setSwitchDetails(SwitchDetails.newBuilder().setStateCount(3));

        // The blank frame does not start hidden. Its handlers show it when switch state 0 turns on
        // and hide it when state 0 turns off.
        NativeBodyPart.Builder blankPart = NativeBodyPart.newBuilder()
            .setPartId(blankPartId)
            .setType(Type.FRAME_PART)
            .setLayoutDetails(LayoutDetails.newBuilder()
                .setLocation(Rectangle.newBuilder()
                    .setX(leftEdge).setY(topEdge)
                    .setWidth(CELL_WIDTH).setHeight(CELL_WIDTH)))
            .setAppearance(Appearance.newBuilder().setBackgroundColor("#555555"))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_ON.forPart(switchPartId, 0)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(blankPartId))))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_OFF.forPart(switchPartId, 0)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(blankPartId))));

        // Starts hidden and follows switch state 1 the same way.
        NativeBodyPart.Builder redPart = NativeBodyPart.newBuilder()
            .setPartId(redPartId)
            .setType(Type.FRAME_PART)
            .setLayoutDetails(LayoutDetails.newBuilder()
                .setLocation(Rectangle.newBuilder()
                    .setX(leftEdge).setY(topEdge)
                    .setWidth(CELL_WIDTH).setHeight(CELL_WIDTH)))
            .setAppearance(Appearance.newBuilder().setVisible(false).setBackgroundColor("#FF5555"))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_ON.forPart(switchPartId, 1)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(redPartId))))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_OFF.forPart(switchPartId, 1)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(redPartId))));

        // Starts hidden and follows switch state 2.
        NativeBodyPart.Builder bluePart = NativeBodyPart.newBuilder()
            .setPartId(bluePartId)
            .setType(Type.FRAME_PART)
            .setLayoutDetails(LayoutDetails.newBuilder()
                .setLocation(Rectangle.newBuilder()
                    .setX(leftEdge).setY(topEdge)
                    .setWidth(CELL_WIDTH).setHeight(CELL_WIDTH)))
            .setAppearance(Appearance.newBuilder().setVisible(false).setBackgroundColor("#5555FF"))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_ON.forPart(switchPartId, 2)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(bluePartId))))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_OFF.forPart(switchPartId, 2)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(bluePartId))));

        // Each touch-down dispatches a skip of one on this cell's switch.
        NativeBodyPart.Builder buttonPart = NativeBodyPart.newBuilder()
            .setPartId(buttonPartId)
            .setType(Type.BUTTON_PART)
            .setLayoutDetails(LayoutDetails.newBuilder()
                .setLocation(Rectangle.newBuilder()
                    .setX(leftEdge).setY(topEdge)
                    .setWidth(CELL_WIDTH).setHeight(CELL_WIDTH)))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.INPUT_TOUCH_ON_DOWN.forPart(buttonPartId)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(EventCode.SWITCH_DO_SKIP_BY.forPart(switchPartId, 1))));

        // The three colored frames share one rectangle, so their visibility decides what the cell
        // shows.
        framePart.addChildren(blankPart)
            .addChildren(redPart)
            .addChildren(bluePart);

        // The button covers the same rectangle as the frames, so touches anywhere in the cell
        // reach it.
        framePart.addChildren(buttonPart)
            .addChildren(switchPart);
      }
    }

    NativeBody nativeBody = NativeBody.newBuilder()
        .setRootPart(NativeBodyPart.newBuilder()
            .setType(Type.ROOT_PART)
            .setLayoutDetails(LayoutDetails.newBuilder()
                .setLocation(Rectangle.newBuilder().setWidth(WIDTH).setHeight(WIDTH)))
            .addChildren(framePart)).build();
    return nativeBody;
  }
}
