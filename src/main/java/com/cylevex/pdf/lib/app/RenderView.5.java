package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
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

public class RenderView extends SurfaceView implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, SurfaceHolder.Callback, CpdfRender.UIThreadRunner {

	private Thread calcLinksThread;
	private FindBar findBar;
	private ObjRange findRange;
	private boolean linksEnabled;
	private Thread loadDocThread;
	public PDFLib pdfLib;
	public PDFLib.Callback pdfLibCallback;
	private PopupBar popupBar;
	private RenderState rs;
	private BlockObj selectionBlockObj;
	private ObjRange selectionRange;
	private TextToSpeech tts;
	private int ttsOrientation;
	private boolean ttsOrientationLocked;
	private Toast ttsToast;
	private FlingManager flingManager = new FlingManager(this);
	private int activeLink = -1;
	private LinkRects linkRects = new LinkRects();
	private Stack<HistoryInfo> history = new Stack<HistoryInfo>();
	private int selectionMode = 0;
	private int ttsState = 0;
	private Context ctx;
	private Resources res;
	private Toast pageToast;
	private FindManager findManager;
	private ObjectSelector selector;

	/**
	 * Handled in priority order, and only one action is taken per press. closeDocWithSave always
	 * returns true here, so the last branch returns false; closeDoc has already finished the
	 * activity.
	 */
	public boolean backPressed() {
		boolean close = true;

	      if (popupBar != null) {
	          cancelSelection(false);
	          cancelSelectedObject(true);
	      }
	      else if (findBar != null && findBar.isShown()) {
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

	      return close;
	}

	@Override
	public void bringToFront() {
		ViewGroup parent = (ViewGroup)getParent();
		requestFocus();
		parent.bringChildToFront(this);
	}

	void checkReshowSelectionPopup() {
		  // Posted so it runs after the current event. The conditions are checked again at run
		  // time, because a fling or a new popup may have started meanwhile.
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
		if (linksEnabled
			&& rs.pageLinkified
			&& !rs.pageLinkRected) {
			if (calcLinksThread == null) {
                // Old rects are dropped before the worker starts, so the previous page's links are
                // not hit-tested while the new ones are computed.
                linkRects.setRects(null);
				calcLinksThread = new Thread() {
					@Override
					public void run() {
						try {
							final Vector<PageRect> rects = rs.pdfRender.getLinkRects(rs.readMode, rs.pageNum);
							linkRects.setRects(rects);
							if (linkRects.haveLinks() && activeLink != -1)
								rs.ph.pdfUpdate(18, rs.pageNum);
							rs.pageLinkRected = true;
						} catch (Exception e) {
						} catch (OutOfMemoryError e) {
						} finally {
							// Cleared in finally, so a failed run leaves pageLinkRected false and
							// the next calcLinks call starts a new thread.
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
			boolean needSetZoom = false;
			Integer relX = null;
			Integer relY = null;
			PointF hitPos = null;
			boolean wasReadMode = rs.readMode;
			rs.readMode = readMode;
			if (wasReadMode != rs.readMode)
				needSetZoom = true;
			if (rs.readMode)
				rs.readingLevel = zoomLevel;
			else {
				if (zoomLevel != rs.zoomLevel)
					needSetZoom = true;
				rs.zoomLevel = zoomLevel;
			}
			rs.rc.reset(true);
			if (rs.readMode && wasReadMode && anchorPoint == null) {
				XYRect rect = rs.rc.getDevRect(rs.pageNum);
				if (inFlingToReadMode()) {
					if (isHorizontalLayout())
						relX = rect.x-rs.scroll.x;
					else
						relY = rect.y-rs.scroll.y;
				} else {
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
				XYRect rect = rs.rc.getDevRect(rs.pageNum);
				// Stores the anchor as a fraction of the page so it survives the zoom change. With
				// scroll.x 0, rect.x 0, width 400 and anchor x 100, hitPos.x is 0.25. It is only
				// computed once rs.rc.hDevDPI is non-zero.
				hitPos = new PointF((float)(anchorPoint.x+rs.scroll.x-rect.x)/rect.width, (float)(anchorPoint.y+rs.scroll.y-rect.y)/rect.height);
			}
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
				rs.rc.calcReflow(rs.readingLevel, rs.pageNum,
										  getWidth()-decoratorAdjustWidth, getHeight()-decoratorAdjustHeight,
										  rs.pageBlocked);
			} else {
				rs.rc.calcPage(rs.zoomLevel, rs.pageNum);
			}
			// The renderer zoom is only reset when the mode or the page-mode zoom level changed.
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
			rs.horzScroll = scrollRange.x > width;
			rs.vertScroll = scrollRange.y > height;
			// A scrollbar on one axis takes space from the other, so the second axis also scrolls
			// if its range exceeds the client size less one scrollbar.
			if (rs.horzScroll != rs.vertScroll) {
				if (rs.horzScroll && scrollRange.y > height-getScrollbarWH())
					rs.vertScroll = true;
				else if (rs.vertScroll && scrollRange.x > width-getScrollbarWH())
					rs.horzScroll = true;
			}
			XYRect rect = rs.rc.getDevRect(rs.pageNum);
			// Anchor 2 treats anchorPoint as an offset from the page's top-left corner and
			// overrides every other placement.
			if (anchorPoint != null && anchor == 2) {
				rs.scroll.x = rect.x + anchorPoint.x;
				rs.scroll.y = rect.y + anchorPoint.y;
			}
			else if (rs.readMode) {
			  // A pending location on a blocked page takes precedence over the remembered edge
			  // offsets.
			  if ((rs.location.getType() != 0) &&
				  (rs.pageBlocked == true)){
				  scrollToLocation();
			  }
			  else if (relX != null)
					rs.scroll.x = rect.x-relX;
				else if (relY != null) {
					// relY carries which page edge stayed on screen: zero or more is the top
					// edge's offset from the client top, negative is the bottom edge's distance
					// from the client bottom. With clientHeight 800 and pageVisMax 600, relY is
					// -200, and the reflowed page's bottom edge lands at 600 again.
					if (relY >= 0)
						rs.scroll.y = rect.y-relY;
					else
						rs.scroll.y = rect.y+rect.height-relY-getClientHeight();
				}
				else if (!wasReadMode) {
					rs.scroll.x = rect.x-rs.rc.getPagePadX();
					rs.scroll.y = rect.y-rs.rc.getPagePadY();
				}
			} else {
			  if ((rs.location.getType() != 0) &&
				  (rs.pageBlocked == true)){
				  scrollToLocation();
			  }
				else if (hitPos != null) {
					// Anchor 1 centres the remembered page point on screen. Anchor 3 keeps it
					// under anchorPoint.
					if (anchor == 1) {
						rs.scroll.x = (int)(rect.x + hitPos.x*rect.width - getClientWidth()/2);
						rs.scroll.y = (int)(rect.y + hitPos.y*rect.height - getClientHeight()/2);
					} else if (anchor == 3) {
						rs.scroll.x = (int)(rect.x + hitPos.x*rect.width - anchorPoint.x);
						rs.scroll.y = (int)(rect.y + hitPos.y*rect.height  - anchorPoint.y);
					}
				}
				else if (wasReadMode) {
					rs.scroll.x = rect.x-rs.rc.getPagePadX();
					rs.scroll.y = rect.y-rs.rc.getPagePadY();
				}
			}
			if (findManager.inFindMode() && findManager.getNumHits() > 0) {
				if (rs.readMode || wasReadMode != rs.readMode) {
					String searchText = findManager.getCurText();
					if (searchText != null && searchText.length() > 0) {
						findManager.calcHitRects(searchText);
						ensureVisible(findManager.getHitRect(findManager.getHitIndex()), false);
					}
				}
			}
			// Link rects depend on the reflow layout, so they are recomputed after any read-mode
			// layout or mode switch.
			if (rs.pageLinkRected && (rs.readMode || wasReadMode != rs.readMode)) {
				rs.pageLinkRected = false;
			}
			calcLinks();
			validateScroll(null, false);
			rs.rc.updateScroll(rs.scroll);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These run even when the layout above threw.
		hidePopupBar();
		updateZoomControls();
		continueTTS();
	}

	public boolean canSave(boolean showErrors) {
		return rs != null && showErrors && rs.tempFile != null && rs.uri != null;
	}

	void cancelSelectedObject(boolean redraw) {
		if (!selector.isEmpty()){
			selector.cancel(redraw);
			// A cancelled selector is replaced rather than reused.
			selector = new ObjectSelector(this);	//create a new selector
		}
		hidePopupBar();
	}

	public void cancelSelection(boolean redraw) {
	    if (selectionMode != 0) {
	        if (selectionMode == 2 && pdfLibCallback != null)
	            pdfLibCallback.onTextUnselected();
	        selectionMode = 0;
	        selectionBlockObj = null;
			selectionRange = null;
	        if (redraw)
	            postInvalidate();
	    }
		hidePopupBar();
	}

	public boolean cancelTTS() {
		boolean wasCancelled = false;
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
	    // backPressed uses this result to consume the press only when speech was actually active.
	    return wasCancelled;
	}

	public void closeDoc(boolean finishActivity) {
		flingManager.stop();
        if (popupBar != null) {
            popupBar.dismiss();
            popupBar = null;
        }
		if (loadDocThread != null) {
			// Sets the cancel flag before joining, so the loader can stop early instead of running
			// to completion.
			rs.docCancelled = true;
			try {
				loadDocThread.join();
			} catch (InterruptedException e) {
			} catch (NullPointerException e) {
			}
		}
		// Joined before pdfRender is closed, because the worker reads rs.pdfRender. The worker
		// nulls calcLinksThread in its own finally block, so the field can turn null between the
		// check and join; that is what the NullPointerException catch covers.
		if (calcLinksThread != null) {
			try {
				calcLinksThread.join();
			} catch (InterruptedException e) {
			} catch (NullPointerException e) {
			}
		}
        if (pageToast != null)
            pageToast.cancel();
		saveRecent();
		if (rs != null) {
			if (rs.rc != null)
				rs.rc.stop();
			if (rs.pdfRender != null) {
				rs.pdfRender.close();
				rs.pdfRender = null;
			}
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
			// Cleared last; the scroll range methods then report 0.
			rs.docLoaded = false;
		}
		if (finishActivity) {
			Activity ctx = (Activity)this.ctx;
			ctx.setResult(Activity.RESULT_OK);
			ctx.finish();
		}
	}

	public boolean closeDocWithSave(boolean finishActivity, Runnable postProcessor) {
		boolean ok;

		ok = true;
		saveThumbnail();
		closeDoc(finishActivity);

		return ok;
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getClientWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return rs != null ? rs.scroll.x : 0;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// Reports 0 until a document is loaded, so no scrollbar is drawn before then.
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
	    if (ttsState == 3 && rs.pageBlocked) {
		    speakText(getTextToSpeak(false));
	    }
	}

	public void drawAnnotations(Canvas canvas) {
		if (pdfLibCallback != null && rs.pageBlocked) {
	    	Vector<PDFLib.Annotation> annotations = pdfLibCallback.getAnnotations(rs.pageNum);
	        if (annotations != null) {
	            Paint paint = new Paint();
	            for (Enumeration<PDFLib.Annotation> anns = annotations.elements(); anns.hasMoreElements();) {
	                PDFLib.Annotation ann = anns.nextElement();
	                if (!pdfLibCallback.onDrawAnnotation(ann, canvas)) {
	                    paint.reset();
	                    // A colour with zero alpha is not drawn at all, unless the callback
	                    // already drew it.
	                    if ((ann.getColor() & 0xff000000) != 0) {
	                        paint.setColor(ann.getColor());
	                        if (ann.getType() == 3) {
	                            paint.setStyle(Paint.Style.STROKE);
	                            paint.setStrokeJoin(Paint.Join.ROUND);
	                            paint.setStrokeCap(Paint.Cap.ROUND);
									// scale to device resolution
	                            paint.setStrokeWidth(((ann.getStrokeWidth()*300/7200)*rs.rc.hDevDPI)/rs.rc.hUserDPI);
	                            for (int[] points : ann.getPaths()) {
	                                Path path = new Path();
	                                // Points are interleaved x,y pairs, so each array must have
	                                // even length. The first pair starts a new subpath.
	                                for (int xy = 0; xy < points.length; xy+=2) {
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
	                            // Fully opaque colours are multiplied onto the page so the content
	                            // beneath stays visible. Partly transparent ones rely on their own
	                            // alpha.
	                            if ((ann.getColor() & 0xff000000) == 0xff000000)
	                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	                            else
	                                paint.setXfermode(null);
	                            boolean drawStrike = ann.getStyle() == 3;
	                            paint.setStyle(Paint.Style.FILL);
	                            PageRect pageRect = getAnnotationPageRect(ann);
	                            if (pageRect != null && pageRect.rects != null) {
	                                int numRects = pageRect.rects.size();
	                                for (int i = 0; i < numRects; i++) {
	                                    XYRect xyRect = pageRect.rects.elementAt(i);
	                                    Rect screenRect = getScreenRect(rs.pageNum, xyRect);
	                                    // A strike-through is drawn as a 3-unit band at the
	                                    // baseline, or at the rect's bottom when no baselines are
	                                    // given.
	                                    if (drawStrike) {
	                                        if (pageRect.baselines != null)
	                                            xyRect.y = pageRect.baselines.elementAt(i);
	                                        else
	                                            xyRect.y += xyRect.height;
	                                        xyRect.height = 3;
	                                        screenRect = getScreenRect(rs.pageNum, xyRect);
	                                    }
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
	    flingManager.stop();
		if (hitRect != null) {
			// Only the first rect of the hit is brought into view.
			XYRect pageRect = hitRect.rects.elementAt(0);
			Rect screenRect = getScreenRect(rs.pageNum, pageRect);
			// scroll if we need to for the hit to be visible
			XYPoint oldScroll = new XYPoint(rs.scroll);
			boolean scrolled;
 			// Moves the hit's top-left corner to the screen origin instead of centring it.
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
				int scrollY = (clientHeight/2-screenRect.centerY());
				if (inFlingToPageMode()) {
					// don't scroll further than the visible page area
					XYRect devRect = rs.rc.getDevRect(rs.pageNum);
					if (isHorizontalLayout()) {
						if (devRect.width <= clientWidth)
							scrollX = 0; // page fits horizontally
						else {
							// Clamps the shift so the page's left edge never moves past the
							// screen's left edge and its right edge never moves in from the right.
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
	    return pdfLib.getBackgroundColor();
	}

	public Drawable getBackgroundDrawable() {
		return pdfLib.getBackgroundDrawable();
	}

	int getClientHeight() {
		int height = getHeight();
		// The scrollbar reduces the client area only when it is drawn outside the content and that
		// axis actually scrolls.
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
	    // Uses the same 1/24 scale as annotation strokes, so 240 becomes 10.
	    return pdfLib.getPenWidth()*300/7200;
	}

	public int getNumPages() {
		return rs.getNumPages();
	}

	public int getOrientationZoomLevel() {
		int zoomLevel = isOrientationLandscape() ? pdfLib.getLandscapeZoomLevel() : pdfLib.getPortraitZoomLevel();
		switch (zoomLevel) {
			case 1: return rs.rc.calcFitPageZoomLevel();
			case 2: return rs.rc.calcFitWidthZoomLevel();
			case 3: return rs.rc.calcFitHeightZoomLevel();
			case 4: return rs.rc.calcFitPortraitZoomLevel();
			// Values 1 to 4 select a fit mode. Any other value is an explicit level that never
			// goes below fit-page; a stored 50 with a fit-page level of 80 gives 80.
			default: return Math.max(zoomLevel, rs.rc.calcFitPageZoomLevel());
		}
	}

	public String getPageMsg() {
		int resId = -1;
		// Blank page is checked before load error, then missing read mode. The result is null when
		// nothing applies or no document is loaded.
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
		float pts[] = new float[] {devX, devY};
		Matrix matrix = getMatrix(pageNum);
		Matrix matrixInv = new Matrix();
		// If the matrix cannot be inverted, matrixInv stays the identity and the device point is
		// returned unchanged.
		matrix.invert(matrixInv);
		matrixInv.mapPoints(pts);
		return new Point(
				Math.round(pts[0]),
				Math.round(pts[1]));
	}

}
