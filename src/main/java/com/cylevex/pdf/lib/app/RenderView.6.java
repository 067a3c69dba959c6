package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.pdf.BadCatalogException;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.DamagedException;
import com.cylevex.pdf.lib.pdf.EncryptedException;
import com.cylevex.pdf.lib.pdf.OpenFileException;
import com.cylevex.pdf.lib.pdf.PDFError;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Vector;

public class RenderView
		extends SurfaceView
		implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener,
		android.view.SurfaceHolder.Callback,
		CpdfRender.UIThreadRunner {

	private SurfaceHolder         holder;
	private Context               ctx;
	private Resources             res;

	private FindManager           findManager;
	private ObjRange              findRange;
	private ObjectSelector        selector;
	private PopupBar              popupBar;
	private RenderState           rs;

	private boolean               allowPageSync          = true;
	private boolean               doubleTapZooming;
	private boolean               pageTurnActive;
	private boolean               activeLinkPressed;
	public  PDFLib                pdfLib;
	public  PDFLib.Callback       pdfLibCallback;
	public  int                   pdfLibPageNumEventLoaded;
	private boolean               surfaceValid;
	private Thread                loadDocThread;
	private int                   activeLink             = -1;
	private LinkRects             linkRects              = new LinkRects();
	private int                   selectionMode          = 0;
	private int                   ttsState               = 0;
	private Toast                 ttsToast;
	private boolean               ttsTracking;

	private int                   ttsOrientation;
	private boolean               ttsOrientationLocked;

	Point getPagePoint(int pageNum, MotionEvent event) {
		return getPagePoint(pageNum, event.getX(), event.getY());
	}

	/**
	 * Inverse of getScreenRect: maps a screen rectangle back into page space. A matrix that cannot
	 * be inverted leaves the identity in place.
	 */
	public Rect getPageRect(int pageNum, XYRect dev) {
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

		// density is relative to a 160 dpi baseline. Example: density 1.5 gives 240.
		return Math.round(metrics.density * 160);
	}

	Point getScreenPoint(int pageNum, float pagePointX, float pagePointY) {
		float[] pagePoint = new float[] { pagePointX, pagePointY };
		Matrix dev2view = getMatrix(pageNum);
		dev2view.mapPoints(pagePoint);
		return new Point(Math.round(pagePoint[0]), Math.round(pagePoint[1]));
	}

	public Rect getScreenRect(int pageNum, XYRect dev) {
		Matrix dev2view = getMatrix(pageNum);
		RectF devRect = dev.getRectF();
		dev2view.mapRect(devRect);
		Rect screenRect = new Rect();
		devRect.round(screenRect);
		return screenRect;
	}

	public int getScrollbarWH() {
		// Overlaying scrollbars take no layout space.
		return isOverlayingScrollBars() == false ? getVerticalScrollbarWidth() : 0;
	}

	int getVisibleBottom() {
		Rect r = new Rect();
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
		if(saveHistory)
			saveHistory();

		rs.location.set(type, src, dir);

		gotoPage(pageNum, null, false, false, true);

		// Cleared only after gotoPage has already synced sibling views.
		allowPageSync = false;
	}

	public void gotoPage(int pageNum,
							final XYPoint scroll,
							final boolean scrollRight,
							boolean keepFindDialogOpen,
							boolean sync) {
		int curZoomLevel = 0;
		boolean switchLandscapeMode = false;

		curZoomLevel = getZoomLevel();

		// Selection, find, link and page-progress state is reset only when the page actually
		// changes. Same-page calls keep them.
		if(rs.pageNum != pageNum) {
			findRange = null;
			cancelSelection(false);
			cancelSelectedObject(false);
			if(keepFindDialogOpen == false && findManager.inFindMode())
				findManager.pause();

			activeLink               = -1;
			activeLinkPressed        = false;
			linkRects.setRects(null);

			// In fling-to-page mode, leaving a page other than 0 either resets zoom to 0
			// (fit-pages layout) or marks a switch. The switch applies when the old page was at
			// its fit-page zoom and the new page's fit-page zoom differs. The zoom below is then
			// redone for the new page.
			if(inFlingToPageMode() && rs.pageNum != 0) {
				if(rs.rc.isFitPagesLayout()) {
					rs.zoomLevel = 0;
				} else {
					switchLandscapeMode = (curZoomLevel == rs.rc.calcFitPageZoomLevel(rs.pageNum)) &&
										  (curZoomLevel != rs.rc.calcFitPageZoomLevel(pageNum));
				}
			}

			rs.pageBlocked   = false;
			rs.pageFinished  = false;
			rs.pageOptimized = false;
			rs.pageLinkified = false;
			rs.pageLinkRected= false;
			rs.pageNum       = pageNum;

			updatePageToast(pageNum);

			if(pdfLibCallback != null) {
				pdfLibPageNumEventLoaded = 0;
				pdfLibCallback.onPageEvent(1, pageNum);
				// The page event callback may clear rs or rs.rc. Both are checked again before any
				// further use.
				if(rs == null || rs.rc == null)
					return;
			}
		}

		XYPoint nuScroll = scroll;
		if(scrollRight)
			nuScroll = new XYPoint(-rs.rc.getPagePadX(), -rs.rc.getPagePadY());

		/* Center the page horizontally */
		if(pdfLib.isAutoOrientationPageFittingEnabled() &&
		   isOrientationLandscape() == false           &&
		   isFitHeightZoomLevel() == true) {
			XYRect devRect = rs.rc.getDevRect(pageNum);
			// Overrides any scroll set above. Example: page width 1200 and client width 800 give
			// dx = 200, centring the page.
			int dx = (devRect.width - getClientWidth()) / 2;
			nuScroll = new XYPoint(dx, 0);
		}

		calcView(rs.readMode,
				 rs.readMode ? rs.readingLevel : rs.zoomLevel,
				 nuScroll, 2);
		if(rs.pageBlocked == false)
			updateProgress(0);

		int type = rs.location.getType();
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

		postInvalidate();

		if(inFlingToPageMode() == true) {
			if(switchLandscapeMode ||
			   curZoomLevel < rs.rc.calcFitPageZoomLevel(pageNum)) {
				final int _pageNum = pageNum;
				// Posted so the zoom runs after this call returns, using a final copy of pageNum.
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
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		ctx.startActivity(intent);
	}

	public void hidePopupBar() {
		if(popupBar != null)
			popupBar.dismiss();
	}

	/**
	 * Draws straight onto the surface on the calling thread, and only while the surface is valid.
	 * Drawing holds the holder's lock. Any exception while drawing is swallowed, and the canvas is
	 * still posted in the finally block whenever lockCanvas returned one, so a lock is never left
	 * open.
	 */
	public void invalidate() {
		Canvas canvas = null;

		if(surfaceValid == true) {
			try {
				canvas = holder.lockCanvas();
				if(canvas != null) {
					synchronized(holder) {
						onDraw(canvas);
					}
				}
			} catch (Exception e) {
			} finally {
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

	/**
	 * Returns true whenever ttsState is non-zero. With cancel set, it only shows a toast, which is
	 * created once and reused.
	 */
	public boolean isTTSActive(boolean cancel) {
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

	/**
	 * Loads on a background thread and reports through rs.ph. errId -1 means no error message is
	 * sent. A null path is reported as out of memory. Nothing starts once the document is
	 * cancelled.
	 */
	public void loadDoc(final String pathName, final String password) {
		if(rs.docCancelled)
			return;

		loadDocThread = new Thread() {
			public void run() {
				int errId = -1;

				rs.docError = false;

				try {
					rs.ph.pdfUpdate(2, 0);

					if(pathName != null) {
						errId = -1;
						rs.pdfRender.loadFile(pathName, password, rs.ph);
					} else {
						errId = ResourceHelper.getStringId("pdflib_err_out_of_memory");
					}
				} catch(BadCatalogException e) {
					errId = ResourceHelper.getStringId("pdflib_err_bad_catalog");
				} catch(DamagedException e) {
					errId = ResourceHelper.getStringId("pdflib_err_damaged_file");
				} catch(EncryptedException e) {
					// The non-standard handler flag is cleared after use so it is reported once.
					// When protected documents are supported, update 4 is sent instead of an
					// error.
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
					// A generic failure with no renderer reports nothing.
					if(rs.pdfRender != null)
						errId = ResourceHelper.getStringId("pdflib_err_open_unknown");
					else
						errId = -1;
				} catch(OutOfMemoryError e) {
					errId = ResourceHelper.getStringId("pdflib_err_out_of_memory");
				} finally {
					// The thread reference is cleared before the error is reported.
					loadDocThread = null;
					if(errId != -1)
						rs.ph.pdfUpdate(1, errId);
				}
			}
		};

		loadDocThread.start();
	}

	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();

		// Nothing is drawn until the view has a size.
		if(w <= 0 || h <= 0)
			return;

		// Until a document is loaded, the view is filled black. The first such draw with a pending
		// document either signals update 3 or starts loading. docPending is cleared first, so this
		// happens once.
		if(rs == null || rs.docLoaded == false || rs.rc == null) {
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			Rect rect = new Rect(0, 0, w, h);
			canvas.drawRect(rect, paint);
			if(rs == null)
				return;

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

		// An orientation of 0 means none has been recorded yet, so the first draw does not count
		// as a change.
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
			// Scroll is saved relative to the current page's origin before calcView relays out the
			// pages.
			savedScroll = new XYPoint(rs.scroll.x - devRect.x,
								  rs.scroll.y - devRect.y);

			nuZoomLevel = rs.zoomLevel;

			if(screenSizeChanged) {
				// The fit states are read while the old screen size is still set, so a fitted zoom
				// stays fitted at the new size.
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
				nuZoomLevel = getOrientationZoomLevel();
				if(inFlingToPageMode() == true) {
					int fitPageZoom = rs.rc.calcFitPageZoomLevel(rs.pageNum);
					if(nuZoomLevel < fitPageZoom)
						nuZoomLevel = fitPageZoom;
				}
			} else {
				// Preset zoom levels 0 to 3 are kept. Any other zoom is raised to at least
				// fit-page.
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

			// The scroll is kept while the current page is still the most visible one, and is
			// rescaled only for a reading-mode resize. Otherwise the page is centred.
			if(rs.rc.getMostVisiblePage(null) == rs.pageNum && fitHeight == false) {
				if(rs.readMode && screenSizeChanged) {
					XYRect pageDevRect = rs.rc.getDevRect(rs.pageNum);
					if(isHorizontalLayout()) {
						// Scales proportionally in long to avoid int overflow. Example: offset 250
						// on a 1000-wide page becomes 400 on a 1600-wide page.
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

			validateScroll(null, false);
		}

		cacheable = rs.readMode         ||
					rs.pageFinished     ||
					rs.pdfRender.isPageCached(rs.pageNum) ||
					rs.pdfRender.getUseBitmapForProgress() == false;

		if(doubleTapZooming) {
			/* Never cacheable while double tap zooming */
			cacheable = false;
		}

		// During a page turn, cacheability depends only on reading mode, overriding the double-tap
		// rule.
		if(pageTurnActive)
			cacheable = rs.readMode;
		// Overlays are drawn after the pages in this order, so later ones paint on top. The page
		// turn is drawn last.
		rs.rc.drawPages(canvas, rs.scroll, getPageMsg(), cacheable);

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
		if(pdfLibCallback != null) {
			Vector<XYPoint> v = (Vector<XYPoint>) tool.getDrawingPaths().elementAt(0);
			int[] points = new int[v.size() * 2];
			int d = 0;

			for(XYPoint p : v) {
				// Scales by 7200/300 = 24. Example: x = 10 becomes 240. Only the first drawing
				// path is sent, and the tool is then cancelled.
				points[d++] = (int)(p.x * 7200 / 300);
				points[d++] = (int)(p.y * 7200 / 300);
			}

			pdfLibCallback.onPenCompleted(rs.pageNum, points, null);

			tool.cancel(false);
		}
	}

	public void onInit(int status) {
		if(status == TextToSpeech.SUCCESS) {
			speakText(getTextToSpeak(false));

			Activity activity = (Activity)ctx;

			// The requested orientation is saved before locking to the current one. It is locked
			// only when the current one is portrait or landscape.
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
		// Before a document is loaded, keys fall through to default handling.
		if(rs == null || rs.docLoaded == false)
			return super.onKeyDown(keyCode, event);

		boolean handled = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (selectionMode == 6 || selectionMode == 7) {
				// The cursor step is at least 3 and grows with key repeat. Example: repeat count
				// 10 moves 10.
				moveSelectionCursor(-Math.max(event.getRepeatCount(), 3), 0);
			} else {
				// Arrows first try to move link focus. Failing that, they scroll a tenth of the
				// client size, for example 80 for a width of 800.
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
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (selectionMode == 6 || selectionMode == 7) {
				clickSelectionCursor();
			} else {
				// The press only highlights the link. The link is followed on key up.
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

		if(rs == null)
			return super.onKeyUp(keyCode, event);

		// Stops tracking but leaves the key unhandled, so the system still handles volume.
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

}
