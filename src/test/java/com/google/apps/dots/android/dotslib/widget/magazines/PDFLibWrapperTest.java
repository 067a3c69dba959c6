/*
 * Builds a two-page PDF with PDFBox in the app's cache directory and opens it with PDFLibWrapper
 * over the file's whole length. It then checks each page's width and height, with pages numbered
 * from 1.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import static org.junit.Assert.assertEquals;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class PDFLibWrapperTest {

  /** The renderer is loaded by name through the class loader of the jar in the app's assets. */
  @Test
  public void opensAPdfAndReportsItsPageSizes() throws Exception {
    File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pages.pdf");
    try (PDDocument document = new PDDocument()) {
      document.addPage(new PDPage(new PDRectangle(300, 500)));
      document.addPage(new PDPage(new PDRectangle(400, 200)));
      document.save(pdf);
    }

    PDFLibWrapper pdfLib = new PDFLibWrapper();
    try (RandomAccessFile file = new RandomAccessFile(pdf, "r")) {
      // Offset and length select the PDF's byte range within the file; offset 0 with the file's
      // length covers it all.
      pdfLib.openDocument(file, 0, (int) file.length());
      assertEquals(300, pdfLib.getPageWidth(1));
      assertEquals(500, pdfLib.getPageHeight(1));
      assertEquals(400, pdfLib.getPageWidth(2));
      assertEquals(200, pdfLib.getPageHeight(2));
      // The document is closed before the try block closes the file under it.
      pdfLib.closeDocument();
    }
  }
}
