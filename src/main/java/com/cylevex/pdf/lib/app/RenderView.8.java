package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This file is an excerpt of the RenderView class. This part handles scrolling, page and
// location navigation, text selection, find results, starting TTS, surface callbacks,
// layout updates and progress display. It uses these members declared in other parts:
//   private void finishSelection()
//   private int getZoomLevel()
//   private boolean inFlingToPageMode()
//   private boolean inFlingToReadMode()
//   private boolean isHorizontalLayout()
//   private boolean isOverlayingScrollBars()
//   private boolean isPenModeTextActive()
//   private boolean isTrackBallSlop(int i, int i1, int i2)
//   private boolean isVerticalLayout()
//   private void showRangePopup(boolean z)
//   private void updatePageToast(int i)
//   private void validateScroll(XYPoint point, boolean z)
//   public void calcView(boolean readMode, int readingLevel, XYPoint point, int i)
//   void cancelSelectedObject(boolean z)
//   public void cancelSelection(boolean z)
//   void checkReshowSelectionPopup()
//   public void ensureVisible(PageRect rect, boolean z)
//   int getClientHeight()
//   int getClientWidth()
//   public int getNumPages()
//   public Point getPagePoint(int i, float f, float f1)
//   Point getPagePoint(int i, MotionEvent event)
//   Point getScreenPoint(int i, float f, float f1)
//   public Rect getScreenRect(int i, XYRect rect)
//   public void gotoLocation(int i, int i1, Object o, int i2, boolean z)
//   public void gotoPage(int pageNum, XYPoint point, boolean z, boolean z1, boolean z2)
//   public void hidePopupBar()
//   public void invalidate()
//   public void onInit(int i)
public class RenderView extends SurfaceView
		implements
		TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener,
		SurfaceHolder.Callback,
		CpdfRender.UIThreadRunner {

	private ObjRange findRange;
	private long ignoreTrackballUntilTime;
	public PDFLib pdfLib;
	public PDFLib.Callback pdfLibCallback;
	private RenderState rs;
	private boolean scrollingToPage;
	private ObjRange selectionRange;
	private boolean surfaceValid;
	private TextToSpeech tts;
	private FlingManager flingManager = new FlingManager(this);
	private boolean allowPageSync = true;
	private int findColor = 49152;
	private int activeLink = -1;
	private int selectionMode = 0;
	private Point selectionPt0 = new Point();
	private Point selectionPt1 = new Point();
	private Context ctx;
	private ObjectSelector selector;

	/**
	 * scrolls by the passed in amount. in fling-to-read or fling-to-page mode an
	 * overscroll may turn the page instead.
	 */
	public void scrollDelta(int dX, int dY, int deviceId) {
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

		if (!clicked && deviceId != 5 && inFlingToReadMode()) {
			boolean turnNext = false, turnPrev = false;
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
			// The first scrollScreenful calls were only previews that check whether a screenful or
			// page move is possible. The move itself happens here. The event is swallowed even
			// when it is trackball slop, so a small nudge does not scroll either.
			if (turnNext || turnPrev) {
				if (isTrackBallSlop(deviceId, dX, dY) == false) {
					flingManager.stop();
					scrollScreenful(turnNext, false);
					// Trackball events (device 6) are ignored for 500 ms after a turn so one roll
					// does not turn several pages.
					ignoreTrackballUntilTime = System.currentTimeMillis() + 500L;
				}
				return;
			}
		}
		// keep a copy to compare against after validation
		XYPoint oldScroll = new XYPoint(rs.scroll);
		rs.scroll.x += dX;
		rs.scroll.y += dY;
		// Devices 1 to 3 and 5 pass true; this is the only place the flag differs by device.
		validateScroll(oldScroll, clicked || (deviceId == 5));

		if (inFlingToPageMode() && (deviceId == 4 || deviceId == 6)) {
			int pageOffset = -1;
			// check if we need to move to another page...
			if (oldScroll.x == rs.scroll.x && Math.abs(dX) > Math.abs(dY)) {
				if (dX > 0 && rs.pageNum < getNumPages())
					pageOffset = rs.pageNum + 1;
				else if (dX < 0 && rs.pageNum > 1)
					pageOffset = rs.pageNum - 1;
			}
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

		if (oldScroll.x != rs.scroll.x || oldScroll.y != rs.scroll.y) {
			postInvalidate();
			// show horizontal and/or vertical scroll bars.
			if (isOverlayingScrollBars())
				awakenScrollBars();
			// Compare the most visible page before and after so the page toast shows only when it
			// changes.
			int oldpn = rs.rc.getMostVisiblePage(oldScroll);
			int pn = rs.rc.getMostVisiblePage(rs.scroll);
			if (pn != oldpn)
				updatePageToast(pn);
		}

		if (deviceId == 3 || deviceId == 4 || deviceId == 6) {
			checkReshowSelectionPopup();
			if (inFlingToReadMode() == false) {
				syncVisiblePage();
			}
		}
	}

	/**
	 * With preview true, this only reports whether a move is possible and changes nothing. The
	 * fling delta is old scroll minus new scroll, the amount to be subtracted from the scroll.
	 */
	public boolean scrollScreenful(boolean next, boolean preview) {
		boolean movePage = false;
		XYPoint scroll = next ? rs.rc.getNextReflowPos(rs.scroll) : rs.rc.getPrevReflowPos(rs.scroll);
		if (scroll != null) {
			if (!preview)
				flingManager.start(rs.scroll.x - scroll.x, rs.scroll.y - scroll.y, 500);
			movePage = true;
		} else if (next && rs.pageNum < getNumPages()) {
			if (!preview)
				gotoLocation(rs.pageNum + 1, 8, null, 0, false);
			movePage = true;
		} else if (!next && rs.pageNum > 1) {
			if (!preview)
				gotoLocation(rs.pageNum - 1, 5, null, 0, false);
			movePage = true;
		}
		if (!preview && movePage)
			activeLink = -1;
		return movePage;
	}

	/**
	 * A location type of 0 means nothing is pending. Any other type is applied once and then reset
	 * below.
	 */
	public void scrollToLocation() {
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
					scrollDelta(sp.x, sp.y, 0);
				}
			} else if (type == 9) {
				XYPoint pt = rs.location.getPoint();
				XYPoint p = rs.pdfRender.cvtScaledUserToDev(pt.x, pt.y, rs.pageNum);
				if (rs.readMode) {
					XYPoint rp = rs.pdfRender.getScrollOffset(p, rs.pageNum, rs.readMode);
					if (isVerticalLayout()) {
						rs.scroll.y = pr.y + rp.y;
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
					if (pr2 != null && pr2.rects != null) {
						XYRect r0 = pr2.rects.firstElement();
						Rect sr = getScreenRect(rs.pageNum, r0);
						if (isVerticalLayout())
							rs.scroll.y = pr.y + sr.top;
						else
							rs.scroll.x = pr.x + sr.left;
					}
				} else {
					// Leave a 10-unit scaled margin so the target rectangle is not flush with the
					// screen edge.
					int border = Utils.calcScaledPixelSize(ctx, 10);
					Point sp = getScreenPoint(rs.pageNum, r.x, r.y);
					scrollDelta(sp.x - border, sp.y - border, 0);
				}
			} else if (type == 2) {
				// the location string is "<match index>:<search text>"
				String query = rs.location.getString();
				int index = query.indexOf(':');
				int num = Integer.parseInt(query.substring(0, index));
				String s = query.substring(index + 1);
				String text = rs.pdfRender.getPageText(rs.pageNum);
				if (text != null) {
					int i = 0;
					// LITERAL makes regex characters in the search text match as themselves.
					Pattern pat = Pattern.compile(s, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
					Matcher mat = pat.matcher(text);
					while (true) {
						boolean found = mat.find();
						if (!found)
							break;
						if (i == num) {
							// ObjRange is built with an inclusive end. For example, a match at 10
							// with end() 15 gives 10 to 14. If there are fewer matches than the
							// index, nothing is selected.
							findRange = new ObjRange(mat.start(), mat.end() - 1);
							ensureVisible(rs.pdfRender.getPageRectFromObjRange(findRange, false,
									rs.readMode, rs.pageNum), true);
							break;
						}
						i++;
					}
				}
			}
			allowPageSync = true;
			rs.location.reset();
			validateScroll(null, false);
		}
	}

	/**
	 * Deltas are amounts to subtract from the current scroll, either by flinging or directly.
	 * Returns false when the view is already in place.
	 */
	boolean scrollToPage(int newpnum, boolean fling) {
		int xdelta = 0;
		int ydelta = 0;
		boolean scrolled = false;

		// get scroll coords of new page...
		XYRect newPageRect = rs.rc.getDevRect(newpnum);

		if (inFlingToPageMode()) {

			int clientWidth = getClientWidth();
			int clientHeight = getClientHeight();
			if (isHorizontalLayout()) {

				// The 5-pixel offset keeps a small gap before the page border.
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
					ydelta = rs.scroll.y;
				} else {
					xdelta = edgeDelta;
					ydelta = 0;
				}
			} else {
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
			xdelta = rs.scroll.x - newPageRect.x;
			xdelta += rs.rc.getPagePadX();

			ydelta = rs.scroll.y - newPageRect.y;
			ydelta += rs.rc.getPagePadY();
		}

		if (xdelta != 0 || ydelta != 0) {
			if (fling) {
				// Page events are raised only for a move to an adjacent page: 5 for the previous
				// one, 6 for the next.
				if (pdfLibCallback != null) {
					int prev = rs.rc.getMostVisiblePage(rs.scroll);
					if (newpnum == prev - 1)
						pdfLibCallback.onPageEvent(5, newpnum);
					else if (newpnum == prev + 1)
						pdfLibCallback.onPageEvent(6, newpnum);
				}
				flingManager.start(xdelta, ydelta, 500);
				scrollingToPage = true;
			} else {
				rs.scroll.x -= xdelta;
				rs.scroll.y -= ydelta;
				invalidate();
			}
			scrolled = true;
		}
		return scrolled;
	}

	public void selectAll() {
		Point pt0 = new Point(0, 0);
		// The corners from (0,0) to the largest int cover the whole page whatever its size.
		Point pt1 = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		selectionRange = rs.pdfRender.getObjRangeFromPoints(pt0, pt1, true, rs.readMode,
				isPenModeTextActive(), false, rs.pageNum);
		if (selectionRange != null)
			finishSelection();
		else
			Utils.showAlertDlg(ctx, ResourceHelper.getStringId("pdflib_misc_no_selection"), false);
	}

	/**
	 * Modes other than 0 and 2 keep the old selector, which has already been cancelled.
	 */
	public void setDrawMode(int mode) {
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
			// On leaving read mode, zoom is raised to at least the fit-page level.
			rs.zoomLevel = Math.max(getZoomLevel(), rs.rc.calcFitPageZoomLevel());
		}
		int zoomVal = readMode ? rs.readingLevel : rs.zoomLevel;
		calcView(readMode, zoomVal, null, 0);
		invalidate();
	}

	void showSelectionPopup() {
		if (selectionRange != null && pdfLib.getTextSelectPopupBarButtons() != null)
			showRangePopup(false);
	}

	public void startSelection(int modifier) {
		Point p;
		cancelSelection(true);
		selectionMode = modifier;
		// Modifier 6 starts the selection with both ends at the page point under the screen
		// centre.
		if (modifier == 6) {
			p = getPagePoint(
					rs.pageNum, getClientWidth() / 2, getClientHeight() / 2);
			selectionPt0.x = selectionPt1.x = p.x;
			selectionPt0.y = selectionPt1.y = p.y;
		}
		activeLink = -1;
		invalidate();
	}

	/**
	 * The first call creates the engine, which calls onInit once it is ready. Later calls run
	 * onInit directly.
	 */
	public void startTTS() {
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
		int layout = 65538;
		if (pdfLib.isAutoOrientationPageFittingEnabled())
			layout = 327682;
		// Nothing is redone unless the layout actually changes.
		if (rs != null && rs.rc != null && layout != rs.rc.getLayout()) {
			// The most visible page is read before setLayout, while it still reflects the old
			// layout.
			int pageNum = rs.rc.getMostVisiblePage(null);
			rs.layout = layout;
			rs.rc.setLayout(layout);
			if (rs.readMode) {
				XYPoint delta = new XYPoint(-rs.rc.getPagePadX(), -rs.rc.getPagePadY());
				calcView(true, rs.readingLevel, delta, 2);
			} else {
				// If the current page was not the most visible one, it is centred so the layout
				// change keeps it in view.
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

	/**
	 * -1 or 100 hides the bars, 0 shows the indeterminate one, and values above 0 update the
	 * horizontal bar.
	 */
	public void updateProgress(int progress) {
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
						// The 0 to 100 progress is scaled to the 0 to 10000 range, so 45 becomes
						// 4500.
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
						// In this branch 100 is not hidden explicitly. Window progress at 10000
						// fills and then fades out by itself.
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
		invalidate();
	}

	/**
	 * Blocks the calling thread until the runnable has run on the UI thread. It must not be called
	 * from the UI thread itself, because the posted runnable could then never run.
	 */
	@Override
	public void waitOnUI(final Runnable runnable) {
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
					// Loop on the flag rather than a single wait. A notify that arrives before
					// this thread starts waiting is still seen, and a spurious wakeup does not end
					// the wait early.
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

}
