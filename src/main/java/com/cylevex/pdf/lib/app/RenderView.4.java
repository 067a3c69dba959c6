package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

/**
 * A SurfaceView that draws the document through rs and also serves as the text-to-speech and
 * surface-holder listener.
 */
public class RenderView extends SurfaceView implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, SurfaceHolder.Callback, CpdfRender.UIThreadRunner {

    /*
     ************** private members variables ***************
     */
    private FindBar findBar;
    private boolean historyEnabled;
    private TextView pageNumCtrl;
    public PDFLib pdfLib;
    public PDFLib.Callback pdfLibCallback;
    private PageNumControlHandler pnch;
    private PopupBar popupBar;
    private RenderState rs;
    private boolean scrollingToPage;
    private ObjRange selectionRange;
    private ToolBar toolBar;
    private int touchZoomCurrentLevel;
    private int touchZoomMaxLevel;
    private int touchZoomMinLevel;
    private int trackBallDeltaX;
    private int trackBallDeltaY;
    private TextToSpeech tts;
    /**
     * -1 means no active link.
     */
    private int activeLink = -1;
    private LinkRects linkRects = new LinkRects();
    private Stack<HistoryInfo> history = new Stack<>();
    private Point touchZoomCenterPt = new Point();
    private boolean pageTurnEnabled = false;
    private int selectionMode = 0;
    private Point selectionPt0 = new Point();
    private Point selectionPt1 = new Point();
    private int ttsState = 0;
    private Context ctx;
    private Resources res;
    private Toast pageToast;

    private boolean isVerticalLayout() {
        return rs != null && rs.rc != null && rs.rc.isVerticalLayout();
    }

    private boolean isHorizontalLayout() {
        return rs != null && rs.rc != null && rs.rc.isHorizontalLayout();
    }

    private boolean isFitWidthZoomLevel() {
        // Levels 0, 2 and 3 never count. Level 1 counts, as does any level equal to the computed
        // fit-width level. Read mode never counts.
        return (!rs.readMode
                && rs.zoomLevel != 0
                && rs.zoomLevel != 2
                && rs.zoomLevel != 3
                && (rs.zoomLevel == 1
                || rs.zoomLevel == rs.rc.calcFitWidthZoomLevel()));
    }

    private boolean isLinkVisible(int linkIndex) {
        boolean isVisible = false;
        if (rs.rc != null && linkRects.haveLinks() && linkIndex != -1) {
            RectF vpRect = new RectF(0, 0, getClientWidth(), getClientHeight());
            Matrix docMatrix = getMatrix(rs.pageNum);
            RectF objRect = new RectF();
            Enumeration<XYRect> iter = linkRects.getRect(linkIndex).rects.elements();
            while (iter.hasMoreElements()) {
                docMatrix.mapRect(objRect, iter.nextElement().getRectF());
                if (vpRect.intersect(objRect)) {
                    // A link counts as visible only if its on-screen overlap exceeds 2 pixels in
                    // both dimensions.
                    if ((vpRect.width() > 2) && (vpRect.height() > 2)) {
                        isVisible = true;
                        break;
                    }
                }
            }
        }
        return isVisible;
    }

    private boolean isOrientationLandscape() {
        return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isOverlayingScrollBars() {
        return true;
    }

    /**
     * Animation needs the library setting. Outside read mode the page must also fit entirely in
     * the view.
     */
    private boolean isPageTurnAnimated(int pageNum) {
        boolean pageTurnIsAnimated = pageTurnEnabled;
        if (pdfLib.isAnimatedPageTurningEnabled()) {
            if (rs.readMode) {
                pageTurnIsAnimated = true;
            } else {
                XYRect pageRect = rs.rc.getDevRect(pageNum);
                if ((pageRect.width > getWidth()) || (pageRect.height > getHeight())) {
                    pageTurnIsAnimated = false;
                } else {
                    pageTurnIsAnimated = true;
                }
            }
        } else {
            pageTurnIsAnimated = false;
        }

        return pageTurnIsAnimated;
    }

    private boolean isPenModeTextActive() {
        if (pdfLib != null) {
            return pdfLib.getPenMode() == 1;
        } else {
            return false;
        }
    }

    private boolean isPinchZoomSupported() {
        return Utils.isMultitouchSupported(ctx);
    }

    /**
     * x and y are screen coordinates. Only the selection rects on the current page are tested.
     */
    private boolean isPointInSelection(int x, int y) {
        boolean ret = false;
        if (selectionRange != null) {
            XYRect selRect = rs.pdfRender.getPageRectFromObjRange(selectionRange, false,
                    rs.readMode, rs.pageNum);
            Enumeration<XYRect> e = selRect.rects.elements();
            while (e.hasMoreElements()) {
                XYRect rect = e.nextElement();
                Rect sr = getScreenRect(rs.pageNum, rect);
                if (sr.contains(x, y)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    private boolean isTrackBallSlop(int action, int dx, int dy) {
        // this function tries to ignore small trackball
        // movements on the assumption that the user would rather
        // scroll gradually
        if (action != 6) {
            trackBallDeltaX = trackBallDeltaY = 0;
            return false;
        }
        // A reversal of direction restarts the count from zero, so only same-direction motion
        // builds up toward the threshold.
        if (dx > 0) {
            if (trackBallDeltaX < 0) {
                trackBallDeltaX = 0;
            }
            trackBallDeltaX++;
        } else if (dx < 0) {
            if (trackBallDeltaX > 0) {
                trackBallDeltaX = 0;
            }
            trackBallDeltaX--;
        }
        if (dy > 0) {
            if (trackBallDeltaY < 0) {
                trackBallDeltaY = 0;
            }
            trackBallDeltaY++;
        } else if (dy < 0) {
            if (trackBallDeltaY > 0) {
                trackBallDeltaY = 0;
            }
            trackBallDeltaY--;
        }
        // Three same-direction moves are needed on an axis that moved. For example, dx=+1 is
        // swallowed twice and passes on the third call, then the counters reset.
        if ((dx != 0 && Math.abs(trackBallDeltaX) < 3) || (dy != 0 && Math.abs(trackBallDeltaY) < 3)) {
            return true;
        }

        // we've reached slop value, reset and continue
        trackBallDeltaX = trackBallDeltaY = 0;
        return false;
    }

    private boolean isTraditionalZoomSupported() {
        return true;
    }

    /**
     * dx and dy are screen pixels. The selection range is recomputed only in selection mode 7.
     */
    private void moveSelectionCursor(int dx, int dy) {
        Point pt = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);
        pt.x += dx;
        pt.y += dy;
        Point pagePt = getPagePoint(rs.pageNum, pt.x, pt.y);
        XYRect r = rs.rc.getUserRect(rs.pageNum, false);
        if (pagePt.x < 0) {
            pagePt.x = 0;
        }
        if (pagePt.y < 0) {
            pagePt.y = 0;
        }
        // At 90 and 270 degrees the page's width and height swap, so the clamp bounds swap too.
        if (rs.rotation == 0 || rs.rotation == 180) {
            if (pagePt.x > r.width) {
                pagePt.x = r.width;
            }
            if (pagePt.y > r.height) {
                pagePt.y = r.height;
            }
        } else {
            if (pagePt.x > r.height) {
                pagePt.x = r.height;
            }
            if (pagePt.y > r.width) {
                pagePt.y = r.width;
            }
        }
        // selectionPt1 stays in page coordinates, clamped to 0..page size. selectionPt0 is the
        // fixed end of the selection.
        selectionPt1.x = pagePt.x;
        selectionPt1.y = pagePt.y;
        if (selectionMode == 7) {
            selectionRange = rs.pdfRender.getObjRangeFromPoints(
                    selectionPt0, selectionPt1, false, rs.readMode, isPenModeTextActive(),
                    false, rs.pageNum);
        }
        // Scrolls only when the moved cursor leaves the client area, so the view follows the
        // cursor off-screen.
        if (pt.x < 0 || pt.x > getClientWidth()) {
            rs.scroll.x += dx;
        }
        if (pt.y < 0 || pt.y > getClientHeight()) {
            rs.scroll.y += dy;
        }
        validateScroll(null, false);
        invalidate();
    }

    // move view to previous bookmarked location
    private void navigateBack() {
        if (historyEnabled) {
            // Stack.pop throws EmptyStackException on an empty history, so callers must ensure an
            // entry exists.
            HistoryInfo hi = history.pop();
            rs.readMode = hi.readMode;
            if (rs.readMode) {
                rs.readingLevel = hi.viewLevel;
                // In read mode the saved offset also has to be placed in rs.location before
                // gotoPage.
                rs.location.set(6, new XYPoint(hi.scroll), 0);
            } else {
                rs.zoomLevel = hi.viewLevel;
            }
            gotoPage(hi.pageNum, hi.scroll, false, false, true);
            activeLink = hi.activeLink;
            invalidate();
        }
    }

    private void pinchZoom(float scale) {
        // compute new zoom level
        touchZoomCurrentLevel = Math.round(touchZoomCurrentLevel * scale);
        if (touchZoomCurrentLevel < touchZoomMinLevel) {
            touchZoomCurrentLevel = touchZoomMinLevel;
        } else if (touchZoomCurrentLevel > touchZoomMaxLevel) {
            touchZoomCurrentLevel = touchZoomMaxLevel;
        }

        if (rs.readMode) {
            // Pick whichever reading level is closest to where the user has dynamically zoomed.
            int bestZoom = rs.readingLevel;
            int leastDiff = Integer.MAX_VALUE;
            for (int i = 0; i < rs.readingLevels.length; i++) {
                int diff = Math.abs(rs.readingLevels[i] - touchZoomCurrentLevel);
                if (diff < leastDiff) {
                    bestZoom = rs.readingLevels[i];
                    leastDiff = diff;
                }
            }
            if (bestZoom != rs.readingLevel) {
                calcView(true, bestZoom, null, 0);
                rs.rc.reset(true);
                rs.rc.drawPages(null, rs.scroll, getPageMsg(), true);
            }
        } else if (touchZoomCurrentLevel != rs.zoomLevel) {
            // convert touch zoom center point into current clip view point
            Point p = getScreenPoint(rs.pageNum, touchZoomCenterPt.x, touchZoomCenterPt.y);
            // The centre is stored in page coordinates and is converted back to screen coordinates
            // here, so the zoom stays anchored at the pinch point.
            calcView(false, touchZoomCurrentLevel, new XYPoint(p.x, p.y), 3);
            invalidate();
        }
    }

    private void rotate(int d) {
        rs.rotation += d;
        // Normalizes to 0..359. A single correction assumes |d| is below 360.
        if (rs.rotation < 0) {
            rs.rotation += 360;
        } else if (rs.rotation >= 360) {
            rs.rotation -= 360;
        }
        invalidate();
    }

    // save bookmark for current view position
    private void saveHistory() {
        if (historyEnabled) {
            XYRect rect = rs.rc.getDevRect(rs.pageNum);
            // The scroll is stored relative to the page's device rect. For example, scroll y 1500
            // on a page at y 1200 is saved as 300.
            XYPoint pt = new XYPoint(rs.scroll.x - rect.x, rs.scroll.y - rect.y);
            history.push(new HistoryInfo(rs.pageNum, rs.readMode,
                    (rs.readMode) ? rs.readingLevel : rs.zoomLevel, pt,
                    activeLink));
        }
    }

    private void saveRecent() {
        // Requires a loaded document with a real path. Documents opened from a temp file are never
        // recorded.
        if (rs != null && rs.supportsRecentDocuments && rs.docLoaded
                && rs.rc != null && rs.pathName != null && rs.tempFile == null) {
            RecentDocuments.RecentDocumentInfo info = new RecentDocuments.RecentDocumentInfo();
            info.pathName = rs.pathName;
            // Records the most visible page, which can differ from rs.pageNum, and makes the
            // scroll relative to that page's rect.
            info.pageNum = rs.rc.getMostVisiblePage(rs.scroll);
            info.readMode = rs.readMode;
            if (rs.readMode) {
                info.viewLevel = rs.readingLevel;
            } else {
                if (rs.rc != null
                        && rs.zoomLevel == rs.rc.calcFitWidthZoomLevel()) {
                    // save current view level as fit width mode so that it
                    // will be regenerated when document is opened again
                    info.viewLevel = 1;
                } else {
                    info.viewLevel = rs.zoomLevel;
                }
            }
            // save location for text mode
            // pageNum, x, y saved for custom zoom level
            info.startLineLoc = -1;
            XYRect rect = rs.rc.getDevRect(info.pageNum);
            info.xScroll = rs.scroll.x - rect.x;
            info.yScroll = rs.scroll.y - rect.y;
            info.rotation = rs.rotation;
            RecentDocuments.add(ctx, info);
        }
    }

    private void saveThumbnail() {
    }

    private void setFindBar(FindBar ctrl) {
        // A null control is ignored, and any previous find bar is kept.
        if (ctrl != null) {
            findBar = ctrl;
            findBar.init(this);
        }
    }

    // hide the given page number control
    private void setPageNumControl(TextView ctrl) {
        if (ctrl != null) {
            ctrl.setVisibility(View.GONE);
        }
    }

    private void setToolBar(ToolBar ctrl) {
        // ctrl must be non-null because its zoom controls are used at once. Each zoom click also
        // re-shows the toolbar.
        toolBar = ctrl;

        // handle zoom controls
        toolBar.zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolBar.show(true);
                zoomIn();
            }
        });
        toolBar.zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolBar.show(true);
                zoomOut();
            }
        });
    }

    private void showRangePopup(boolean includeMarkupTypes) {
        Rect visRect = new Rect(0, 0, getClientWidth(), getClientHeight());
        Rect rect = null;
        boolean visible = false;

        // The defaults are chosen so that the first visible rect replaces both anchors: loc1
        // starts at the bottom and loc2 at the top.
        int loc1x = visRect.centerX();
        int loc1y = getClientHeight();
        int loc2x = visRect.centerX();
        int loc2y = 0;
        XYRect selRect = rs.pdfRender.getPageRectFromObjRange(selectionRange, false,
                rs.readMode, rs.pageNum);
        Enumeration<XYRect> e = selRect.rects.elements();
        while (e.hasMoreElements()) {
            XYRect rect1 = e.nextElement();
            rect = getScreenRect(rs.pageNum, rect1);
            // Rect.intersect clips each rect to the view, so the popup anchors always lie on
            // screen. Only the highest top and the lowest bottom among the visible rects are kept.
            if (rect.intersect(visRect)) {
                visible = true;
                if (rect.top < loc1y) {
                    loc1x = rect.centerX();
                    loc1y = rect.top;
                }
                if (rect.bottom > loc2y) {
                    loc2x = rect.centerX();
                    loc2y = rect.bottom;
                }
            }
        }

        // No popup is shown when no part of the selection is on screen.
        if (visible) {
            String[] buttons = new String[3];
            int index = 0;
            if (includeMarkupTypes) {
                int[] buttonIds = new int[3];
                buttonIds[index] = ResourceHelper.getStringId("pdflib_misc_sticky_note");
                buttons[index++] = "sticky";
                buttonIds[index] = ResourceHelper.getStringId("pdflib_misc_underline");
                buttons[index++] = "underline";
                buttonIds[index] = ResourceHelper.getStringId("pdflib_misc_crossout");
                buttons[index++] = "crossout";
            }
            buttons = pdfLib.getTextSelectPopupBarButtons();
            if (buttons != null) {
                popupBar = new PopupBar(this, buttons, null, false, 1, new PopupBar.PopupBarListener() {
                    @Override
                    public void onClick(int index, String text) {
                        hidePopupBar();
                        if (pdfLibCallback != null) {
                            pdfLibCallback.onPopupBarButtonClicked(index);
                        }
                    }
                });
            }

            if (popupBar != null) {
                popupBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Clearing the field on dismiss lets later code test popupBar for null to
                        // know whether a popup is showing.
                        popupBar = null;
                    }
                });
                popupBar.show(new Point(loc1x, loc1y), new Point(loc2x, loc2y));
            }
        }
    }

    private void speakText(String s) {
        // The utterance id is what makes TextToSpeech report completion to onUtteranceCompleted.
        // QUEUE_FLUSH drops any speech still queued.
        tts.setOnUtteranceCompletedListener(this);
        HashMap<String, String> myHashAlarm = new HashMap<>();
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UID");
        tts.speak(s, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        ttsState = 2;
    }

    // show the current page number
    private void updatePageToast(int pageNum) {
        if (pageNumCtrl != null) {
            pageNumCtrl.setText(
                    Integer.toString(pageNum) + "/" + Integer.toString(getNumPages()));
            pageNumCtrl.setVisibility(View.VISIBLE);
            // Removing the pending message restarts the 3 second hide timer on every page change.
            pnch.removeMessages(1);
            pnch.sendEmptyMessageDelayed(1, 3000);
        } else if (pageToast != null) {
            String message = res.getString(ResourceHelper.getStringId("pdflib_misc_page"));
            message = Utils.replace(message, "%1", Integer.toString(pageNum));
            message = Utils.replace(message, "%2", Integer.toString(getNumPages()));
            pageToast.setText(message);
            Rect app = new Rect();
            ((Activity) ctx).getWindow().getDecorView().getWindowVisibleDisplayFrame(app);
            int xy[] = new int[2];
            getLocationOnScreen(xy);
            int xOffset = 0;
            // The y offset is the view's screen top relative to the visible display frame, so the
            // toast lands at the view's top-left corner.
            int yOffset = xy[1] - app.top;
            pageToast.setGravity(Gravity.LEFT | Gravity.TOP, xOffset, yOffset);
            pageToast.show();
        }
    }

    private void updateZoomControls() {
        if (toolBar != null) {
            // getNewViewLevel returns -1 when no further level exists in that direction, which
            // disables the button.
            toolBar.zoomControls.setIsZoomInEnabled(getNewViewLevel(-1, true) != -1);
            toolBar.zoomControls.setIsZoomOutEnabled(getNewViewLevel(-1, false) != -1);
        }
    }

    // make sure scroll values are in range according to current
    // view position and layout
    private void validateScroll(XYPoint maxScroll, boolean flingToReflow) {
        XYPoint scrollRange = rs.rc.getScrollRange();

        int minXScroll, minYScroll;
        minXScroll = minYScroll = 0;
        int maxXScroll = scrollRange.x;
        int maxYScroll = scrollRange.y;
        int clientWidth = getClientWidth();
        int clientHeight = getClientHeight();
        maxXScroll = Math.max(0, maxXScroll - clientWidth);
        maxYScroll = Math.max(0, maxYScroll - clientHeight);

        if (inFlingToReadMode()) {
            XYPoint firstRc = rs.rc.getFirstReflowPos();
            if (flingToReflow) {
                XYPoint lastRc = rs.rc.getLastReflowPos();
                minXScroll = firstRc.x;
                minYScroll = firstRc.y;
                maxXScroll = lastRc.x;
                maxYScroll = lastRc.y;
            } else if (isVerticalLayout()) {
                maxYScroll = firstRc.y;
                for (XYPoint rc1 = rs.rc.getNextReflowPos(firstRc); rc1 != null;
                     rc1 = rs.rc.getNextReflowPos(rc1)) {
                    if (rc1.y <= rs.scroll.y) {
                        maxYScroll = rc1.y;
                    }
                }
                minYScroll = maxYScroll;
            } else {
                maxXScroll = firstRc.x;
                for (XYPoint rc1 = rs.rc.getNextReflowPos(firstRc); rc1 != null;
                     rc1 = rs.rc.getNextReflowPos(rc1)) {
                    if (rc1.x <= rs.scroll.x) {
                        maxXScroll = rc1.x;
                    }
                }
                minXScroll = maxXScroll;
            }
        } else if (inFlingToPageMode()) {
            if (!flingToReflow) {
                XYRect pageRect = rs.rc.getDevRect(rs.pageNum);
                if (isHorizontalLayout()) {
                    if (pageRect.width <= clientWidth) {
                        // center horizontally
                        minXScroll = pageRect.x - (clientWidth - pageRect.width) / 2;
                        maxXScroll = minXScroll;
                    } else if (pageRect.x - 5 > rs.scroll.x) {
                        // limit scroll to left
                        minXScroll = pageRect.x - 5;
                        maxXScroll = minXScroll;
                    } else if (pageRect.x + pageRect.width + 5 < rs.scroll.x + clientWidth) {
                        // limit scroll to right
                        minXScroll = pageRect.x + pageRect.width + 5 - clientWidth;
                        maxXScroll = minXScroll;
                    }

                    // The off-axis margin is half the spare space, but never less than 5. When the
                    // page is taller than the view this allows 5 pixels of overscroll at each end.
                    minYScroll = pageRect.y - Math.max((clientHeight - pageRect.height) / 2, 5);
                    maxYScroll = pageRect.y + pageRect.height
                            + Math.max((clientHeight - pageRect.height) / 2, 5) - clientHeight;
                } else {
                    minXScroll = pageRect.x - Math.max((clientWidth - pageRect.width) / 2, 5);
                    maxXScroll = pageRect.x + pageRect.width
                            + Math.max((clientWidth - pageRect.width) / 2, 5) - clientWidth;

                    if (pageRect.height <= clientHeight) {
                        // center vertically
                        minYScroll = pageRect.y - (clientHeight - pageRect.height) / 2;
                        maxYScroll = minYScroll;
                    } else if (pageRect.y - 5 > rs.scroll.y) {
                        // limit scroll to top
                        minYScroll = pageRect.y - 5;
                        maxYScroll = minYScroll;
                    } else if (pageRect.y + pageRect.height + 5 < rs.scroll.y + clientHeight) {
                        // limit scroll to bottom
                        minYScroll = pageRect.y + pageRect.height + 5 - clientHeight;
                        maxYScroll = minYScroll;
                    }
                }
            } else if (!scrollingToPage) {
                // While flinging, the range spans page 1 to the last page along the layout axis,
                // plus the margins of those end pages. The cross axis is bounded by the most
                // visible page.
                XYRect pageRect = rs.rc.getDevRect(
                        rs.rc.getMostVisiblePage(rs.scroll));
                XYRect rect1 = rs.rc.getDevRect(1);
                XYRect rect2 = rs.rc.getDevRect(getNumPages());
                if (isHorizontalLayout()) {
                    minXScroll = rect1.x - Math.max((clientWidth - rect1.width) / 2, 5);
                    maxXScroll = Math.max(0, (rect2.x + rect2.width
                            + Math.max((clientWidth - rect2.width) / 2, 5)) - clientWidth);

                    minYScroll = pageRect.y - Math.max((clientHeight - pageRect.height) / 2, 5);
                    maxYScroll = Math.max(0, pageRect.y + pageRect.height
                            + Math.max((clientHeight - pageRect.height) / 2, 5) - clientHeight);
                } else {
                    minXScroll = pageRect.x - Math.max((clientWidth - pageRect.width) / 2, 5);
                    maxXScroll = Math.max(0, pageRect.x + pageRect.width
                            + Math.max((clientWidth - pageRect.width) / 2, 5) - clientWidth);

                    minYScroll = rect1.y - Math.max((clientHeight - rect1.height) / 2, 5);
                    maxYScroll = Math.max(0, (rect2.y + rect2.height
                            + Math.max((clientHeight - rect2.height) / 2, 5)) - clientHeight);
                }
            }
        }

        // validate scroll values
        if (rs.scroll.x < minXScroll) {
            rs.scroll.x = minXScroll;
        } else if (rs.scroll.x > maxXScroll) {
            rs.scroll.x = maxXScroll;
        }
        if (rs.scroll.y < minYScroll) {
            rs.scroll.y = minYScroll;
        } else if (rs.scroll.y > maxYScroll) {
            rs.scroll.y = maxYScroll;
        }
    }

    private void zoomIn() {
        int level = getNewViewLevel(-1, true);
        if (level != -1) {
            performZoom(level);
        }
    }

    private void zoomOut() {
        int level = getNewViewLevel(-1, false);
        if (level != -1) {
            performZoom(level);
        }
    }

    public boolean areAnnotationsVisible(int pageNum) {
        // True when the callback reports at least one annotation for the page. Whether it is on
        // screen is not checked.
        boolean found = false;
        if (pdfLibCallback != null) {
            Vector<PDFLib.Annotation> annots = pdfLibCallback.getAnnotations(pageNum);
            found = annots != null && annots.size() > 0;
        }
        return found;
    }

    /**
     * A navigation history entry. The scroll is page-relative, and viewLevel is the reading level
     * in read mode or the zoom level otherwise.
     */
    private class HistoryInfo {
        public int pageNum;
        public boolean readMode;
        public int viewLevel;
        public XYPoint scroll = new XYPoint();
        public int activeLink;

        HistoryInfo(int pageNum, boolean readMode, int viewLevel,
                    XYPoint scroll, int activeLink) {
            this.pageNum = pageNum;
            this.readMode = readMode;
            this.viewLevel = viewLevel;
            // Keeps the caller's XYPoint instance, which replaces the default one.
            this.scroll = scroll;
            this.activeLink = activeLink;
        }
    }
}
