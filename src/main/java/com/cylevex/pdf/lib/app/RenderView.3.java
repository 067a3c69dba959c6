package com.cylevex.pdf.lib.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cylevex.pdf.lib.blocker.BlockObj;
import com.cylevex.pdf.lib.blocker.ImageColl;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.ColorMode;
import com.cylevex.pdf.lib.render.ImageObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class RenderView extends SurfaceView
	implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, SurfaceHolder.Callback, CpdfRender.UIThreadRunner {

	private Context ctx;
	private RenderState rs;
	private ToolBar toolBar;
	private FindBar findBar;
	private boolean linksEnabled;
	private boolean historyEnabled;
	private LinkRects linkRects = new LinkRects();
	private BlockObj selectionBlockObj;		// selection in image mode
	private ObjRange selectionRange;		// selection in text mode
	private int selectionMode = 0;
	public PDFLib.Callback pdfLibCallback;
	public int pdfLibPageNumEventLoaded;

	private void finishSelection()
	{
		if ( selectionBlockObj != null ) {
			if ( pdfLibCallback != null ) {
				// make callback
				selectionMode = 1;
				Vector<Rect>imageRects = new Vector<Rect>();		// imageRects -- location of the selected image
				// Page units are 1/7200 inch, so user pixels are scaled by 7200/userDPI. At 72
				// DPI, x=100 becomes 10000. Multiplying before dividing keeps precision, but an
				// int overflows once a coordinate passes about 298000.
				int left = selectionBlockObj.xBegin*7200/rs.rc.hUserDPI;
				int top = selectionBlockObj.yBegin*7200/rs.rc.vUserDPI;
				int right = selectionBlockObj.xEnd*7200/rs.rc.hUserDPI;
				int bottom = selectionBlockObj.yEnd*7200/rs.rc.vUserDPI;
				imageRects.add(new Rect(left,top,right,bottom));
				Bitmap imgBitmap = null;
				// Only the first object, and its first image, supply the bitmap. imgBitmap stays
				// null when there is no encoded image.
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
					// In pen mode the range is cleared after the callback, so no selection stays
					// active. Otherwise the mode becomes 2, text selected.
					if ( isPenModeTextActive() ) {
						pdfLibCallback.onPenCompleted(rs.pageNum, textRects, pr.str);
						selectionRange = null;
					} else {
						pdfLibCallback.onTextSelected(rs.pageNum, textRects, pr.str);
						selectionMode = 2;
					}
				}
			}
			// Without resizable selections, or in mode 7, the text is copied and the selection
			// dropped at once.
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
	
	private PageRect getAnnotationPageRect(PDFLib.Annotation annotation) {
		//convert annotation rects to page coords, based on page and zoom level
		Vector<Rect>androidRects = annotation.getPageRects();
		int n = androidRects.size();
		Vector<XYRect> vRects = new Vector<XYRect>(n);
		Enumeration<Rect>enumVars = androidRects.elements();
		while ( enumVars.hasMoreElements() ) {
			Rect r = enumVars.nextElement();
			// This is the inverse of the 1/7200 inch conversion in finishSelection. At 72 DPI,
			// 10000 becomes 100. Integer division truncates, so the round trip can lose up to one
			// pixel.
			int x = r.left*rs.rc.hUserDPI/7200;
			int y = r.top*rs.rc.vUserDPI/7200;
			int width = r.width()*rs.rc.hUserDPI/7200;
			int height = r.height()*rs.rc.vUserDPI/7200;
			XYRect xyRect = new XYRect(x,y,width,height);
			vRects.add( xyRect );
		}
		// Returns null for unknown types, and for type 3 in read mode. Callers must check for
		// null.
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

	private Vector<PDFLib.Annotation> getAnnotationsFromPoint(int x, int y) {
		//return a set of the annots as there could be more than one
		Vector<PDFLib.Annotation> annots = new Vector<PDFLib.Annotation>();
		if ( pdfLibCallback != null ) {		// else no callback to handle annotations
			// Annotations are hit-tested only once the page is blocked.
			if ( rs.pageBlocked ) {
				Vector<PDFLib.Annotation> annotations = pdfLibCallback.getAnnotations(rs.pageNum);
				if ( annotations != null ) {
					Enumeration<PDFLib.Annotation> enumA = annotations.elements();
					while ( enumA.hasMoreElements() ) {
						PDFLib.Annotation annotation = enumA.nextElement();
					    // Annotations whose colour has a zero alpha byte are skipped. An
					    // annotation whose several rects all contain the point is added once per
					    // matching rect.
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

	private int getFitZoomLevel(XYRect xyRect) {
		int fitZoomLevel = rs.rc.calcFitZoomLevel(xyRect.width, xyRect.height);
		// The fit level is capped at the last entry of zoomLevels.
		return Math.min(fitZoomLevel, rs.zoomLevels[rs.zoomLevels.length-1]);
	}

	private int getLinkFromEvent(MotionEvent ev) {
		if (rs.rc != null) {
			float x = ev.getX();
			float y = ev.getY();
			Matrix m = getMatrix(rs.pageNum);
			RectF rect = new RectF();
			// Returns the first visible link, in index order, whose mapped rect contains the touch
			// point. Returns -1 when there is none or no layout yet.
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
	 * Order matters: scale user DPI to device DPI, rotate about the origin, then translate.
	 * Rotating by 90, 180 or 270 degrees moves content into negative x and/or y, so the devRect
	 * width and/or height is added back. Read mode applies the scroll offset only.
	 */
	private Matrix getMatrix(int pageNum) {
		XYRect devRect = rs.rc.getDevRect(pageNum);
		Matrix m = new Matrix();
		if (rs.readMode) {
			m.postTranslate(devRect.x - rs.scroll.x, devRect.y - rs.scroll.y);
		} else {
			m.postScale(rs.rc.hDevDPI / (float) rs.rc.hUserDPI, rs.rc.vDevDPI / (float) rs.rc.vUserDPI);
			m.postRotate(rs.rotation);
			if (rs.rotation == 0) {
				m.postTranslate(devRect.x - rs.scroll.x, devRect.y - rs.scroll.y);
			} else if (rs.rotation == 90) {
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
	 * Steps to the next value strictly above or below the current level. Index 0 is never returned
	 * going up, and the last entry is never returned going down. Outside read mode, index 0 comes
	 * back as code 0 (fit page) rather than its percent. Returns -1 at either end.
	 */
	private int getNewViewLevel(int newViewLevel, boolean zoomUp) {
		int[] zoomLevels;
		int narrayLevel;
		if (rs.readMode) {
			zoomLevels = rs.readingLevels;
			narrayLevel = newViewLevel == -1 ? rs.readingLevel : newViewLevel;
		} else {
			zoomLevels = getSortedZoomPercents();
			narrayLevel = newViewLevel == -1 ? rs.zoomLevel : newViewLevel;
		}
		if (zoomUp) {
			int index = 1;
			while (index < zoomLevels.length) {
				if (zoomLevels[index] > narrayLevel)
					return zoomLevels[index];
				++index;
			}
		} else {
			int index = zoomLevels.length-2;
			while (index >= 0) {
				if (zoomLevels[index] < narrayLevel)
					return (rs.readMode || index != 0) ? zoomLevels[index] : 0;
				--index;
			}
		}
		return -1;
	}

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
	 * The result comes from two groups. Candidates that overlap the current link across the
	 * direction of travel win over all others, nearest first. If nothing overlaps, the best
	 * off-axis candidate is used. The method returns -1 when nothing lies in direction dir.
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
					// With no current link, the start edge is 0 for dir 3 and 4 and
					// Integer.MAX_VALUE otherwise. This makes every link count as lying ahead.
					if (dir == 3 || dir == 4) {
						left = right = top = bottom = 0;
					} else {
						left = right = top = bottom = Integer.MAX_VALUE;
					}
				}
				int minDiff1 = Integer.MAX_VALUE;
				int minDiff2 = Integer.MAX_VALUE;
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
								if (rect.y < bottom && top < rect.y + rect.height) {
									if (diff < minDiff1) {
										overlapIndex = index;
										minDiff1 = diff;
									}
								} else {
									int diff1 = Math.abs(rect.y - top);
									// An off-row link is accepted only if its vertical offset is
									// under half the horizontal gap and under 450. Its score
									// weights that offset double: a gap of 1000 with an offset of
									// 100 scores 1200.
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
					for (int i = 0; i < size; i++) {
						Vector<XYRect> rects = getVisibleRects(linkRects.getRect(i));
						int linkSize = rects.size();
						if (linkSize > 0) {
							XYRect rect = null;
							int diff = Integer.MIN_VALUE;
							int rectBottom = Integer.MIN_VALUE;
							// The first visible rect lying ahead (diff > 0) decides this link. Any
							// later rects are ignored.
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
								if (rs.readMode) {
									if (dir == 4) {
										if (bottom > rect.y && left >= rect.x)
											continue;
									} else if (top < rectBottom && left <= rect.x)
										continue;
								}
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
				if (overlapIndex != -1) {
					result = overlapIndex;
				}
			}
		}
		return result;
	}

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
	 * One twenty-fourth of an inch: at 240 DPI the radius is 10 px.
	 */
	private int getSelectionHandleRadius() {
		return getScreenDPI() / 24;
	}

	/**
	 * The fit-page level always comes first. Fit width is added only when it is more than 200
	 * above fit page. Fixed levels (skipping zoomLevels[0]) are added only when more than 200
	 * above fit width. Example: fit page 800, fit width 1100 gives [800, 1100, levels > 1300].
	 */
	private int[] getSortedZoomPercents() {
		Vector<Integer> values = new Vector<Integer>();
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
			int widthDelta = getWidth();
			int heightDelta = getHeight();
			Point pt1, pt2;
			// When after is true, the window moves one screen further along the layout: down by
			// one height if vertical, right by one width otherwise. Outside read mode the whole
			// page text is used.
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
			ObjRange objRange = rs.pdfRender.getObjRangeFromPoints(pt1, pt2, true, rs.readMode, isPenModeTextActive(), false, rs.pageNum);
			if (objRange != null) {
				PageRect pr = rs.pdfRender.getPageRectFromObjRange(objRange, true, rs.readMode, rs.pageNum);
				text = pr.str;
			}
		} else {
			text = rs.pdfRender.getPageText(rs.pageNum);
		}
		// Never returns null; missing text becomes "".
		if (text == null || text.length() <= 0)
			text = "";
		return text;
	}

	private ToolBar getToolBar() {
		return toolBar;
	}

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
				// Rects showing 2 px or less on screen are not treated as visible.
				if (visibleRect.intersect(rect) && visibleRect.width() > 2 && visibleRect.height() > 2) {
					resultRects.addElement(xyRect);
				}
			}
		}
		return resultRects;
	}

	/**
	 * Codes 0 to 3 stand for fit page, fit width, fit height and fit portrait. They are resolved
	 * to a real level. Any other value is already a level.
	 */
	private int getZoomLevel() {
		int zl;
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
		// Type 3 jumps to an internal destination only when the target is valid. Type 4 opens a
		// URI. Other types do nothing.
		if (pageRect.type == 3) {
			LinkTarget linkTarget = new LinkTarget(pageRect.link, rs.pdfRender);
			if (linkTarget.isValid()) {
				Point scrollPoint = linkTarget.getScrollPoint();
				gotoLocation(linkTarget.getPageNum(), 9, scrollPoint, 0, true);
			}
		} else if (pageRect.type == 4) {
			gotoURI(pageRect.str);
		}
	}

	/**
	 * These checks are null-safe, so they can run before the document and layout exist.
	 */
	private boolean inFlingToPageMode() {
		return rs != null && !rs.readMode && rs.rc != null && rs.rc.isSinglePageLayout();
	}

	private boolean inFlingToReadMode() {
		return rs != null && rs.readMode && rs.rc != null && rs.rc.isSinglePageLayout();
	}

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
		// The memory class is capped at 48 MB. The document cache takes a third and the bitmap
		// cache a sixth: at 48 that is 16,000,000 and 8,000,000 bytes. Anything from 24 MB up
		// counts as a large heap.
		if (memClassMb > 48) {
			memClassMb = 48;
		}
		boolean isLargeHeap = memClassMb >= 24;
		int docCacheBytes = 1000000 * memClassMb / 3;
		int bitmapCacheBytes = 1000000 * memClassMb / 6;
		ColorMode colorMode = new ColorMode();
		rs.pdfRender = new CpdfRender(docCacheBytes, debugFlags, 500000, bitmapCacheBytes, isLargeHeap, colorMode);
		rs.pdfRender.setUIThreadRunner(this);
		this.linksEnabled = true;
		this.linksEnabled = false;
		rs.pdfRender.enableLinks(this.linksEnabled);
		// History navigation is tied to the links setting.
		historyEnabled = this.linksEnabled;
	}

	/**
	 * True for the fit-height code, or for a numeric level that happens to equal the fit-height
	 * level. Never true in read mode. The two methods below follow the same rule.
	 */
	private boolean isFitHeightZoomLevel() {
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


}
