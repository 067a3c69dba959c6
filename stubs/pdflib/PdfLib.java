// Stand-in for the PDF rendering library that PDFLibWrapper loads by class name from an asset jar.
// It has the six methods the wrapper reflects and hands the work on to Apache PDFBox, which draws
// through java.awt, so it runs on a desktop JVM (as under Robolectric) but not on a device.
// Pages are numbered from 1, as the app's native body builders pass them.
package pdflib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PdfLib {
  private PDDocument document;

  /** Opens the PDF file at a file URI (or a plain path); a null password stands for none. */
  public void openDocument(Uri uri, String password) throws IOException {
    closeDocument();
    document = Loader.loadPDF(new File(uri.getPath()), nonNull(password));
  }

  /** Opens the PDF that fills length bytes of file from offset on. */
  public void openDocument(RandomAccessFile file, String password, int offset, int length)
      throws IOException {
    closeDocument();
    byte[] bytes = new byte[length];
    file.seek(offset);
    file.readFully(bytes);
    document = Loader.loadPDF(bytes, nonNull(password));
  }

  /** Closing with no document open does nothing. */
  public void closeDocument() throws IOException {
    if (document != null) {
      document.close();
      document = null;
    }
  }

  /** The page's width in points as it is shown, that is after its rotation. */
  public int getPageWidth(int pageIndex) {
    PDPage page = document.getPage(pageIndex - 1);
    PDRectangle box = page.getCropBox();
    return Math.round(isTurned(page) ? box.getHeight() : box.getWidth());
  }

  /** The page's height in points as it is shown, that is after its rotation. */
  public int getPageHeight(int pageIndex) {
    PDPage page = document.getPage(pageIndex - 1);
    PDRectangle box = page.getCropBox();
    return Math.round(isTurned(page) ? box.getWidth() : box.getHeight());
  }

  /**
   * Draws the part src of the page (in the points of getPageWidth/getPageHeight) into the part dst
   * of bitmap, stretched to fill it. The page is drawn on white paper; the bitmap outside dst is
   * left as it is.
   */
  public void draw(int pageIndex, Rect src, Rect dst, Bitmap bitmap) throws IOException {
    int width = dst.width();
    int height = dst.height();
    if (width <= 0 || height <= 0) {
      return;
    }
    float scaleX = (float) width / src.width();
    float scaleY = (float) height / src.height();
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    try {
      // The renderer clears the page with the background color before drawing it.
      graphics.setBackground(java.awt.Color.WHITE);
      graphics.translate(-src.left * scaleX, -src.top * scaleY);
      new PDFRenderer(document).renderPageToGraphics(pageIndex - 1, graphics, scaleX, scaleY);
    } finally {
      graphics.dispose();
    }
    // Both sides use packed ARGB ints, so the pixels copy across as they are.
    int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
    bitmap.setPixels(pixels, 0, width, dst.left, dst.top, width, height);
  }

  private static boolean isTurned(PDPage page) {
    return (page.getRotation() / 90) % 2 != 0;
  }

  private static String nonNull(String password) {
    return password == null ? "" : password;
  }
}
