package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.cylevex.pdf.lib.blocker.BlockObj;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.BadCatalogException;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.DamagedException;
import com.cylevex.pdf.lib.pdf.EncryptedException;
import com.cylevex.pdf.lib.pdf.OpenFileException;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.io.RandomAccessFile;

/**
 * Surface view that shows the rendered document and turns touch and trackball input into
 * scrolling, zooming and selection. It also carries text-to-speech reading on from page to page.
 */
public class RenderView extends SurfaceView implements TextToSpeech.OnInitListener, CpdfRender.UIThreadRunner, SurfaceHolder.Callback, TextToSpeech.OnUtteranceCompletedListener {

    public PDFLib.Callback pdfLibCallback;
    public PDFLib pdfLib;
    // The on-screen popup bar
    private PopupBar popupBar;
    // Set while an animated zoom is in progress
    private boolean doubleTapZooming;
    private Context ctx;
    /**
     * Finger distance at the last pinch move, the divisor for the next zoom factor.
     */
    private int touchZoomCurrentDist;
    // Current zoom level
    private int touchZoomCurrentLevel;
    // Min zoom level
    private int touchZoomMinLevel;
    // Max zoom level
    private int touchZoomMaxLevel;
    private int ttsState = 0;
    private long initialTouchDownTime;
    private boolean longPressActive;
    private boolean pageTurnActive;
    private RenderState rs;
    private BlockObj selectionBlockObj;
    private ObjRange selectionRange;
    private boolean selectionTouching;
    private ToolBar toolBar;
    private FlingManager flingManager = new FlingManager(this);
    private boolean allowPageSync = true;
    private boolean animatePageSnapBack = true;
    private XYPoint initialTouchDownScrollPos = new XYPoint();
    /**
     * 0 when no pinch is active and 1 while pinching. Gesture detection runs only at 0.
     */
    private int touchZoomMode = 0;
    private Point touchZoomCenterPt = new Point();
    private boolean pageTurnTouch = false;
    private int selectionMode = 0;
    private Point selectionPt0 = new Point();
    private Point selectionPt1 = new Point();
    private Point selectionPtEvent = new Point();
    private Point selectionPtOffset = new Point();
    private Toast pageToast;
    private FindManager findManager;
    private ObjectSelector selector;
    private GestureDetector gestureDetector;
    private Bitmap selectionHandleLeft;

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stop a running search before the state is saved
        if (findManager.inFindMode() && findManager.isFinding()) {
            findManager.stop();
            gotoPage(rs.pageNum, null, false, false, true);
        }
        if (pageToast != null) {
            pageToast.cancel();
        }
        saveRecent();
        return super.onSaveInstanceState();
    }

    public CpdfRender openDocument(Object cerDoc, Object ui, RandomAccessFile doc, Uri uri, String password,
                                   int startPage, int zoomLevel, int page_cache_size, Drawable devTestDrawable)
            throws BadCatalogException,
            DamagedException,
            EncryptedException,
            OpenFileException,
            Exception,
            OutOfMemoryError {
        pdfLib = (PDFLib) cerDoc;
        pdfLibCallback = (PDFLib.Callback) ui;
        int zoomVal = 65538;

        // Auto-orientation page fitting replaces the default value passed to initView.
        if (pdfLib.isAutoOrientationPageFittingEnabled()) {
            zoomVal = 327682;
        }

        // With a URI, the file is loaded by path name; without one, it is read from the open
        // RandomAccessFile and the view gets no name or path.
        if (uri != null) {
            initView(uri, uri.getLastPathSegment(), uri.getPath(), password, null, zoomLevel, zoomVal, false, false, false, false, false, false);
            rs.pageNum = startPage;
            rs.pdfRender.loadFile(rs.pathName, password, null);
        } else {
            initView(null, null, null, password, null, zoomLevel, zoomVal, false, false, false, false, false, false);
            rs.pageNum = startPage;
            rs.pdfRender.loadFile(doc, password, null);
        }

        // The observer and UI runner are attached only after loadFile returns.
        rs.pdfRender.setPdfObserver(rs.ph);
        rs.pdfRender.setUIThreadRunner(this);
        rs.docLoaded = true;

        // When the view is not shown, docPending is left as it is and no update is sent here.
        if (isShown()) {
            rs.docPending = false;
            rs.ph.pdfUpdate(3, 0);
        }

        return rs.pdfRender;
    }

    public void performZoom(int zoomLevel) {
        if (syncVisiblePage()) {
            // Level 1 is resolved to the current fit-width level before calcView. The zoom is
            // centred on the middle of the client area.
            if (zoomLevel == 1) {
                zoomLevel = rs.rc.calcFitWidthZoomLevel();
            }
            calcView(rs.readMode, zoomLevel, new XYPoint(getClientWidth() / 2, getClientHeight() / 2), 1);
            invalidate();
        }
    }

    public void performZoom(final int finalZoomLevel, final android.graphics.Point tapPt) {
        int initialZoomLevel = getZoomLevel();
        final long initialTime = System.currentTimeMillis();
        final long zoomDur = 375;
        doubleTapZooming = true;
        int initialPriority = Thread.currentThread().getPriority();
        // The caller's thread is raised to maximum priority and the renderer's priority is lowered
        // for the zoom. Both saved values are restored after the loop.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        int renderPriority = rs.pdfRender.setPriority(1);
        DecelerateInterpolator di = new DecelerateInterpolator();
        // This loop runs on the calling thread until v reaches 1. The view is recalculated each
        // pass but only invalidated, not drawn, inside the loop.
        while (rs != null && rs.pdfRender != null) {
            long cd = System.currentTimeMillis();
            // Elapsed time is scaled over 375 ms and then decelerated, so 187 ms gives t ≈ 0.5 and
            // v = 1 - (1 - 0.5)² = 0.75. With the bitmap cache disabled, v is 1 at once, so the
            // zoom jumps straight to the target in one step.
            float v = di.getInterpolation(rs.pdfRender.isBitmapCacheEnabled() ? Math.min(1, (float) (cd - initialTime) / zoomDur) : 1);
            // Interpolates from the starting zoom toward the target, truncating toward the start.
            // For example, from 100 to 300 with v = 0.5 gives 200, and from 300 to 100 with v =
            // 0.5 also gives 200.
            int zoomLevel = finalZoomLevel > initialZoomLevel ? (int) ((finalZoomLevel - initialZoomLevel) * v) + initialZoomLevel : initialZoomLevel - (int) ((initialZoomLevel - finalZoomLevel) * v);
            // Keep the tapped page point at the same place on screen while zooming
            Point vp = getScreenPoint(rs.pageNum, tapPt.x, tapPt.y);
            calcView(rs.readMode, zoomLevel, new XYPoint(vp.x, vp.y), 1);
            if (v < 1) {
                invalidate();
            } else {
                break;
            }
        }
        doubleTapZooming = false;

        invalidate();
        checkReshowSelectionPopup();
        Thread.currentThread().setPriority(initialPriority);
        rs.pdfRender.setPriority(renderPriority);
    }

    public void performZoom(XYRect xyRect) {
        if (!rs.readMode) {
            // Zooms around the rectangle's centre. For example, x = 100 and width = 50 give 125.
            // Does nothing in read mode.
            performZoom(getFitZoomLevel(xyRect), new Point(xyRect.x + xyRect.width / 2, xyRect.y + xyRect.height / 2));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Return early if there's nothing to do
        if (rs == null || rs.rc == null || !rs.docLoaded) {
            return false;
        } else if (pageTurnActive && !pageTurnTouch) {
            return true;
        } else if (isTTSActive(true)) {
            return true;
        }

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        selectionPtEvent.set(x, y);

        if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            selectionTouching = false;
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Page sync is held off while a finger is down and allowed again on ACTION_UP.
            // ACTION_CANCEL does not change it.
            allowPageSync = false;
            initialTouchDownTime = System.currentTimeMillis();
            initialTouchDownScrollPos.x = rs.scroll.x;
            initialTouchDownScrollPos.y = rs.scroll.y;
            selectionTouching = true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            allowPageSync = true;
            selectionTouching = false;
        }

        // Disable other input when a long press is active
        if (longPressActive) {
            // While a long press is active, every event is consumed until the ACTION_UP that ends
            // it.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                longPressActive = false;
            }
            return true;
        }

        // Cancel any pending long press
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP || touchZoomMode != 0) {
            longPressHandler.removeMessages(0);
        }

        // Dispatch a copy of the event, in its own coordinates, to the popup bar if on-screen
        if (popupBar != null) {
            // The popup bar gets a copy shifted into its own coordinates, taken from raw screen
            // positions, so it works wherever the bar is placed.
            int[] loc = new int[2];
            popupBar.getContentView().getLocationOnScreen(loc);
            MotionEvent nev = MotionEvent.obtain(ev);
            nev.setLocation(ev.getRawX() - loc[0], ev.getRawY() - loc[1]);
            if (popupBar.getContentView().onTouchEvent(nev)) {
                return true;
            }
        }

        // Dispatch event to Object Selector
        if (selector.onTouchEvent(ev)) {
            return true;
        }
        if (selector.isCancelled()) {
            cancelSelectedObject(false);
        }

        // A touch while the selection cursor is shown starts a new range selection
        if (ev.getAction() == MotionEvent.ACTION_DOWN &&
                (selectionMode == 6 || selectionMode == 7)) {
            // Falling through, the same ACTION_DOWN reaches the drag block below and anchors a new
            // selection at the touch.
            selectionMode = 4;
            cancelSelectedObject(false);
            hidePopupBar();
            invalidate();
        }

        // Handle Resize Selection mode
        if (ev.getAction() == MotionEvent.ACTION_DOWN &&
                selectionMode == 2
                && rs.supportsResizableSelections) {
            int handleRadius = selectionHandleLeft != null ? 13 : getSelectionHandleRadius();
            boolean onLeft = true;
            boolean onRight = true;
            PageRect rects = rs.pdfRender.getPageRectFromObjRange(selectionRange, false, rs.readMode, rs.pageNum);
            if (rects.rects.size() > 0) {
                XYRect first = rects.rects.firstElement();
                XYRect last = rects.rects.lastElement();
                // Horizontal text has its handles above and below, other writing modes beside it
                if (!rs.readMode && rects.wModes.firstElement().intValue() != 0) {
                    onLeft = false;
                }
                if (!rs.readMode && rects.wModes.lastElement().intValue() != 0) {
                    onRight = false;
                }
                Point firstPt = onLeft ?
                        getScreenPoint(rs.pageNum, first.x, first.y)
                        : getScreenPoint(rs.pageNum, first.x + first.width, first.y);
                // Handles sit one radius outside the selection: above the start and below the end
                // for horizontal text, and beside them otherwise.
                if (onLeft) firstPt.y -= handleRadius;
                else firstPt.x += handleRadius;
                Point lastPt = onRight ?
                        getScreenPoint(rs.pageNum, last.x + last.width, last.y + last.height)
                        : getScreenPoint(rs.pageNum, last.x, last.y + last.height);
                if (onRight) lastPt.y += handleRadius;
                else lastPt.x -= handleRadius;
                double dist0 = Math.sqrt((x - firstPt.x) * (x - firstPt.x) + (y - firstPt.y) * (y - firstPt.y));
                double dist1 = Math.sqrt((x - lastPt.x) * (x - lastPt.x) + (y - lastPt.y) * (y - lastPt.y));
                // The start handle is tested first, so when both hit circles contain the touch,
                // the start handle wins. With bitmap handles the hit radius is 4 × 13 = 52 pixels.
                if (dist0 <= 4 * handleRadius) {
                    if (onLeft) {
                        // Grabbing the start handle puts the fixed anchor (pt0) at the end of the
                        // selection, so dragging moves only the start.
                        selectionPt0.x = last.x + last.width;
                        selectionPt0.y = last.y + last.height / 2;
                        selectionPt1.x = first.x;
                        selectionPt1.y = first.y + first.height / 2;
                    } else {
                        selectionPt0.x = last.x + last.width / 2;
                        selectionPt0.y = last.y + last.height;
                        selectionPt1.x = first.x + first.width / 2;
                        selectionPt1.y = first.y;
                    }
                    // Setup an offset for the selection handle
                    Point st0 = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);
                    // The offset is the handle's screen position minus the finger position. Each
                    // MOVE adds it back so the handle, not the fingertip, tracks the text.
                    selectionPtOffset.x = (st0.x - x);
                    selectionPtOffset.y = (st0.y - y);
                    // Returns at once so this ACTION_DOWN does not reach the drag block, which
                    // would reset both points to the touch.
                    selectionMode = 4;
                    hidePopupBar();
                    return true;
                } else if (dist1 <= 4 * handleRadius) {
                    if (onRight) {
                        selectionPt0.x = first.x;
                        selectionPt0.y = first.y + first.height / 2;
                        selectionPt1.x = last.x + last.width;
                        selectionPt1.y = last.y + last.height / 2;
                    } else {
                        selectionPt0.x = first.x + first.width / 2;
                        selectionPt0.y = first.y;
                        selectionPt1.x = last.x + last.width / 2;
                        selectionPt1.y = last.y + last.height;
                    }
                    // Setup an offset for the selection handle
                    Point st1 = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);
                    selectionPtOffset.x = (st1.x - x);
                    selectionPtOffset.y = (st1.y - y);
                    selectionMode = 4;
                    hidePopupBar();
                    return true;
                }
            }
        }

        // Handle Image selections
        if (selectionMode == 3) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                Point pt = getPagePoint(rs.pageNum, ev);
                selectionBlockObj = rs.pdfRender.getImageBlockObjFromPoint(pt, rs.readMode, rs.pageNum);
                if (selectionBlockObj != null) {
                    invalidate();
                }
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (selectionBlockObj != null) {
                    Point pt = getPagePoint(rs.pageNum, ev);
                    // Compares by reference. Moving off the picked image clears it, so releasing
                    // the finger elsewhere selects nothing.
                    if (selectionBlockObj != rs.pdfRender.getImageBlockObjFromPoint(pt, rs.readMode, rs.pageNum)) {
                        selectionBlockObj = null;
                        invalidate();
                    }
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                finishSelection();
            }
            return true;
        }

        // Handle Text Drag Selection mode
        if (selectionMode == 4) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                Point pt = getPagePoint(rs.pageNum, ev);
                selectionPt0.x = selectionPt1.x = pt.x;
                selectionPt0.y = selectionPt1.y = pt.y;
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // Apply the offset of the grabbed selection handle
                Point pt = getPagePoint(rs.pageNum, selectionPtOffset.x + x, selectionPtOffset.y + y);
                selectionPt1.x = pt.x;
                selectionPt1.y = pt.y;
                selectionRange = rs.pdfRender.getObjRangeFromPoints(selectionPt0, selectionPt1,
                        false, rs.readMode,
                        isPenModeTextActive(), false, rs.pageNum);
                invalidate();
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (selectionRange != null) {
                    finishSelection();
                    return true;
                } else {
                    // An empty drag leaves text-selection mode, except in pen text mode, where
                    // drag mode stays active for the next stroke.
                    if (!isPenModeTextActive()) {
                        selectionMode = 0;
                        postInvalidate();
                    }
                }
            }
            return true;
        }

        // Handle Text Move Selection mode
        if (selectionMode == 5) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                Point pt = getPagePoint(rs.pageNum, ev);
                // Both ends use the same point, so the range is found from a single position under
                // the finger.
                selectionRange = rs.pdfRender.getObjRangeFromPoints(pt, pt,
                        false, rs.readMode,
                        isPenModeTextActive(), true, rs.pageNum);
                invalidate();
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (selectionRange != null) {
                    finishSelection();
                    return true;
                } else {
                    selectionMode = 0;
                    postInvalidate();
                }
            }
            return true;
        }

        // Gestures are only detected while not zooming
        if (touchZoomMode == 0) {
            gestureDetector.onTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // The toolbar returns on release only when no pinch was in progress and no view
            // animation is running.
            if (toolBar != null && touchZoomMode == 0 && getAnimation() == null) {
                toolBar.show(true);
            }
            if (touchZoomMode != 0) {
                touchZoomMode = 0;
                invalidate();
            }
            if (inFlingToPageMode()) {
                // We're in page fling mode, lock our target page
                // do not fire off a request if the scroller is already in motion.
                if (!flingManager.isFlinging()) {
                    int mostVisiblePage = rs.rc.getMostVisiblePage(rs.scroll);
                    // Snaps to the most visible page unless a fling is already moving. If no
                    // scroll is started and that page is not current, the page number is synced
                    // instead.
                    if (!scrollToPage(mostVisiblePage, animatePageSnapBack) && rs.pageNum != mostVisiblePage)
                        syncVisiblePage();
                }
            } else {
                syncVisiblePage();
            }
            // Drag end selection
            if (System.currentTimeMillis() - initialTouchDownTime > ViewConfiguration.getTapTimeout()) {
                checkReshowSelectionPopup();
            }
            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE && isPinchZoomSupported()) {
            if (ev.getPointerCount() > 1) {
                int x0 = (int) ev.getX(0), y0 = (int) ev.getY(0);
                int x1 = (int) ev.getX(1), y1 = (int) ev.getY(1);
                // The factor passed on each move is new distance over old distance, so factors
                // compound. For example, 200 → 220 → 242 pixels gives 1.1 twice.
                int distance = (int) Math.sqrt(Math.pow((x1 - x0), 2) + Math.pow((y1 - y0), 2));

                if (touchZoomMode == 0) {
                    // Identify the page currently under our finger
                    XYPoint midp = new XYPoint((x0 + x1) / 2, (y0 + y1) / 2);
                    int pg = rs.rc.getPageFromPoint(midp);
                    // Switches to the page under the finger midpoint first, so the zoom centre is
                    // taken in that page's coordinates.
                    if (pg != rs.pageNum)
                        gotoPage(pg, null, false, false, true);
                    touchZoomCenterPt = getPagePoint(rs.pageNum, midp.x, midp.y);
                    touchZoomCurrentDist = distance;
                    if (rs.readMode) {
                        touchZoomMinLevel = rs.readingLevels[0];
                        touchZoomMaxLevel = rs.readingLevels[rs.readingLevels.length - 1];
                        touchZoomCurrentLevel = rs.readingLevel;
                    } else {
                        touchZoomMinLevel = rs.rc.calcFitPageZoomLevel();
                        touchZoomMaxLevel = rs.zoomLevels[rs.zoomLevels.length - 1];
                        // 1 to 4 select a fit mode, other values a zoom factor
                        int zoomMode = pdfLib.getMinZoomLevel();
                        if (zoomMode == 1)
                            touchZoomMinLevel = rs.rc.calcFitPageZoomLevel();
                        else if (zoomMode == 2)
                            touchZoomMinLevel = rs.rc.calcFitWidthZoomLevel();
                        else if (zoomMode == 3)
                            touchZoomMinLevel = rs.rc.calcFitHeightZoomLevel();
                        else if (zoomMode == 4)
                            touchZoomMinLevel = rs.rc.calcFitPortraitZoomLevel();
                        else
                            touchZoomMinLevel = zoomMode * 100;
                        zoomMode = pdfLib.getMaxZoomLevel();
                        if (zoomMode == 1)
                            touchZoomMaxLevel = rs.rc.calcFitPageZoomLevel();
                        else if (zoomMode == 2)
                            touchZoomMaxLevel = rs.rc.calcFitWidthZoomLevel();
                        else if (zoomMode == 3)
                            touchZoomMaxLevel = rs.rc.calcFitHeightZoomLevel();
                        else if (zoomMode == 4)
                            touchZoomMaxLevel = rs.rc.calcFitPortraitZoomLevel();
                        else
                            touchZoomMaxLevel = zoomMode * 100;
                        // In fling-to-page mode, pinching never shrinks the current page below its
                        // fit-page size.
                        if (inFlingToPageMode())
                            touchZoomMinLevel = Math.max(touchZoomMinLevel, rs.rc.calcFitPageZoomLevel(rs.pageNum));
                        touchZoomCurrentLevel = getZoomLevel();
                    }
                    touchZoomMode = 1;
                    if (toolBar != null)
                        toolBar.show(false);
                } else if (touchZoomMode == 1) {
                    pinchZoom((float) distance / touchZoomCurrentDist);
                    touchZoomCurrentDist = distance;
                }
                return true;
            }
        }
        // Every event that reaches this point is consumed.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {

        if (isTTSActive(true)) {
            return true;
        }

        if (rs == null || !rs.docLoaded) {
            return super.onTrackballEvent(event);
        }
        // Trackball motion is relative. Scaling by precision and truncating to int turns small
        // movements into 0.
        int x = (int) (event.getX() * event.getXPrecision());
        int y = (int) (event.getY() * event.getYPrecision());

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (selectionMode == 6 || selectionMode == 7) {
                moveSelectionCursor(x, y);
            } else if (activateLinkOnNonTouchEvent(event.getX(), event.getY()) == false) {
                // Scroll Fast when Trackball is used
                int step = Math.min(getClientWidth(), getClientHeight()) / 20;
                scrollDelta(x * step, y * step, 6);
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (selectionMode == 6 || selectionMode == 7) {
                clickSelectionCursor();
                return true;
            }
        }
        return super.onTrackballEvent(event);
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // A state of 0 means no reading is in progress, and completions are then ignored.
        if (ttsState != 0) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rs.readMode) {
                        // In read mode, reading continues with the next screenful while reflowed
                        // text remains. Otherwise it moves to the next page with state 3 while
                        // pageNum is below getNumPages(), and cancels on the last page.
                        if (rs.rc.getNextReflowPos(rs.scroll) != null) {
                            scrollScreenful(true, false);
                            String toSpeak = getTextToSpeak(true);
                            speakText(toSpeak);
                        } else {
                            if (rs.pageNum < getNumPages()) {
                                scrollScreenful(true, false);
                                ttsState = 3;
                            } else {
                                cancelTTS();
                            }
                        }
                    } else {
                        if (rs.pageNum < getNumPages()) {
                            // The state is set before the scroll starts.
                            ttsState = 3;
                            scrollToPage(rs.pageNum + 1, true);
                        } else {
                            cancelTTS();
                        }
                    }
                }
            });
        }
    }
}
