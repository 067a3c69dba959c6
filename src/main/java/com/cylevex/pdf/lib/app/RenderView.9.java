package com.cylevex.pdf.lib.app;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Vector;

/**
 * Surface view that renders the document and turns touch gestures into scrolling, zooming, page
 * turns, link following and selection.
 */
public class RenderView
    extends SurfaceView
    implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, SurfaceHolder.Callback,
    CpdfRender.UIThreadRunner
{

    /** Whether the active link is currently pressed */
    private boolean activeLinkPressed;

    /** Page number control */
    private TextView pageNumCtrl;

    /** PDFLib */
    public PDFLib pdfLib;

    /** Application callback handler */
    public PDFLib.Callback pdfLibCallback;

    /** Annotation bar manager */
    private PopupBar popupBar;

    /** Render state */
    private RenderState rs;

    /** Whether a scroll to a page is in progress */
    private boolean scrollingToPage;

    /** Fling manager */
    private FlingManager flingManager = new FlingManager(this);

    /** Whether to animate snapping back to the page edges */
    private boolean animatePageSnapBack = true;

    /** Index of the active link, or -1 for none */
    private int activeLink = -1;

    /** Scroll position at the time of the initial touch down */
    private XYPoint initialTouchDownScrollPos = new XYPoint();

    /** Current selection mode */
    private int selectionMode = 0;

    /** Object selector */
    private ObjectSelector selector;

    private class SimpleOnGestureListener
        extends GestureDetector.SimpleOnGestureListener
    {

        /**
         * Set when onSingleTapUp followed a link, so onSingleTapConfirmed skips the same tap.
         */
        private boolean singleTapUpHandledEvent;

        public SimpleOnGestureListener()
        {
            super();
        }

        // Change zoom level when the user double tapped
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Guard against calling this when rs has not yet been set up
            if (rs == null)
            {
                return false;
            }

            // Check callback
            if (pdfLibCallback.onDoubleTap(e))
                return true;

            // In read mode a double tap is consumed without zooming.
            if (rs.readMode)
                return true;

            // Store the current zoom
            int oldZoomLevel = getZoomLevel();

            // Get the page
            int tappedPageNum = rs.rc.getPageFromPoint(new XYPoint((int)e.getX(), (int)e.getY()));

            // Determine the point to zoom to
            Point zoomToPoint = getPagePoint(tappedPageNum, e);

            // Determine the orientation zoom level
            int orientationZoomLevel = getOrientationZoomLevel();

            Math.min(orientationZoomLevel * 2, rs.zoomLevels[rs.zoomLevels.length - 1]);

            // Check for auto double-tap zoom level
            int doubleTapZoomLevel = pdfLib.getDoubleTapZoomLevel();
            int newZoomLevel;
            if (doubleTapZoomLevel == 1)
            {
                // Zoom to page
                newZoomLevel = rs.rc.calcFitPageZoomLevel();
            } else if (doubleTapZoomLevel == 2)
            {
                // Zoom to width
                newZoomLevel = rs.rc.calcFitWidthZoomLevel();
            } else if (doubleTapZoomLevel == 3)
            {
                // Zoom to height
                newZoomLevel = rs.rc.calcFitHeightZoomLevel();
            } else if (doubleTapZoomLevel == 4)
            {
                // Zoom to portrait
                newZoomLevel = rs.rc.calcFitPortraitZoomLevel();
            } else
            {
                // Values other than 1 to 4 are taken as a multiple of 100, so a setting of 5 gives
                // 500.
                newZoomLevel = doubleTapZoomLevel * 100;
            }

            // In fling-to-page mode, ensure that we can move between pages
            if (inFlingToPageMode())
            {
                // This only changes the zoom-out target: in fling-to-page mode zooming out never
                // goes below fitting the current page.
                orientationZoomLevel =
                    Math.max(orientationZoomLevel, rs.rc.calcFitPageZoomLevel(rs.pageNum));
            }

            // A level of -1 skips both the page change and the zoom, yet the tap is still reported
            // as handled.
            if (newZoomLevel != -1)
            {
                // Go to the page (if required)
                if (tappedPageNum != rs.pageNum)
                {
                    // zoomToPoint was taken from the tapped page before this page change, so it
                    // stays relative to that page.
                    gotoPage(tappedPageNum, null, false, false, true);
                }

                // Check for a zoom out rather than a zoom in
                if (oldZoomLevel >= newZoomLevel)
                {
                    // When the view is already at or beyond the target, the double tap zooms out
                    // to the orientation level instead, so repeated double taps toggle.
                    newZoomLevel = orientationZoomLevel;
                }

                // Do the zoom
                performZoom(newZoomLevel, zoomToPoint);
            }

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return super.onDoubleTapEvent(e);
        }

        // Set the scroll position when the user touches the screen
        @Override
        public boolean onDown(MotionEvent e)
        {

            // Stop any flinging (except when in fling-to-read mode)
            if (!inFlingToReadMode())
            {
                // In fling-to-read mode a touch must not interrupt a screenful scroll in progress.
                flingManager.stop();
                scrollingToPage = false;
            }

            // Always handle, might be a tap
            return true;
        }

        // Start a fling when the user flicks the screen
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Guard against calling this when rs has not yet been set up
            if (rs == null || !rs.docLoaded)
            {
                // Flings are ignored until the document has loaded.
                return false;
            }

            // Get the minimum and maximum fling scroll positions
            final int minInfinity = Integer.MIN_VALUE;
            final int maxInfinity = Integer.MAX_VALUE;
            // Bounds start unlimited; only fling-to-page mode narrows them below.
            int fminx = minInfinity;
            int fmaxx = maxInfinity;
            int fminy = minInfinity;
            int fmaxy = maxInfinity;

            // Check for use of a page turn animation
            if (isPageTurnAnimated(rs.pageNum))
            {
                // A page turn animation takes the fling over entirely; a leftward fling (negative
                // velocityX) passes true.
                animatePageTurn(velocityX < 0);
                return true;
            }

            // Check for fling-to-read mode
            if (inFlingToReadMode())
            {
                // Check for vertical screenful scrolling
                if (isVerticalLayout() && Math.abs(velocityY) > Math.abs(velocityX))
                {
                    scrollScreenful(velocityY < 0, false);
                } else
                    // Check for horizontal screenful scrolling
                    if (isHorizontalLayout() && Math.abs(velocityX) > Math.abs(velocityY))
                {
                    scrollScreenful(velocityX < 0, false);
                }

                // The fling is consumed even when neither direction dominated, so fling-to-read
                // never starts a free fling.
                return true;
            }

            // Check for the user moving between pages
            if (inFlingToPageMode())
            {
                // Get the central page
                int centralPage = rs.rc.getMostVisiblePage(rs.scroll);

                // If the central page changed since touch down, scroll to it
                int page = rs.rc.getMostVisiblePage(initialTouchDownScrollPos);
                // If the drag has already made another page the most visible one, settle on that
                // page and skip the edge checks.
                if (centralPage != page)
                {
                    scrollToPage(centralPage, true);
                    return true;
                }

                // Stay on the page when it is smaller than the screen, or
                // move to the next page as necessary
                XYRect rc = rs.rc.getDevRect(page);
                if (isHorizontalLayout())
                {
                    int clientWidth = getClientWidth();

                    // Offsets of the right and left page edges from the
                    // screen edges
                    int xbreakpoint = 5; // Ensure all left/rightmost edge is
                                         // on-screen
                    int rightOffset = rs.scroll.x + clientWidth - rc.x - rc.width - xbreakpoint;
                    // fminx is the scroll distance past the page's left edge plus 5 px, so fminx
                    // <= 0 only when the left edge sits at least 5 px inside the screen. For
                    // example, rc.x = 200 and scroll.x = 190 give -5.
                    fminx = rs.scroll.x - rc.x + xbreakpoint;

                    // Whether the page edges were reached at touch down
                    boolean leftAtStart = (initialTouchDownScrollPos.x - rc.x) <= 0;
                    boolean rightAtEnd =
                        (initialTouchDownScrollPos.x + clientWidth - rc.x - rc.width) >= 0;

                    // Only a fling that is mostly horizontal and at least 500 px per second can
                    // turn a page; slower or diagonal flings fall through to the snap back.
                    if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) >= 500)
                    {
                        if (pdfLibCallback != null)
                        {
                            if (leftAtStart && velocityX > 0
                                && fminx <= 0
                                && centralPage == 1)
                            {
                                pdfLibCallback.onPageEvent(3, 1);
                            } else if (rightAtEnd && velocityX < 0
                                && rightOffset >= 0
                                && centralPage == getNumPages())
                            {
                                pdfLibCallback.onPageEvent(4, getNumPages());
                            }
                        }

                        // Check for fit-height-based page turns
                        if (pdfLib.isAutoOrientationPageFittingEnabled()
                            && !isOrientationLandscape() && isFitHeightZoomLevel())
                        {
                            // In portrait at fit-height zoom, a fast fling turns the page whether
                            // or not the edges were reached.
                            if (velocityX < 0 && page < getNumPages())
                            {
                                scrollToPage(page + 1, true);
                                return true;
                            }
                            if (velocityX > 0 && page > 1)
                            {
                                scrollToPage(page - 1, true);
                                return true;
                            }
                        }

                        // Check for a flip to the left/right
                        if (leftAtStart && velocityX > 0
                            && fminx <= 0
                            && page > 1)
                        {
                            scrollToPage(page - 1, true);
                            return true;
                        }
                        if (rightAtEnd && velocityX < 0
                            && rightOffset >= 0
                            && page < getNumPages())
                        {
                            scrollToPage(page + 1, true);
                            return true;
                        }
                    }

                    // Snap back the edge outside of the slingshot area
                    if (rc.width < clientWidth)
                    {
                        // Center for left/right
                        fminx =
                            rs.scroll.x
                                - (rc.x - ((clientWidth - rc.width) / 2));
                        // fminx is now the distance from the centred position. The velocity grows
                        // 5 per pixel with a floor of 500 in magnitude, and its sign points back
                        // towards the centre. For example, an offset of 200 gives 1000, and 40
                        // gives 500. The finite bound is the offset and the other side stays open.
                        if (fminx < 0)
                        {
                            velocityX = Math.min(-500, fminx * 5);
                            fmaxx = maxInfinity;
                        } else if (fminx > 0)
                        {
                            velocityX = Math.max(500, fminx * 5);
                            fmaxx = fminx;
                            fminx = minInfinity;
                        } else
                        {
                            fmaxx = 0;
                            fminx = 0;
                        }
                    } else if (rightOffset >= 0)
                    {
                        // Snap back so that the page rect fills the screen to
                        // the right
                        velocityX = Math.max(500, rightOffset * 5);
                        fminx = minInfinity;
                        fmaxx = rightOffset;
                    } else if (fminx <= 0)
                    {
                        // Snap back so that the page rect fills the screen to
                        // the left
                        velocityX = Math.min(-500, fminx * 5);
                        fmaxx = maxInfinity;
                    } else
                    {
                        // Middle of the page
                        fmaxx = fminx;
                        // Both bounds are finite here: rightOffset is negative and the old fminx
                        // positive. The fling can coast but cannot pass either page edge, and the
                        // velocity is left as flung.
                        fminx = rightOffset;
                    }

                    // Disable animation when required
                    if (!animatePageSnapBack && (fminx == minInfinity || fmaxx == maxInfinity))
                    {
                        scrollToPage(centralPage, false);
                        fmaxx = 0;
                        fminx = 0;
                    }
                } else
                {
                    int clientHeight = getClientHeight();

                    // Offsets of the bottom and top page edges from the
                    // screen edges
                    int ybreakpoint = 5; // Ensure all top/bottom edge is
                                         // on-screen
                    int bottomOffset = rs.scroll.y + clientHeight - rc.y - rc.height - ybreakpoint;
                    // Same rules as the horizontal case, with y, height and bottomOffset taking
                    // the place of x, width and rightOffset.
                    fminy = rs.scroll.y - rc.y + ybreakpoint;

                    // Whether the page edges were reached at touch down
                    boolean topAtStart = (initialTouchDownScrollPos.y - rc.y) <= 0;
                    boolean bottomAtEnd =
                        (initialTouchDownScrollPos.y + clientHeight - rc.y - rc.height) >= 0;
                    if (Math.abs(velocityY) > Math.abs(velocityX) && Math.abs(velocityY) >= 500)
                    {
                        if (pdfLibCallback != null)
                        {
                            if (topAtStart && velocityY > 0
                                && fminy <= 0
                                && centralPage > 1)
                            {
                                pdfLibCallback.onPageEvent(3, 1);
                            } else if (bottomAtEnd && velocityY < 0
                                && bottomOffset >= 0
                                && centralPage < getNumPages())
                            {
                                pdfLibCallback.onPageEvent(4, getNumPages());
                            }
                        }

                        // Check for fit-height-based page turns
                        if (pdfLib.isAutoOrientationPageFittingEnabled()
                            && !isOrientationLandscape() && isFitHeightZoomLevel())
                        {
                            if (velocityY < 0 && page < getNumPages())
                            {
                                scrollToPage(page + 1, true);
                                return true;
                            }
                            if (velocityY > 0 && page > 1)
                            {
                                scrollToPage(page - 1, true);
                                return true;
                            }
                        }

                        // Check for a flip up/down
                        if (topAtStart && velocityY > 0
                            && fminy <= 0
                            && page > 1)
                        {
                            scrollToPage(page - 1, true);
                            return true;
                        }
                        if (bottomAtEnd && velocityY < 0
                            && bottomOffset >= 0
                            && page < getNumPages())
                        {
                            scrollToPage(page + 1, true);
                            return true;
                        }
                    }

                    // Snap back the edge outside of the slingshot area
                    if (rc.height < clientHeight)
                    {
                        // Center for top/bottom
                        fminy =
                            rs.scroll.y
                                - (rc.y - ((clientHeight - rc.height) / 2));
                        if (fminy < 0)
                        {
                            velocityY = Math.min(-500, fminy * 5);
                            fmaxy = maxInfinity;
                        } else if (fminy > 0)
                        {
                            velocityY = Math.max(500, fminy * 5);
                            fmaxy = fminy;
                            fminy = minInfinity;
                        } else
                        {
                            fmaxy = 0;
                            fminy = 0;
                        }
                    } else if (bottomOffset >= 0)
                    {
                        // Snap back so that the page rect fills the screen to
                        // the bottom
                        velocityY = Math.max(500, bottomOffset * 5);
                        fminy = minInfinity;
                        fmaxy = bottomOffset;
                    } else if (fminy <= 0)
                    {
                        // Snap back so that the page rect fills the screen to
                        // the top
                        velocityY = Math.min(-500, fminy * 5);
                        fmaxy = maxInfinity;
                    } else
                    {
                        // Middle of the page
                        fmaxy = fminy;
                        fminy = bottomOffset;
                    }

                    // Disable animation when required
                    if (!animatePageSnapBack && (fminy == minInfinity || fmaxy == maxInfinity))
                    {
                        scrollToPage(centralPage, false);
                        fmaxy = 0;
                        fminy = 0;
                    }
                }
            }

            // Inform the application of the beginning of the fling (used by
            // auto-scroll to pause while flinging)
            if (pdfLibCallback != null)
                pdfLibCallback.onPageEvent(7, rs.pageNum);

            // Do the fling
            flingManager.start((int)velocityX, (int)velocityY, fminx, fmaxx, fminy, fmaxy);
            return true;
        }

        // Long presses are handled through longPressHandler
        @Override
        public void onLongPress(MotionEvent e)
        {
        }

        // Update scrolling when the user scrolls the screen
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Remove long press callback
            longPressHandler.removeMessages(0);

            // Guard against calling this when rs has not yet been set up
            if (rs == null || inFlingToReadMode())
            {
                return false;
            }

            // Drop any active link on scrolling
            if (activeLink != -1)
            {
                // Dropping the link here stops the release at the end of the drag from following
                // it.
                activeLink = -1;
                activeLinkPressed = false;
                invalidate();
            }

            // Check for page turn animation
            if (isPageTurnAnimated(rs.pageNum))
            {
                return true;
            }

            // Do not scroll until the document has been successfully
            // loaded. This prevents the user causing the render to move
            // to the continuous page layout from the indeterminate
            // page layout initially displayed.
            if (!rs.docLoaded)
            {
                return true;
            }

            // Update the scroll position
            int dx = (int)distanceX;
            int dy = (int)distanceY;

            scrollDelta(dx, dy, 5);

            return true;
        }

        // Enable the active link when the user presses down
        @Override
        public void onShowPress(MotionEvent e)
        {
            // Activate the link if the user touched one
            boolean invalidate = false;
            int activeLinkTouched = getLinkFromEvent(e);
            if (activeLinkTouched != activeLink)
            {
                activeLink = activeLinkTouched;
                invalidate = true;
            }
            // A pressed link takes priority; a long press is queued only when no link was hit.
            if (activeLink != -1)
            {
                activeLinkPressed = true;
                // Redraw to show the pressed link
                invalidate = true;
            } else
            {
                // If the user pressed and held for a while, select the
                // object for
                // annotation
                Message m = Message.obtain();
                m.what = 0;
                // The event is copied because the framework may recycle e once dispatch returns,
                // long before the delayed message runs.
                m.obj = MotionEvent.obtain(e);
                longPressHandler.sendMessageDelayed(m, ViewConfiguration.getLongPressTimeout());
            }
            if (invalidate)
                invalidate();
        }

        // Dispatch single tap to obtain hit-specific annotations
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Guard against calling this when rs has not yet been set up
            if (rs == null || rs.rc == null)
            {
                return false;
            }

            // Prevent handling twice
            if (singleTapUpHandledEvent)
            {
                singleTapUpHandledEvent = false;
                return true;
            }

            // Check for hit rects
            boolean selectorEmpty = selector.isEmpty();
            // With resizable selections, a tap while nothing is selected but a popup bar or
            // selection mode is active only cancels the selection.
            if (rs.supportsResizableSelections
                && selectorEmpty
                && (popupBar != null || selectionMode != 0))
            {
                cancelSelection(true);
            } else
            {

                Vector annotations =
                    getAnnotationsFromPoint((int)e.getX(), (int)e.getY());
                // Annotations under the tap take priority over clearing the selected object.
                if (annotations.size() > 0)
                {
                    // Use these annotations instead of the selected object
                    pdfLibCallback.onAnnotationClicked(annotations);
                } else
                    if (!selector.isEmpty())
                {
                    cancelSelectedObject(true);
                }
            }
            return true;
        }

        // Goto the link when the user releases the screen (if down)
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Follow an activated link if necessary
            if (activeLinkPressed && activeLink != -1 && activeLink == getLinkFromEvent(e))
            {
                activeLinkPressed = false;
                singleTapUpHandledEvent = true;
                invalidate();
                goToLink(activeLink);
                return true;
            }
            return super.onSingleTapUp(e);
        }
    }

    /**
     * History elements.
     */
    private class HistoryInfo
    {
        public int pageNum;
        public boolean readMode;
        public int viewLevel;
        public XYPoint scroll = new XYPoint();
        public int activeLink;

        HistoryInfo(int pn, boolean rm, int vl, XYPoint s, int al)
        {
            pageNum = pn;
            readMode = rm;
            viewLevel = vl;
            // The given point object itself is kept, not a copy, so later changes by the caller
            // show here.
            scroll = s;
            activeLink = al;
        }
    }

    /**
     * PageRect elements for current page.
     */
    private class LinkRects
    {
        /**
         * All access goes through this object's lock, so replacing the list and reading it never
         * interleave.
         */
        private Vector<PageRect> rects;

        LinkRects()
        {
        }

        synchronized PageRect getRect(int ofs)
        {
            PageRect prect;
            // With no rects, a single empty rect at 0,0 is returned, so callers never receive
            // null.
            if (rects == null)
            {
                Vector<XYRect> vec = new Vector<XYRect>();
                vec.addElement(new XYRect(0, 0, 0, 0));
                prect = new PageRect(vec, 0);
            } else
            {
                // Offsets past the end are clamped to the last rect.
                if (ofs >= rects.size())
                    ofs = rects.size() - 1;
                prect = rects.elementAt(ofs);
            }
            return prect;
        }

        synchronized boolean haveLinks()
        {
            return rects != null && !rects.isEmpty();
        }

        synchronized void setRects(Vector<PageRect> newRects)
        {
            // The previous vector is emptied before being dropped, so anyone still holding it sees
            // it empty. A null newRects returns to having no links.
            if (rects != null)
            {
                rects.clear();
                rects = null;
            }
            rects = newRects;
        }

        synchronized int size()
        {
            if (rects == null)
                return 0;
            return rects.size();
        }
    }

    /**
     * Handler that hides the page number control.
     */
    private class PageNumControlHandler
        extends Handler
    {
        @Override
        public void handleMessage(Message m)
        {
            // Any message hides the control; its contents are ignored.
            if (pageNumCtrl != null)
            {
                pageNumCtrl.setVisibility(View.GONE);
            }
        }
    }

}
