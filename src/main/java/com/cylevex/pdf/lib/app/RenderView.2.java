package com.cylevex.pdf.lib.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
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
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cylevex.pdf.lib.blocker.BlockObj;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Enumeration;

/**
 * SurfaceView for a rendered page. These methods paint overlays on a Canvas: the page-turn
 * animation and the text selection highlight, cursor and handles.
 */
public class RenderView extends SurfaceView implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener, SurfaceHolder.Callback, CpdfRender.UIThreadRunner {

    private RenderState rs;

    private Resources res;

    // status - text selection
    private BlockObj selectionBlockObj;

    // status - text selection
    private ObjRange selectionRange;

    // status - text selection text cursor
    private int selectionMode = 0;
    /**
     * Page-coordinate point where the selection cursor is drawn in modes 6 and 7.
     */
    private Point selectionPt1 = new Point();

    // status - selection handle bitmaps
    private Bitmap selectionHandleLeft;
    private Bitmap selectionHandleRight;
    
    // status - page turn
    private Bitmap pageTurnForeBitmap;
    /**
     * Both page-turn bitmaps are drawn at the canvas origin without scaling.
     */
    private Bitmap pageTurnBackBitmap;
    private RectF pageTurnForeRect;
    /**
     * drawPageTurn clamps this point into pageTurnForeRect in place.
     */
    private Point pageTurnCurPt = new Point();
    /**
     * Only y is read; the drag start is taken on the right edge of pageTurnForeRect.
     */
    private Point pageTurnStartPt = new Point();

    /**
     * Draws a page turned by dragging from the right edge: the back page, the flat part of the
     * front page, the mirrored flap and a blurred shadow along the fold. pageTurnForeRect and both
     * bitmaps must be set.
     */
    private void drawPageTurn(Canvas canvas) {

        // Clamps the drag point into the page in place. x stays at least one pixel left of the
        // right edge, so the drag always points left; y stays within top..bottom.
        if (pageTurnCurPt.x >= pageTurnForeRect.right)
            pageTurnCurPt.x = (int)pageTurnForeRect.right-1;
        if (pageTurnCurPt.y < pageTurnForeRect.top)
            pageTurnCurPt.y = (int)pageTurnForeRect.top;
        else if (pageTurnCurPt.y > pageTurnForeRect.bottom)
            pageTurnCurPt.y = (int)pageTurnForeRect.bottom;
        
        Paint pagePaint = new Paint();
        pagePaint.setAntiAlias(true);

        PointF startPt = new PointF(pageTurnForeRect.right, pageTurnStartPt.y); 
        PointF midPt = new PointF((startPt.x+pageTurnCurPt.x)/2, (startPt.y+pageTurnCurPt.y)/2); 

        float dy = startPt.y - pageTurnCurPt.y;
        // Zero components are nudged to 0.001 so the divisions stay finite. A purely horizontal
        // drag then yields a near-vertical fold at midPt.x.
        if (dy == 0) dy = 0.001f;
        float dx = pageTurnCurPt.x - startPt.x;
        if (dx == 0) dx = 0.001f;

        float oppSlope = dy / dx;

        // The fold is the perpendicular bisector of the drag from startPt to the current point, so
        // the corner at startPt lands under the finger. dy is measured upward, so oppSlope and
        // slope are y-up slopes, and the edge intersections below are written for that.
        float slope = -1f / oppSlope;
        
        float targetXDiff;

        // check top
        PointF topPt = null;
        targetXDiff = (midPt.y - pageTurnForeRect.top) / slope;
        float topX = midPt.x + targetXDiff;
        if (topX >= pageTurnForeRect.left &&
            topX <= pageTurnForeRect.right) { 
            topPt = new PointF(topX, pageTurnForeRect.top);
        }

        // check bottom
        PointF bottomPt = null;
        targetXDiff = (midPt.y - pageTurnForeRect.bottom) / slope;
        float bottomX = midPt.x + targetXDiff;
        if (bottomX >= pageTurnForeRect.left &&
            bottomX <= pageTurnForeRect.right) { 
            bottomPt = new PointF(bottomX, pageTurnForeRect.bottom);
        }

        // check left
        PointF leftPt = null;
        targetXDiff = (midPt.x - pageTurnForeRect.left) * slope;
        float leftY = midPt.y + targetXDiff;
        if (leftY >= pageTurnForeRect.top &&
            leftY <= pageTurnForeRect.bottom) { 
            leftPt = new PointF(pageTurnForeRect.left, leftY);
        }

        // check right
        PointF rightPt = null;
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
        // Each move point is a corner reflected through the point closestPoint returns for it:
        // 2*closest - corner. moveLeftPt comes from the top-left corner and moveTopPt from the
        // top-right; the other two come from the corners they name.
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
        // A mirrored corner joins the flap only when the fold meets the left edge or the matching
        // top/bottom edge and its move point's x is not past the right edge. The two remaining
        // corners depend only on a left-edge hit and the sign of slope.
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
        Path foldLine = null;
        // Six cases, one for each pair of edges the fold crosses; frontClip traces the part of the
        // page that stays flat. Example: with a rect of 0,0-100,200 and a drag from (100,200) to
        // (60,160), mid is (80,180) and slope is 1. Top gives x 260 and left gives y 260, both out
        // of range. Bottom hits (60,200) and right hits (100,160), so the right/bottom branch cuts
        // off that corner triangle.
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
            // Every branch reassigns topPt or bottomPt so both hold the fold's two endpoints; the
            // shadow code reads them unconditionally.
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
        // When fewer than two edges are hit, no path is built and nothing is drawn this frame, not
        // even the back bitmap.
        if (frontClip != null && foldLine != null) {

            float shadowWidth;
            shadowWidth = 16f;
            
            frontClip.close();
            // Appending mirrored corners after the two fold points turns foldLine into the closed
            // outline of the flap; the append order sets the polygon's vertex order.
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
            // The back page is drawn in full first, so it shows wherever the front page falls
            // outside frontClip.
            canvas.clipPath(frontClip);
            canvas.drawBitmap(pageTurnForeBitmap, 0, 0, pagePaint);
            canvas.restore();
            
            // draw fold edge
            float[] src = {
                pageTurnForeRect.right, pageTurnForeRect.top,
                pageTurnForeRect.left, pageTurnForeRect.top,
                pageTurnForeRect.left, pageTurnForeRect.bottom,
                pageTurnForeRect.right, pageTurnForeRect.bottom};
            // setPolyToPoly maps each page corner onto its mirrored position, so the fore bitmap
            // drawn with this matrix appears flipped onto the flap.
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
            
            // The flap is filled opaque white first, then the mirrored page is drawn at alpha
            // 0x30, about 19 percent, so it shows faintly. Alpha is reset before the stroke.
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
            // dist is the angle of the fold's normal, atan of the fold slope plus pi/2. A vertical
            // fold takes pi directly instead of dividing by zero, giving rx = -8 and ry = 0. A
            // 45-degree fold gives 3pi/4, so rx is about -5.66 and ry about 5.66. Either way the
            // strip is 16 wide, 8 on each side of the fold.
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
            // The shadow may fall only outside the flat front or on the flap: clip to the page,
            // remove the front, then add the flap back.
            canvas.clipPath(frontClip, Region.Op.DIFFERENCE);
            canvas.clipPath(foldLine, Region.Op.UNION);

            // draw shadow
            pagePaint.setColor(0xFF888888);
            // The blur radius is half the strip width, 8 pixels, so the strip edges fade out.
            pagePaint.setMaskFilter(new BlurMaskFilter(shadowWidth/2, BlurMaskFilter.Blur.NORMAL));
            pagePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(shadowRect, pagePaint);

            canvas.restore();
        }
    }

    // draw selection
    private void drawSelection(Canvas canvas) {

        // A block selection takes precedence, and selectionRange is drawn only when
        // selectionBlockObj is null. readMode picks the reflow coordinates.
        if (selectionBlockObj != null) {
            
            Paint selectPaint = new Paint();
            selectPaint.setColor(0xFFA8CDF1);
            selectPaint.setStyle(Paint.Style.FILL);
            // MULTIPLY tints the page beneath without hiding its text.
            selectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            
            XYRect selectRect;
            if (rs.readMode) {
                selectRect = new XYRect(selectionBlockObj.reflowXBegin, selectionBlockObj.reflowYBegin,
                    (selectionBlockObj.reflowXEnd - selectionBlockObj.reflowXBegin),(selectionBlockObj.reflowYEnd - selectionBlockObj.reflowYBegin));
            } else {
                selectRect = new XYRect(selectionBlockObj.xBegin, selectionBlockObj.yBegin, (selectionBlockObj.xEnd - selectionBlockObj.xBegin),
                    (selectionBlockObj.yEnd - selectionBlockObj.yBegin));
            }
            canvas.drawRect(getScreenRect(rs.pageNum,selectRect), selectPaint);
            
        } else if (selectionRange != null) {

            PageRect pageRect = 
                rs.pdfRender.getPageRectFromObjRange(
                    selectionRange, false, rs.readMode, rs.pageNum);

            if (pageRect != null) {
                
                if (pageRect.type == 1) {
                        
                    Region selectRegion = new Region();
                    Enumeration<XYRect> rectEnum = pageRect.rects.elements();
                    while (rectEnum.hasMoreElements()) {
                        XYRect rect = rectEnum.nextElement();
                        // Rect right and bottom are exclusive, hence x+width. The union merges
                        // overlapping line rects, so the boundary path outlines the whole
                        // selection once.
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
                    // Region coordinates are in page units; the page matrix moves the outline to
                    // screen space.
                    selectPath.transform(getMatrix(rs.pageNum));
                    canvas.drawPath(selectPath, selectPaint);
                    // The same path is stroked with no xfermode, giving a solid outline in the
                    // selection color.
                    selectPaint.setStyle(Paint.Style.STROKE);
                    selectPaint.setXfermode(null);
                    canvas.drawPath(selectPath, selectPaint);
                    
                    // draw selection handles, not in selection modes 5 and 7
                    if (rs.supportsResizableSelections && 
                        !isPenModeTextActive() && 
                        selectionMode != 5 &&
                        selectionMode != 7) {
                    
                        drawSelectionHandles(canvas, pageRect);
                    }                
                }
            }
        }
    
    }

    // draw selection cursor in selection modes 6 and 7
    private void drawSelectionCursor(Canvas canvas) {

        if (selectionMode == 6 ||
            selectionMode == 7) {
            
            Bitmap bitmap = BitmapFactory.decodeResource(res, ResourceHelper.getDrawableId("pdflib_cur_select_text"));
            Point pt = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Centers the cursor bitmap on selectionPt1, which is in page coordinates.
            int x = pt.x - w/2;
            int y = pt.y - h/2;
            
            if (rs.rotation == 0 || rs.rotation == 180) {
                canvas.drawBitmap(bitmap, x, y, null);
            
            } else {
                
                // Any rotation other than 0 or 180 rotates the bitmap 90 degrees about its own
                // center, then moves it to the same top-left point as the unrotated case.
                Matrix matrix = new Matrix();
                matrix.postRotate(90,w/2,h/2);
                matrix.postTranslate(x,y);
                canvas.drawBitmap(bitmap, matrix, null );
            }
            
        }
    
    }

    // draw selection handles
    private void drawSelectionHandles(Canvas canvas, PageRect pageRect) {

        // Expects pageRect.rects to be non-empty; the painted style also reads pageRect.wModes.
        // Bitmap handles are used when selectionHandleLeft is set, and selectionHandleRight is
        // then drawn too.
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
            // The -1 puts the bar on the last pixel inside the rect. The bar is 3 pixels wide,
            // centered on the edge.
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
            // Outside read mode, a non-zero first wMode draws the bar along the top edge with the
            // circle right of its end. Otherwise the bar runs down the left edge with the circle
            // above it.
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
            // The gradient center sits radius/2 above the circle center (integer division, so
            // radius 15 gives 7), putting the light color near the top. CLAMP keeps the darker
            // color beyond the radius.
            float y0 = circleCenter.y - radius / 2;
            RadialGradient gradient = new RadialGradient
                (x0,y0,radius,0xFFFFCC00,0xFFFF9900,Shader.TileMode.CLAMP);
            bitmapPaint.setShader(gradient);
            canvas.drawCircle(circleCenter.x, circleCenter.y, radius, bitmapPaint);
            // The shader is cleared so the white ring is not drawn with the gradient.
            bitmapPaint.setShader(null);
            bitmapPaint.setColor(0xFFFFFFFF);
            bitmapPaint.setStyle(Paint.Style.STROKE);
            bitmapPaint.setShadowLayer(2, 0, 2, 0xFF888888);
            bitmapPaint.setStrokeWidth(2);
            canvas.drawCircle(circleCenter.x, circleCenter.y, radius, bitmapPaint);
            bitmapPaint.clearShadowLayer();

            // Fill style and orange are restored because the ring stroke changed them, and the end
            // bar reuses this paint.
            bitmapPaint.setStyle(Paint.Style.FILL);        
            bitmapPaint.setColor(0xFFFF9900);
            
                // end lines

                // end selection handle
            rect = pageRect.rects.lastElement();
            // The end handle mirrors the start handle. A non-zero last wMode puts the bar along
            // the bottom edge with the circle left of its start; otherwise the bar runs down the
            // right edge with the circle below it.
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
}
