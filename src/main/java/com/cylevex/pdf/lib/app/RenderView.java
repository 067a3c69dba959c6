package com.cylevex.pdf.lib.app;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevex.pdf.lib.blocker.BlockObj;
import com.cylevex.pdf.lib.blocker.ImageColl;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.BadCatalogException;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.DamagedException;
import com.cylevex.pdf.lib.pdf.EncryptedException;
import com.cylevex.pdf.lib.pdf.OpenFileException;
import com.cylevex.pdf.lib.pdf.PDFError;
import com.cylevex.pdf.lib.render.ColorMode;
import com.cylevex.pdf.lib.render.ImageObj;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the renderer's UIThreadRunner through waitOnUI, the speech engine listeners through
 * onInit and onUtteranceCompleted, and the surface callback whose create and destroy events decide
 * whether invalidate may draw at all.
 */
public class RenderView extends SurfaceView implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, SurfaceHolder.Callback, CpdfRender.UIThreadRunner
{
    /**
     * Snapshot of a view position pushed by saveHistory and restored by navigateBack. scroll is
     * stored relative to the page's device rectangle origin, so it stays meaningful after a
     * relayout, and viewLevel holds the reading level when readMode is true and the zoom level
     * otherwise.
     */
    private class HistoryInfo
    {
        public int pageNum;
        public boolean readMode;
        public int viewLevel;
        public XYPoint scroll = new XYPoint();
        public int activeLink;

        /**
         * Keeps the caller's XYPoint reference itself, replacing the default instance created by
         * the field initializer; saveHistory passes a newly built point for each entry.
         */
        HistoryInfo(int pageNum, boolean readMode, int viewLevel, XYPoint scroll, int activeLink)
        {
            this.pageNum = pageNum;
            this.readMode = readMode;
            this.viewLevel = viewLevel;
            this.scroll = scroll;
            this.activeLink = activeLink;
        }
    }

    /**
     * Holder for the current page's link rectangles. The calcLinks worker thread writes it while
     * drawing and input code read it on other threads, so each accessor is synchronized on the
     * instance.
     */
    private class LinkRects
    {
        private Vector<PageRect> rects;

        LinkRects()
        {
        }

        /**
         * With no rectangles set this returns a placeholder PageRect of type 0 holding one
         * zero-sized rect, so callers that index before links are computed get an empty target
         * instead of null.
         */
        synchronized PageRect getRect(int i)
        {
            PageRect r = null;
            if (rects == null)
            {
                XYRect zeroRect = new XYRect(0, 0, 0, 0);
                Vector<XYRect> zeroRects = new Vector<XYRect>();
                zeroRects.addElement(zeroRect);
                r = new PageRect(zeroRects, 0);
            }
            else
            {
                // An index past the end is clamped to the last link; for example with three links,
                // getRect(5) returns element 2.
                if (i >= rects.size())
                    i = rects.size() - 1;
                r = rects.elementAt(i);
            }
            return r;
        }

        synchronized boolean haveLinks()
        {
            return rects != null && !(rects.isEmpty());
        }

        /**
         * The previous vector is cleared before being replaced, so any code still holding that
         * vector sees it empty afterwards. Passing null marks the page as having no links, which
         * gotoPage and calcLinks do before new links arrive.
         */
        synchronized void setRects(Vector<PageRect> rects)
        {
            if (this.rects != null)
            {
                this.rects.clear();
                this.rects = null;
            }
            this.rects = rects;
        }

        /**
         * Reports 0 rather than failing when no vector is set, matching haveLinks.
         */
        synchronized int size()
        {
            if (rects == null)
                return 0;
            else
                return rects.size();
        }
    }

    /**
     * Assigned in openDocument from its first argument; supplies the pen mode, zoom limits,
     * page-turn and auto-orientation settings, popup buttons and background used throughout the
     * view.
     */
    public PDFLib pdfLib;

    /**
     * Reset to 0 in initView and in gotoPage just before the page-changed event is sent to the
     * callback.
     */
    public int pdfLibPageNumEventLoaded;

    /**
     * Callback notified of library events such as annotation long clicks.
     */
    public PDFLib.Callback pdfLibCallback;

    /**
     * Selection modes.
     */
    public static final int SM_NONE = 0;
    /**
     * Values held by selectionMode. Most of the code compares selectionMode with numeric literals,
     * so 1 is SM_IMAGE_SELECTED, 2 SM_TEXT_SELECTED, 3 to 5 the touch selection modes and 6 and 7
     * the trackball cursor modes.
     */
    public static final int SM_IMAGE_SELECTED = 1;
    public static final int SM_TEXT_SELECTED = 2;
    public static final int SM_TOUCH_SELECTING_IMAGE = 3;
    public static final int SM_TOUCH_SELECTING_TEXT = 4;
    public static final int SM_TOUCH_SELECTING_WORD = 5;
    public static final int SM_TRACKBALL_POSITIONING_CURSOR = 6;
    public static final int SM_TRACKBALL_SELECTING_TEXT = 7;
    /**
     * The SH_ values 4, 5 and 6 equal the deviceId literals passed to scrollDelta by key presses,
     * touch scrolling and the trackball respectively.
     */
    public static final int SH_NONE = 0;
    public static final int SH_FLING_INITIAL = 1;
    public static final int SH_FLING_SUBSEQUENT = 2;
    public static final int SH_FLING_FINAL = 3;
    public static final int SH_KEYPAD = 4;
    public static final int SH_TOUCH = 5;
    public static final int SH_TRACKBALL = 6;

    /**
     * Constants for the different drawing modes
     */
    public static final int DM_NONE = 0;
    public static final int DM_STICKY_NOTE = 1;
    public static final int DM_FREEHAND = 2;
    public static final int DM_RECTANGLE = 3;
    public static final int DM_OVAL = 4;
    public static final int DM_LINE = 5;
    public static final int DM_ARROW = 6;
	public static final int DM_TEXT_BOX = 7;
	
	/**
	 * These values equal the anchor argument of calcView: 1 puts an anchored page point at the
	 * view centre, 2 treats the anchor as an offset from the page origin, and 3 keeps a page point
	 * under a given screen position.
	 */
	public static final int CV_NONE = 0;
	public static final int CV_CENTER = 1;
	public static final int CV_OFFSET = 2;
	public static final int CV_RELATIVE = 3;

    // link navigation directions
    private static final int DIR_LEFT = 1;
    /**
     * Directions produced by activateLinkOnNonTouchEvent; getNextVisibleLink compares them as the
     * literals 1 to 4, where 3 and 4 (right and down) start the search from the origin when no
     * link is focused.
     */
    private static final int DIR_UP = 2;
    private static final int DIR_RIGHT = 3;
    private static final int DIR_DOWN = 4;

    // state, constants, etc.
    private ToolBar toolBar;		// toolbar
	/**
	 * Non-null while a selection popup is shown; its dismiss listener sets it back to null, and
	 * onTouchEvent, backPressed and checkReshowSelectionPopup test it to know whether a popup is
	 * on screen.
	 */
	private PopupBar popupBar;		// popup bar
	private TextView pageNumCtrl;	// text view to show page numbers 
	private Bitmap selectionHandleLeft, selectionHandleRight;	// Selection handles to be drawn
    private FindBar findBar;        // find bar when finding
    /**
     * Colour passed to drawPageRect for find hits and findRange; setFindColor replaces the initial
     * value.
     */
    private int findColor = 49152;
    /**
     * Set when scrollToPage starts a page fling and cleared by onDown. While it is true,
     * validateScroll skips the whole-document range it would otherwise apply for reflow-style
     * validation in fling-to-page mode.
     */
    private boolean scrollingToPage;
    private RenderState rs;    // render state information
    private Toast ttsToast;				// toast for TextToSpeech
    /**
     * Handler that hides pageNumCtrl when its message 1 arrives; updatePageToast re-arms that
     * message for three seconds each time the page number is shown.
     */
    private PageNumControlHandler pnch ;// handler to hide page number control
    /**
     * Set when a long press starts a word selection; onTouchEvent then swallows every event until
     * ACTION_UP, and the handler clears it again once a word range is found.
     */
    private boolean longPressActive;	// long press is still active (utility flag)

    // touch state
    private FlingManager flingManager = new FlingManager(this);
    /**
     * Time of the last ACTION_DOWN; ACTION_UP compares the elapsed time with the tap timeout to
     * decide whether the gesture was a drag that should re-show the selection popup.
     */
    private long initialTouchDownTime;
    /**
     * Scroll position at the last touch down. onFling uses it to find the page that was most
     * visible when the finger went down and whether the page edges were already on screen then.
     */
    private XYPoint initialTouchDownScrollPos = new XYPoint();
    /**
     * When false, onFling jumps straight to the page with scrollToPage(centralPage, false) instead
     * of flinging back with bounds that are open on one side.
     */
    private boolean animatePageSnapBack = true;
    private static final int MIN_FLING_VELOCITY = 500;
    private static final int SCROLL_DIVISOR = 10;

    /**
     * Long-press detection is turned off on this detector; onShowPress instead posts a delayed
     * message to longPressHandler, which lets other events cancel the long press explicitly.
     */
    private GestureDetector gestureDetector;

    // internal members
    private Context ctx;
    /**
     * Cast to Activity in many methods (window metrics, orientation, progress bars, UI thread), so
     * the view must be created with an Activity context or those casts throw ClassCastException.
     */
    private Resources res;
    private SurfaceHolder holder;

    private Toast pageToast;

    // threads
    private Thread loadDocThread;
    /**
     * Non-null only while a link computation runs; calcLinks uses it to start at most one worker,
     * and closeDoc joins it before closing the renderer.
     */
    private Thread calcLinksThread;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; invalidate draws nothing while it is
     * false.
     */
    private boolean surfaceValid;
    /**
     * Cleared on touch down and by gotoLocation, set again on touch up and at the end of
     * scrollToLocation. While false, syncVisiblePage never switches pages, so scrolls made during
     * a drag or a pending jump do not change rs.pageNum.
     */
    private boolean allowPageSync = true;

    // find state
    private ObjRange findRange;
    /**
     * Holds find-mode state and hit rectangles, used by drawFindResults and calcView; gotoPage
     * pauses it on a page change unless the find dialog is kept open. findRange, by contrast, is
     * one range highlighted outside find mode.
     */
    private FindManager findManager;

    // object selection
    private ObjectSelector selector;

    // link state
    private static final int MIN_LINK_VISIBLE_WH = 2;
    /**
     * calcLinks only runs when this is true, and initView copies it into historyEnabled, so link
     * navigation and history are switched on and off together.
     */
    private boolean linksEnabled;
    /**
     * Index into linkRects of the link with keyboard or touch focus, or -1; cleared on page
     * change, scrolling and screenful moves.
     */
    private int activeLink = -1;
    /**
     * True while the focused link is held down; drawLink then fills the link instead of only
     * outlining it, and onSingleTapUp follows it.
     */
    private boolean activeLinkPressed;
    private LinkRects linkRects = new LinkRects();
    /**
     * Stack of HistoryInfo entries; backPressed only calls navigateBack when it is not empty,
     * since Stack.pop throws EmptyStackException on an empty stack.
     */
    private Stack<HistoryInfo> history = new Stack<HistoryInfo>();
    private boolean historyEnabled;
    /**
     * Set 500 ms ahead after scrollDelta turns a page or screenful; trackball scrolls (device 6)
     * arriving before then are dropped so one roll does not turn several pages.
     */
    private long ignoreTrackballUntilTime;

    // touch zoom
    private boolean doubleTapZooming;
    /**
     * Limits and running level of a pinch, set when the second finger first moves; pinchZoom
     * clamps the scaled level between the minimum and maximum.
     */
    private int touchZoomMinLevel;
    private int touchZoomMaxLevel;
    private int touchZoomCurrentLevel;
    /**
     * Finger distance at the previous pinch move; pinchZoom receives the ratio of the new distance
     * to this one, so the zoom compounds move by move.
     */
    private int touchZoomCurrentDist;
    private int touchZoomMode = TZ_NONE;
    /**
     * Page coordinates of the midpoint between the two fingers at pinch start; pinchZoom keeps
     * this page point under the same screen position while zooming.
     */
    private Point touchZoomCenterPt = new Point();

    private static final int TZ_NONE = 0;
    private static final int TZ_PINCH_ZOOMING = 1;

    // trackball movement
    private static final int TRACKBALL_IGNORE_TIME = 500;
    private static final int TRACKBALL_SLOP = 3;
    /**
     * Signed counts of consecutive trackball steps in one direction per axis; a step in the
     * opposite direction restarts the count from zero.
     */
    private int trackBallDeltaX;
    private int trackBallDeltaY;

    // page turn state
    private boolean pageTurnEnabled = false;
    /**
     * True only while animatePageTurn's loop runs. onDraw then paints the curl on top of the page
     * and onTouchEvent swallows touches unless pageTurnTouch is set.
     */
    private boolean pageTurnActive;
    private boolean pageTurnTouch = false;
    /**
     * Image revealed under the curling page; with pageTurnForeBitmap, one of the two is a frozen
     * copy of the renderer bitmap taken before the page changes.
     */
    private Bitmap pageTurnBackBitmap;
    private Bitmap pageTurnForeBitmap;
    /**
     * Moving corner of the curl in screen pixels, advanced each frame by animatePageTurn and
     * clamped into pageTurnForeRect by drawPageTurn.
     */
    private Point pageTurnCurPt = new Point();
    /**
     * Corner the curl starts from; drawPageTurn only reads its y value, taking x from the right
     * edge of pageTurnForeRect.
     */
    private Point pageTurnStartPt = new Point();
    /**
     * Screen rectangle of the page being turned: the whole client area in reading mode, or the
     * page's device rectangle shifted by the scroll in page mode.
     */
    private RectF pageTurnForeRect;

    // selection state
    private static final int SELECT_MIN_MOVE_AMOUNT = 3;
    /**
     * One of the SM_ values; it selects which branch of onTouchEvent handles the next events and
     * which selection decorations onDraw shows.
     */
    private int selectionMode = SM_NONE;
    /**
     * Fixed end of a range selection in page coordinates; the range is always computed from this
     * point to selectionPt1.
     */
    private Point selectionPt0 = new Point();
    /**
     * Moving end of a range selection in page coordinates; in cursor modes 6 and 7 it is also the
     * on-screen cursor position.
     */
    private Point selectionPt1 = new Point();
    private Point selectionPtEvent = new Point();	// current point of touch event
    /**
     * Screen offset from the finger to the grabbed handle's end point, so dragging a handle moves
     * the selection end without first jumping it under the finger; long-press word selection sets
     * it to zero.
     */
    private Point selectionPtOffset = new Point();   // offset from event pt to point
    private ObjRange selectionRange;			// text range of selected text
    private BlockObj selectionBlockObj;			// block of selected image
    /**
     * True between touch down and up or cancel; drawMagnifier only draws while it is set.
     */
    private boolean selectionTouching;			// Touch is still being held

    // Text to speech
    private static final int TTS_NONE = 0;
    private static final int TTS_STARTING = 1;
    private static final int TTS_ACTIVE = 2;
    private static final int TTS_PENDING = 3;
    /**
     * speakText sets 2 when speech starts, the utterance handler sets 3 while waiting for the next
     * page to load, and cancelTTS resets it to 0; any non-zero value counts as active for
     * isTTSActive.
     */
    private int ttsState = TTS_NONE;
    private TextToSpeech tts;
    private boolean ttsTracking;
    /**
     * True once onInit has fixed the activity orientation; cancelTTS then restores ttsOrientation,
     * the orientation requested before speech began.
     */
    private boolean ttsOrientationLocked;
    private int ttsOrientation;

    // Handles a long press: annotations go to the callback, otherwise a word selection is started
    private Handler longPressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A long press first goes to annotation handling: when the callback exists and any
            // annotation lies under the press point, the callback receives them and no selection
            // starts.
            if (pdfLibCallback != null)
            {
                Vector<PDFLib.Annotation> annots = getAnnotationsFromPoint(msg.arg1, msg.arg2);
                if (annots.size() > 0)
                {
                    pdfLibCallback.onAnnotationLongClicked(annots);
                    return;
                }
            }

            // Otherwise, check for selections
            if (rs.supportsLongPressSelections)
            {
                // Start selection
                longPressActive = true;
                // longPressActive is set before the previous selection is cancelled, so touch
                // events arriving during this work are swallowed by onTouchEvent.
                cancelSelection(true);
                MotionEvent copyEvent = (MotionEvent) msg.obj;
                // msg.obj is the copy of the press event that onShowPress obtained; its screen
                // position is converted to page coordinates of the current page.
                Point pt = getPagePoint(rs.pageNum, (int) copyEvent.getX(), (int) copyEvent.getY());

                // If still active
                if (longPressActive && rs.pdfRender.isTextAtPoint(pt, rs.readMode, rs.pageNum))
                {
                    // The range is computed from a zero-length span at the pressed point with the
                    // same argument pattern that touch mode 5 uses while the finger moves.
                    selectionRange = rs.pdfRender.getObjRangeFromPoints(
                        pt, pt, false, rs.readMode, isPenModeTextActive(), true, rs.pageNum);
                    selectionPtOffset.set(0, 0);
                    // Mode 5 makes later moves recompute the range at the finger position and
                    // ACTION_UP finish the selection.
                    selectionMode = SM_TOUCH_SELECTING_WORD;
                    longPressActive = false;
                    invalidate();
                }
            }
        }
    };

    /**
     * Registers for surface callbacks, creates the find manager, object selector and gesture
     * detector, and loads the selection handle bitmaps when their resources exist. When the left
     * handle resource is missing, selectionHandleLeft stays null and drawSelectionHandles and
     * onTouchEvent fall back to drawn circles.
     */
    public RenderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ResourceHelper.initPackageName(context);
        ctx = context;
        res = ctx.getResources();
        holder = getHolder();
        holder.addCallback(this);
        setScrollbarFadingEnabled(true);
        setFocusableInTouchMode(true);
        pageToast = Toast.makeText(ctx, "", Toast.LENGTH_SHORT);
        pageToast = null;
        findManager = new FindManager(this);
		selector = new ObjectSelector(this);
        gestureDetector = new GestureDetector(context, new SimpleOnGestureListener());
        // Long presses come from onShowPress and longPressHandler instead, so the detector must
        // not report its own.
        gestureDetector.setIsLongpressEnabled(false);
		
		// getDrawableId returns -1 for a missing resource, in which case neither handle bitmap is
		// loaded.
		int id = ResourceHelper.getDrawableId("pdflib_text_select_left");
		if (id != -1)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// inScaled false keeps the bitmaps at their stored pixel size, which the fixed pixel
			// offsets used when drawing and hit-testing the handles depend on.
			opts.inScaled = false;
			selectionHandleLeft = BitmapFactory.decodeResource(res, id, opts);
			selectionHandleRight = BitmapFactory.decodeResource(res, ResourceHelper.getDrawableId("pdflib_text_select_right"), opts);
		}
        
		Utils.performStartupChecks(context);
    }

    /**
     * Turns a direction vector from the keypad or trackball into one of the four DIR values and
     * moves focus to the nearest visible link that way. Returns false when there are no links or
     * no candidate, so the caller scrolls instead.
     */
    private boolean activateLinkOnNonTouchEvent(float x, float y)
    {
        if (linkRects.haveLinks())
        {
            if (!rs.readMode)
            {
                // In page mode the vector is rotated back by the view rotation so the direction is
                // relative to the page; for example at 90 degrees a right press (1, 0) becomes (0,
                // -1) and is treated as DIR_UP.
                if (rs.rotation == 90)
                {
                    float i = x;
                    x = y;
                    y = -i;
                }
                else if (rs.rotation == 180)
                {
                    x = -x;
                    y = -y;
                }
                else if (rs.rotation == 270)
                {
                    float i = x;
                    x = -y;
                    y = i;
                }
            }

            // The axis with the larger magnitude wins; on a tie the vertical axis is chosen.
            int dir = 0;
            if (Math.abs(x) > Math.abs(y))
                dir = x < 0 ? DIR_LEFT : DIR_RIGHT;
            else
                dir = y < 0 ? DIR_UP : DIR_DOWN;

            // Only a found link changes focus; the pressed state is reset so the new link is drawn
            // outlined, not filled.
            int newLink = getNextVisibleLink(activeLink, dir);
            if (newLink != -1)
            {
                activeLink = newLink;
                activeLinkPressed = false;
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs a blocking curl animation on the calling thread for about 750 ms, redrawing through
     * invalidate on each pass, then switches page if the turn crossed a page boundary. In reading
     * mode a turn first moves to the next or previous reflow position of the same page; only when
     * none exists does it move to the adjacent page.
     */
    private void animatePageTurn(boolean forward)
    {
        int newPageNum = rs.pageNum;
        if (forward)
        {
            // getNextReflowPos returns null at the end of the page's reflow, which sends the turn
            // to the next page instead.
            if (rs.readMode && rs.rc.getNextReflowPos(rs.scroll) != null)
            {
                pageTurnActive = true;
                pageTurnForeRect = new RectF(0, 0, getClientWidth(), getClientHeight());
                rs.scroll = rs.rc.getNextReflowPos(rs.scroll);
            }
            else if (rs.pageNum < getNumPages())
            {
                pageTurnActive = true;

                if (rs.readMode)
                {
                    pageTurnForeRect = new RectF(0, 0, getClientWidth(), getClientHeight());
                }
                else
                {
                    // In page mode the curl covers only the current page: its device rectangle
                    // shifted by the scroll into screen coordinates.
                    pageTurnForeRect = rs.rc.getDevRect(rs.pageNum).getRectF();
                    pageTurnForeRect.offset(-rs.scroll.x, -rs.scroll.y);
                }

                newPageNum = rs.pageNum + 1;
                XYRect devRect = rs.rc.getDevRect(newPageNum);
                // Only the horizontal scroll is set here, centring the new page in the client
                // width; for example a 600 pixel page at x 1000 in an 800 pixel view gives
                // scroll.x 900.
                rs.scroll.x = devRect.x - (getClientWidth() - devRect.width) / 2;
            }

            if (pageTurnActive)
            {
                // Going forward, the copy freezes the current image as the page that curls away
                // and the renderer's own bitmap is drawn underneath; going back the roles swap and
                // the curl runs in reverse.
                pageTurnBackBitmap = rs.rc.bm;
                pageTurnForeBitmap = rs.rc.bm.copy(rs.rc.bm.getConfig(), false);
            }
        }
        else
        {
            if (rs.readMode && rs.rc.getPrevReflowPos(rs.scroll) != null)
            {
                pageTurnActive = true;
                pageTurnForeRect = new RectF(0, 0, getClientWidth(), getClientHeight());
                rs.scroll = rs.rc.getPrevReflowPos(rs.scroll);
            }
            else if (rs.pageNum > 1)
            {
                pageTurnActive = true;

                if (rs.readMode)
                {
                    pageTurnForeRect = new RectF(0, 0, getClientWidth(), getClientHeight());
                }
                else
                {
                    pageTurnForeRect = rs.rc.getDevRect(rs.pageNum).getRectF();
                    pageTurnForeRect.offset(-rs.scroll.x, -rs.scroll.y);
                }

                newPageNum = rs.pageNum - 1;
                XYRect devRect = rs.rc.getDevRect(newPageNum);
                rs.scroll.x = devRect.x - (getClientWidth() - devRect.width) / 2;
            }

            if (pageTurnActive)
            {
                pageTurnBackBitmap = rs.rc.bm.copy(rs.rc.bm.getConfig(), false);
                pageTurnForeBitmap = rs.rc.bm;
            }
        }

        if (pageTurnActive)
        {
            // The curl starts at the bottom-right corner; the current point is one pixel above it
            // so drawPageTurn never sees a zero-length drag.
            pageTurnStartPt.set((int) pageTurnForeRect.right, (int) pageTurnForeRect.bottom);
            pageTurnCurPt.set((int) pageTurnForeRect.right, (int) (pageTurnForeRect.bottom) - 1);

            // The calling thread is raised to maximum priority and the renderer's priority lowered
            // for the animation; both previous values are restored at the end.
            int priority = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            int oldPrio = rs.pdfRender.setPriority(1);

            // Start the loop, which simulates the curl
            DecelerateInterpolator di = new DecelerateInterpolator();
            // height is maxHeight divided by 0.25, so the term height * (t - 0.5)^2 equals
            // maxHeight at t 0 and t 1 and zero at t 0.5: the corner rises by a third of the page
            // height mid-turn and returns to the bottom edge.
            float maxHeight = pageTurnForeRect.height() / 3;
            float height = (float) (maxHeight / Math.pow(0.5, 2));
            long startMs = System.currentTimeMillis();
            // The loop also stops if the render state or renderer disappears, for example after
            // closeDoc.
            while (rs != null && rs.pdfRender != null)
            {
                // Progress is the elapsed time over 750 ms, capped at 1 and eased by the
                // decelerate interpolator; the loop exits as soon as the eased value reaches 1.
                float t = Math.min(1, (System.currentTimeMillis() - startMs) / 750.0f);
                t = di.getInterpolation(t);
                if (t >= 1)
                    break;
                // Backward turns play the same path in reverse, starting with the page fully
                // curled and unrolling it.
                if (!forward)
                    t = 1 - t;
                // nx travels from the right edge to one full page width beyond the left edge: with
                // a 600 pixel page at 0, t 0.5 puts the corner at 0 and t 1 at -600.
                int nx = (int) (pageTurnForeRect.right - pageTurnForeRect.width() * 2 * t);
                float y = pageTurnForeRect.bottom - maxHeight;
                int ny = (int) (y + (int) (height * Math.pow(t - 0.5f, 2))) - 1;
                pageTurnCurPt.set(nx, ny);
                invalidate();
            }
            // Cleared before gotoPage so the following redraws no longer paint the curl and onDraw
            // may cache again.
            pageTurnActive = false;

            // did we turn the page, then
            if (newPageNum != rs.pageNum)
                gotoPage(newPageNum, null, false, false, true);

            // Restores the priorities saved before the loop.
            Thread.currentThread().setPriority(priority);
            rs.pdfRender.setPriority(oldPrio);
        }
    }

    /**
     * Trackball or keypad click in cursor mode: the first click anchors selectionPt0 at the cursor
     * and switches from mode 6 to mode 7, so later moves extend a range; the second click finishes
     * the selection.
     */
    private void clickSelectionCursor()
    {
        if (selectionMode == SM_TRACKBALL_POSITIONING_CURSOR)
        {
            selectionMode = SM_TRACKBALL_SELECTING_TEXT;
            selectionPt0.x = selectionPt1.x;
            selectionPt0.y = selectionPt1.y;
            invalidate();
        }
        else if (selectionMode == SM_TRACKBALL_SELECTING_TEXT)
        {
            finishSelection();
        }
    }

    /**
     * Projects point (px, py) onto the infinite line through (ax, ay) and (aw, ah), which here is
     * the second point of the line, not a size. For the line (0,0)-(10,0) and point (4,7), t is
     * 0.4 and the result (4,0). Coincident line points divide by zero.
     */
    private PointF closestPoint(float ax, float ay, float aw, float ah, float px, float py)
    {
        float vx = aw - ax;
        float vy = ah - ay;
        float t = ((px - ax) * vx + (py - ay) * vy) / (vx * vx + vy * vy);
        return new PointF(ax + t * (vx), ay + t * (vy));
    }

    /**
     * Copies the selected text to the clipboard and shows a confirmation toast a quarter of the
     * client height below centre; nothing happens when no text is selected or the clipboard
     * service is missing.
     */
    private void copySelection()
    {
        String s = getSelectedText();
        if (s != null)
        {
            ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null)
            {
                cm.setText(s);
                Toast t = Toast.makeText(ctx, ResourceHelper.getStringId("pdflib_text_copied"), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, getClientHeight() / 4);
                t.show();
            }
        }
    }

    private void doSave()
    {
    }
    
    /**
     * In find mode every hit is outlined and the current hit also filled; outside find mode only
     * findRange is drawn, filled.
     */
    private void drawFindResults(Canvas canvas)
    {
        if (findManager.inFindMode())
        {
            int curHit = findManager.getHitIndex();
            int numHits = findManager.getNumHits();

            for (int i = 0; i < numHits; i++)
                drawPageRect(canvas, findManager.getHitRect(i), findColor, i == curHit);
        }
        else if (findRange != null)
        {
            // Rects are asked for in display coordinates of the current mode, with reading mode
            // following rs.readMode.
            PageRect pr = rs.pdfRender.getPageRectFromObjRange(findRange, false, rs.readMode, rs.pageNum);
            if (pr != null)
                drawPageRect(canvas, pr, findColor, true);
        }
    }

    private void drawLink(Canvas canvas, int index, boolean focused)
    {
        if (linkRects.haveLinks() && index != -1)
        {
            // A focused link is outlined; a pressed one is also filled.
            drawPageRect(canvas, linkRects.getRect(index), 0xe77921, focused);
        }
    }

    /**
     * Draws a balloon above the finger showing an enlarged copy of the rendered bitmap around the
     * selection end, with annotations and selection drawn at the same scale. It only appears while
     * the finger is held in touch text or word selection.
     */
    private void drawMagnifier(Canvas canvas)
    {
        if(selectionTouching && (selectionMode == SM_TOUCH_SELECTING_TEXT || selectionMode == SM_TOUCH_SELECTING_WORD))
        {
            // Get the zoom level and calculate scale
            int zoom = rs.readMode ? rs.readingLevel : getZoomLevel();
            // The level is divided by 100 before the scale is chosen: a level of 5000 gives 50 and
            // a scale of 2, so a 95 by 45 source area fills the 190 by 90 balloon; levels of 10000
            // and above give scale 1, no enlargement.
            zoom /= 100;
            float scale = (zoom < 100) ? (float)100.0 / zoom : 1;
            
            // The default magnifier rect
            final int magWidth = 190;
            final int magHeight = 90;
            
            // Point under the selection end rather than the finger itself, since the handle offset
            // is added.
            Point tPt = new Point(selectionPtEvent.x + selectionPtOffset.x, selectionPtEvent.y + selectionPtOffset.y);
            
            // The actual rectangles, from bitmap region to on-screen region
            Rect bmpRect = new Rect(tPt.x - Math.round((float)(magWidth / scale) / 2), 
            						tPt.y - Math.round((float)(magHeight / scale) / 2), 
            						tPt.x + Math.round((float)(magWidth / scale) / 2), 
            						tPt.y + Math.round((float)(magHeight / scale) / 2));
            // The source rect is taken from screen coordinates, so the rendered bitmap is treated
            // as aligned with the view.
            RectF clientRect = new RectF(bmpRect);
            
            // Adjust the on-screen rect to be the default, zoom padding above, and center.
            clientRect.offset(0, -115);
            // After moving the balloon 115 pixels up so the finger does not cover it, the negative
            // inset grows it back from the source size to the full 190 by 90 around the same
            // centre.
            clientRect.inset(-(magWidth - bmpRect.width()) / 2, -(magHeight - bmpRect.height()) / 2);

            // If off the top of the screen, adjust downward
            if (clientRect.top - 5 < 0)
            	clientRect.offset(0, -(clientRect.top - 5));

            // Keep the source rect within the bitmap vertically
            if(bmpRect.top < 0)
            	bmpRect.offset(0, -bmpRect.top);
            else if(bmpRect.bottom > rs.rc.bm.getHeight())
            	bmpRect.offset(0, rs.rc.bm.getHeight() - bmpRect.bottom);
            
            // Draw the bitmap into clientRect
            Paint bmpPaint = new Paint();
            // Filtering smooths the enlarged bitmap.
            bmpPaint.setFilterBitmap(true);
            canvas.drawBitmap(rs.rc.bm, bmpRect, clientRect, bmpPaint);
            
			// Then draw the annotations and the selection in zoomed in area
            canvas.save();
            canvas.clipRect(clientRect);
            // The matrix maps the screen-space source area onto the balloon, so annotations and
            // the selection, which draw in screen coordinates, appear enlarged inside it; the clip
            // keeps them within the balloon.
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(bmpRect), clientRect, Matrix.ScaleToFit.FILL);
            // setMatrix replaces the canvas matrix; canvas.restore below returns to the previous
            // matrix and clip.
            canvas.setMatrix(matrix);
            
            // Draw annotations
            drawAnnotations(canvas);
            
            drawSelection(canvas);
            canvas.restore();
            
            // Draw balloon outline borders
            bmpPaint.setAntiAlias(true);
            // The outline is a rounded box grown by 5 pixels with a pointer 20 pixels below its
            // bottom centre; adding the inner rounded rect with even-odd fill leaves the magnified
            // content visible and paints only the frame.
            Path ptPath = new Path();
            ptPath.setFillType(Path.FillType.EVEN_ODD);
            clientRect.inset(-5, -5);
            ptPath.moveTo((float)clientRect.centerX(), clientRect.bottom + 20);
            ptPath.lineTo((float)clientRect.centerX() - 15, clientRect.bottom);
            ptPath.lineTo(clientRect.left + 5, clientRect.bottom);
            ptPath.quadTo(clientRect.left, clientRect.bottom, clientRect.left, clientRect.bottom - 5);
            ptPath.lineTo(clientRect.left, clientRect.top + 5);
            ptPath.quadTo(clientRect.left, clientRect.top, clientRect.left + 5, clientRect.top);
            ptPath.lineTo(clientRect.right - 5, clientRect.top);
            ptPath.quadTo(clientRect.right, clientRect.top, clientRect.right, clientRect.top + 5);
            ptPath.lineTo(clientRect.right, clientRect.bottom - 5);
            ptPath.quadTo(clientRect.right, clientRect.bottom, clientRect.right - 5, clientRect.bottom);
            ptPath.lineTo((float)clientRect.centerX() + 15, clientRect.bottom);
            ptPath.close();
            // The rect is shrunk back to the balloon's own size for the inner hole.
            clientRect.inset(5, 5);
            ptPath.addRoundRect(clientRect, 5, 5, Path.Direction.CW);
            bmpPaint.setColor(0xffffffff);
            bmpPaint.setStyle(Paint.Style.FILL);
            // White fill for the frame, then a black stroke around both outlines.
            canvas.drawPath(ptPath, bmpPaint);
            bmpPaint.setColor(0xff000000);
			bmpPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(ptPath, bmpPaint);
        }
    }

    /**
     * Outlines a possibly multi-line area as one shape: each rect is mapped to the screen and
     * merged into a Region, and its boundary path is stroked, then optionally filled at half
     * alpha. pr must be non-null.
     */
    private void drawPageRect(Canvas canvas, PageRect pr, int color, boolean fill)
    {
        Region r = new Region();
        Enumeration<XYRect> e = pr.rects.elements();
        Rect last = null;
        while (e.hasMoreElements())
        {
            // Rectangles are mapped through the current page's matrix, so rotation and zoom apply.
            Rect next = getScreenRect(rs.pageNum, e.nextElement());
            Rect merged = next;
            // Bridge the vertical gap to the previous rect when they overlap horizontally
            if (last != null && next.right >= last.left && next.left <= last.right)
            {
                // When the next rect overlaps the previous one horizontally, it is stretched to
                // close the vertical gap between lines. For last (10,100)-(200,120) and next
                // (10,125)-(150,145), top is 120 and bottom 145, giving (10,120)-(150,145).
                int top = Math.min(next.top, last.bottom);
                int bottom = Math.max(next.bottom, last.top);
                merged = new Rect(next.left, top, next.right, bottom);
            }
            r.union(merged);
            // The unmerged rect is kept as the previous one, so each bridge spans only one gap.
            last = next;
        }
        Paint p = new Paint();
        // The outline is multiplied onto the page image so text underneath stays readable.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        p.setColor(color);
        p.setAlpha(0xff);
        // Three scaled pixels serve both as the corner rounding radius and the stroke width.
        int cornerWidth = Utils.calcScaledPixelSize(ctx, 3);
        p.setPathEffect(new CornerPathEffect(cornerWidth));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(cornerWidth);
        p.setAntiAlias(true);
        Path pt = r.getBoundaryPath();
        canvas.drawPath(pt, p);

        // The fill drops the multiply mode and uses half alpha over the same path.
        if (fill)
        {
            p.setXfermode(null);
            p.setAlpha(128);
            p.setStyle(Paint.Style.FILL);
            canvas.drawPath(pt, p);
        }
    }

    /**
     * Draws one frame of the curl. The fold is the perpendicular bisector of the segment from the
     * start corner to the current point; its crossings with the page edges split the front page
     * from the flap, and the page corners reflected across the fold give the flap's outline. The
     * back image, the unfolded front, a faint mirrored flap and a blurred shadow along the fold
     * are drawn in that order.
     */
    private void drawPageTurn(Canvas canvas) {

        // The current point is clamped into the page rectangle, one pixel inside the right edge,
        // so the fold stays within the page.
        if (pageTurnCurPt.x >= pageTurnForeRect.right)
            pageTurnCurPt.x = (int)pageTurnForeRect.right-1;
        if (pageTurnCurPt.y < pageTurnForeRect.top)
            pageTurnCurPt.y = (int)pageTurnForeRect.top;
        else if (pageTurnCurPt.y > pageTurnForeRect.bottom)
            pageTurnCurPt.y = (int)pageTurnForeRect.bottom;
        
        Paint pagePaint = new Paint();
        pagePaint.setAntiAlias(true);

        PointF startPt = new PointF(pageTurnForeRect.right, pageTurnStartPt.y); 
        // The fold passes through the midpoint of the drag segment.
        PointF midPt = new PointF((startPt.x+pageTurnCurPt.x)/2, (startPt.y+pageTurnCurPt.y)/2); 

        float dy = startPt.y - pageTurnCurPt.y;
        // Zero deltas are nudged to 0.001 to keep the slope divisions finite.
        if (dy == 0) dy = 0.001f;
        float dx = pageTurnCurPt.x - startPt.x;
        if (dx == 0) dx = 0.001f;

        // dy is measured upward (start minus current y), so oppSlope is the drag slope with y
        // pointing up and slope the fold's slope in the same y-up sense, which the edge
        // intersections below rely on.
        float oppSlope = dy / dx;

        float slope = -1f / oppSlope;
        
        float targetXDiff;

        // check top
        PointF topPt = null;
        // Where the fold meets the top edge: moving up by the distance to the top changes x by
        // that distance divided by the slope; the point is kept only when it lies within the page
        // width.
        targetXDiff = (midPt.y - pageTurnForeRect.top) / slope;
        float topX = midPt.x + targetXDiff;
        if (topX >= pageTurnForeRect.left &&
            topX <= pageTurnForeRect.right) { 
            topPt = new PointF(topX, pageTurnForeRect.top);
        }

        // check bottom
        PointF bottomPt = null;
        // Same intersection for the bottom edge.
        targetXDiff = (midPt.y - pageTurnForeRect.bottom) / slope;
        float bottomX = midPt.x + targetXDiff;
        if (bottomX >= pageTurnForeRect.left &&
            bottomX <= pageTurnForeRect.right) { 
            bottomPt = new PointF(bottomX, pageTurnForeRect.bottom);
        }

        // check left
        PointF leftPt = null;
        // Where the fold meets the left edge: moving left to the edge changes the y-up coordinate
        // by distance times slope, which is added to the screen y; kept only inside the page
        // height.
        targetXDiff = (midPt.x - pageTurnForeRect.left) * slope;
        float leftY = midPt.y + targetXDiff;
        if (leftY >= pageTurnForeRect.top &&
            leftY <= pageTurnForeRect.bottom) { 
            leftPt = new PointF(pageTurnForeRect.left, leftY);
        }

        // check right
        PointF rightPt = null;
        // Same intersection for the right edge.
        targetXDiff = (midPt.x - pageTurnForeRect.right) * slope;
        if (midPt.y + targetXDiff >= pageTurnForeRect.top &&
            midPt.y + targetXDiff <= pageTurnForeRect.bottom) { 
            rightPt = new PointF(pageTurnForeRect.right, midPt.y + targetXDiff);
        }
        
        // get closest corner points
        PointF closestLeftPt = closestPoint(
            midPt.x, midPt.y,
            pageTurnForeRect.left, leftY,
            pageTurnForeRect.left, pageTurnForeRect.top);
        // Each corner is projected onto the fold with closestPoint and reflected by doubling the
        // projection minus the corner: moveLeftPt is the reflected top-left corner, moveTopPt the
        // top-right, and the two below the bottom-right and bottom-left corners.
        PointF moveLeftPt = new PointF(
            closestLeftPt.x - (pageTurnForeRect.left - closestLeftPt.x),
            closestLeftPt.y - pageTurnForeRect.top + closestLeftPt.y);
        PointF closestTopPt = closestPoint(
            midPt.x, midPt.y,
            topX, pageTurnForeRect.top,
            pageTurnForeRect.right, pageTurnForeRect.top);
        PointF moveTopPt = new PointF(
            closestTopPt.x - (pageTurnForeRect.right - closestTopPt.x),
            closestTopPt.y - pageTurnForeRect.top + closestTopPt.y);
        PointF closestBottomRightPt = closestPoint(
            midPt.x, midPt.y,
            bottomX, pageTurnForeRect.bottom,
            pageTurnForeRect.right, pageTurnForeRect.bottom);
        PointF moveBottomRightPt = new PointF(
            closestBottomRightPt.x - (pageTurnForeRect.right - closestBottomRightPt.x),
            closestBottomRightPt.y - pageTurnForeRect.bottom + closestBottomRightPt.y);
        PointF closestBottomLeftPt = closestPoint(
            midPt.x, midPt.y,
            bottomX, pageTurnForeRect.bottom,
            pageTurnForeRect.left, pageTurnForeRect.bottom);
        PointF moveBottomLeftPt = new PointF(
            closestBottomLeftPt.x - (pageTurnForeRect.left - closestBottomLeftPt.x),
            closestBottomLeftPt.y - pageTurnForeRect.bottom + closestBottomLeftPt.y);

        // determine corner visibility        
        boolean showTopLeft = (leftPt != null || topPt != null) && moveTopPt.x <= pageTurnForeRect.right;
        // A reflected corner is part of the flap only when the fold crosses the edges next to it;
        // the left-edge case chooses top-right or bottom-left from the sign of the fold's slope.
        boolean showBottomRight = (leftPt != null || bottomPt != null) && moveBottomRightPt.x <= pageTurnForeRect.right;
        boolean showBottomLeft = false;
        boolean showTopRight = false;
        if (leftPt != null) {
            if (slope <= 0) {
                showTopRight = true;
            } else {
                showBottomLeft = true;
            }
        }

        // build front side rect and fold edge line
        Path frontClip = null;
        // Each branch covers one pair of crossed edges: frontClip becomes the part of the page
        // left uncovered by the fold and foldLine starts as the fold segment. topPt and bottomPt
        // are reassigned to the fold's two ends, which the shadow code uses.
        Path foldLine = null;
        if (topPt != null && bottomPt != null) {
            frontClip = new Path();           
            frontClip.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
            frontClip.lineTo(topPt.x, pageTurnForeRect.top);
            frontClip.lineTo(bottomPt.x, pageTurnForeRect.bottom);
            frontClip.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);
            foldLine = new Path();
            foldLine.moveTo(topPt.x, topPt.y);
            foldLine.lineTo(bottomPt.x, bottomPt.y);
        } else if (topPt != null && rightPt != null) {
            frontClip = new Path();           
            frontClip.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
            frontClip.lineTo(topPt.x, pageTurnForeRect.top);
            frontClip.lineTo(pageTurnForeRect.right, rightPt.y);
            frontClip.lineTo(pageTurnForeRect.right, pageTurnForeRect.bottom);
            frontClip.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);
            foldLine = new Path();
            foldLine.moveTo(topPt.x, topPt.y);
            foldLine.lineTo(rightPt.x, rightPt.y);
            // Fold from top to right edge: the right crossing stands in as the lower fold end.
            bottomPt = rightPt;
        } else if (topPt != null && leftPt != null) {
            frontClip = new Path();           
            frontClip.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
            frontClip.lineTo(topPt.x, pageTurnForeRect.top);
            frontClip.lineTo(pageTurnForeRect.left, leftPt.y);
            foldLine = new Path();
            foldLine.moveTo(topPt.x, topPt.y);
            foldLine.lineTo(leftPt.x, leftPt.y);
            bottomPt = leftPt;
        } else if (rightPt != null && bottomPt != null) {
            frontClip = new Path();           
            frontClip.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
            frontClip.lineTo(pageTurnForeRect.right, pageTurnForeRect.top);
            frontClip.lineTo(pageTurnForeRect.right, rightPt.y);
            frontClip.lineTo(bottomPt.x, pageTurnForeRect.bottom);
            frontClip.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);
            foldLine = new Path();
            foldLine.moveTo(rightPt.x, rightPt.y);
            foldLine.lineTo(bottomPt.x, bottomPt.y);
            topPt = rightPt;
        } else if (leftPt != null && rightPt != null) {
            frontClip = new Path();           
            foldLine = new Path();
            // With both side edges crossed, the slope sign decides whether the uncovered part is
            // above or below the fold.
            if (showBottomLeft) {
                frontClip.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
                frontClip.lineTo(pageTurnForeRect.right, pageTurnForeRect.top);
                frontClip.lineTo(pageTurnForeRect.right, rightPt.y);
                frontClip.lineTo(pageTurnForeRect.left, leftPt.y);
                foldLine.moveTo(rightPt.x, rightPt.y);
                foldLine.lineTo(leftPt.x, leftPt.y);
            } else {
                frontClip.moveTo(pageTurnForeRect.left, leftPt.y);
                frontClip.lineTo(pageTurnForeRect.right, rightPt.y);
                frontClip.lineTo(pageTurnForeRect.right, pageTurnForeRect.bottom);
                frontClip.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);
                foldLine.moveTo(leftPt.x, leftPt.y);
                foldLine.lineTo(rightPt.x, rightPt.y);
            }
            bottomPt = rightPt;
            topPt = leftPt;
        } else if (leftPt != null && bottomPt != null) {
            frontClip = new Path();           
            frontClip.moveTo(pageTurnForeRect.left, leftPt.y);
            frontClip.lineTo(bottomPt.x, pageTurnForeRect.bottom);
            frontClip.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);
            foldLine = new Path();
            foldLine.moveTo(leftPt.x, leftPt.y);
            foldLine.lineTo(bottomPt.x, bottomPt.y);
            topPt = leftPt;
        }

        // build and draw page turn with shadow
        Path shadowRect = null;
        if (frontClip != null && foldLine != null) {

            float shadowWidth;
            shadowWidth = 16f;
            
            frontClip.close();
            // The flap polygon continues from the fold's end through each reflected corner that
            // belongs to it, then closes back to the fold start.
            if (showBottomLeft) {
                foldLine.lineTo(moveBottomLeftPt.x, moveBottomLeftPt.y);
            } 
            if (showBottomRight) {
                foldLine.lineTo(moveBottomRightPt.x, moveBottomRightPt.y);
            } 
            if (showTopLeft) {
                foldLine.lineTo(moveTopPt.x, moveTopPt.y);
            }
            if (showTopRight) {
                foldLine.lineTo(moveLeftPt.x, moveLeftPt.y);
            }
            foldLine.close();        
            
            // draw page turn
            
            // draw back side
            canvas.drawBitmap(pageTurnBackBitmap, 0, 0, pagePaint);
            
            // draw front side
            canvas.save();
            canvas.clipPath(frontClip);
            canvas.drawBitmap(pageTurnForeBitmap, 0, 0, pagePaint);
            canvas.restore();
            
            // draw fold edge
            float[] src = {
                pageTurnForeRect.right, pageTurnForeRect.top,
                pageTurnForeRect.left, pageTurnForeRect.top,
                pageTurnForeRect.left, pageTurnForeRect.bottom,
                pageTurnForeRect.right, pageTurnForeRect.bottom};
            // The four page corners map to their reflections, so this matrix mirrors the page
            // image onto the flap.
            float[] dst = {
                moveTopPt.x, moveTopPt.y,
                moveLeftPt.x, moveLeftPt.y,
                moveBottomLeftPt.x, moveBottomLeftPt.y,
                moveBottomRightPt.x, moveBottomRightPt.y};
            Matrix matrix = new Matrix();
            matrix.setPolyToPoly(src, 0, dst, 0, 4);
            
            pagePaint.setStyle(Paint.Style.FILL);
            pagePaint.setColor(0xFFFFFFFF);
            canvas.drawPath(foldLine, pagePaint);
            
            // The flap is white with the mirrored page drawn over it at low alpha, like print seen
            // through paper; alpha is reset to opaque afterwards for the outline.
            pagePaint.setAlpha(0x30);
            canvas.save();
            canvas.clipPath(foldLine);
            canvas.drawBitmap(pageTurnForeBitmap, matrix, pagePaint);
            pagePaint.setAlpha(0xFF);
            canvas.restore();
            
            pagePaint.setColor(0xFF000000);
            pagePaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(foldLine, pagePaint);
            
            // build page turn shadow
            shadowRect = new Path();
            // Angle perpendicular to the fold: the fold's angle plus 90 degrees, or pi when the
            // fold is vertical. rx and ry are half the 16 pixel shadow width along that direction,
            // so the shadow band is centred on the fold.
            double dist = (topPt.x == bottomPt.x) ? Math.PI : 
                Math.atan((bottomPt.y-topPt.y)/(bottomPt.x-topPt.x)) + 
                Math.PI/2;
            
            float rx, ry;
            rx = (float)Math.cos(dist)*shadowWidth/2;
            ry = (float)Math.sin(dist)*shadowWidth/2;
            shadowRect.moveTo(topPt.x-rx, topPt.y-ry);
            shadowRect.lineTo(bottomPt.x-rx, bottomPt.y-ry);
            shadowRect.lineTo(bottomPt.x+rx, bottomPt.y+ry);
            shadowRect.lineTo(topPt.x+rx, topPt.y+ry);
            shadowRect.close();
            
            // draw page turn shadow
            canvas.save();
            
            // do clips
            canvas.clipRect(pageTurnForeRect);
            // The clip keeps the page area minus the uncovered front plus the flap, so the blurred
            // band only darkens the flap and the revealed back page.
            canvas.clipPath(frontClip, Region.Op.DIFFERENCE);
            canvas.clipPath(foldLine, Region.Op.UNION);

            // draw shadow
            pagePaint.setColor(0xFF888888);
            pagePaint.setMaskFilter(new BlurMaskFilter(shadowWidth/2, BlurMaskFilter.Blur.NORMAL));
            pagePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(shadowRect, pagePaint);

            canvas.restore();
        }
    }

    // draw selection
    private void drawSelection(Canvas canvas) {

        // An image block is highlighted as one rectangle, using its reflow coordinates in reading
        // mode and its page coordinates otherwise.
        if (selectionBlockObj != null) {
            
            Paint selectPaint = new Paint();
            selectPaint.setColor(0xFFA8CDF1);
            selectPaint.setStyle(Paint.Style.FILL);
            selectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            
            XYRect selectRect;
            if (rs.readMode) {
                selectRect = new XYRect(selectionBlockObj.reflowXBegin, selectionBlockObj.reflowYBegin,
                    (selectionBlockObj.reflowXEnd - selectionBlockObj.reflowXBegin),(selectionBlockObj.reflowYEnd - selectionBlockObj.reflowYBegin));
            } else {
                selectRect = new XYRect(selectionBlockObj.xBegin, selectionBlockObj.yBegin, (selectionBlockObj.xEnd - selectionBlockObj.xBegin),
                    (selectionBlockObj.yEnd - selectionBlockObj.yBegin));
            }
            // The rectangle is mapped through the page matrix, so rotation and zoom apply.
            canvas.drawRect(getScreenRect(rs.pageNum,selectRect), selectPaint);
            
        } else if (selectionRange != null) {

            // A text range is turned into page rects for the current mode; only a result of type 1
            // is drawn.
            PageRect pageRect = 
                rs.pdfRender.getPageRectFromObjRange(
                    selectionRange, false, rs.readMode, rs.pageNum);

            if (pageRect != null) {
                
                if (pageRect.type == 1) {
                        
                    // Rects are merged in page coordinates and the boundary path is transformed
                    // afterwards, so a rotated page yields a rotated outline.
                    Region selectRegion = new Region();
                    Enumeration<XYRect> rectEnum = pageRect.rects.elements();
                    while (rectEnum.hasMoreElements()) {
                        XYRect rect = rectEnum.nextElement();
                        selectRegion.union(
                            new Rect(
                                rect.x, rect.y,
                                rect.x+rect.width,rect.y+rect.height));
                    }                    
        
                    Paint selectPaint = new Paint();
                    selectPaint.setColor(0xFFA8CDF1);
                    selectPaint.setStyle(Paint.Style.FILL);
                    selectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                    Path selectPath = selectRegion.getBoundaryPath();
                    selectPath.transform(getMatrix(rs.pageNum));
                    canvas.drawPath(selectPath, selectPaint);
                    // Fill with multiply, then stroke the same path without it in the same colour.
                    selectPaint.setStyle(Paint.Style.STROKE);
                    selectPaint.setXfermode(null);
                    canvas.drawPath(selectPath, selectPaint);
                    
                    // draw selection handles, not in selection modes 5 and 7
                    if (rs.supportsResizableSelections && 
                        !isPenModeTextActive() && 
                        selectionMode != 5 &&
                        selectionMode != 7) {
                    
                        // Handles are left out while pen mode is active and in modes 5 and 7,
                        // where the selection is driven by the finger or the cursor, not by
                        // handles.
                        drawSelectionHandles(canvas, pageRect);
                    }                
                }
            }
        }
    
    }

    // draw selection cursor in selection modes 6 and 7
    private void drawSelectionCursor(Canvas canvas) {

        // Drawn only in cursor modes 6 and 7. The cursor bitmap is decoded from resources on each
        // call and centred on selectionPt1's screen position.
        if (selectionMode == 6 ||
            selectionMode == 7) {
            
            Bitmap bitmap = BitmapFactory.decodeResource(res, ResourceHelper.getDrawableId("pdflib_cur_select_text"));
            Point pt = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int x = pt.x - w/2;
            int y = pt.y - h/2;
            
            // At 90 and 270 degrees the bitmap is turned a quarter turn about its own centre
            // before being moved into place.
            if (rs.rotation == 0 || rs.rotation == 180) {
                canvas.drawBitmap(bitmap, x, y, null);
            
            } else {
                
                Matrix matrix = new Matrix();
                matrix.postRotate(90,w/2,h/2);
                matrix.postTranslate(x,y);
                canvas.drawBitmap(bitmap, matrix, null );
            }
            
        }
    
    }

    // draw selection handles
    private void drawSelectionHandles(Canvas canvas, PageRect pageRect) {

        // With handle bitmaps, a 3 pixel bar marks the start of the first rect and the end of the
        // last. The fixed offsets (53, 43) and (18, 0) place the images relative to those bars;
        // onTouchEvent uses a hit radius of 13 for this variant.
        if (selectionHandleLeft != null) {

            
            Paint bitmapPaint = new Paint();
            bitmapPaint.setStyle(Paint.Style.FILL);
            bitmapPaint.setColor(0xFF2EA9FF);
    
            XYRect rect;
            Point pt, pt2;
            
            // begin lines
            
            // begin selection handle
            rect = pageRect.rects.firstElement();
            pt = getScreenPoint(rs.pageNum, rect.x, rect.y);
            pt2 = getScreenPoint(rs.pageNum, rect.x, rect.y + rect.height - 1);
            canvas.drawRect(pt.x - 1.5f, pt.y, pt.x + 1.5f, pt2.y, bitmapPaint);
            canvas.drawBitmap(selectionHandleLeft, pt.x - 53, pt.y - 43, bitmapPaint);
    
            // end lines
            
            // end selection handle
            rect = pageRect.rects.lastElement();
            pt = getScreenPoint(rs.pageNum, rect.x + rect.width-1, rect.y);
            pt2 = getScreenPoint(rs.pageNum, rect.x + rect.width-1, rect.y + rect.height - 1);
            canvas.drawRect(pt.x - 1.5f, pt.y, pt.x + 1.5f, pt2.y, bitmapPaint);
            canvas.drawBitmap(selectionHandleRight, pt.x-18, pt2.y, bitmapPaint);
           
        } else {
            
            // Without bitmaps, circles of radius screen DPI / 24 are drawn, for example 10 pixels
            // at 240 DPI; onTouchEvent tests the same positions, so changes here must be made
            // there too.
            int radius = getSelectionHandleRadius();
            
            Paint bitmapPaint = new Paint();
            bitmapPaint.setStyle(Paint.Style.FILL);        
            bitmapPaint.setColor(0xFFFF9900);
    
            XYRect rect;
            Point pt, pt2;
            
            // begin lines
            
            // begin selection handle
            rect = pageRect.rects.firstElement();
            Point circleCenter;
            // Outside reading mode a non-zero writing mode on the first rect draws a horizontal
            // bar across its top with the circle to its right; otherwise a vertical bar on its
            // left edge with the circle above.
            if (!rs.readMode && pageRect.wModes.firstElement().intValue() != 0) {
                pt = getScreenPoint(rs.pageNum, rect.x, rect.y);
                pt2 = getScreenPoint(rs.pageNum, rect.x + rect.width-1, rect.y);
                canvas.drawRect(pt.x, pt.y - 1.5f, pt2.x, pt.y + 1.5f, bitmapPaint);
                circleCenter = new Point(pt2.x + radius, pt2.y);
            } else {
                pt = getScreenPoint(rs.pageNum, rect.x, rect.y);
                pt2 = getScreenPoint(rs.pageNum, rect.x, rect.y + rect.height - 1);
                canvas.drawRect(pt.x - 1.5f, pt.y, pt.x + 1.5f, pt2.y, bitmapPaint);
                circleCenter = new Point(pt.x, pt.y - radius);
            }
            float x0 = circleCenter.x;
            // The gradient centre sits half a radius above the circle centre, lighting the top of
            // the handle.
            float y0 = circleCenter.y - radius / 2;
            RadialGradient gradient = new RadialGradient
                (x0,y0,radius,0xFFFFCC00,0xFFFF9900,Shader.TileMode.CLAMP);
            bitmapPaint.setShader(gradient);
            canvas.drawCircle(circleCenter.x, circleCenter.y, radius, bitmapPaint);
            bitmapPaint.setShader(null);
            bitmapPaint.setColor(0xFFFFFFFF);
            bitmapPaint.setStyle(Paint.Style.STROKE);
            // A white ring with a soft grey shadow is stroked over the filled circle, and the
            // shadow is cleared before the next fill.
            bitmapPaint.setShadowLayer(2, 0, 2, 0xFF888888);
            bitmapPaint.setStrokeWidth(2);
            canvas.drawCircle(circleCenter.x, circleCenter.y, radius, bitmapPaint);
            bitmapPaint.clearShadowLayer();

            bitmapPaint.setStyle(Paint.Style.FILL);        
            bitmapPaint.setColor(0xFFFF9900);
            
                // end lines

                // end selection handle
            rect = pageRect.rects.lastElement();
            // The end handle mirrors the start: for a non-zero writing mode a bar along the bottom
            // with the circle to the left, otherwise a bar on the right edge with the circle
            // below.
            if (!rs.readMode && pageRect.wModes.lastElement().intValue() != 0) {
                pt = getScreenPoint(rs.pageNum, rect.x, rect.y + rect.height-1);
                pt2 = getScreenPoint(rs.pageNum, rect.x + rect.width-1, rect.y + rect.height-1);
                canvas.drawRect(pt.x, pt.y - 1.5f, pt2.x, pt.y + 1.5f, bitmapPaint);
                circleCenter = new Point(pt.x - radius, pt.y);
            } else {
                pt = getScreenPoint(rs.pageNum, rect.x + rect.width-1, rect.y);
                pt2 = getScreenPoint(rs.pageNum, rect.x + rect.width-1, rect.y + rect.height - 1);
                canvas.drawRect(pt.x - 1.5f, pt.y, pt.x + 1.5f, pt2.y, bitmapPaint);
                circleCenter = new Point(pt2.x, pt2.y + radius);
            }
            x0 = circleCenter.x;
            y0 = circleCenter.y - radius / 2;
            gradient = new RadialGradient
                (x0,y0,radius,0xFFFFCC00,0xFFFF9900,Shader.TileMode.CLAMP);
            bitmapPaint.setShader(gradient);
            canvas.drawCircle(circleCenter.x, circleCenter.y, radius, bitmapPaint);
            bitmapPaint.setShader(null);
            bitmapPaint.setColor(0xFFFFFFFF);
            bitmapPaint.setStyle(Paint.Style.STROKE);
            bitmapPaint.setShadowLayer(2, 0, 2, 0xFF888888);
            bitmapPaint.setStrokeWidth(2);
            canvas.drawCircle(circleCenter.x, circleCenter.y, radius, bitmapPaint);
            bitmapPaint.clearShadowLayer();
            bitmapPaint.clearShadowLayer();
        }
        
    }

	/**
	 * Completes a selection. For an image block or text range it either informs the callback,
	 * passing rects converted by value * 7200 / user DPI, or shows the popup. Text selections that
	 * cannot be resized, or come from trackball mode 7, are copied to the clipboard and cancelled.
	 */
	private void finishSelection()
	{
		if ( selectionBlockObj != null ) {
			if ( pdfLibCallback != null ) {
				// make callback
				selectionMode = 1;
				Vector<Rect>imageRects = new Vector<Rect>();		// imageRects -- location of the selected image
				// Conversion from page pixels: with hUserDPI 150, an xBegin of 150 becomes 150 *
				// 7200 / 150 = 7200. Integer division truncates.
				int left = selectionBlockObj.xBegin*7200/rs.rc.hUserDPI;
				int top = selectionBlockObj.yBegin*7200/rs.rc.vUserDPI;
				int right = selectionBlockObj.xEnd*7200/rs.rc.hUserDPI;
				int bottom = selectionBlockObj.yEnd*7200/rs.rc.vUserDPI;
				imageRects.add(new Rect(left,top,right,bottom));
				Bitmap imgBitmap = null;
				// The bitmap is taken from the first image of the block's first object when that
				// object is an image collection with an encoded image; otherwise the callback
				// receives null.
				Object obj = selectionBlockObj.objs.firstElement();
				if ( obj instanceof ImageColl ) {
					ImageObj imageObj = ((ImageColl)obj).imageObjs.firstElement();
					if ( imageObj.encImgObj != null )
						imgBitmap = imageObj.encImgObj.getBitmap();
				}
				pdfLibCallback.onImageSelected(rs.pageNum, imageRects, imgBitmap);
			} else {
				selectionMode = 1;
				invalidate();
				showSelectionPopup();
			}
		} else if ( selectionRange != null ) {
			if ( pdfLibCallback != null ) {
				// make callback
				PageRect pr = rs.pdfRender.getPageRectFromObjRange(selectionRange,true,false,rs.pageNum);
				// The rects are asked for with reading mode forced off, so the callback always
				// gets page coordinates; an empty result skips the callback.
				if ( pr.rects.size() > 0 ) {
					int cntRects = pr.rects.size();
					Vector<Rect>textRects = new Vector<Rect>(cntRects);		// textRects -- location of all the segments of text that make up the selection
					Enumeration<XYRect> enumR = pr.rects.elements();
					while ( enumR.hasMoreElements() ) {
						XYRect xyr = enumR.nextElement();
						int left = xyr.x*7200/rs.rc.hUserDPI;
						int top = xyr.y*7200/rs.rc.vUserDPI;
						int right = (xyr.x+xyr.width)*7200/rs.rc.hUserDPI;
						int bottom = (xyr.y+xyr.height)*7200/rs.rc.vUserDPI;
						textRects.add(new Rect(left,top,right,bottom));
					}
					// In pen mode the range goes to onPenCompleted and is cleared, so no popup
					// follows; otherwise the mode becomes text selected (2).
					if ( isPenModeTextActive() ) {
						pdfLibCallback.onPenCompleted(rs.pageNum, textRects, pr.str);
						selectionRange = null;
					} else {
						pdfLibCallback.onTextSelected(rs.pageNum, textRects, pr.str);
						selectionMode = 2;
					}
				}
			}
			// This check runs whether or not the callback exists.
			if ( !rs.supportsResizableSelections || selectionMode == 7 ) {
				copySelection();
				cancelSelection(true);
			} else {
				if ( isPenModeTextActive() == false )
					selectionMode = 2;
				invalidate();
				showSelectionPopup();
			}
		} 
	}
	
	/**
	 * Converts an annotation's rects back from the callback's units to page pixels (value * user
	 * DPI / 7200) and lets the renderer map them for the current mode: type 2 as image rects, type
	 * 1 as text rects, type 3 as raw rects only in page mode. Any other type, or type 3 in reading
	 * mode, yields null.
	 */
	private PageRect getAnnotationPageRect(PDFLib.Annotation annotation) {
		//convert annotation rects to page coords, based on page and zoom level
		Vector<Rect>androidRects = annotation.getPageRects();
		int n = androidRects.size();
		Vector<XYRect> vRects = new Vector<XYRect>(n);
		Enumeration<Rect>enumVars = androidRects.elements();
		while ( enumVars.hasMoreElements() ) {
			Rect r = enumVars.nextElement();
			// Example: with hUserDPI 150, a left of 7200 becomes 150.
			int x = r.left*rs.rc.hUserDPI/7200;
			int y = r.top*rs.rc.vUserDPI/7200;
			int width = r.width()*rs.rc.hUserDPI/7200;
			int height = r.height()*rs.rc.vUserDPI/7200;
			XYRect xyRect = new XYRect(x,y,width,height);
			vRects.add( xyRect );
		}
		PageRect pr = null;
		if ( annotation.getType() == 2 )
			pr = rs.pdfRender.getPageRectFromImageRects(vRects, rs.readMode, rs.pageNum);
		else if ( annotation.getType() == 1 )
			pr = rs.pdfRender.getPageRectFromTextRects(vRects, false, rs.readMode, rs.pageNum);
		else if ( annotation.getType() == 3 ) {
			if ( rs.readMode == false ) {
				pr = new PageRect(vRects,1);
			}
		}
		return pr;
	}

	/**
	 * Returns the annotations with a rect under screen point (x, y). Nothing is found until the
	 * current page is blocked, and annotations whose colour has zero alpha are skipped. An
	 * annotation with several rects under the point is added once per hit rect.
	 */
	private Vector<PDFLib.Annotation> getAnnotationsFromPoint(int x, int y) {
		//return a set of the annots as there could be more than one
		Vector<PDFLib.Annotation> annots = new Vector<PDFLib.Annotation>();
		if ( pdfLibCallback != null ) {		// else no callback to handle annotations
			if ( rs.pageBlocked ) {
				Vector<PDFLib.Annotation> annotations = pdfLibCallback.getAnnotations(rs.pageNum);
				if ( annotations != null ) {
					Enumeration<PDFLib.Annotation> enumA = annotations.elements();
					while ( enumA.hasMoreElements() ) {
						PDFLib.Annotation annotation = enumA.nextElement();
					    if ( (annotation.getColor() & 0xFF000000) != 0 ) {
					    	PageRect pageRect = getAnnotationPageRect( annotation );
							if ( pageRect != null && pageRect.rects != null ) {
								Enumeration<XYRect>enumR = pageRect.rects.elements();
								while ( enumR.hasMoreElements() ) {
									XYRect xyRect = enumR.nextElement();
									Rect screenRect = getScreenRect(rs.pageNum,xyRect);
									if ( screenRect.contains(x, y) )
										annots.add(annotation);
								}
							}
					    }
			    	}
				}
			}
		}
		return annots;
	}

	private FindBar getFindBar() { return findBar; }

	/**
	 * Scans link indices from 0 and returns the first visible one, or -1.
	 */
	private int getFirstVisibleLink() {
		if (linkRects.haveLinks()) {
			int n = linkRects.size();
			for (int i = 0; i < n; i++) {
				if (isLinkVisible(i))
					return i;
			}
		}
		return -1;
	}

	/**
	 * The fit level is capped at the last entry of rs.zoomLevels.
	 */
	private int getFitZoomLevel(XYRect xyRect) {
		int fitZoomLevel = rs.rc.calcFitZoomLevel(xyRect.width, xyRect.height);
		return Math.min(fitZoomLevel, rs.zoomLevels[rs.zoomLevels.length-1]);
	}

	/**
	 * Walks visible links in index order and returns the first whose rect contains the touch point
	 * after mapping through the page matrix, so the lower index wins where links overlap; -1 when
	 * none is hit.
	 */
	private int getLinkFromEvent(MotionEvent ev) {
		if (rs.rc != null) {
			float x = ev.getX();
			float y = ev.getY();
			Matrix m = getMatrix(rs.pageNum);
			RectF rect = new RectF();
			for (int i = getFirstVisibleLink(); i != -1; i = getNextVisibleLink(i)) {
				Vector<XYRect> rects = linkRects.getRect(i).rects;
				Enumeration<XYRect> enumeration = rects.elements();
				while (enumeration.hasMoreElements()) {
					XYRect xrect = enumeration.nextElement();
					m.mapRect(rect, xrect.getRectF());
					if (rect.contains(x, y)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Builds the page-to-screen matrix. Reading mode only translates by the page's device origin
	 * minus the scroll. Page mode scales from user to device DPI, rotates about the origin, then
	 * translates so the rotated page lands in its device rectangle.
	 */
	private Matrix getMatrix(int pageNum) {
		XYRect devRect = rs.rc.getDevRect(pageNum);
		Matrix m = new Matrix();
		if (rs.readMode) {
			// Example: devRect at (0, 1000) with scroll (0, 800) maps reflow point (10, 10) to
			// screen (10, 210).
			m.postTranslate(devRect.x - rs.scroll.x, devRect.y - rs.scroll.y);
		} else {
			m.postScale(rs.rc.hDevDPI / (float) rs.rc.hUserDPI, rs.rc.vDevDPI / (float) rs.rc.vUserDPI);
			m.postRotate(rs.rotation);
			if (rs.rotation == 0) {
				m.postTranslate(devRect.x - rs.scroll.x, devRect.y - rs.scroll.y);
			} else if (rs.rotation == 90) {
				// A 90 degree turn about the origin puts the page at negative x, so the
				// translation adds the page width; 180 adds width and height, 270 adds height.
				// Other rotation values get no translation.
				m.postTranslate(devRect.x + devRect.width - rs.scroll.x, devRect.y - rs.scroll.y);
			} else if (rs.rotation == 180) {
				m.postTranslate(devRect.x + devRect.width - rs.scroll.x, devRect.y + devRect.height - rs.scroll.y);
			} else if (rs.rotation == 270) {
				m.postTranslate(devRect.x - rs.scroll.x, devRect.y + devRect.height - rs.scroll.y);
			}
		}
		return m;
	}

	/**
	 * Returns the next level above or below the current one from the reading levels or the sorted
	 * page-mode list, or -1 when there is none. Passing -1 uses the current level.
	 */
	private int getNewViewLevel(int newViewLevel, boolean zoomUp) {
		int[] zoomLevels;
		int currentLevel;
		if (rs.readMode) {
			zoomLevels = rs.readingLevels;
			currentLevel = newViewLevel == -1 ? rs.readingLevel : newViewLevel;
		} else {
			zoomLevels = getSortedZoomPercents();
			currentLevel = newViewLevel == -1 ? getZoomLevel() : newViewLevel;
		}
		if (zoomUp) {
			// Zooming up starts at index 1, so the first list entry is never returned as a step
			// up.
			int index = 1;
			while (index < zoomLevels.length) {
				if (zoomLevels[index] > currentLevel)
					return zoomLevels[index];
				++index;
			}
		} else {
			// Zooming down starts one below the last entry; in page mode reaching index 0 returns
			// 0, the fit-page code, instead of the concrete level. Example list [60, 100, 150,
			// 200] at 100: up gives 150, down gives 0 in page mode and 60 in reading mode.
			int index = zoomLevels.length-2;
			while (index >= 0) {
				if (zoomLevels[index] < currentLevel)
					return (rs.readMode || index != 0) ? zoomLevels[index] : 0;
				--index;
			}
		}
		return -1;
	}

	/**
	 * Next visible link after index, or -1; an index of -1 also yields -1, so iteration starts
	 * from getFirstVisibleLink.
	 */
	private int getNextVisibleLink(int index) {
		int result = -1;
		if (linkRects.haveLinks()) {
			if (index != -1) {
				int n = linkRects.size();
				for (++index; index < n; ++index) {
					if (isLinkVisible(index)) {
						result = index;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Chooses the link to focus when moving in direction dir from the current link. Links whose
	 * rectangles overlap the current one across the movement axis are preferred by smallest gap;
	 * others are scored by gap and offset, and an overlapping link beats any scored one.
	 */
	private int getNextVisibleLink(int curIndex, int dir) {
		int result = -1;
		if (linkRects.haveLinks()) {
			int overlapIndex = -1;
			int size = linkRects.size();
			if (size == 0) {
			} else {
				int bottom = 0;
				int top = 0;
				int right = 0;
				int left = 0;
				// The reference box is the current link's first visible rect. With no current
				// link, or no visible part, right and down start at 0 and left and up at
				// Integer.MAX_VALUE, so any visible link lies ahead.
				if (curIndex != -1) {
					Vector<XYRect> rects = getVisibleRects(linkRects.getRect(curIndex));
					if (rects.size() == 0) {
						if (dir == 3 || dir == 4) {
							left = right = top = bottom = 0;
						} else {
							left = right = top = bottom = Integer.MAX_VALUE;
						}
					} else {
						XYRect cur = rects.elementAt(0);
						left = cur.x;
						right = cur.x + cur.width;
						top = cur.y;
						bottom = cur.y + cur.height;
					}
				} else {
					if (dir == 3 || dir == 4) {
						left = right = top = bottom = 0;
					} else {
						left = right = top = bottom = Integer.MAX_VALUE;
					}
				}
				int minDiff1 = Integer.MAX_VALUE;
				int minDiff2 = Integer.MAX_VALUE;
				// Left and right use each link's first rect. diff is the horizontal gap ahead of
				// the reference box; only positive gaps count.
				if (dir == 1 || dir == 3) {
					for (int index = 0; index < size; ++index) {
						if (isLinkVisible(index)) {
							XYRect rect = linkRects.getRect(index).rects.elementAt(0);
							int diff;
							if (dir == 1) {
								diff = left - (rect.x + rect.width);
							} else {
								diff = rect.x - right;
							}
							if (diff > 0) {
								// Rects sharing rows with the reference box compete by smallest
								// gap.
								if (rect.y < bottom && top < rect.y + rect.height) {
									if (diff < minDiff1) {
										overlapIndex = index;
										minDiff1 = diff;
									}
								} else {
									// Off-row rects qualify only when their vertical offset is
									// under half the gap and under 450, and are scored gap plus
									// twice the offset. Example: gap 100 and offset 30 scores 160;
									// gap 20 and offset 100 is rejected.
									int diff1 = Math.abs(rect.y - top);
									if (diff1 < (diff / 2) && diff1 < 450) {
										int diff2 = diff + (diff1 * 2);
										if (diff2 < minDiff2) {
											result = index;
											minDiff2 = diff2;
										}
									}
								}
							}
						}
					}
				} else {
					// Up and down use each link's visible rects, taking the first one ahead of the
					// reference box; in reading mode the test uses rect bottoms for down and the
					// box bottom for up.
					for (int i = 0; i < size; i++) {
						Vector<XYRect> rects = getVisibleRects(linkRects.getRect(i));
						int linkSize = rects.size();
						if (linkSize > 0) {
							XYRect rect = null;
							int diff = Integer.MIN_VALUE;
							int rectBottom = Integer.MIN_VALUE;
							for (int j = 0; j < linkSize; j++) {
								rect = rects.elementAt(j);
								rectBottom = rect.y + rect.height;
								if (dir == 4) {
									if (rs.readMode) {
										diff = rectBottom - top;
									} else {
										diff = rect.y - top;
									}
								} else if (rs.readMode) {
									diff = bottom - rect.y;
								} else {
									diff = top - rect.y;
								}
								if (diff > 0) {
									break;
								}
							}
							if (diff > 0) {
								// In reading mode, a rect still on the current line but not past
								// the reference box horizontally in reading order is skipped.
								if (rs.readMode) {
									if (dir == 4) {
										if (bottom > rect.y && left >= rect.x)
											continue;
									} else if (top < rectBottom && left <= rect.x)
										continue;
								}
								// Rects overlapping the reference box horizontally compete by
								// smallest diff; others fill result.
								if (rect.x < right && rect.x + rect.width > left) {
									if (diff < minDiff1) {
										overlapIndex = i;
										minDiff1 = diff;
									}
								} else if (diff < minDiff2) {
									result = i;
									minDiff2 = diff;
								}
							}
						}
					}
				}
				// Overlapping candidates take priority over the scored ones.
				if (overlapIndex != -1) {
					result = overlapIndex;
				}
			}
		}
		return result;
	}

	/**
	 * Text of the current selection range, or null when nothing is selected or the renderer
	 * returns no rect.
	 */
	private String getSelectedText() {
		String str = null;
		if (selectionRange != null) {
			PageRect pr = rs.pdfRender.getPageRectFromObjRange(selectionRange, true, rs.readMode, rs.pageNum);
			if (pr != null) {
				str = pr.str;
			}
		}
		return str;
	}

	/**
	 * Example: 240 DPI gives a radius of 10 pixels.
	 */
	private int getSelectionHandleRadius() {
		return getScreenDPI() / 24;
	}

	private int[] getSortedZoomPercents() {
		Vector<Integer> values = new Vector<Integer>();
		// Builds the page-mode zoom steps: fit page first, fit width only when more than 200 above
		// fit page, then entries of rs.zoomLevels after index 0 that exceed fit width plus 200.
		// Example: fit page 500 and fit width 800 give [500, 800] followed by the levels above
		// 1000.
		int level = rs.rc.calcFitPageZoomLevel();
		int level2 = rs.rc.calcFitWidthZoomLevel();
		values.addElement(level);
		if (level2 > level + 200)
			values.addElement(level2);
		level2 += 200;
		for (int i = 1; i < rs.zoomLevels.length; i++) {
			if (rs.zoomLevels[i] > level2)
				values.addElement(rs.zoomLevels[i]);
		}
		int[] zoomLevels = new int[values.size()];
		for (int i = 0; i < zoomLevels.length; i++) {
			zoomLevels[i] = values.elementAt(i);
		}
		return zoomLevels;
	}

	private String getTextToSpeak(boolean after) {
		String text = null;
		if (rs.readMode) {
			// In reading mode the text to speak is the current screenful; after selects the next
			// one, one screen further along the layout direction.
			int widthDelta = getWidth();
			int heightDelta = getHeight();
			Point pt1, pt2;
			if (isVerticalLayout()) {
				if (after) {
					pt1 = getPagePoint(rs.pageNum, 0, heightDelta);
					pt2 = getPagePoint(rs.pageNum, widthDelta, heightDelta * 2);
				} else {
					pt1 = getPagePoint(rs.pageNum, 0, 0);
					pt2 = getPagePoint(rs.pageNum, widthDelta, heightDelta);
				}
			} else {
				if (after) {
					pt1 = getPagePoint(rs.pageNum, widthDelta, 0);
					pt2 = getPagePoint(rs.pageNum, widthDelta * 2, heightDelta);
				} else {
					pt1 = getPagePoint(rs.pageNum, 0, 0);
					pt2 = getPagePoint(rs.pageNum, widthDelta, heightDelta);
				}
			}
			// The rectangle's corners are turned into a text range and its string.
			ObjRange objRange = rs.pdfRender.getObjRangeFromPoints(pt1, pt2, true, rs.readMode, isPenModeTextActive(), false, rs.pageNum);
			if (objRange != null) {
				PageRect pr = rs.pdfRender.getPageRectFromObjRange(objRange, true, rs.readMode, rs.pageNum);
				text = pr.str;
			}
		} else {
			// In page mode the whole page text is spoken.
			text = rs.pdfRender.getPageText(rs.pageNum);
		}
		// Never returns null: a missing or empty result becomes "".
		if (text == null || text.length() <= 0)
			text = "";
		return text;
	}

	private ToolBar getToolBar() {
		return toolBar;
	}

	/**
	 * Returns those rects of pageRect whose on-screen part is more than 2 pixels in both
	 * directions, or an empty vector when there is no layout yet.
	 */
	private Vector<XYRect> getVisibleRects(PageRect pageRect) {
		Vector<XYRect> resultRects = new Vector<XYRect>();
		if (rs.rc != null) {
			RectF visibleRect = new RectF(0, 0, getClientWidth(), getClientHeight());
			Matrix m = getMatrix(rs.pageNum);
			RectF rect = new RectF();
			Vector<XYRect> rects = pageRect.rects;
			int n = rects.size();
			for (int i=0; i<n; ++i) {
				XYRect xyRect = rects.elementAt(i);
				m.mapRect(rect, xyRect.getRectF());
				if (visibleRect.intersect(rect) && visibleRect.width() > 2 && visibleRect.height() > 2) {
					resultRects.addElement(xyRect);
				}
			}
		}
		return resultRects;
	}

	private int getZoomLevel() {
		int zl;
		// Zoom codes 0 to 3 select fit page, width, height and portrait, computed for the current
		// layout on each call; any other value is a concrete level.
		if (rs.zoomLevel == 0) {
			zl = rs.rc.calcFitPageZoomLevel();
		} else if (rs.zoomLevel == 1) {
			zl = rs.rc.calcFitWidthZoomLevel();
		} else if (rs.zoomLevel == 2) {
			zl = rs.rc.calcFitHeightZoomLevel();
		} else if (rs.zoomLevel == 3) {
			zl = rs.rc.calcFitPortraitZoomLevel();
		} else {
			zl = rs.zoomLevel;
		}
		return zl;
	}

	private void goToLink(int index) {
		PageRect pageRect = linkRects.getRect(index);
		// Type 3 links point into the document and are followed with location type 9 and a saved
		// history entry; type 4 links open their string as a URI.
		if (pageRect.type == 3) {
			LinkTarget linkTarget = new LinkTarget(pageRect.link, rs.pdfRender);
			if (linkTarget.isValid()) {
				Point scrollPoint = linkTarget.getScrollPoint();
				gotoLocation(linkTarget.getPageNum(), 9, scrollPoint, 0, true);
			}
		} else if (pageRect.type == 4) {
			// Other link types are ignored.
			gotoURI(pageRect.str);
		}
	}

	/**
	 * Page mode with a single-page layout: flings and keypad scrolls snap to whole pages.
	 */
	private boolean inFlingToPageMode() {
		return rs != null && !rs.readMode && rs.rc != null && rs.rc.isSinglePageLayout();
	}

	/**
	 * Reading mode with a single-page layout: flings move by whole screenfuls of reflowed text.
	 */
	private boolean inFlingToReadMode() {
		return rs != null && rs.readMode && rs.rc != null && rs.rc.isSinglePageLayout();
	}

	/**
	 * Creates a fresh render state and renderer for a document. Cache sizes follow the app memory
	 * class capped at 48 MB: a third for documents and a sixth for bitmaps, so 32 MB gives about
	 * 10.7 and 5.3 million bytes; 24 MB or more counts as a large heap.
	 */
	private void initView(Uri uri, String docTitle, String pathName, String password, File tempFile, int debugFlags, int cFlags, boolean readEnabled, boolean selectEnabled, boolean zoomEnabled,
			boolean annotationsEnabled, boolean linksEnabled, boolean findTextEnabled) {
		rs = new RenderState(cFlags, readEnabled, selectEnabled, zoomEnabled, annotationsEnabled, linksEnabled, findTextEnabled);
		rs.uri = uri;
		rs.docTitle = docTitle;
		rs.pathName = pathName;
		rs.password = password;
		rs.tempFile = tempFile;
		rs.docPending = true;
		rs.ph = new PDFHandler(this, rs);
		pdfLibPageNumEventLoaded = 0;
		ActivityManager actMgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		int memClassMb = actMgr.getMemoryClass();
		if (memClassMb > 48) {
			memClassMb = 48;
		}
		boolean isLargeHeap = memClassMb >= 24;
		int docCacheBytes = 1000000 * memClassMb / 3;
		int bitmapCacheBytes = 1000000 * memClassMb / 6;
		ColorMode colorMode = new ColorMode();
		rs.pdfRender = new CpdfRender(docCacheBytes, debugFlags, 500000, bitmapCacheBytes, isLargeHeap, colorMode);
		rs.pdfRender.setUIThreadRunner(this);
		// links end up disabled, and historyEnabled follows, so calcLinks and history stay
		// inactive.
		this.linksEnabled = true;
		this.linksEnabled = false;
		rs.pdfRender.enableLinks(this.linksEnabled);
		historyEnabled = this.linksEnabled;
	}

	private boolean isFitHeightZoomLevel() {
		// True in page mode when the zoom is the fit-height code or a concrete level equal to the
		// current fit-height level; the other fit codes are excluded first so a fit-page code
		// whose value matches is not reported here. onDraw uses these tests to keep the fit mode
		// across size changes.
		return !rs.readMode &&
				rs.zoomLevel != 1 &&
				rs.zoomLevel != 0 &&
				rs.zoomLevel != 3 &&
				(rs.zoomLevel == 2 || 
				rs.zoomLevel == rs.rc.calcFitHeightZoomLevel());
	}

	private boolean isFitPageZoomLevel() {
		return !rs.readMode &&
				rs.zoomLevel != 2 &&
				rs.zoomLevel != 1 &&
				rs.zoomLevel != 3 &&
				(rs.zoomLevel == 0 ||
				rs.zoomLevel == rs.rc.calcFitPageZoomLevel());
	}

	private boolean isFitPortraitZoomLevel() {
		return !rs.readMode &&
				rs.zoomLevel != 1 &&
				rs.zoomLevel != 0 &&
				rs.zoomLevel != 2 &&
				(rs.zoomLevel == 3 ||
				rs.zoomLevel == rs.rc.calcFitPortraitZoomLevel());
	}

    private boolean isVerticalLayout() {
        return rs != null && rs.rc != null && rs.rc.isVerticalLayout();
    }

    private boolean isHorizontalLayout() {
        return rs != null && rs.rc != null && rs.rc.isHorizontalLayout();
    }

    private boolean isFitWidthZoomLevel() {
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
                // A link counts as visible when any of its rects shows more than 2 pixels in both
                // directions.
                if (vpRect.intersect(objRect)) {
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
        // Scroll bars overlay the content, so getClientWidth and getClientHeight equal the view
        // size and the scrollbar adjustments elsewhere never apply.
        return true;
    }

    private boolean isPageTurnAnimated(int pageNum) {
        boolean pageTurnIsAnimated = pageTurnEnabled;
        // With the library setting on, reading mode always animates; page mode animates only when
        // the whole page fits in the view. With the setting off, pageTurnEnabled is overridden and
        // no animation is used.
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
            // Pen mode 1 makes selections be reported through onPenCompleted instead of
            // onTextSelected.
            return pdfLib.getPenMode() == 1;
        } else {
            return false;
        }
    }

    private boolean isPinchZoomSupported() {
        return Utils.isMultitouchSupported(ctx);
    }

    private boolean isPointInSelection(int x, int y) {
        boolean ret = false;
        if (selectionRange != null) {
            PageRect selRect = rs.pdfRender.getPageRectFromObjRange(selectionRange, false,
                    rs.readMode, rs.pageNum);
            // x and y are screen coordinates; each selection rect is mapped to the screen before
            // the test.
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
        // Each axis counts consecutive steps in one direction, restarting at zero when the
        // direction flips.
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
        // A movement is ignored until its axis has three same-direction steps: dx of 1 three times
        // is ignored twice, passes on the third, and the counters reset for the next run.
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

    private void moveSelectionCursor(int dx, int dy) {
        // The cursor moves in screen pixels, then is converted back to page coordinates and
        // clamped to the page; at 90 and 270 degrees the width and height limits swap.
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
        selectionPt1.x = pagePt.x;
        selectionPt1.y = pagePt.y;
        // In mode 7 the range is recomputed from the anchor to the moved cursor.
        if (selectionMode == 7) {
            selectionRange = rs.pdfRender.getObjRangeFromPoints(
                    selectionPt0, selectionPt1, false, rs.readMode, isPenModeTextActive(),
                    false, rs.pageNum);
        }
        // When the cursor leaves the client area, the view scrolls by the same amount to follow
        // it.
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
        // Restores the newest history entry. In reading mode the scroll is applied through a type
        // 6 location so scrollToLocation places it after the reflow is rebuilt; gotoPage is called
        // with this scroll in both modes.
        if (historyEnabled) {
            HistoryInfo hi = history.pop();
            rs.readMode = hi.readMode;
            if (rs.readMode) {
                rs.readingLevel = hi.viewLevel;
                // Type 6 locations hold a point relative to the page origin.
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
        // The level is multiplied by the finger-distance ratio and clamped: a level of 1000 with
        // fingers moving from 200 to 220 pixels apart becomes 1100.
        if (touchZoomCurrentLevel < touchZoomMinLevel) {
            touchZoomCurrentLevel = touchZoomMinLevel;
        } else if (touchZoomCurrentLevel > touchZoomMaxLevel) {
            touchZoomCurrentLevel = touchZoomMaxLevel;
        }

        if (rs.readMode) {
            // Pick whichever reading level is closest to where the user has dynamically zoomed.
            int bestZoom = rs.readingLevel;
            // Reading mode can only use the listed reading levels, so the closest one is chosen
            // and the reflow rebuilt only when it differs from the current level.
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
            // Anchor 3 keeps the page point that was under the pinch centre at that same screen
            // position.
            calcView(false, touchZoomCurrentLevel, new XYPoint(p.x, p.y), 3);
            invalidate();
        }
    }

    private void rotate(int d) {
        // Rotation wraps into 0 to 359, for example 270 plus 180 gives 90; onDraw notices that it
        // differs from the layout's rotation and relays the view out.
        rs.rotation += d;
        if (rs.rotation < 0) {
            rs.rotation += 360;
        } else if (rs.rotation >= 360) {
            rs.rotation -= 360;
        }
        invalidate();
    }

    // save bookmark for current view position
    private void saveHistory() {
        // The entry stores the scroll relative to the page's device origin and the active link, so
        // navigateBack can restore both.
        if (historyEnabled) {
            XYRect rect = rs.rc.getDevRect(rs.pageNum);
            XYPoint pt = new XYPoint(rs.scroll.x - rect.x, rs.scroll.y - rect.y);
            history.push(new HistoryInfo(rs.pageNum, rs.readMode,
                    (rs.readMode) ? rs.readingLevel : rs.zoomLevel, pt,
                    activeLink));
        }
    }

    private void saveRecent() {
        // Only documents opened from a path, with no temporary copy, are recorded.
        if (rs != null && rs.supportsRecentDocuments && rs.docLoaded
                && rs.rc != null && rs.pathName != null && rs.tempFile == null) {
            RecentDocuments.RecentDocumentInfo info = new RecentDocuments.RecentDocumentInfo();
            info.pathName = rs.pathName;
            info.pageNum = rs.rc.getMostVisiblePage(rs.scroll);
            info.readMode = rs.readMode;
            if (rs.readMode) {
                info.viewLevel = rs.readingLevel;
            } else {
                // A zoom equal to the current fit-width level is saved as code 1 so the document
                // reopens at fit width even on a different screen.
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
            // The scroll is saved relative to the most visible page's origin, together with the
            // rotation.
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
        if (ctrl != null) {
            // The find bar is initialised with this view; a null argument leaves the current bar
            // unchanged.
            findBar = ctrl;
            findBar.init(this);
        }
    }

    // hide the given page number control
    private void setPageNumControl(TextView ctrl) {
        if (ctrl != null) {
            // The given control is hidden and not stored, so pageNumCtrl is left as it was.
            ctrl.setVisibility(View.GONE);
        }
    }

    private void setToolBar(ToolBar ctrl) {
        toolBar = ctrl;

        // handle zoom controls
        toolBar.zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            // Each zoom button shows the toolbar and then steps one level through zoomIn or
            // zoomOut.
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
        // Anchors the popup at the topmost and bottommost visible selection rects, defaulting to
        // the bottom and top of the view centre. Nothing is shown when no part of the selection is
        // on screen.
        Rect visRect = new Rect(0, 0, getClientWidth(), getClientHeight());
        Rect rect = null;
        boolean visible = false;

        int loc1x = visRect.centerX();
        int loc1y = getClientHeight();
        int loc2x = visRect.centerX();
        int loc2y = 0;
        PageRect selRect = rs.pdfRender.getPageRectFromObjRange(selectionRange, false,
                rs.readMode, rs.pageNum);
        Enumeration<XYRect> e = selRect.rects.elements();
        while (e.hasMoreElements()) {
            XYRect rect1 = e.nextElement();
            rect = getScreenRect(rs.pageNum, rect1);
            // Rect.intersect clips rect to the client area in place, so the anchor points come
            // from the visible parts.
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
            // The button labels come from the library settings; when it returns null, no new popup
            // is created.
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
                // Dismissal clears popupBar, which is how the rest of the view learns the popup is
                // gone.
                popupBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupBar = null;
                    }
                });
                popupBar.show(new Point(loc1x, loc1y), new Point(loc2x, loc2y));
            }
        }
    }

    private void speakText(String s) {
        // The utterance id is set so the engine reports completion to onUtteranceCompleted;
        // QUEUE_FLUSH drops anything still queued.
        tts.setOnUtteranceCompletedListener(this);
        HashMap<String, String> myHashAlarm = new HashMap<>();
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UID");
        tts.speak(s, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        ttsState = 2;
    }

    // show the current page number
    private void updatePageToast(int pageNum) {
        if (pageNumCtrl != null) {
            // The page number control is preferred; its delayed message 1 hides it after three
            // seconds, and removing pending messages first restarts that timer.
            pageNumCtrl.setText(
                    Integer.toString(pageNum) + "/" + Integer.toString(getNumPages()));
            pageNumCtrl.setVisibility(View.VISIBLE);
            pnch.removeMessages(1);
            pnch.sendEmptyMessageDelayed(1, 3000);
        } else if (pageToast != null) {
            // The toast text fills %1 and %2 with the page and page count.
            String message = res.getString(ResourceHelper.getStringId("pdflib_misc_page"));
            message = Utils.replace(message, "%1", Integer.toString(pageNum));
            message = Utils.replace(message, "%2", Integer.toString(getNumPages()));
            pageToast.setText(message);
            Rect app = new Rect();
            ((Activity) ctx).getWindow().getDecorView().getWindowVisibleDisplayFrame(app);
            int xy[] = new int[2];
            getLocationOnScreen(xy);
            int xOffset = 0;
            // The toast is placed at the view's top-left, offset by the view's screen top below
            // the window's visible frame.
            int yOffset = xy[1] - app.top;
            pageToast.setGravity(Gravity.LEFT | Gravity.TOP, xOffset, yOffset);
            pageToast.show();
        }
    }

    private void updateZoomControls() {
        if (toolBar != null) {
            // Each button is enabled only when getNewViewLevel finds a further step that way.
            toolBar.zoomControls.setIsZoomInEnabled(getNewViewLevel(-1, true) != -1);
            toolBar.zoomControls.setIsZoomOutEnabled(getNewViewLevel(-1, false) != -1);
        }
    }

    // make sure scroll values are in range according to current
    // view position and layout
    private void validateScroll(XYPoint maxScroll, boolean flingToReflow) {
        // Clamps rs.scroll to limits that depend on mode. By default the range is 0 to content
        // size minus client size; fling-to-read and fling-to-page modes narrow it to a reflow
        // position or page, or widen it for free scrolling. The maxScroll argument is not read.
        XYPoint scrollRange = rs.rc.getScrollRange();

        int minXScroll, minYScroll;
        minXScroll = minYScroll = 0;
        int maxXScroll = scrollRange.x;
        int maxYScroll = scrollRange.y;
        int clientWidth = getClientWidth();
        int clientHeight = getClientHeight();
        maxXScroll = Math.max(0, maxXScroll - clientWidth);
        maxYScroll = Math.max(0, maxYScroll - clientHeight);

        // Reading mode with single-page layout: flingToReflow allows any position between the
        // first and last reflow positions.
        if (inFlingToReadMode()) {
            XYPoint firstRc = rs.rc.getFirstReflowPos();
            if (flingToReflow) {
                XYPoint lastRc = rs.rc.getLastReflowPos();
                minXScroll = firstRc.x;
                minYScroll = firstRc.y;
                maxXScroll = lastRc.x;
                maxYScroll = lastRc.y;
            } else if (isVerticalLayout()) {
                // Otherwise the scroll snaps back to the last reflow position not beyond it: with
                // positions at y 0, 700 and 1400, a scroll of 900 becomes 700.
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
                // Page mode with single-page layout and a tight validation: the scroll is held to
                // the current page.
                XYRect pageRect = rs.rc.getDevRect(rs.pageNum);
                if (isHorizontalLayout()) {
                    // A page that fits is centred on the layout axis: page x 1000, width 600 and
                    // client width 800 give 900 as both limits. Larger pages get a 5 pixel margin
                    // at whichever edge the scroll has passed.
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

                    // Across the layout axis the page may move by half the spare space, at least 5
                    // pixels, beyond its edges.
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
                // With flingToReflow and no page fling running, the range spans from the first
                // page to the last along the layout axis, and across it follows the most visible
                // page.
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
            // The minimum is checked first, so when the minimum is above the maximum the scroll
            // ends at the minimum.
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
        // -1 means no further step, and the zoom is left unchanged.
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
        // True when the callback reports any annotations for the page, whether or not they are on
        // screen.
        boolean found = false;
        if (pdfLibCallback != null) {
            Vector<PDFLib.Annotation> annots = pdfLibCallback.getAnnotations(pageNum);
            found = annots != null && annots.size() > 0;
        }
        return found;
    }

	public boolean backPressed() {
		// The first applicable step wins: close the popup and selections, close the find bar, stop
		// speech, go back in history, or cancel the selected object; only when none applies is the
		// document closed.
		boolean close = true;

	      if (popupBar != null) {
	          cancelSelection(false);
	          cancelSelectedObject(true);
	      }
	      else if (findBar != null && findBar.isShown()) {
	          // Each handled step leaves close true.
	          findBar.close();
		  }
	      else if (cancelTTS()) {
		  }
		  else if (!history.empty())
			  navigateBack();
		  else if (!selector.isEmpty()) {
			  cancelSelectedObject(false);
			  invalidate();
		}
	      else
	          close = !closeDocWithSave(true, null);

	      // In the final branch closeDoc finishes the activity itself and closeDocWithSave returns
	      // true, so close ends false.
	      return close;
	}

	@Override
	public void bringToFront() {
		// Focus is requested before the parent reorders its children.
		ViewGroup parent = (ViewGroup)getParent();
		requestFocus();
		parent.bringChildToFront(this);
	}

	void checkReshowSelectionPopup() {
		  // Posted to run after the current event. The popup returns only while text is selected
		  // (mode 2), no popup is showing and no fling is running.
		  post(new Runnable() {
		      @Override
		      public void run() {
		          if (selectionMode == 2 && popupBar == null && !flingManager.isFlinging()) {
		              showSelectionPopup();
		          }
		      }
		  });
	}

	public void calcLinks() {
		// Links are computed once per page state: pageLinkified must be set and pageLinkRected not
		// yet.
		if (linksEnabled
			&& rs.pageLinkified
			&& !rs.pageLinkRected) {
			// Only one worker runs at a time; a call while one runs does nothing.
			if (calcLinksThread == null) {
                // Old rects are dropped first so links of the previous layout are not drawn or
                // hit-tested while the worker runs.
                linkRects.setRects(null);
				calcLinksThread = new Thread() {
					@Override
					public void run() {
						try {
							final Vector<PageRect> rects = rs.pdfRender.getLinkRects(rs.readMode, rs.pageNum);
							linkRects.setRects(rects);
							// When a link already has focus, handler update 18 is requested so the
							// new rects are drawn.
							if (linkRects.haveLinks() && activeLink != -1)
								rs.ph.pdfUpdate(18, rs.pageNum);
							// Set only when the computation succeeds; failures, including running
							// out of memory, leave it false so a later call can retry.
							rs.pageLinkRected = true;
						} catch (Exception e) {
						} catch (OutOfMemoryError e) {
						} finally {
							// Cleared in finally so a new worker can start and closeDoc's join
							// finds no stale thread.
							calcLinksThread = null;
						}
					}
				};
				calcLinksThread.start();
			}
		}
	}

	public void calcView(boolean readMode, int zoomLevel, XYPoint anchorPoint, int anchor) {
		try {
			// Recomputes layout for a mode and level, then places the scroll so the view stays
			// where the user expects. An anchor point of kind 1 or 3 keeps a page point fixed,
			// kind 2 sets the offset from the page origin, and otherwise a pending location or the
			// page's padding decides. Exceptions are printed, and the popup, zoom controls and
			// speech are still updated afterwards.
			boolean needSetZoom = false;
			Integer relX = null;
			Integer relY = null;
			PointF hitPos = null;
			boolean wasReadMode = rs.readMode;
			rs.readMode = readMode;
			// The renderer's page zoom is refreshed later only when the mode or the page-mode
			// level changed.
			if (wasReadMode != rs.readMode)
				needSetZoom = true;
			if (rs.readMode)
				rs.readingLevel = zoomLevel;
			else {
				if (zoomLevel != rs.zoomLevel)
					needSetZoom = true;
				rs.zoomLevel = zoomLevel;
			}
			// The layout cache is reset before any geometry below is read.
			rs.rc.reset(true);
			// Staying in reading mode without an anchor: remember where the page edge sits on
			// screen. With the page top at screen y 300 in a 1000 pixel view, relY is 300; with
			// only the bottom visible at 400, relY is -600.
			if (rs.readMode && wasReadMode && anchorPoint == null) {
				XYRect rect = rs.rc.getDevRect(rs.pageNum);
				if (inFlingToReadMode()) {
					if (isHorizontalLayout())
						relX = rect.x-rs.scroll.x;
					else
						relY = rect.y-rs.scroll.y;
				} else {
					// Vertical placement outside single-page layout uses the page's top if
					// visible, else its bottom.
					int pageVisMin = rect.y - rs.scroll.y; // page min edge on screen
					int pageVisMax = rect.y + rect.height - rs.scroll.y; // page max edge on screen
					int clientHeight = getClientHeight();
					if (pageVisMin >= 0 && pageVisMin < clientHeight)
						relY = new Integer(pageVisMin);
					else if (pageVisMax >= 0 && pageVisMax < clientHeight)
						relY = new Integer(-(clientHeight - pageVisMax));
				}
			}
			else if (!rs.readMode && !wasReadMode && rs.rc.hDevDPI != 0 && anchorPoint != null) {
				// Staying in page mode with an anchor: hitPos is the anchor's position as a
				// fraction of the page. Anchor (400, 300), scroll (0, 1000) and page (0, 800, 800
				// by 1000) give (0.5, 0.5).
				XYRect rect = rs.rc.getDevRect(rs.pageNum);
				hitPos = new PointF((float)(anchorPoint.x+rs.scroll.x-rect.x)/rect.width, (float)(anchorPoint.y+rs.scroll.y-rect.y)/rect.height);
			}
			// The screen size is passed again before the layout is computed.
			rs.rc.setScreenSize(getWidth(), getHeight());
			if (rs.readMode) {
				int decoratorAdjustWidth = 0;
				int decoratorAdjustHeight = 0;
				if (!isOverlayingScrollBars()) {
					// reduce available screen size for scrollbars
					if (isHorizontalLayout())
						decoratorAdjustHeight = getHorizontalScrollbarHeight();
					if (isVerticalLayout())
						decoratorAdjustWidth = getVerticalScrollbarWidth();
				}
				// Reading mode reflows the page into the view size.
				rs.rc.calcReflow(rs.readingLevel, rs.pageNum,
										  getWidth()-decoratorAdjustWidth, getHeight()-decoratorAdjustHeight,
										  rs.pageBlocked);
			} else {
				rs.rc.calcPage(rs.zoomLevel, rs.pageNum);
			}
			// The display metrics are sent along with the user and device DPI.
			if (needSetZoom) {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				rs.pdfRender.setPdfPageZoom(rs.pageNum,
													 rs.rc.hUserDPI, rs.rc.vUserDPI,
													 rs.rc.hDevDPI, rs.rc.vDevDPI,
													 metrics.widthPixels, metrics.heightPixels,
													 rs.pdfRender.isTextOnly(rs.pageNum), rs.readMode);
			}
			XYPoint scrollRange = rs.rc.getScrollRange();
			int height = getHeight();
			int width = getWidth();
			// A direction scrolls when the content exceeds the view; getScrollbarWH is 0 while
			// scroll bars overlay, so the cross checks below add nothing beyond the plain test.
			rs.horzScroll = scrollRange.x > width;
			rs.vertScroll = scrollRange.y > height;
			if (rs.horzScroll != rs.vertScroll) {
				if (rs.horzScroll && scrollRange.y > height-getScrollbarWH())
					rs.vertScroll = true;
				else if (rs.vertScroll && scrollRange.x > width-getScrollbarWH())
					rs.horzScroll = true;
			}
			XYRect rect = rs.rc.getDevRect(rs.pageNum);
			// Anchor 2 places the scroll at the page origin plus the anchor offset, as gotoPage
			// and updateLayout request.
			if (anchorPoint != null && anchor == 2) {
				rs.scroll.x = rect.x + anchorPoint.x;
				rs.scroll.y = rect.y + anchorPoint.y;
			}
			else if (rs.readMode) {
			  // A pending location is applied only once the page is blocked; until then the
			  // previous placement rules run.
			  if ((rs.location.getType() != 0) &&
				  (rs.pageBlocked == true)){
				  scrollToLocation();
			  }
			  else if (relX != null)
					rs.scroll.x = rect.x-relX;
				else if (relY != null) {
					// relY restores the remembered edge: a non-negative value puts the page top
					// back at that screen offset, a negative one puts the bottom at client height
					// plus relY.
					if (relY >= 0)
						rs.scroll.y = rect.y-relY;
					else
						rs.scroll.y = rect.y+rect.height-relY-getClientHeight();
				}
				else if (!wasReadMode) {
					// Entering reading mode starts at the page origin minus its padding.
					rs.scroll.x = rect.x-rs.rc.getPagePadX();
					rs.scroll.y = rect.y-rs.rc.getPagePadY();
				}
			} else {
			  if ((rs.location.getType() != 0) &&
				  (rs.pageBlocked == true)){
				  scrollToLocation();
			  }
				else if (hitPos != null) {
					// Anchor 1 puts the remembered page fraction at the view centre; anchor 3
					// keeps it under the anchor's screen position.
					if (anchor == 1) {
						rs.scroll.x = (int)(rect.x + hitPos.x*rect.width - getClientWidth()/2);
						rs.scroll.y = (int)(rect.y + hitPos.y*rect.height - getClientHeight()/2);
					} else if (anchor == 3) {
						rs.scroll.x = (int)(rect.x + hitPos.x*rect.width - anchorPoint.x);
						rs.scroll.y = (int)(rect.y + hitPos.y*rect.height  - anchorPoint.y);
					}
				}
				else if (wasReadMode) {
					// Leaving reading mode starts at the page origin minus its padding.
					rs.scroll.x = rect.x-rs.rc.getPagePadX();
					rs.scroll.y = rect.y-rs.rc.getPagePadY();
				}
			}
			if (findManager.inFindMode() && findManager.getNumHits() > 0) {
				// Hit rects depend on the layout, so they are recalculated after a reflow or a
				// mode switch and the current hit scrolled into view.
				if (rs.readMode || wasReadMode != rs.readMode) {
					String searchText = findManager.getCurText();
					if (searchText != null && searchText.length() > 0) {
						findManager.calcHitRects(searchText);
						ensureVisible(findManager.getHitRect(findManager.getHitIndex()), false);
					}
				}
			}
			// A reflow or mode switch invalidates computed link rects, so calcLinks recomputes
			// them.
			if (rs.pageLinkRected && (rs.readMode || wasReadMode != rs.readMode)) {
				rs.pageLinkRected = false;
			}
			calcLinks();
			// Validation runs after every placement, and the final scroll is then handed to the
			// layout.
			validateScroll(null, false);
			rs.rc.updateScroll(rs.scroll);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs whether or not the block above failed.
		hidePopupBar();
		updateZoomControls();
		continueTTS();
	}

	public boolean canSave(boolean showErrors) {
		// Requires showErrors to be true as well as a temporary file and a source URI.
		return rs != null && showErrors && rs.tempFile != null && rs.uri != null;
	}

	void cancelSelectedObject(boolean redraw) {
		// The selector is replaced by a new ObjectSelector, which also drops a FreehandTool
		// installed by setDrawMode.
		if (!selector.isEmpty()){
			selector.cancel(redraw);
			selector = new ObjectSelector(this);	//create a new selector
		}
		hidePopupBar();
	}

	public void cancelSelection(boolean redraw) {
	    if (selectionMode != 0) {
	        // onTextUnselected is only sent when leaving the text-selected mode (2).
	        if (selectionMode == 2 && pdfLibCallback != null)
	            pdfLibCallback.onTextUnselected();
	        selectionMode = 0;
	        selectionBlockObj = null;
			selectionRange = null;
	        if (redraw)
	            postInvalidate();
	    }
		// The popup is hidden even when no selection was active.
		hidePopupBar();
	}

	public boolean cancelTTS() {
		boolean wasCancelled = false;
	    // Stops speech, hides the cancel toast, restores the orientation locked in onInit and lets
	    // the screen turn off; returns whether speech was active.
	    if (ttsState != 0) {
	        ttsState = 0;
            if (ttsToast != null)
                ttsToast.cancel();
	        if (tts != null)
	            tts.stop();
	        if (ttsOrientationLocked) {
	            ((Activity)ctx).setRequestedOrientation(ttsOrientation);
	            ttsOrientationLocked = false;
	        }
	        setKeepScreenOn(false);
            wasCancelled = true;
	    }
	    return wasCancelled;
	}

	public void closeDoc(boolean finishActivity) {
		// Shuts down in dependency order: stop the fling and popup, cancel and wait for the loader
		// and link workers, save the recent entry while the layout is still available, then close
		// the renderer, delete any temporary file and close the handler.
		flingManager.stop();
        if (popupBar != null) {
            popupBar.dismiss();
            popupBar = null;
        }
		if (loadDocThread != null) {
			// docCancelled tells the loader and a later loadDoc to stop before joining.
			rs.docCancelled = true;
			try {
				// The loader clears loadDocThread in its finally block, so the field can become
				// null between the check and join; the NullPointerException catch covers that
				// window.
				loadDocThread.join();
			} catch (InterruptedException e) {
			} catch (NullPointerException e) {
			}
		}
		if (calcLinksThread != null) {
			try {
				calcLinksThread.join();
			} catch (InterruptedException e) {
			} catch (NullPointerException e) {
			}
		}
        if (pageToast != null)
            pageToast.cancel();
		// saveRecent needs rs.rc and docLoaded, so it runs before they are torn down.
		saveRecent();
		if (rs != null) {
			if (rs.rc != null)
				rs.rc.stop();
			if (rs.pdfRender != null) {
				rs.pdfRender.close();
				rs.pdfRender = null;
			}
            // A SecurityException on delete is ignored and the reference is left in place.
            if (rs.tempFile != null) {
                try {
                    rs.tempFile.delete();
                    rs.tempFile = null;
                } catch (SecurityException exc) {
                }
            }
			if (rs.ph != null) {
				rs.ph.close();
				rs.ph = null;
			}
			rs.docLoaded = false;
		}
		// The activity result is RESULT_OK whenever the view finishes it.
		if (finishActivity) {
			Activity ctx = (Activity)this.ctx;
			ctx.setResult(Activity.RESULT_OK);
			ctx.finish();
		}
	}

	public boolean closeDocWithSave(boolean finishActivity, Runnable postProcessor) {
		boolean ok;

		// Always reports success; saveThumbnail does nothing.
		ok = true;
		saveThumbnail();
		closeDoc(finishActivity);

		return ok;
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		// These overrides feed the View scroll bars; ranges are 0 until a document and layout
		// exist, so no bar shows before loading.
		return getClientWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return rs != null ? rs.scroll.x : 0;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return (rs != null && rs.docLoaded && rs.rc != null) ? rs.rc.getScrollRange().x : 0;
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getClientHeight();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return rs != null ? rs.scroll.y : 0;
	}

	@Override
	protected int computeVerticalScrollRange() {
		return (rs != null && rs.docLoaded && rs.rc != null) ? rs.rc.getScrollRange().y : 0;
	}

	public void continueTTS() {
	    // Resumes speech after a page change once the new page is blocked; calcView calls this at
	    // its end.
	    if (ttsState == 3 && rs.pageBlocked) {
		    speakText(getTextToSpeak(false));
	    }
	}

	public void drawAnnotations(Canvas canvas) {
		// Annotations are drawn only once the page is blocked. The callback may draw each one
		// itself by returning true; otherwise annotations with a zero alpha byte are skipped.
		if (pdfLibCallback != null && rs.pageBlocked) {
	    	Vector<PDFLib.Annotation> annotations = pdfLibCallback.getAnnotations(rs.pageNum);
	        if (annotations != null) {
	            Paint paint = new Paint();
	            for (Enumeration<PDFLib.Annotation> anns = annotations.elements(); anns.hasMoreElements();) {
	                PDFLib.Annotation ann = anns.nextElement();
	                if (!pdfLibCallback.onDrawAnnotation(ann, canvas)) {
	                    paint.reset();
	                    if ((ann.getColor() & 0xff000000) != 0) {
	                        paint.setColor(ann.getColor());
	                        // Type 3 annotations are ink paths. Width and points are scaled by 300
	                        // / 7200, so a width of 720 becomes 30 before the device to user DPI
	                        // ratio is applied.
	                        if (ann.getType() == 3) {
	                            paint.setStyle(Paint.Style.STROKE);
	                            paint.setStrokeJoin(Paint.Join.ROUND);
	                            paint.setStrokeCap(Paint.Cap.ROUND);
									// scale to device resolution
	                            paint.setStrokeWidth(((ann.getStrokeWidth()*300/7200)*rs.rc.hDevDPI)/rs.rc.hUserDPI);
	                            for (int[] points : ann.getPaths()) {
	                                Path path = new Path();
	                                for (int xy = 0; xy < points.length; xy+=2) {
	                                    // Each point pair is mapped through the page matrix.
	                                    Point pt = getScreenPoint(rs.pageNum,
                                                points[xy+0]*300.0F/7200.0F,
                                                points[xy+1]*300.0F/7200.0F);
	                                    if (xy == 0)
	                                        path.moveTo(pt.x, pt.y);
	                                    else
	                                        path.lineTo(pt.x, pt.y);
	                                }
	                                canvas.drawPath(path, paint);
	                            }
	                        } else {
	                            // Fully opaque colours multiply onto the page so the text stays
	                            // readable; translucent colours blend normally.
	                            if ((ann.getColor() & 0xff000000) == 0xff000000)
	                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	                            else
	                                paint.setXfermode(null);
	                            // Style 3 draws a 3 unit strip at the baseline when baselines are
	                            // provided, else at the rect bottom, instead of covering the whole
	                            // text.
	                            boolean drawStrike = ann.getStyle() == 3;
	                            paint.setStyle(Paint.Style.FILL);
	                            PageRect pageRect = getAnnotationPageRect(ann);
	                            if (pageRect != null && pageRect.rects != null) {
	                                int numRects = pageRect.rects.size();
	                                for (int i = 0; i < numRects; i++) {
	                                    XYRect xyRect = pageRect.rects.elementAt(i);
	                                    Rect screenRect = getScreenRect(rs.pageNum, xyRect);
	                                    if (drawStrike) {
	                                        if (pageRect.baselines != null)
	                                            xyRect.y = pageRect.baselines.elementAt(i);
	                                        else
	                                            xyRect.y += xyRect.height;
	                                        xyRect.height = 3;
	                                        screenRect = getScreenRect(rs.pageNum, xyRect);
	                                    }
	                                    // One extra pixel at the bottom, and rects outside the
	                                    // clip are skipped; the callback may draw the decoration
	                                    // itself.
	                                    screenRect.bottom += 1;
	                                    if (!canvas.quickReject(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom, Canvas.EdgeType.AA)) {
	                                        if (!pdfLibCallback.onDrawTextDecoration(ann, canvas, screenRect))
	                                            canvas.drawRect(screenRect, paint);
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }
		}
	}

	public void ensureVisible(PageRect hitRect, boolean scrollNow) {
	    // Scrolls so the first rect of hitRect is visible. Reading mode with single-page layout
	    // aligns its top-left with the view origin and lets validateScroll snap the result; page
	    // mode centres it.
	    flingManager.stop();
		if (hitRect != null) {
			XYRect pageRect = hitRect.rects.elementAt(0);
			Rect screenRect = getScreenRect(rs.pageNum, pageRect);
			// scroll if we need to for the hit to be visible
			XYPoint oldScroll = new XYPoint(rs.scroll);
			// Records whether validation left a changed scroll, which decides on the redraw.
			boolean scrolled;
 			if (inFlingToReadMode()) {
 				rs.scroll.x += screenRect.left;
				rs.scroll.y += screenRect.top;
				validateScroll(null, false);
				scrolled = oldScroll.x != rs.scroll.x || oldScroll.y != rs.scroll.y;
 			} else {
				int clientWidth = getClientWidth();
				int clientHeight = getClientHeight();
				// center the hit on screen
				int scrollX = (clientWidth/2-screenRect.centerX());
				// Centring amounts: a hit centred at (100, 900) in an 800 by 1000 view gives (300,
				// -400), and the scroll is moved by their negatives.
				int scrollY = (clientHeight/2-screenRect.centerY());
				if (inFlingToPageMode()) {
					// don't scroll further than the visible page area
					XYRect devRect = rs.rc.getDevRect(rs.pageNum);
					// In fling-to-page mode the move is limited so no page edge is pulled into
					// view, and no move is made on an axis where the page fits.
					if (isHorizontalLayout()) {
						if (devRect.width <= clientWidth)
							scrollX = 0; // page fits horizontally
						else {
							if (devRect.x+scrollX-rs.scroll.x > 0)
								scrollX = rs.scroll.x-devRect.x; // min pullback
							else if (devRect.x+devRect.width+scrollX-rs.scroll.x < clientWidth)
								scrollX = clientWidth-(devRect.x+devRect.width-rs.scroll.x); // max pullback
						}
					} else {
						if (devRect.height <= clientHeight)
							scrollY = 0; // page fits vertically
						else {
							if (devRect.y+scrollY-rs.scroll.y > 0)
								scrollY = rs.scroll.y-devRect.y; // min pullback
							else if (devRect.y+devRect.height+scrollY-rs.scroll.y < clientHeight)
								scrollY = clientHeight-(devRect.y+devRect.height-rs.scroll.y); // max pullback
						}
					}
				}
				// Subtracted because the amount is how far the hit must move on screen.
				rs.scroll.x -= scrollX;   // negative scroll amount here to reposition screen on hit
				rs.scroll.y -= scrollY;
				validateScroll(null, false);
				scrolled = oldScroll.x != rs.scroll.x || oldScroll.y != rs.scroll.y;
			}
			// text-only pages are re-rendered through gotoPage
			if (scrollNow && rs.pdfRender.isTextOnly(rs.pageNum))
				gotoPage(rs.pageNum, null, false, false, true);
			else if (scrolled)
				postInvalidate();
		}
	}

	public int getBackgroundColor() {
	    // These getters forward library settings; pdfLib must already be set by openDocument.
	    return pdfLib.getBackgroundColor();
	}

	public Drawable getBackgroundDrawable() {
		return pdfLib.getBackgroundDrawable();
	}

	int getClientHeight() {
		// With overlaying scroll bars the client size equals the view size.
		int height = getHeight();
		if (!isOverlayingScrollBars() && rs != null && rs.horzScroll)
			height -= getHorizontalScrollbarHeight();
		return height;
	}

	int getClientWidth() {
		int width = getWidth();
		if (!isOverlayingScrollBars() && rs != null && rs.vertScroll)
			width -= getVerticalScrollbarWidth();
		return width;
	}

	int getColorFilter() {
		return pdfLib.getColorFilter();
	}

	public FindManager getFindManager() {
		return findManager;
	}

	public ObjRange getFindRange() {
		return findRange;
	}

	int getFreehandColor() {
	    return pdfLib.getPenColor();
	}

	float getFreehandWidth() {
	    // Pen width times 300 / 7200, the inverse of the scaling onDrawingPath applies to drawn
	    // points.
	    return pdfLib.getPenWidth()*300/7200;
	}

	public int getNumPages() {
		return rs.getNumPages();
	}

	public int getOrientationZoomLevel() {
		// The library setting per orientation uses codes 1 to 4 for fit page, width, height and
		// portrait, unlike the 0 to 3 codes in rs.zoomLevel.
		int zoomLevel = isOrientationLandscape() ? pdfLib.getLandscapeZoomLevel() : pdfLib.getPortraitZoomLevel();
		switch (zoomLevel) {
			case 1: return rs.rc.calcFitPageZoomLevel();
			case 2: return rs.rc.calcFitWidthZoomLevel();
			case 3: return rs.rc.calcFitHeightZoomLevel();
			case 4: return rs.rc.calcFitPortraitZoomLevel();
			// Concrete values are raised to at least the fit-page level.
			default: return Math.max(zoomLevel, rs.rc.calcFitPageZoomLevel());
		}
	}

	public String getPageMsg() {
		// A message drawn over the page: blank page, page error, or reading mode not available for
		// a bitmap-only page; null when none applies.
		int resId = -1;
		if (rs.docLoaded) {
		    if (rs.pdfRender.isPageBlank(rs.pageNum))
		    	resId = ResourceHelper.getStringId("pdflib_msg_blank_page");
		    else if (rs.pdfRender.isPageError(rs.pageNum))
		    	resId = ResourceHelper.getStringId("pdflib_msg_err_loading_page");
		    else if (rs.readMode && rs.pdfRender.getDrawWithBitmap(rs.pageNum))
		    	resId = ResourceHelper.getStringId("pdflib_msg_no_read_mode");
		}
		return resId != -1 ? res.getString(resId) : null;
	 }

	public int getPageNum() {
		return rs.pageNum;
	}

	public Point getPagePoint(int pageNum, float devX, float devY) {
		// Inverse of getMatrix: maps a screen point into the page's coordinates and rounds to
		// whole pixels.
		float pts[] = new float[] {devX, devY};
		Matrix matrix = getMatrix(pageNum);
		Matrix matrixInv = new Matrix();
		matrix.invert(matrixInv);
		matrixInv.mapPoints(pts);
		return new Point(
				Math.round(pts[0]),
				Math.round(pts[1]));
	}

	Point getPagePoint(int pageNum, MotionEvent event) {
		return getPagePoint(pageNum, event.getX(), event.getY());
	}

	public Rect getPageRect(int pageNum, XYRect dev) {
		// Maps a screen rect to page coordinates through the inverted matrix; rotation yields the
		// axis-aligned bounding box.
		Matrix dev2pageNum = getMatrix(pageNum);
		Matrix pageNum2dev = new Matrix();
		dev2pageNum.invert(pageNum2dev);
		RectF devRect = dev.getRectF();
		pageNum2dev.mapRect(devRect);
		Rect pageRect = new Rect();
		devRect.round(pageRect);
		return pageRect;
	}

	public RenderState getRenderState() {
		return rs;
	}

	public int getScreenDPI() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Example: density 1.5 gives 240 DPI.
		return Math.round(metrics.density * 160);
	}

	Point getScreenPoint(int pageNum, float pagePointX, float pagePointY) {
		// Maps a page point to the screen and rounds it.
		float[] pagePoint = new float[] { pagePointX, pagePointY };
		Matrix dev2view = getMatrix(pageNum);
		dev2view.mapPoints(pagePoint);
		return new Point(Math.round(pagePoint[0]), Math.round(pagePoint[1]));
	}

	public Rect getScreenRect(int pageNum, XYRect dev) {
		// Rotated rects become their axis-aligned bounding box on screen, rounded to whole pixels.
		Matrix dev2view = getMatrix(pageNum);
		RectF devRect = dev.getRectF();
		dev2view.mapRect(devRect);
		Rect screenRect = new Rect();
		devRect.round(screenRect);
		return screenRect;
	}

	public int getScrollbarWH() {
		// 0 while scroll bars overlay the content.
		return isOverlayingScrollBars() == false ? getVerticalScrollbarWidth() : 0;
	}

	int getVisibleBottom() {
		Rect r = new Rect();
		// Visible frame edges of the window, which exclude areas such as the status bar.
		getWindowVisibleDisplayFrame(r);
		return r.bottom;
	}

	int getVisibleTop() {
		Rect r = new Rect();
		getWindowVisibleDisplayFrame(r);
		return r.top;
	}

	public void gotoLocation(int pageNum,
								int type,
								Object src,
								int dir,
								boolean saveHistory) {
		// Records the current view before leaving it when asked.
		if(saveHistory)
			saveHistory();

		// The pending location is applied by calcView through scrollToLocation once the new page
		// is blocked.
		rs.location.set(type, src, dir);

		gotoPage(pageNum, null, false, false, true);

		// Page sync stays off until scrollToLocation runs, so scroll changes made in between do
		// not switch to another page.
		allowPageSync = false;
	}

	public void gotoPage(int pageNum,
							final XYPoint scroll,
							final boolean scrollRight,
							boolean keepFindDialogOpen,
							boolean sync) {
		// Moves to a page, resetting per-page state when it changes, and relays out the view
		// before asking the renderer to load the page. With sync, sibling views are updated too.
		int curZoomLevel = 0;
		boolean switchLandscapeMode = false;

		// The zoom before the change is kept to detect when the new page needs its own fit level.
		curZoomLevel = getZoomLevel();

		if(rs.pageNum != pageNum) {
			findRange = null;
			cancelSelection(false);
			cancelSelectedObject(false);
			// Find mode is paused on a page change unless the dialog should stay open.
			if(keepFindDialogOpen == false && findManager.inFindMode())
				findManager.pause();

			activeLink               = -1;
			activeLinkPressed        = false;
			linkRects.setRects(null);

			// In fling-to-page mode the zoom follows the new page: fit-pages layouts reset it to
			// the fit-page code, otherwise a zoom fitted to the old page is marked for refitting.
			if(inFlingToPageMode() && rs.pageNum != 0) {
				if(rs.rc.isFitPagesLayout()) {
					rs.zoomLevel = 0;
				} else {
					switchLandscapeMode = (curZoomLevel == rs.rc.calcFitPageZoomLevel(rs.pageNum)) &&
										  (curZoomLevel != rs.rc.calcFitPageZoomLevel(pageNum));
				}
			}

			// The flags that track the page's loading progress restart for the new page, so
			// blocked-page features wait again.
			rs.pageBlocked   = false;
			rs.pageFinished  = false;
			rs.pageOptimized = false;
			rs.pageLinkified = false;
			rs.pageLinkRected= false;
			rs.pageNum       = pageNum;

			// The callback is told of the change first; afterwards the method stops when rs or
			// rs.rc is null, since everything below reads them.
			updatePageToast(pageNum);

			if(pdfLibCallback != null) {
				pdfLibPageNumEventLoaded = 0;
				pdfLibCallback.onPageEvent(1, pageNum);
				if(rs == null || rs.rc == null)
					return;
			}
		}

		XYPoint nuScroll = scroll;
		// scrollRight sets negative padding offsets as the anchor, showing the page padding before
		// its origin.
		if(scrollRight)
			nuScroll = new XYPoint(-rs.rc.getPagePadX(), -rs.rc.getPagePadY());

		/* Center the page horizontally */
		if(pdfLib.isAutoOrientationPageFittingEnabled() &&
		   isOrientationLandscape() == false           &&
		   isFitHeightZoomLevel() == true) {
			// Portrait at fit height with auto orientation fitting: the anchor centres the page
			// horizontally, so a page 1200 pixels wide in an 800 pixel view is offset by 200.
			XYRect devRect = rs.rc.getDevRect(pageNum);
			int dx = (devRect.width - getClientWidth()) / 2;
			nuScroll = new XYPoint(dx, 0);
		}

		// Anchor 2 treats nuScroll as an offset from the page origin; a null offset leaves
		// placement to calcView's other rules.
		calcView(rs.readMode,
				 rs.readMode ? rs.readingLevel : rs.zoomLevel,
				 nuScroll, 2);
		// Progress 0 shows the indeterminate progress indicator while the page is not yet blocked.
		if(rs.pageBlocked == false)
			updateProgress(0);

		int type = rs.location.getType();
		// The page loads in text mode in reading mode, when the find dialog stays open, for
		// text-only pages and for location types 2, 3 and 4.
		boolean textMode = (rs.readMode == true ||
							keepFindDialogOpen == true ||
							(keepFindDialogOpen == false &&
							 rs.pdfRender.isTextOnly(pageNum) == true) ||
							type == 2 ||
							type == 3 ||
							type == 4);

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		rs.pdfRender.loadPdfPage(pageNum,
									  rs.rc.hUserDPI,
									  rs.rc.vUserDPI,
									  rs.rc.hDevDPI,
									  rs.rc.vDevDPI,
									  metrics.widthPixels,
									  metrics.heightPixels,
									  keepFindDialogOpen,
									  rs.readMode,
									  textMode);

		// Draws synchronously, since postInvalidate is overridden to call invalidate.
		postInvalidate();

		if(inFlingToPageMode() == true) {
			// When the old zoom was fitted to the old page, or is below the new page's fit level,
			// a zoom to the new page's user rect follows.
			if(switchLandscapeMode ||
			   curZoomLevel < rs.rc.calcFitPageZoomLevel(pageNum)) {
				final int _pageNum = pageNum;
				// Posted so the blocking zoom animation runs after the current call returns.
				post(new Runnable() {
					public void run() {
						performZoom(rs.rc.getUserRect(_pageNum, true));
					}
				});
			}
		}

		if(sync)
			updateSiblingViews(false);
	}

	public void gotoURI(String uri) {
		// startActivity throws ActivityNotFoundException when nothing can view the URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		ctx.startActivity(intent);
	}

	public void hidePopupBar() {
		if(popupBar != null)
			popupBar.dismiss();
	}

	public void invalidate() {
		// Draws synchronously on the calling thread instead of scheduling a redraw, which the
		// animation loops rely on. Nothing happens while the surface is invalid.
		Canvas canvas = null;

		if(surfaceValid == true) {
			try {
				canvas = holder.lockCanvas();
				if(canvas != null) {
					// Locking on the holder keeps onDraw calls from different threads from
					// overlapping.
					synchronized(holder) {
						onDraw(canvas);
					}
				}
			} catch (Exception e) {
			} finally {
				// The canvas is posted even when drawing threw, keeping the surface usable.
				if(canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public boolean isPopupBarVisible() {
		return popupBar != null;
	}

	public boolean isReadingView() {
		return rs.readMode;
	}

	public boolean isTTSActive(boolean cancel) {
		// Reports whether speech is active; when cancel is true it also shows the cancel toast.
		// Touch and trackball handlers use this to turn input during speech into that hint.
		boolean ret = false;

		if(ttsState != 0) {
			ret = true;
			if(cancel) {
				if(ttsToast == null) {
					ttsToast = Toast.makeText(ctx, res.getString(ResourceHelper
																	.getStringId("pdflib_misc_cancel_audio")),
									   		  Toast.LENGTH_LONG);
					ttsToast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				ttsToast.show();
			}
		}

		return ret;
	}

	public boolean isTextSelected() {
		return selectionMode == 2;
	}

	public void loadDoc(final String pathName, final String password) {
		// Starts loading on a worker thread and reports failures to the handler as update 1 with a
		// string resource id; does nothing once the document was cancelled.
		if(rs.docCancelled)
			return;

		loadDocThread = new Thread() {
			public void run() {
				int errId = -1;

				rs.docError = false;

				try {
					// Update 2 reports that loading started.
					rs.ph.pdfUpdate(2, 0);

					if(pathName != null) {
						errId = -1;
						rs.pdfRender.loadFile(pathName, password, rs.ph);
					} else {
						// A null path is reported with the out-of-memory message.
						errId = ResourceHelper.getStringId("pdflib_err_out_of_memory");
					}
				} catch(BadCatalogException e) {
					errId = ResourceHelper.getStringId("pdflib_err_bad_catalog");
				} catch(DamagedException e) {
					errId = ResourceHelper.getStringId("pdflib_err_damaged_file");
				} catch(EncryptedException e) {
					// A nonstandard security handler is reported once and the global flag reset;
					// otherwise a password is requested with update 4 when protected documents are
					// supported.
					if(PDFError.nonStandardSecurityHandler) {
						errId = ResourceHelper.getStringId("pdflib_err_non_standard_security_handler");
						PDFError.nonStandardSecurityHandler = false;
					} else if (rs.supportsProtectedDocuments) {
						errId = -1;
						rs.ph.pdfUpdate(4, 0);
					} else {
						errId = ResourceHelper.getStringId("pdflib_err_password_not_supported");
					}
				} catch(OpenFileException e) {
					errId = ResourceHelper.getStringId("pdflib_err_open_file");
				} catch(Exception e) {
					// When closeDoc has already released the renderer, the failure is not
					// reported.
					if(rs.pdfRender != null)
						errId = ResourceHelper.getStringId("pdflib_err_open_unknown");
					else
						errId = -1;
				} catch(OutOfMemoryError e) {
					errId = ResourceHelper.getStringId("pdflib_err_out_of_memory");
				} finally {
					// Cleared before reporting so closeDoc does not join a finished thread.
					loadDocThread = null;
					if(errId != -1)
						rs.ph.pdfUpdate(1, errId);
				}
			}
		};

		loadDocThread.start();
	}

	protected void onDraw(Canvas canvas) {
		// Until the document and layout exist, the view is filled black and the first draw starts
		// loading; after a failure the error message is drawn. Once loaded, changes of
		// orientation, size or rotation are detected and the view relaid out before the layers are
		// drawn.
		int w = getWidth();
		int h = getHeight();

		if(w <= 0 || h <= 0)
			return;

		if(rs == null || rs.docLoaded == false || rs.rc == null) {
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			Rect rect = new Rect(0, 0, w, h);
			canvas.drawRect(rect, paint);
			if(rs == null)
				return;

			// docPending is consumed once: a document already loaded by openDocument is announced
			// with update 3, otherwise loadDoc starts.
			if(rs.docPending) {
				rs.docPending = false;
				if(rs.docLoaded) {
					rs.ph.pdfUpdate(3, 0);
				} else {
					loadDoc(rs.pathName, rs.password);
				}
			} else if(rs.docError) {
				String msg = res.getString(ResourceHelper.getStringId("pdflib_msg_err_loading_file"));
				Utils.drawMsg(canvas, rect, msg);
			}
			return;
		}

		boolean cacheable = false;
		int nuZoomLevel = 0;
		XYPoint savedScroll;
		int sw, sh;
		XYRect devRect;
		boolean orientationChanged;
		boolean screenSizeChanged;
		boolean rotation;

		// An orientation of 0 in the layout means none recorded yet, so the first draw does not
		// count as a change.
		orientationChanged = rs.rc.getOrientation() != 0 &&
							 rs.rc.getOrientation() != res.getConfiguration().orientation
							 ? true : false;
		rs.rc.setOrientation(res.getConfiguration().orientation);
		sw = rs.rc.getScreenWidth();
		sh = rs.rc.getScreenHeight();
		screenSizeChanged = w != sw || h != sh ? true : false;
		rotation = rs.rotation != rs.rc.getRotation() ? true : false;

		if(orientationChanged || screenSizeChanged || rotation) {
			boolean fitPage = false, fitWidth = false, fitHeight = false, fitPortrait = false;

			devRect = rs.rc.getDevRect(rs.pageNum);
			savedScroll = new XYPoint(rs.scroll.x - devRect.x,
								  rs.scroll.y - devRect.y);

			nuZoomLevel = rs.zoomLevel;

			// Fit modes are detected before the new screen size is applied, because the fit levels
			// change afterwards.
			if(screenSizeChanged) {
				fitPage     = isFitPageZoomLevel();
				fitWidth    = isFitWidthZoomLevel();
				fitHeight   = isFitHeightZoomLevel();
				fitPortrait = isFitPortraitZoomLevel();
			}

			if(rotation) {
				rs.rc.setRotation(rs.rotation);
			}

			rs.rc.setScreenSize(w, h);
			rs.rc.setBackDrawable(getBackgroundDrawable());

			if(rs.readMode) {
				nuZoomLevel = rs.readingLevel;
			} else if(orientationChanged || rotation) {
				// After a rotation the orientation's preferred zoom is used, raised to the page's
				// fit level in fling-to-page mode.
				nuZoomLevel = getOrientationZoomLevel();
				if(inFlingToPageMode() == true) {
					int fitPageZoom = rs.rc.calcFitPageZoomLevel(rs.pageNum);
					if(nuZoomLevel < fitPageZoom)
						nuZoomLevel = fitPageZoom;
				}
			} else {
				// On a size change a fit mode is kept as its code so it is recomputed for the new
				// size; a concrete level is raised to at least the new fit-page level.
				if(fitPage) {
					nuZoomLevel = 0;
				} else {
					if(fitWidth) {
						nuZoomLevel = 1;
					} else {
						if(fitHeight) {
							nuZoomLevel = 2;
						} else {
							if(fitPortrait) {
								nuZoomLevel = 3;
							} else {
								int fitPageZoom = rs.rc.calcFitPageZoomLevel();
								if(nuZoomLevel < fitPageZoom)
									nuZoomLevel = fitPageZoom;
							}
						}
					}
				}
			}

			calcView(rs.readMode, nuZoomLevel, null, 0);

			// When the current page is still most visible, reading mode restores the position
			// proportionally; otherwise the page is centred.
			if(rs.rc.getMostVisiblePage(null) == rs.pageNum && fitHeight == false) {
				if(rs.readMode && screenSizeChanged) {
					XYRect pageDevRect = rs.rc.getDevRect(rs.pageNum);
					if(isHorizontalLayout()) {
						// The long product avoids int overflow: an offset of 500 in a 1000 pixel
						// page becomes 800 in a 1600 pixel page.
						rs.scroll.x = pageDevRect.x +
											   (int)(((long)pageDevRect.width * savedScroll.x) / devRect.width);
						rs.scroll.y = 0;
					} else {
						rs.scroll.x = 0;
						rs.scroll.y = pageDevRect.y +
											   (int)(((long)pageDevRect.height * savedScroll.y) / devRect.height);
					}
				}
			} else {
				XYRect pageDevRect = rs.rc.getDevRect(rs.pageNum);
				rs.scroll.x = pageDevRect.x +
							   		   pageDevRect.width / 2 -
							   		   getClientWidth() / 2;
				rs.scroll.y = pageDevRect.y +
									   pageDevRect.height / 2 -
									   getClientHeight() / 2;
			}

			// The restored scroll is clamped to the new limits.
			validateScroll(null, false);
		}

		// Rendering may be cached in reading mode, once the page finished, when the page is
		// already cached, or when progress is not shown with a bitmap.
		cacheable = rs.readMode         ||
					rs.pageFinished     ||
					rs.pdfRender.isPageCached(rs.pageNum) ||
					rs.pdfRender.getUseBitmapForProgress() == false;

		if(doubleTapZooming) {
			/* Never cacheable while double tap zooming */
			cacheable = false;
		}

		// During a page turn only reading mode may use the cache.
		if(pageTurnActive)
			cacheable = rs.readMode;
		rs.rc.drawPages(canvas, rs.scroll, getPageMsg(), cacheable);

		// The remaining layers draw over the page in this order, so later ones cover earlier ones.
		drawAnnotations(canvas);

		selector.draw(canvas);

		drawFindResults(canvas);

		drawLink(canvas, activeLink, activeLinkPressed);

		drawSelection(canvas);
		drawSelectionCursor(canvas);

		drawMagnifier(canvas);

		if(pageTurnActive) {
			drawPageTurn(canvas);
		}
	}

	public void onDrawingPath(FreehandTool tool) {
		// Points of the first drawing path are scaled by 7200 / 300 before onPenCompleted, so x 30
		// becomes 720; the tool is then cancelled without redraw.
		if(pdfLibCallback != null) {
			Vector<XYPoint> v = (Vector<XYPoint>) tool.getDrawingPaths().elementAt(0);
			int[] points = new int[v.size() * 2];
			int d = 0;

			for(XYPoint p : v) {
				points[d++] = (int)(p.x * 7200 / 300);
				points[d++] = (int)(p.y * 7200 / 300);
			}

			pdfLibCallback.onPenCompleted(rs.pageNum, points, null);

			tool.cancel(false);
		}
	}

	public void onInit(int status) {
		// Also called directly from startTTS when the engine already exists. Speaking starts with
		// the current screenful, and the orientation is locked to the current one so rotating the
		// device does not interrupt it; cancelTTS unlocks it.
		if(status == TextToSpeech.SUCCESS) {
			speakText(getTextToSpeak(false));

			Activity activity = (Activity)ctx;

			ttsOrientation = activity.getRequestedOrientation();
			int orientation = res.getConfiguration().orientation;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				ttsOrientationLocked = true;
			} else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				ttsOrientationLocked = true;
			}
			setKeepScreenOn(true);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling waits until a document is loaded.
		if(rs == null || rs.docLoaded == false)
			return super.onKeyDown(keyCode, event);

		boolean handled = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// In cursor modes the arrows move the cursor by the key repeat count, at least 3
			// pixels; otherwise they move link focus, and when no link qualifies they scroll a
			// tenth of the client size as keypad device 4.
			if (selectionMode == 6 || selectionMode == 7) {
				moveSelectionCursor(-Math.max(event.getRepeatCount(), 3), 0);
			} else {
				if(activateLinkOnNonTouchEvent(-1.f,  0.f) == false)
					scrollDelta(-getClientWidth()/10, 0, 4);
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (selectionMode == 6 || selectionMode == 7) {
				moveSelectionCursor(Math.max(event.getRepeatCount(), 3), 0);
			} else {
				if(activateLinkOnNonTouchEvent(1.f,  0.f) == false)
					scrollDelta(getClientWidth()/10, 0, 4);
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (selectionMode == 6 || selectionMode == 7) {
				moveSelectionCursor(0, -Math.max(event.getRepeatCount(), 3));
			} else {
				if(activateLinkOnNonTouchEvent(0.f, -1.f) == false)
					scrollDelta(0, -getClientHeight() / 10, 4);
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (selectionMode == 6 || selectionMode == 7) {
				moveSelectionCursor(0, Math.max(event.getRepeatCount(), 3));
			} else {
				if(activateLinkOnNonTouchEvent(0.f, 1.f) == false)
					scrollDelta(0, getClientHeight() / 10, 4);
			}
			handled = true;
			break;
		// Centre and Enter click the cursor in cursor modes, or press the focused link; the link
		// is followed on key up.
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (selectionMode == 6 || selectionMode == 7) {
				clickSelectionCursor();
			} else {
				if(activeLink != -1) {
					activeLinkPressed = true;
					invalidate();
				}
			}
			handled = true;
			break;
		default:
			break;
		}

		if(handled == false) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Key up handling: volume up clears ttsTracking, Enter or centre follows a pressed link,
		// and Back cancels a selected object.
		if(rs == null)
			return super.onKeyUp(keyCode, event);

		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			ttsTracking = false;
		} else if(activeLink != -1) {
			if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				activeLinkPressed = false;
				invalidate();
				goToLink(activeLink);
			}
		} else if (!selector.isEmpty() && keyCode == KeyEvent.KEYCODE_BACK) {
			cancelSelectedObject(true);
			handled = true;
		}

		if (handled == false) {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stop a running search before the state is saved
        if (findManager.inFindMode() && findManager.isFinding()) {
            // A running search is stopped and the page reloaded before the instance state is
            // saved.
            findManager.stop();
            gotoPage(rs.pageNum, null, false, false, true);
        }
        if (pageToast != null) {
            pageToast.cancel();
        }
        // The recent entry is saved alongside the view state.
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
        // Opens a document synchronously on the calling thread, unlike loadDoc; failures propagate
        // to the caller. The start page and zoom are stored before loading.
        pdfLib = (PDFLib) cerDoc;
        pdfLibCallback = (PDFLib.Callback) ui;
        int zoomVal = 65538;

        if (pdfLib.isAutoOrientationPageFittingEnabled()) {
            zoomVal = 327682;
        }

        // A URI opens its path; otherwise the given RandomAccessFile is loaded.
        if (uri != null) {
            initView(uri, uri.getLastPathSegment(), uri.getPath(), password, null, 0, zoomVal, false, false, false, false, false, false);
            rs.pageNum = startPage;
            rs.zoomLevel = zoomLevel;
            rs.pdfRender.loadFile(rs.pathName, password, null);
        } else {
            initView(null, null, null, password, null, 0, zoomVal, false, false, false, false, false, false);
            rs.pageNum = startPage;
            rs.zoomLevel = zoomLevel;
            rs.pdfRender.loadFile(doc, password, null);
        }

        // The handler is attached as observer after loading, since loadFile here received no
        // observer.
        rs.pdfRender.setPdfObserver(rs.ph);
        rs.pdfRender.setUIThreadRunner(this);
        rs.docLoaded = true;

        // When the view is shown, update 3 announces the document now; otherwise the first onDraw
        // does so through docPending.
        if (isShown()) {
            rs.docPending = false;
            rs.ph.pdfUpdate(3, 0);
        }

        return rs.pdfRender;
    }

    public void performZoom(int zoomLevel) {
        // Zooms only when syncVisiblePage made no page switch.
        if (syncVisiblePage()) {
            // Code 1 becomes the concrete fit-width level, and anchor 1 keeps the view centre
            // fixed.
            if (zoomLevel == 1) {
                zoomLevel = rs.rc.calcFitWidthZoomLevel();
            }
            calcView(rs.readMode, zoomLevel, new XYPoint(getClientWidth() / 2, getClientHeight() / 2), 1);
            invalidate();
        }
    }

    public void performZoom(final int finalZoomLevel, final android.graphics.Point tapPt) {
        // Animates from the current level to finalZoomLevel over 375 ms in a blocking loop,
        // redrawing each frame. Each frame passes tapPt's current screen position to calcView with
        // anchor 1, which places that page point at the view centre.
        int initialZoomLevel = getZoomLevel();
        final long initialTime = System.currentTimeMillis();
        final long zoomDur = 375;
        doubleTapZooming = true;
        int initialPriority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        int renderPriority = rs.pdfRender.setPriority(1);
        DecelerateInterpolator di = new DecelerateInterpolator();
        while (rs != null && rs.pdfRender != null) {
            long cd = System.currentTimeMillis();
            // Without the bitmap cache the interpolation starts at 1, so the zoom happens in one
            // step.
            float v = di.getInterpolation(rs.pdfRender.isBitmapCacheEnabled() ? Math.min(1, (float) (cd - initialTime) / zoomDur) : 1);
            // Linear between the levels using the eased fraction: from 1000 to 2000, a value of
            // 0.5 gives 1500.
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
        // Cleared before the final redraw so onDraw may cache again.
        doubleTapZooming = false;

        invalidate();
        checkReshowSelectionPopup();
        Thread.currentThread().setPriority(initialPriority);
        rs.pdfRender.setPriority(renderPriority);
    }

    public void performZoom(XYRect xyRect) {
        if (!rs.readMode) {
            // Zooms to fit the rect, centred on its middle; reading mode ignores this.
            performZoom(getFitZoomLevel(xyRect), new Point(xyRect.x + xyRect.width / 2, xyRect.y + xyRect.height / 2));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Return early if there's nothing to do
        if (rs == null || rs.rc == null || !rs.docLoaded) {
            // Touches are ignored before loading, swallowed during a page-turn animation unless
            // page-turn touch is on, and during speech only show the cancel hint.
            return false;
        } else if (pageTurnActive && !pageTurnTouch) {
            return true;
        } else if (isTTSActive(true)) {
            return true;
        }

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // The raw touch point is kept for the magnifier.
        selectionPtEvent.set(x, y);

        if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            selectionTouching = false;
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Page sync pauses while the finger is down.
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
            // During a long-press selection all events are consumed until the finger lifts.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                longPressActive = false;
            }
            return true;
        }

        // Cancel any pending long press
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP || touchZoomMode != 0) {
            // A pending long press is cancelled by a new touch, lifting or pinching.
            longPressHandler.removeMessages(0);
        }

        // Dispatch a copy of the event, in its own coordinates, to the popup bar if on-screen
        if (popupBar != null) {
            // The popup lives in its own window, so a copy of the event is moved into its content
            // view's coordinates using raw screen positions.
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
            // The object selector or drawing tool gets the event next and may consume it.
            return true;
        }
        if (selector.isCancelled()) {
            cancelSelectedObject(false);
        }

        // A touch while the selection cursor is shown starts a new range selection
        if (ev.getAction() == MotionEvent.ACTION_DOWN &&
                (selectionMode == 6 || selectionMode == 7)) {
            // Touching while the cursor is shown switches to touch range selection, mode 4.
            selectionMode = 4;
            cancelSelectedObject(false);
            hidePopupBar();
            invalidate();
        }

        // Handle Resize Selection mode
        if (ev.getAction() == MotionEvent.ACTION_DOWN &&
                selectionMode == 2
                && rs.supportsResizableSelections) {
            // Touching near a handle of a text selection restarts range selection from the other
            // end.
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
                if (onLeft) firstPt.y -= handleRadius;
                else firstPt.x += handleRadius;
                Point lastPt = onRight ?
                        getScreenPoint(rs.pageNum, last.x + last.width, last.y + last.height)
                        : getScreenPoint(rs.pageNum, last.x, last.y + last.height);
                if (onRight) lastPt.y += handleRadius;
                else lastPt.x -= handleRadius;
                // The touch grabs a handle within four radii of it, for example 40 pixels for a
                // radius of 10.
                double dist0 = Math.sqrt((x - firstPt.x) * (x - firstPt.x) + (y - firstPt.y) * (y - firstPt.y));
                double dist1 = Math.sqrt((x - lastPt.x) * (x - lastPt.x) + (y - lastPt.y) * (y - lastPt.y));
                if (dist0 <= 4 * handleRadius) {
                    if (onLeft) {
                        // Grabbing the start handle anchors the far end of the last rect, so
                        // dragging moves the start.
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
                    // The offset keeps the handle's end point under its original screen spot
                    // relative to the finger.
                    selectionPtOffset.x = (st0.x - x);
                    selectionPtOffset.y = (st0.y - y);
                    selectionMode = 4;
                    hidePopupBar();
                    return true;
                } else if (dist1 <= 4 * handleRadius) {
                    // Grabbing the end handle anchors the start of the first rect.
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
            // Image mode: down picks the image block under the finger, moving off it clears the
            // choice, and lifting finishes.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                Point pt = getPagePoint(rs.pageNum, ev);
                selectionBlockObj = rs.pdfRender.getImageBlockObjFromPoint(pt, rs.readMode, rs.pageNum);
                if (selectionBlockObj != null) {
                    invalidate();
                }
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (selectionBlockObj != null) {
                    Point pt = getPagePoint(rs.pageNum, ev);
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
            // Range mode: down anchors both ends, moves extend the range with the handle offset,
            // and lifting finishes when a range exists.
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
                    // Pen mode stays in range mode for the next stroke.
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
            // Word mode: moves recompute the range under the finger.
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                Point pt = getPagePoint(rs.pageNum, ev);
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
            // Gestures are detected only when not pinch zooming.
            gestureDetector.onTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // On lift the toolbar reappears, a pinch ends, and fling-to-page mode snaps to the
            // most visible page.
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
                    // scrollToPage returns false when already aligned; the page number is then
                    // synced if it differs.
                    int mostVisiblePage = rs.rc.getMostVisiblePage(rs.scroll);
                    if (!scrollToPage(mostVisiblePage, animatePageSnapBack) && rs.pageNum != mostVisiblePage)
                        syncVisiblePage();
                }
            } else {
                syncVisiblePage();
            }
            // Drag end selection
            if (System.currentTimeMillis() - initialTouchDownTime > ViewConfiguration.getTapTimeout()) {
                // Lifting after longer than a tap re-shows the selection popup.
                checkReshowSelectionPopup();
            }
            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE && isPinchZoomSupported()) {
            // A pinch starts on the first two-finger move: the page under the midpoint becomes
            // current and the limits are set.
            if (ev.getPointerCount() > 1) {
                int x0 = (int) ev.getX(0), y0 = (int) ev.getY(0);
                int x1 = (int) ev.getX(1), y1 = (int) ev.getY(1);
                int distance = (int) Math.sqrt(Math.pow((x1 - x0), 2) + Math.pow((y1 - y0), 2));

                if (touchZoomMode == 0) {
                    // Identify the page currently under our finger
                    XYPoint midp = new XYPoint((x0 + x1) / 2, (y0 + y1) / 2);
                    int pg = rs.rc.getPageFromPoint(midp);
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
                        // Library zoom limits 1 to 4 select fit modes; other values are multiplied
                        // by 100, so 5 gives 500.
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
                        // In fling-to-page mode the pinch cannot zoom below the page's fit level.
                        if (inFlingToPageMode())
                            touchZoomMinLevel = Math.max(touchZoomMinLevel, rs.rc.calcFitPageZoomLevel(rs.pageNum));
                        touchZoomCurrentLevel = getZoomLevel();
                    }
                    touchZoomMode = 1;
                    if (toolBar != null)
                        toolBar.show(false);
                } else if (touchZoomMode == 1) {
                    // Later moves zoom by the distance ratio since the previous move.
                    pinchZoom((float) distance / touchZoomCurrentDist);
                    touchZoomCurrentDist = distance;
                }
                return true;
            }
        }
        // Touches reaching here are consumed.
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
        // Trackball deltas are scaled by their precision before use.
        int x = (int) (event.getX() * event.getXPrecision());
        int y = (int) (event.getY() * event.getYPrecision());

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (selectionMode == 6 || selectionMode == 7) {
                moveSelectionCursor(x, y);
            } else if (activateLinkOnNonTouchEvent(event.getX(), event.getY()) == false) {
                // Scroll Fast when Trackball is used
                int step = Math.min(getClientWidth(), getClientHeight()) / 20;
                // The step is a twentieth of the smaller client side: 800 by 1200 gives 40, so a
                // delta of 2 scrolls 80 pixels.
                scrollDelta(x * step, y * step, 6);
            }
            return true;
        }

        // A trackball press clicks the cursor in cursor modes.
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
        // Called on the speech engine's thread, so the work runs on the UI thread, and only while
        // speech is active.
        if (ttsState != 0) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rs.readMode) {
                        // Reading mode speaks the next screenful when the page has one; at the
                        // page end it moves on and waits in state 3 until continueTTS sees the
                        // page blocked.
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
                        // Page mode moves to the next page and waits in state 3; on the last page
                        // speech stops.
                        if (rs.pageNum < getNumPages()) {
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

	/**
	 * scrolls by the passed in amount. in fling-to-read or fling-to-page mode an
	 * overscroll may turn the page instead.
	 */
	public void scrollDelta(int dX, int dY, int deviceId) {
		// Device ids: 1 to 3 scroll freely, 4 is keypad, 5 touch, 6 trackball, and 0 is used by
		// scrollToLocation.
		if (rs == null || rs.rc == null)
			return;
		hidePopupBar();
		// already flinging: let the fling continue and ignore this event
		if ((deviceId == 4) && flingManager.isFlinging())
			return;

		// ignore these events while flinging or shortly after a page turn
		if ((deviceId == 6) && (flingManager.isFlinging() || System.currentTimeMillis() < ignoreTrackballUntilTime))
			return;

		// devices 1 to 3 scroll without turning pages
		boolean clicked = (deviceId == 1) || (deviceId == 2) || (deviceId == 3);

		// In fling-to-read mode a keypad, trackball or location scroll turns a screenful instead;
		// preview mode first checks that a turn is possible.
		if (!clicked && deviceId != 5 && inFlingToReadMode()) {
			boolean turnNext = false, turnPrev = false;
			// Vertical layouts only react to mostly vertical movement; horizontal layouts use
			// either axis.
			if (isVerticalLayout()) {
				if (Math.abs(dY) > Math.abs(dX)) {
					if (dY > 0) {
						turnNext = scrollScreenful(true, true);
					} else {
						turnPrev = scrollScreenful(false, true);
					}
				}
			} else {
				if (Math.abs(dX) > Math.abs(dY)) {
					if (dX > 0) {
						turnNext = scrollScreenful(true, true);
					} else {
						turnPrev = scrollScreenful(false, true);
					}
				} else if (Math.abs(dY) > Math.abs(dX)) {
					if (dY > 0) {
						turnNext = scrollScreenful(true, true);
					} else {
						turnPrev = scrollScreenful(false, true);
					}
				}
			}
			if (turnNext || turnPrev) {
				// Small trackball movements are ignored, but the event is still consumed.
				if (isTrackBallSlop(deviceId, dX, dY) == false) {
					flingManager.stop();
					scrollScreenful(turnNext, false);
					// Trackball input is ignored for 500 ms after a turn.
					ignoreTrackballUntilTime = System.currentTimeMillis() + 500L;
				}
				return;
			}
		}
		// keep a copy to compare against after validation
		XYPoint oldScroll = new XYPoint(rs.scroll);
		rs.scroll.x += dX;
		rs.scroll.y += dY;
		// Touch and free scrolls use the wide fling limits; keypad, trackball and location scrolls
		// use the tight per-page limits.
		validateScroll(oldScroll, clicked || (deviceId == 5));

		// When a keypad or trackball scroll hits a page limit, leaving the scroll unchanged, the
		// next or previous page follows the dominant axis.
		if (inFlingToPageMode() && (deviceId == 4 || deviceId == 6)) {
			int pageOffset = -1;
			// check if we need to move to another page...
			if (oldScroll.x == rs.scroll.x && Math.abs(dX) > Math.abs(dY)) {
				if (dX > 0 && rs.pageNum < getNumPages())
					pageOffset = rs.pageNum + 1;
				else if (dX < 0 && rs.pageNum > 1)
					pageOffset = rs.pageNum - 1;
			}
			// A vertical match overrides a horizontal one.
			if (oldScroll.y == rs.scroll.y && Math.abs(dY) > Math.abs(dX)) {
				if (dY > 0 && rs.pageNum < getNumPages())
					pageOffset = rs.pageNum + 1;
				else if (dY < 0 && rs.pageNum > 1)
					pageOffset = rs.pageNum - 1;

			}
			if (pageOffset != -1) {
				if (isTrackBallSlop(deviceId, dX, dY) == false) {
					flingManager.stop();
					scrollToPage(pageOffset, true);
					ignoreTrackballUntilTime = System.currentTimeMillis() + 500L;
				}
				return;
			}
		}

		// A real move redraws, shows the overlay scroll bars and updates the page number when the
		// most visible page changes.
		if (oldScroll.x != rs.scroll.x || oldScroll.y != rs.scroll.y) {
			postInvalidate();
			// show horizontal and/or vertical scroll bars.
			if (isOverlayingScrollBars())
				awakenScrollBars();
			int oldpn = rs.rc.getMostVisiblePage(oldScroll);
			int pn = rs.rc.getMostVisiblePage(rs.scroll);
			if (pn != oldpn)
				updatePageToast(pn);
		}

		// Devices 3, 4 and 6 re-show the popup and sync the page outside fling-to-read mode.
		if (deviceId == 3 || deviceId == 4 || deviceId == 6) {
			checkReshowSelectionPopup();
			if (inFlingToReadMode() == false) {
				syncVisiblePage();
			}
		}
	}

	public boolean scrollScreenful(boolean next, boolean preview) {
		// Moves one screenful forward or back in reading mode, or to the adjacent page at a page
		// end; with preview only reports whether a move is possible.
		boolean movePage = false;
		XYPoint scroll = next ? rs.rc.getNextReflowPos(rs.scroll) : rs.rc.getPrevReflowPos(rs.scroll);
		if (scroll != null) {
			// The fling runs from the current scroll to the reflow position over 500.
			if (!preview)
				flingManager.start(rs.scroll.x - scroll.x, rs.scroll.y - scroll.y, 500);
			movePage = true;
		} else if (next && rs.pageNum < getNumPages()) {
			// Next pages open at their start (type 8) and previous ones at their end (type 5),
			// without history.
			if (!preview)
				gotoLocation(rs.pageNum + 1, 8, null, 0, false);
			movePage = true;
		} else if (!next && rs.pageNum > 1) {
			if (!preview)
				gotoLocation(rs.pageNum - 1, 5, null, 0, false);
			movePage = true;
		}
		// A real move drops link focus.
		if (!preview && movePage)
			activeLink = -1;
		return movePage;
	}

	public void scrollToLocation() {
		// Applies rs.location, which gotoLocation set, once the page is blocked. Types handled: 5
		// page end, 8 page start, 6 point from the page origin, 3 object range, 9 user point, 4
		// and 1 text or image rect, 7 rect, and 2 search match.
		int type = rs.location.getType();
		int subtype = rs.location.getOptions();
		if (type != 0) {
			XYRect pr = rs.rc.getDevRect(rs.pageNum);
			if (type == 5) {
				// scroll to the end of the page
				if (isVerticalLayout())
					rs.scroll.y = pr.y + pr.height - getHeight();
				else
					rs.scroll.x = pr.x + pr.width - getWidth();
			} else if (type == 8) {
				// scroll to the start of the page
				if (isVerticalLayout())
					rs.scroll.y = pr.y;
				else
					rs.scroll.x = pr.x;
			} else if (type == 6) {
				XYPoint pt = rs.location.getPoint();
				rs.scroll.x = pr.x + pt.x;
				rs.scroll.y = pr.y + pt.y;
			} else if (type == 3) {
				ObjRange range = rs.location.getRange();
				XYPoint rp = rs.pdfRender.getScrollOffset(range, rs.pageNum, rs.readMode);
				if (rs.readMode) {
					if (isVerticalLayout())
						rs.scroll.y = pr.y + rp.y;
					else
						rs.scroll.x = pr.x + rp.x;
				} else {
					Point sp = getScreenPoint(rs.pageNum, rp.x, rp.y);
					// Device 0 uses tight limits and neither turns pages nor syncs.
					scrollDelta(sp.x, sp.y, 0);
				}
			} else if (type == 9) {
				XYPoint pt = rs.location.getPoint();
				XYPoint p = rs.pdfRender.cvtScaledUserToDev(pt.x, pt.y, rs.pageNum);
				if (rs.readMode) {
					XYPoint rp = rs.pdfRender.getScrollOffset(p, rs.pageNum, rs.readMode);
					if (isVerticalLayout()) {
						rs.scroll.y = pr.y + rp.y;
						// Subtype 1 centres the target in the view.
						if (subtype == 1) {
							// recentering
							rs.scroll.x -= getWidth() / 2;
							rs.scroll.y -= getHeight() / 2;

						}
					} else {
						rs.scroll.x = pr.x + rp.x;
					}
				} else {
					Point sp = getScreenPoint(rs.pageNum, p.x, p.y);
					if (subtype == 1) {
						// recentering
						sp.x -= getWidth() / 2;
						sp.y -= getHeight() / 2;
					}
					scrollDelta(sp.x, sp.y, 0);
				}
			} else if (type == 4 || type == 1 || type == 7) {
				XYRect r = rs.location.getRect();
				if (rs.readMode) {
					Vector<XYRect> rv = new Vector<XYRect>();
					rv.add(r);
					PageRect pr2 = null;
					if (type == 4) {
						pr2 = rs.pdfRender.getPageRectFromTextRects(rv, false, rs.readMode,
								rs.pageNum);
					} else if (type == 1) {
						pr2 = rs.pdfRender.getPageRectFromImageRects(rv, rs.readMode,
								rs.pageNum);
					}
					// In reading mode the rect is mapped to reflowed text or image rects; type 7
					// gets no mapping and so no scroll.
					if (pr2 != null && pr2.rects != null) {
						XYRect r0 = pr2.rects.firstElement();
						Rect sr = getScreenRect(rs.pageNum, r0);
						if (isVerticalLayout())
							rs.scroll.y = pr.y + sr.top;
						else
							rs.scroll.x = pr.x + sr.left;
					}
				} else {
					// Page mode leaves a border of 10 scaled pixels.
					int border = Utils.calcScaledPixelSize(ctx, 10);
					Point sp = getScreenPoint(rs.pageNum, r.x, r.y);
					scrollDelta(sp.x - border, sp.y - border, 0);
				}
			} else if (type == 2) {
				// the location string is "<match index>:<search text>"
				String query = rs.location.getString();
				// The string has the form index colon text, and the match with that zero-based
				// index is highlighted.
				int index = query.indexOf(':');
				int num = Integer.parseInt(query.substring(0, index));
				String s = query.substring(index + 1);
				String text = rs.pdfRender.getPageText(rs.pageNum);
				if (text != null) {
					int i = 0;
					// LITERAL makes the search text match as plain text, ignoring case.
					Pattern pat = Pattern.compile(s, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
					Matcher mat = pat.matcher(text);
					while (true) {
						boolean found = mat.find();
						if (!found)
							break;
						if (i == num) {
							// The range end is inclusive, hence end minus 1.
							findRange = new ObjRange(mat.start(), mat.end() - 1);
							ensureVisible(rs.pdfRender.getPageRectFromObjRange(findRange, false,
									rs.readMode, rs.pageNum), true);
							break;
						}
						i++;
					}
				}
			}
			// The location is consumed, page sync resumes, and the scroll is clamped.
			allowPageSync = true;
			rs.location.reset();
			validateScroll(null, false);
		}
	}

	boolean scrollToPage(int newpnum, boolean fling) {
		// Computes the scroll delta to show a page and either flings or jumps by it; returns
		// whether a move was needed.
		int xdelta = 0;
		int ydelta = 0;
		boolean scrolled = false;

		// get scroll coords of new page...
		XYRect newPageRect = rs.rc.getDevRect(newpnum);

		if (inFlingToPageMode()) {

			int clientWidth = getClientWidth();
			int clientHeight = getClientHeight();
			if (isHorizontalLayout()) {

				// Horizontal layout: the page is centred if it fits, moving forward aligns its
				// left edge with a 5 pixel margin, and on the same page the scroll is pulled back
				// only when past the edge.
				xdelta = rs.scroll.x - newPageRect.x + 5;
				// distance between the far page border and the screen edge
				int edgeDelta = (rs.scroll.x + clientWidth) - newPageRect.x - newPageRect.width - 5;
				if (newPageRect.width <= clientWidth)
					edgeDelta = rs.scroll.x - (newPageRect.x - ((clientWidth - newPageRect.width) / 2));
				else if (newpnum > rs.pageNum)
					edgeDelta = xdelta;
				else if (newpnum == rs.pageNum && edgeDelta <= 0)
					edgeDelta = xdelta < 0 ? xdelta : 0;
				if (pdfLib.isAutoOrientationPageFittingEnabled() && newpnum != rs.pageNum) {
					if (newPageRect.width < clientWidth || newPageRect.height <= clientHeight)
						xdelta = rs.scroll.x - (newPageRect.x - ((clientWidth - newPageRect.width) / 2));
					// With auto orientation fitting the cross axis is scrolled back to 0.
					ydelta = rs.scroll.y;
				} else {
					xdelta = edgeDelta;
					ydelta = 0;
				}
			} else {
				// Vertical layout follows the same rules: a 1500 pixel page at y 2000, scroll 1200
				// and client 1000 moving forward give -795, leaving the top 5 pixels below the
				// screen top.
				int startDelta = rs.scroll.y - newPageRect.y + 5;
				// distance between the far page border and the screen edge
				ydelta = (rs.scroll.y + clientHeight) - newPageRect.y - newPageRect.height - 5;
				if (newPageRect.height <= clientHeight)
					ydelta = rs.scroll.y - (newPageRect.y - ((clientHeight - newPageRect.height) / 2));
				else if (newpnum > rs.pageNum)
					ydelta = startDelta;
				else if (newpnum == rs.pageNum && ydelta <= 0)
					ydelta = startDelta < 0 ? startDelta : 0;
				if (pdfLib.isAutoOrientationPageFittingEnabled() && newpnum != rs.pageNum) {
					if (newPageRect.width < clientWidth || newPageRect.height <= clientHeight)
						ydelta = rs.scroll.y - (newPageRect.y - ((clientHeight - newPageRect.height) / 2));
					else
						ydelta = startDelta;
					xdelta = rs.scroll.x;
				} else {
					xdelta = 0;
				}
			}
		}

		// only scroll if we're actually moving...
		else if (newpnum != rs.pageNum) {
			// Other modes align the page origin minus padding, and only when the page changes.
			xdelta = rs.scroll.x - newPageRect.x;
			xdelta += rs.rc.getPagePadX();

			ydelta = rs.scroll.y - newPageRect.y;
			ydelta += rs.rc.getPagePadY();
		}

		if (xdelta != 0 || ydelta != 0) {
			if (fling) {
				if (pdfLibCallback != null) {
					// Adjacent pages send page events 5 (previous) or 6 (next) to the callback
					// before the fling.
					int prev = rs.rc.getMostVisiblePage(rs.scroll);
					if (newpnum == prev - 1)
						pdfLibCallback.onPageEvent(5, newpnum);
					else if (newpnum == prev + 1)
						pdfLibCallback.onPageEvent(6, newpnum);
				}
				flingManager.start(xdelta, ydelta, 500);
				// Marks a page fling so validateScroll leaves the target reachable until the next
				// touch.
				scrollingToPage = true;
			} else {
				// Without fling the delta is subtracted at once and redrawn.
				rs.scroll.x -= xdelta;
				rs.scroll.y -= ydelta;
				invalidate();
			}
			scrolled = true;
		}
		return scrolled;
	}

	public void selectAll() {
		// Selects all text on the page by spanning from the origin to the largest coordinates; an
		// empty page shows an alert.
		Point pt0 = new Point(0, 0);
		Point pt1 = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		selectionRange = rs.pdfRender.getObjRangeFromPoints(pt0, pt1, true, rs.readMode,
				isPenModeTextActive(), false, rs.pageNum);
		if (selectionRange != null)
			finishSelection();
		else
			Utils.showAlertDlg(ctx, ResourceHelper.getStringId("pdflib_misc_no_selection"), false);
	}

	public void setDrawMode(int mode) {
		// Mode 0 restores object selection and mode 2 installs freehand drawing; other values keep
		// the cancelled selector.
		selector.cancel(true);

		if (mode == 0) {
			selector = new ObjectSelector(this);
		} else {
			if (mode == 2) {
				selector = new FreehandTool(this);
			}
		}
	}

	public void setFindColor(int color) {
		findColor = color;
	}

	public void setFindRange(ObjRange range) {
		findRange = range;
	}

	public void setReadMode(boolean readMode) {
		cancelSelection(false);
		cancelSelectedObject(false);
		if (!readMode) {
			// Page mode restarts at least at the fit-page level.
			rs.zoomLevel = Math.max(getZoomLevel(), rs.rc.calcFitPageZoomLevel());
		}
		int zoomVal = readMode ? rs.readingLevel : rs.zoomLevel;
		calcView(readMode, zoomVal, null, 0);
		invalidate();
	}

	void showSelectionPopup() {
		// The popup needs a range and buttons from the library.
		if (selectionRange != null && pdfLib.getTextSelectPopupBarButtons() != null)
			showRangePopup(false);
	}

	public void startSelection(int modifier) {
		Point p;
		cancelSelection(true);
		selectionMode = modifier;
		// Mode 6 places the cursor at the view centre.
		if (modifier == 6) {
			p = getPagePoint(
					rs.pageNum, getClientWidth() / 2, getClientHeight() / 2);
			selectionPt0.x = selectionPt1.x = p.x;
			selectionPt0.y = selectionPt1.y = p.y;
		}
		activeLink = -1;
		invalidate();
	}

	public void startTTS() {
		// The engine is created once and calls onInit when ready; later calls call onInit
		// directly.
		if (tts == null) {
			tts = new TextToSpeech(ctx, this);
		} else {
			onInit(TextToSpeech.SUCCESS);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		invalidate();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Drawing begins when the surface exists.
		surfaceValid = true;
		invalidate();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceValid = false;
	}

	/**
	 * switches to the most visible page if it differs from the current one.
	 * returns false if a page switch was made, true otherwise.
	 */
	public boolean syncVisiblePage() {
		boolean rc = false;
		// Switches when the most visible page differs and page sync is allowed.
		if (rs != null && rs.rc != null && allowPageSync) {
			int pn = rs.rc.getMostVisiblePage(rs.scroll);
			if (pn != rs.pageNum) {
				gotoPage(pn, null, false, false, true);
				return rc;
			}
		}
		return true;
	}

	public void updateLayout() {
		// The layout value follows the auto-orientation setting; nothing changes when it matches
		// the current layout.
		int layout = 65538;
		if (pdfLib.isAutoOrientationPageFittingEnabled())
			layout = 327682;
		if (rs != null && rs.rc != null && layout != rs.rc.getLayout()) {
			int pageNum = rs.rc.getMostVisiblePage(null);
			rs.layout = layout;
			rs.rc.setLayout(layout);
			if (rs.readMode) {
				// Reading mode relays out at the page origin minus padding; page mode centres the
				// current page when another page is most visible.
				XYPoint delta = new XYPoint(-rs.rc.getPagePadX(), -rs.rc.getPagePadY());
				calcView(true, rs.readingLevel, delta, 2);
			} else {
				if (pageNum != rs.pageNum) {
					XYRect pr = rs.rc.getDevRect(rs.pageNum);
					rs.scroll.x = (pr.x + (pr.width / 2)) - (getWidth() / 2);
					rs.scroll.y = (pr.y + (pr.height / 2)) - (getHeight() / 2);
				}
				validateScroll(null, false);
				rs.rc.updateScroll(rs.scroll);
			}
			invalidate();
		}
	}

	public void updateProgress(int progress) {
		// Progress 0 shows the indeterminate indicator, values above 0 the horizontal bar, and -1
		// or 100 hide them.
		if (rs != null && ctx != null) {
			Activity act = (Activity) ctx;
			if (rs.supportsCustomTitle) {
				// progress for a horizontal progress bar
				if (rs.supportsProgressBar) {
					ProgressBar progressH = (ProgressBar) act
							.findViewById(ResourceHelper.getViewId("pdflib_progress_horizontal"));
					if (progress == -1 || progress == 100) {
						progressH.setVisibility(View.GONE);
					} else if (progress > 0) {
						progressH.setVisibility(View.VISIBLE);
						// The value is multiplied by 100 before it is set.
						progressH.setProgress(progress * 100);
					}
				}
				// progress for the circular progress bar
				if (rs.supportsIndeterminateProgress) {
					ProgressBar progressC = (ProgressBar) act
							.findViewById(ResourceHelper.getViewId("pdflib_progress_circular"));
					if (progress == 0) {
						progressC.setVisibility(View.VISIBLE);
					} else if (progress == -1 || progress == 100) {
						progressC.setVisibility(View.GONE);
					}
				}
			} else {
				// progress for a horizontal progress bar
				if (rs.supportsProgressBar) {
					if (progress == -1) {
						act.setProgressBarVisibility(false);
					} else if (progress > 0) {
						// Activity.setProgress uses a range of 0 to 10000, so 40 percent becomes
						// 4000.
						act.setProgress(progress * 100);
					}
				}
				// progress for the circular progress bar
				if (rs.supportsIndeterminateProgress) {
					if (progress == 0) {
						act.setProgressBarIndeterminateVisibility(true);
					} else if (progress == -1 || progress == 100) {
						act.setProgressBarIndeterminateVisibility(false);
					}
				}
			}
		}
	}

	public void updateSiblingViews(boolean visible) {
	}

	@Override
	public void postInvalidate() {
		// Draws immediately on the calling thread instead of posting.
		invalidate();
	}

	@Override
	public void waitOnUI(final Runnable runnable) {
		// Blocks until the runnable has run on the UI thread. The done flag guards against
		// spurious wakeups and a notify sent before the wait. Called on the UI thread, the posted
		// runnable could never run.
		final Object waitObj = new Object();
		final boolean[] done = new boolean[1];
		boolean posted = post(new Runnable() {
			@Override
			public void run() {
				runnable.run();
				synchronized (waitObj) {
					done[0] = true;
					waitObj.notify();
				}
			}
		});
		if (posted) {
			try {
				synchronized (waitObj) {
					while (!done[0])
						waitObj.wait();
				}
			} catch (InterruptedException e) {
				Log.w("Cylevex", String.format("interrupted wait on waitObj=%s in RenderView.waitOnUI()", waitObj));
			}
		} else {
			Log.w("Cylevex", "did NOT post runnable in RenderView.waitOnUI()");
		}
	}


    private class PageNumControlHandler extends Handler
    {
        /**
         * Hides the page number control on any message.
         */
        public PageNumControlHandler(){}

        @Override
        public void handleMessage(Message msg)
        {
            if( pageNumCtrl != null )
                pageNumCtrl.setVisibility(View.GONE);
        }
   };

    private class SimpleOnGestureListener
        extends GestureDetector.SimpleOnGestureListener
    {

        /**
         * Set when onSingleTapUp followed a link, so the next onSingleTapConfirmed is skipped
         * once.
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

            // The callback may handle double taps first; reading mode ignores them.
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
            // The target level comes from the library setting: codes 1 to 4 are fit modes, other
            // values times 100.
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
                newZoomLevel = doubleTapZoomLevel * 100;
            }

            // In fling-to-page mode, ensure that we can move between pages
            if (inFlingToPageMode())
            {
                // In fling-to-page mode the zoom-out level is at least the page's fit level.
                orientationZoomLevel =
                    Math.max(orientationZoomLevel, rs.rc.calcFitPageZoomLevel(rs.pageNum));
            }

            if (newZoomLevel != -1)
            {
                // Go to the page (if required)
                if (tappedPageNum != rs.pageNum)
                {
                    // A tap on another page moves to it first.
                    gotoPage(tappedPageNum, null, false, false, true);
                }

                // Check for a zoom out rather than a zoom in
                if (oldZoomLevel >= newZoomLevel)
                {
                    // When already at or beyond the target, the double tap zooms out to the
                    // orientation level.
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
            // Default handling.
            return super.onDoubleTapEvent(e);
        }

        // Set the scroll position when the user touches the screen
        @Override
        public boolean onDown(MotionEvent e)
        {

            // Stop any flinging (except when in fling-to-read mode)
            if (!inFlingToReadMode())
            {
                // A touch stops a running fling, except in fling-to-read mode, and ends page-fling
                // validation.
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
                // Flings do nothing before the document loads.
                return false;
            }

            // Get the minimum and maximum fling scroll positions
            final int minInfinity = Integer.MIN_VALUE;
            final int maxInfinity = Integer.MAX_VALUE;
            int fminx = minInfinity;
            int fmaxx = maxInfinity;
            int fminy = minInfinity;
            int fmaxy = maxInfinity;

            // Check for use of a page turn animation
            if (isPageTurnAnimated(rs.pageNum))
            {
                // With animated page turns, a left fling turns forward.
                animatePageTurn(velocityX < 0);
                return true;
            }

            // Check for fling-to-read mode
            if (inFlingToReadMode())
            {
                // Check for vertical screenful scrolling
                if (isVerticalLayout() && Math.abs(velocityY) > Math.abs(velocityX))
                {
                    // In fling-to-read mode a fling along the layout turns a screenful.
                    scrollScreenful(velocityY < 0, false);
                } else
                    // Check for horizontal screenful scrolling
                    if (isHorizontalLayout() && Math.abs(velocityX) > Math.abs(velocityY))
                {
                    scrollScreenful(velocityX < 0, false);
                }

                return true;
            }

            // Check for the user moving between pages
            if (inFlingToPageMode())
            {
                // Get the central page
                int centralPage = rs.rc.getMostVisiblePage(rs.scroll);

                // If the central page changed since touch down, scroll to it
                int page = rs.rc.getMostVisiblePage(initialTouchDownScrollPos);
                // In fling-to-page mode, when the drag changed the most visible page, the view
                // snaps to it.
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
                    // Offset of the left edge from its margin; leftAtStart and rightAtEnd tell
                    // whether an edge was on screen at touch down.
                    fminx = rs.scroll.x - rc.x + xbreakpoint;

                    // Whether the page edges were reached at touch down
                    boolean leftAtStart = (initialTouchDownScrollPos.x - rc.x) <= 0;
                    boolean rightAtEnd =
                        (initialTouchDownScrollPos.x + clientWidth - rc.x - rc.width) >= 0;

                    // A strong horizontal fling, at least 500, at an edge sends boundary events 3
                    // or 4 on the first or last page, or turns the page.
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
                        // A page narrower than the client snaps back to centre with velocity at
                        // least 500, or five times the offset.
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
                        // Otherwise the fling is bounded so the right or left edge ends at its
                        // margin.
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
                        // Within the page, the fling is bounded by both edges.
                        fminx = rightOffset;
                    }

                    // Disable animation when required
                    if (!animatePageSnapBack && (fminx == minInfinity || fmaxx == maxInfinity))
                    {
                        // Without snap-back animation the page jumps into place.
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
                    // The vertical axis follows the same rules as the horizontal one.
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
                                && centralPage == 1)
                            {
                                pdfLibCallback.onPageEvent(3, 1);
                            } else if (bottomAtEnd && velocityY < 0
                                && bottomOffset >= 0
                                && centralPage == getNumPages())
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
            // The fling starts with the computed velocity and bounds; callback event 7 precedes
            // it.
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
                // Scrolling cancels the long press; fling-to-read mode ignores drags.
                return false;
            }

            // Drop any active link on scrolling
            if (activeLink != -1)
            {
                // Scrolling drops link focus.
                activeLink = -1;
                activeLinkPressed = false;
                invalidate();
            }

            // Check for page turn animation
            if (isPageTurnAnimated(rs.pageNum))
            {
                // With animated page turns, drags do not scroll.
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

            // Touch scrolls use device 5.
            scrollDelta(dx, dy, 5);

            return true;
        }

        // Enable the active link when the user presses down
        @Override
        public void onShowPress(MotionEvent e)
        {
            // Activate the link if the user touched one
            boolean invalidate = false;
            // A press on a link marks it pressed; otherwise a long-press message with a copy of
            // the event is scheduled after the long-press timeout.
            int activeLinkTouched = getLinkFromEvent(e);
            if (activeLinkTouched != activeLink)
            {
                activeLink = activeLinkTouched;
                invalidate = true;
            }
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
                m.arg1 = (int) e.getX();
                m.arg2 = (int) e.getY();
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
                // A tap already handled by onSingleTapUp is skipped.
                singleTapUpHandledEvent = false;
                return true;
            }

            // Check for hit rects
            boolean selectorEmpty = selector.isEmpty();
            // With resizable selections, a tap clears a selection or popup; otherwise tapped
            // annotations go to the callback, or a selected object is cancelled.
            if (rs.supportsResizableSelections
                && selectorEmpty
                && (popupBar != null || selectionMode != 0))
            {
                cancelSelection(true);
            } else
            {

                Vector annotations =
                    getAnnotationsFromPoint((int)e.getX(), (int)e.getY());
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
                // The link is followed only when the tap ends on the link that was pressed.
                activeLinkPressed = false;
                singleTapUpHandledEvent = true;
                invalidate();
                goToLink(activeLink);
                return true;
            }
            return super.onSingleTapUp(e);
        }
    }
}
