/*
 * Builds two demonstration NativeBody protos entirely in code, with no data loaded. makeTicTacToe
 * lays out a 3×3 grid of cells on a 1000×1000 board. Each cell holds three stacked colored frames,
 * a three-state switch and a touch area, all wired together with event URIs. makeFlipperSample
 * fills an 800×800 flipper with 25 colored tiles and places two touch buttons below it that page
 * the flipper backward and forward. Both methods return finished protos built under a ROOT_PART.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import com.google.apps.dots.shared.EventCode;
import com.google.protos.dots.DotsNativeBody.Appearance;
import com.google.protos.dots.DotsNativeBody.Event;
import com.google.protos.dots.DotsNativeBody.EventFilter;
import com.google.protos.dots.DotsNativeBody.EventHandler;
import com.google.protos.dots.DotsNativeBody.LayoutDetails;
import com.google.protos.dots.DotsNativeBody.NativeBody;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart;
import com.google.protos.dots.DotsNativeBody.Rectangle;
import com.google.protos.dots.DotsNativeBody.SwitchDetails;

/**
 * Sample native bodies.
 */
public class NativeBodySamples {

  public static NativeBody makeTicTacToe() {
    int blockCount = 3;
    int blockSpacing = 20;
    int boardSize = 1000;
    // Uses integer division: (1000 - 20 * 4) / 3 = 920 / 3 = 306, so each cell is 306 units
    // square.
    int blockSize = (boardSize - blockSpacing * (blockCount + 1)) / blockCount;
    // This is 306 + 20 = 326, the distance from one cell's origin to the next.
    int blockOffset = blockSize + blockSpacing;

    // This single frame holds every cell's parts; the loop adds five children per cell, 45 in all.
    NativeBodyPart.Builder frame = NativeBodyPart.newBuilder()
        .setPartId("framePart")
        .setType(NativeBodyPart.Type.FRAME_PART)
        .setLayoutDetails(LayoutDetails.newBuilder()
            .setLocation(Rectangle.newBuilder().setWidth(boardSize).setHeight(boardSize)))
        .setAppearance(Appearance.newBuilder().setBackgroundColor("#333333"));

    for (int x = 0; x < blockCount; x++) {
      for (int y = 0; y < blockCount; y++) {
        // For x = 2, xx = 2 * 326 + 20 = 672, so the last cell ends at 978. That leaves a 22-unit
        // right margin, because of the truncation in blockSize.
        int xx = x * blockOffset + blockSpacing;
        int yy = y * blockOffset + blockSpacing;
        int w = blockSize;
        String blankId = String.format("blank_%d_%d", x, y);
        String redId = String.format("red_%d_%d", x, y);
        String blueId = String.format("blue_%d_%d", x, y);
        String touchId = String.format("touch_%d_%d", x, y);
        String switchId = String.format("switch_%d_%d", x, y);

        // Each cell's switch has states 0, 1 and 2, which correspond to the blank, red and blue
        // frames.
        NativeBodyPart.Builder switchBuilder = NativeBodyPart.newBuilder()
            .setPartId(switchId)
            .setType(NativeBodyPart.Type.SWITCH_PART)
            .setSwitchDetails(SwitchDetails.newBuilder().setStateCount(3));

        // The grey frame is shown when the switch enters state 0 and hidden when it leaves that
        // state. It uses the same rectangle as the red and blue frames.
        NativeBodyPart.Builder blank = NativeBodyPart.newBuilder()
            .setPartId(blankId)
            .setType(NativeBodyPart.Type.FRAME_PART)
            .setLayoutDetails(LayoutDetails.newBuilder()
                .setLocation(
                    Rectangle.newBuilder()
                        .setX(xx)
                        .setY(yy)
                        .setWidth(w)
                        .setHeight(w)))
            .setAppearance(Appearance.newBuilder()
                .setBackgroundColor("#555555"))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_ON.forPart(switchId, 0)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(
                        EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(blankId))))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_OFF.forPart(switchId, 0)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(
                        EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(blankId))));

        // Starts invisible and appears only when the switch enters state 1.
        NativeBodyPart.Builder red = NativeBodyPart.newBuilder()
            .setPartId(redId)
            .setType(NativeBodyPart.Type.FRAME_PART)
            .setLayoutDetails(LayoutDetails.newBuilder()
                .setLocation(
                    Rectangle.newBuilder()
                        .setX(xx)
                        .setY(yy)
                        .setWidth(w)
                        .setHeight(w)))
            .setAppearance(Appearance.newBuilder()
                .setVisible(false)
                .setBackgroundColor("#FF5555"))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_ON.forPart(switchId, 1)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(
                        EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(redId))))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_OFF.forPart(switchId, 1)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(
                        EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(redId))));

        // Starts invisible and appears only when the switch enters state 2.
        NativeBodyPart.Builder blue = NativeBodyPart.newBuilder()
            .setPartId(blueId)
            .setType(NativeBodyPart.Type.FRAME_PART)
            .setLayoutDetails(LayoutDetails.newBuilder()
                .setLocation(
                    Rectangle.newBuilder()
                        .setX(xx)
                        .setY(yy)
                        .setWidth(w)
                        .setHeight(w)))
            .setAppearance(Appearance.newBuilder()
                .setVisible(false)
                .setBackgroundColor("#5555FF"))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_ON.forPart(switchId, 2)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(
                        EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(blueId))))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.SWITCH_OFF.forPart(switchId, 2)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(
                        EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(blueId))));

        // A touch-down on the cell advances its switch by one state. That causes a SWITCH_OFF for
        // the old state and a SWITCH_ON for the new one, which toggles the colored frames above.
        NativeBodyPart.Builder touch = NativeBodyPart.newBuilder()
            .setPartId(touchId)
            .setType(NativeBodyPart.Type.TOUCH_PART)
            .setLayoutDetails(LayoutDetails.newBuilder()
                .setLocation(
                    Rectangle.newBuilder()
                        .setX(xx)
                        .setY(yy)
                        .setWidth(w)
                        .setHeight(w)))
            .addEventHandler(EventHandler.newBuilder()
                .setEventFilter(EventFilter.newBuilder()
                    .setUriFilter(EventCode.INPUT_TOUCH_ON_DOWN.forPart(touchId)))
                .addDispatchEvent(Event.newBuilder()
                    .setUri(
                        EventCode.SWITCH_DO_SKIP_BY.forPart(switchId, 1))));

        frame.addChildren(blank)
            .addChildren(red)
            .addChildren(blue);
        frame.addChildren(touch)
            .addChildren(switchBuilder);
      }
    }

    // The root matches the board at 1000×1000 and holds only the frame.
    NativeBody body = NativeBody.newBuilder().setRootPart(
        NativeBodyPart.newBuilder()
        .setType(NativeBodyPart.Type.ROOT_PART)
        .setLayoutDetails(LayoutDetails.newBuilder()
            .setLocation(Rectangle.newBuilder().setWidth(boardSize).setHeight(boardSize)))
        .addChildren(frame))
        .build();
    return body;
  }

  public static NativeBody makeFlipperSample() {
    int width = 800;
    int height = 1000;
    int childRows = 5;
    int childColumns = childRows;
    // This is 800 / 5 = 160, so the 5×5 tiles exactly cover the 800-wide flipper.
    int childWidth = width / childRows;
    int flipperMillis = 500;

    // The flipper is square at width×width (800×800), leaving the bottom 200 units of the root
    // free for the buttons.
    NativeBodyPart.Builder flipper = NativeBodyPart.newBuilder()
        .setPartId("flipper")
        .setType(NativeBodyPart.Type.FLIPPER_PART)
        .setLayoutDetails(LayoutDetails.newBuilder()
            .setLocation(Rectangle.newBuilder().setWidth(width).setHeight(width)));

    for (int row = 0; row < childRows; row++) {
      for (int column = 0; column < childColumns; column++) {

        // The hard-coded 160 equals childWidth, so tile (row 2, column 3) sits at x = 320, y =
        // 480.
        int yPos = 160 * column;
        int xPos = 160 * row;
        // This is 256 / 5 = 51. Red rises with the row and green with the column; for example, row
        // 0 and column 2 give "#339900", and row 4 gives the full value ff.
        int colorStep = 256/childColumns;
        String color = String.format("#%02x%02x%02x", (row+1)*colorStep, (column+1)*colorStep, 0);

        // Ids take the form "child2,3". Tiles where (row + column) % 3 == 1, such as (0,1) and
        // (2,2), are given type UNKNOWN instead of FRAME_PART.
        NativeBodyPart.Builder child = NativeBodyPart.newBuilder()
            .setPartId("child" + row + "," + column)
            .setType((row + column) % 3 == 1 ? NativeBodyPart.Type.UNKNOWN : NativeBodyPart.Type.FRAME_PART)
            .setLayoutDetails(LayoutDetails.newBuilder()
                .setLocation(
                    Rectangle.newBuilder()
                        .setX(xPos)
                        .setY(yPos)
                        .setWidth(childWidth)
                        .setHeight(childWidth)))
            .setAppearance(Appearance.newBuilder()
                .setBackgroundColor(color));

        flipper.addChildren(child);
      }
    }

    // The result is 1000 - 800 = 200, so the buttons are 200-unit squares placed at y = 800,
    // directly under the flipper.
    int buttonSize = height - width;
    // The green button sits at x = 200. A touch-down skips the flipper forward by one, with a 500
    // ms animation passed as a query parameter.
    NativeBodyPart.Builder forward = NativeBodyPart.newBuilder()
        .setPartId("forward")
        .setType(NativeBodyPart.Type.TOUCH_PART)
        .setLayoutDetails(LayoutDetails.newBuilder()
            .setLocation(
                Rectangle.newBuilder()
                    .setX(buttonSize)
                    .setY(width)
                    .setWidth(buttonSize)
                    .setHeight(buttonSize)))
        .setAppearance(Appearance.newBuilder()
            .setBackgroundColor("#00FF00"))
        .addEventHandler(EventHandler.newBuilder()
            .setEventFilter(EventFilter.newBuilder()
                .setUriFilter(EventCode.INPUT_TOUCH_ON_DOWN.forPart("forward")))
            .addDispatchEvent(Event.newBuilder()
                .setUri(
                    EventCode.FLIPPER_DO_SKIP_BY.forPart("flipper", 1) + "?animationMillis=" + flipperMillis)));

    // The red button sits at x = 0 and skips the flipper back by one with the same animation time.
    NativeBodyPart.Builder back = NativeBodyPart.newBuilder()
        .setPartId("backward")
        .setType(NativeBodyPart.Type.TOUCH_PART)
        .setLayoutDetails(LayoutDetails.newBuilder()
            .setLocation(
                Rectangle.newBuilder()
                    .setX(0)
                    .setY(width)
                    .setWidth(buttonSize)
                    .setHeight(buttonSize)))
        .setAppearance(Appearance.newBuilder()
            .setBackgroundColor("#FF0000"))
        .addEventHandler(EventHandler.newBuilder()
            .setEventFilter(EventFilter.newBuilder()
                .setUriFilter(EventCode.INPUT_TOUCH_ON_DOWN.forPart("backward")))
            .addDispatchEvent(Event.newBuilder()
                .setUri(
                    EventCode.FLIPPER_DO_SKIP_BY.forPart("flipper", -1) + "?animationMillis=" + flipperMillis)));

    // The root is 800×1000. It holds the flipper and both buttons as siblings.
    NativeBody body = NativeBody.newBuilder().setRootPart(
        NativeBodyPart.newBuilder()
        .setType(NativeBodyPart.Type.ROOT_PART)
        .setLayoutDetails(LayoutDetails.newBuilder()
            .setLocation(Rectangle.newBuilder()
                .setWidth(width)
                .setHeight(height)))
        .addChildren(flipper)
        .addChildren(forward)
        .addChildren(back))
        .build();
    return body;
  }

}
