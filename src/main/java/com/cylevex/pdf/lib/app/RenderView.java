package com.cylevex.pdf.lib.app;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevex.pdf.lib.blocker.BlockObj;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public class RenderView extends SurfaceView implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, SurfaceHolder.Callback, CpdfRender.UIThreadRunner
{
    /**
     * Saved view state for returning from a link. Note that scroll keeps the passed reference and
     * replaces the default XYPoint.
     */
    private class HistoryInfo
    {
        public int pageNum;
        public boolean readMode;
        public int viewLevel;
        public XYPoint scroll = new XYPoint();
        public int activeLink;

        HistoryInfo(int pageNum, boolean readMode, int viewLevel, XYPoint scroll, int activeLink)
        {
            this.pageNum = pageNum;
            this.readMode = readMode;
            this.viewLevel = viewLevel;
            this.scroll = scroll;
            this.activeLink = activeLink;
        }
    }

    private class LinkRects
    {
        private Vector<PageRect> rects;

        LinkRects()
        {
        }

        synchronized PageRect getRect(int i)
        {
            PageRect r = null;
            // With no list, a single zero-size rect is returned, so callers never receive null.
            if (rects == null)
            {
                XYRect zeroRect = new XYRect(0, 0, 0, 0);
                Vector<XYRect> zeroRects = new Vector<XYRect>();
                zeroRects.addElement(zeroRect);
                r = new PageRect(zeroRects, 0);
            }
            else
            {
                // Indexes past the end are clamped to the last rect. Callers check haveLinks
                // first, which rules out an empty list here.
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
         * Synchronized with getRect and size, so readers see either the old list or the new one.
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

        synchronized int size()
        {
            if (rects == null)
                return 0;
            else
                return rects.size();
        }
    }

    public PDFLib pdfLib;

    public int pdfLibPageNumEventLoaded;

    /**
     * Callback notified of library events such as annotation long clicks.
     */
    public PDFLib.Callback pdfLibCallback;

    /**
     * Selection modes.
     */
    public static final int SM_NONE = 0;
    public static final int SM_IMAGE_SELECTED = 1;
    public static final int SM_TEXT_SELECTED = 2;
    public static final int SM_TOUCH_SELECTING_IMAGE = 3;
    public static final int SM_TOUCH_SELECTING_TEXT = 4;
    public static final int SM_TOUCH_SELECTING_WORD = 5;
    public static final int SM_TRACKBALL_POSITIONING_CURSOR = 6;
    public static final int SM_TRACKBALL_SELECTING_TEXT = 7;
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
	
	public static final int CV_NONE = 0;
	public static final int CV_CENTER = 1;
	public static final int CV_OFFSET = 2;
	public static final int CV_RELATIVE = 3;

    // link navigation directions
    private static final int DIR_LEFT = 1;
    private static final int DIR_UP = 2;
    private static final int DIR_RIGHT = 3;
    private static final int DIR_DOWN = 4;

    // state, constants, etc.
    private ToolBar toolBar;		// toolbar
	private PopupBar popupBar;		// popup bar
	private TextView pageNumCtrl;	// text view to show page numbers 
	private Bitmap selectionHandleLeft, selectionHandleRight;	// Selection handles to be drawn
    private FindBar findBar;        // find bar when finding
    private int findColor = 49152;
    private boolean scrollingToPage;
    private RenderState rs;    // render state information
    private Toast ttsToast;				// toast for TextToSpeech
    private PageNumControlHandler pnch ;// handler to hide page number control
    private boolean longPressActive;	// long press is still active (utility flag)

    // touch state
    private FlingManager flingManager = new FlingManager(this);
    private long initialTouchDownTime;
    private XYPoint initialTouchDownScrollPos = new XYPoint();
    private boolean animatePageSnapBack = true;
    private static final int MIN_FLING_VELOCITY = 500;
    private static final int SCROLL_DIVISOR = 10;

    private GestureDetector gestureDetector;

    // internal members
    private Context ctx;
    private Resources res;
    private SurfaceHolder holder;

    private Toast pageToast;

    // threads
    private Thread loadDocThread;
    private Thread calcLinksThread;

    private boolean surfaceValid;
    private boolean allowPageSync = true;

    // find state
    private ObjRange findRange;
    private FindManager findManager;

    // object selection
    private ObjectSelector selector;

    // link state
    private static final int MIN_LINK_VISIBLE_WH = 2;
    private boolean linksEnabled;
    /**
     * -1 means no link is active.
     */
    private int activeLink = -1;
    private boolean activeLinkPressed;
    private LinkRects linkRects = new LinkRects();
    private Stack<HistoryInfo> history = new Stack<HistoryInfo>();
    private boolean historyEnabled;
    private long ignoreTrackballUntilTime;

    // touch zoom
    private boolean doubleTapZooming;
    private int touchZoomMinLevel;
    private int touchZoomMaxLevel;
    private int touchZoomCurrentLevel;
    private int touchZoomCurrentDist;
    private int touchZoomMode = TZ_NONE;
    private Point touchZoomCenterPt = new Point();

    private static final int TZ_NONE = 0;
    private static final int TZ_PINCH_ZOOMING = 1;

    // trackball movement
    private static final int TRACKBALL_IGNORE_TIME = 500;
    private static final int TRACKBALL_SLOP = 3;
    private int trackBallDeltaX;
    private int trackBallDeltaY;

    // page turn state
    private boolean pageTurnEnabled = false;
    private boolean pageTurnActive;
    private boolean pageTurnTouch = false;
    private Bitmap pageTurnBackBitmap;
    private Bitmap pageTurnForeBitmap;
    private Point pageTurnCurPt = new Point();
    private Point pageTurnStartPt = new Point();
    private RectF pageTurnForeRect;

    // selection state
    private static final int SELECT_MIN_MOVE_AMOUNT = 3;
    private int selectionMode = SM_NONE;
    private Point selectionPt0 = new Point();
    private Point selectionPt1 = new Point();
    private Point selectionPtEvent = new Point();	// current point of touch event
    private Point selectionPtOffset = new Point();   // offset from event pt to point
    private ObjRange selectionRange;			// text range of selected text
    private BlockObj selectionBlockObj;			// block of selected image
    private boolean selectionTouching;			// Touch is still being held

    // Text to speech
    private static final int TTS_NONE = 0;
    private static final int TTS_STARTING = 1;
    private static final int TTS_ACTIVE = 2;
    private static final int TTS_PENDING = 3;
    private int ttsState = TTS_NONE;
    private TextToSpeech tts;
    private boolean ttsTracking;
    private boolean ttsOrientationLocked;
    private int ttsOrientation;

    // Handles a long press: annotations go to the callback, otherwise a word selection is started
    private Handler longPressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Annotations under the point take priority. When the callback reports any, no text
            // selection is started.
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
                // longPressActive is set before cancelSelection and must still be set afterwards
                // for a word selection to begin. It is cleared once the selection starts.
                cancelSelection(true);
                // msg.obj carries the MotionEvent of the press. arg1 and arg2 carry the point used
                // for the annotation lookup.
                MotionEvent copyEvent = (MotionEvent) msg.obj;
                Point pt = getPagePoint(rs.pageNum, (int) copyEvent.getX(), (int) copyEvent.getY());

                // If still active
                if (longPressActive && rs.pdfRender.isTextAtPoint(pt, rs.readMode, rs.pageNum))
                {
                    selectionRange = rs.pdfRender.getObjRangeFromPoints(
                        pt, pt, false, rs.readMode, isPenModeTextActive(), true, rs.pageNum);
                    selectionPtOffset.set(0, 0);
                    selectionMode = SM_TOUCH_SELECTING_WORD;
                    longPressActive = false;
                    invalidate();
                }
            }
        }
    };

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
        // Long presses are not reported by the GestureDetector. longPressHandler deals with them.
        gestureDetector.setIsLongpressEnabled(false);
		
		int id = ResourceHelper.getDrawableId("pdflib_text_select_left");
		// When the left handle resource is missing, both handles stay null.
		if (id != -1)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes the handles at their stored pixel size, without density scaling.
			opts.inScaled = false;
			selectionHandleLeft = BitmapFactory.decodeResource(res, id, opts);
			selectionHandleRight = BitmapFactory.decodeResource(res, ResourceHelper.getDrawableId("pdflib_text_select_right"), opts);
		}
        
		Utils.performStartupChecks(context);
    }

    private boolean activateLinkOnNonTouchEvent(float x, float y)
    {
        if (linkRects.haveLinks())
        {
            if (!rs.readMode)
            {
                // Page rotation applies only outside read mode. Screen directions are mapped back
                // into page space: at 90° a move right (1,0) becomes (0,-1), which is DIR_UP.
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

            int dir = 0;
            // Ties and zero movement fall to the vertical axis, so (0,0) yields DIR_DOWN.
            if (Math.abs(x) > Math.abs(y))
                dir = x < 0 ? DIR_LEFT : DIR_RIGHT;
            else
                dir = y < 0 ? DIR_UP : DIR_DOWN;

            int newLink = getNextVisibleLink(activeLink, dir);
            // Returns false when no visible link lies in that direction. The active link stays as
            // it was.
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

    private void animatePageTurn(boolean forward)
    {
        int newPageNum = rs.pageNum;
        if (forward)
        {
            // In read mode, the turn moves to the next reflow position while one exists. Only
            // after that does it move to the next page.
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
                    pageTurnForeRect = rs.rc.getDevRect(rs.pageNum).getRectF();
                    pageTurnForeRect.offset(-rs.scroll.x, -rs.scroll.y);
                }

                newPageNum = rs.pageNum + 1;
                XYRect devRect = rs.rc.getDevRect(newPageNum);
                // Centres the new page horizontally. For client width 1000, page x 2000 and page
                // width 800: scroll.x = 2000 - 100 = 1900, which gives 100 px margins.
                rs.scroll.x = devRect.x - (getClientWidth() - devRect.width) / 2;
            }

            if (pageTurnActive)
            {
                // The copy keeps a frozen image of the current page, while rs.rc.bm stays the live
                // buffer. Forward turns curl the copy away over the live page. Backward turns swap
                // the roles.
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
            pageTurnStartPt.set((int) pageTurnForeRect.right, (int) pageTurnForeRect.bottom);
            // The current point starts one pixel above the start corner, so the two points never
            // coincide before the first frame.
            pageTurnCurPt.set((int) pageTurnForeRect.right, (int) (pageTurnForeRect.bottom) - 1);

            // Thread and renderer priorities are raised only for the duration of the animation.
            // They are restored below, after gotoPage.
            int priority = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            int oldPrio = rs.pdfRender.setPriority(1);

            // Start the loop, which simulates the curl
            DecelerateInterpolator di = new DecelerateInterpolator();
            float maxHeight = pageTurnForeRect.height() / 3;
            // maxHeight / 0.5² is four times maxHeight, so the parabola below reaches the page
            // bottom at t = 0 and t = 1 and peaks at t = 0.5. For a 900 px page: maxHeight = 300
            // and height = 1200, so ny runs bottom-1 → bottom-301 → bottom-1.
            float height = (float) (maxHeight / Math.pow(0.5, 2));
            long startMs = System.currentTimeMillis();
            while (rs != null && rs.pdfRender != null)
            {
                // The animation runs for 750 ms on the calling thread. It spins and invalidates
                // until the interpolated time reaches 1, or until rs or its renderer goes away.
                float t = Math.min(1, (System.currentTimeMillis() - startMs) / 750.0f);
                t = di.getInterpolation(t);
                if (t >= 1)
                    break;
                // Backward turns play the same curve in reverse, so the corner comes in from the
                // left instead of leaving.
                if (!forward)
                    t = 1 - t;
                // The corner travels two page widths, from the right edge at t = 0 to one full
                // width left of the left edge at t = 1. This leaves the page fully turned.
                int nx = (int) (pageTurnForeRect.right - pageTurnForeRect.width() * 2 * t);
                float y = pageTurnForeRect.bottom - maxHeight;
                int ny = (int) (y + (int) (height * Math.pow(t - 0.5f, 2))) - 1;
                pageTurnCurPt.set(nx, ny);
                invalidate();
            }
            pageTurnActive = false;

            // did we turn the page, then
            if (newPageNum != rs.pageNum)
                gotoPage(newPageNum, null, false, false, true);

            Thread.currentThread().setPriority(priority);
            rs.pdfRender.setPriority(oldPrio);
        }
    }

    private void clickSelectionCursor()
    {
        // The first click anchors the selection start at the cursor. The second click completes
        // the selection.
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

    private PointF closestPoint(float ax, float ay, float aw, float ah, float px, float py)
    {
        float vx = aw - ax;
        float vy = ah - ay;
        // Projects p onto the infinite line through (ax,ay) and (aw,ah). t is not clamped, so the
        // result may lie beyond either end. For (0,0), (10,0) and p = (3,5): t = 0.3, giving
        // (3,0).
        float t = ((px - ax) * vx + (py - ay) * vy) / (vx * vx + vy * vy);
        return new PointF(ax + t * (vx), ay + t * (vy));
    }

    private void copySelection()
    {
        String s = getSelectedText();
        // With nothing selected, the clipboard is left untouched.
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
    
    private void drawFindResults(Canvas canvas)
    {
        if (findManager.inFindMode())
        {
            int curHit = findManager.getHitIndex();
            int numHits = findManager.getNumHits();

            // Every hit is outlined, and only the current hit is filled.
            for (int i = 0; i < numHits; i++)
                drawPageRect(canvas, findManager.getHitRect(i), findColor, i == curHit);
        }
        else if (findRange != null)
        {
            PageRect pr = rs.pdfRender.getPageRectFromObjRange(findRange, false, rs.readMode, rs.pageNum);
            if (pr != null)
                drawPageRect(canvas, pr, findColor, true);
        }
    }

    private void drawLink(Canvas canvas, int index, boolean focused)
    {
        // Index -1 means no link is active.
        if (linkRects.haveLinks() && index != -1)
        {
            drawPageRect(canvas, linkRects.getRect(index), 0xe77921, focused);
        }
    }

    private void drawMagnifier(Canvas canvas)
    {
        if(selectionTouching && (selectionMode == SM_TOUCH_SELECTING_TEXT || selectionMode == SM_TOUCH_SELECTING_WORD))
        {
            // Get the zoom level and calculate scale
            int zoom = rs.readMode ? rs.readingLevel : getZoomLevel();
            // The zoom level is divided by 100 before comparing. A level of 5000 gives 50 and a
            // scale of 2. Levels of 10000 and above copy the bitmap 1:1.
            zoom /= 100;
            float scale = (zoom < 100) ? (float)100.0 / zoom : 1;
            
            // The default magnifier rect
            final int magWidth = 190;
            final int magHeight = 90;
            
            Point tPt = new Point(selectionPtEvent.x + selectionPtOffset.x, selectionPtEvent.y + selectionPtOffset.y);
            
            // The actual rectangles, from bitmap region to on-screen region
            Rect bmpRect = new Rect(tPt.x - Math.round((float)(magWidth / scale) / 2), 
            						tPt.y - Math.round((float)(magHeight / scale) / 2), 
            						tPt.x + Math.round((float)(magWidth / scale) / 2), 
            						tPt.y + Math.round((float)(magHeight / scale) / 2));
            RectF clientRect = new RectF(bmpRect);
            
            // Adjust the on-screen rect to be the default, zoom padding above, and center.
            clientRect.offset(0, -115);
            // Negative insets grow clientRect back to the full 190x90 around the same centre. At
            // scale 2 the source is 96x46, so the insets are -47 and -22.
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
            bmpPaint.setFilterBitmap(true);
            canvas.drawBitmap(rs.rc.bm, bmpRect, clientRect, bmpPaint);
            
			// Then draw the annotations and the selection in zoomed in area
            canvas.save();
            canvas.clipRect(clientRect);
            // Maps bitmap coordinates into the magnifier, so annotations and the selection drawn
            // next appear enlarged in the same place. restore() undoes the matrix and the clip.
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(bmpRect), clientRect, Matrix.ScaleToFit.FILL);
            canvas.setMatrix(matrix);
            
            // Draw annotations
            drawAnnotations(canvas);
            
            drawSelection(canvas);
            canvas.restore();
            
            // Draw balloon outline borders
            bmpPaint.setAntiAlias(true);
            Path ptPath = new Path();
            // With EVEN_ODD, the inner round rect added below cuts a hole in the balloon. The
            // white fill then paints only a 5 px frame and the pointer, and does not cover the
            // magnified content.
            ptPath.setFillType(Path.FillType.EVEN_ODD);
            clientRect.inset(-5, -5);
            // The pointer tip sits 20 px below the frame, pointing down toward the touch point.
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
            clientRect.inset(5, 5);
            ptPath.addRoundRect(clientRect, 5, 5, Path.Direction.CW);
            bmpPaint.setColor(0xffffffff);
            bmpPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(ptPath, bmpPaint);
            bmpPaint.setColor(0xff000000);
			bmpPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(ptPath, bmpPaint);
        }
    }

    private void drawPageRect(Canvas canvas, PageRect pr, int color, boolean fill)
    {
        Region r = new Region();
        Enumeration<XYRect> e = pr.rects.elements();
        Rect last = null;
        while (e.hasMoreElements())
        {
            Rect next = getScreenRect(rs.pageNum, e.nextElement());
            Rect merged = next;
            // Bridge the vertical gap to the previous rect when they overlap horizontally
            if (last != null && next.right >= last.left && next.left <= last.right)
            {
                int top = Math.min(next.top, last.bottom);
                int bottom = Math.max(next.bottom, last.top);
                merged = new Rect(next.left, top, next.right, bottom);
            }
            r.union(merged);
            last = next;
        }
        Paint p = new Paint();
        // The outline multiplies with the page so it darkens rather than covers. The optional fill
        // is drawn half transparent in normal mode.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        p.setColor(color);
        // Colors are passed without an alpha byte, such as 0xe77921, so alpha is set explicitly.
        // Otherwise they would draw as transparent.
        p.setAlpha(0xff);
        int cornerWidth = Utils.calcScaledPixelSize(ctx, 3);
        p.setPathEffect(new CornerPathEffect(cornerWidth));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(cornerWidth);
        p.setAntiAlias(true);
        Path pt = r.getBoundaryPath();
        canvas.drawPath(pt, p);

        if (fill)
        {
            p.setXfermode(null);
            p.setAlpha(128);
            p.setStyle(Paint.Style.FILL);
            canvas.drawPath(pt, p);
        }
    }


    private class PageNumControlHandler extends Handler
    {
        public PageNumControlHandler(){}

        @Override
        public void handleMessage(Message msg)
        {
            // Any message hides the page number control.
            if( pageNumCtrl != null )
                pageNumCtrl.setVisibility(View.GONE);
        }
   };
}
