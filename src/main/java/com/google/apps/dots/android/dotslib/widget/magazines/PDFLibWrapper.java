package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Methods used to access an instance of the PDFLib class. This class provides a method by which we
 * can access a class from a jar that isn't included by default in the build.
 */
public class PDFLibWrapper {

  private static final Logd LOGD = Logd.get(PDFLibWrapper.class);

  /**
   * Description of the methods called on the PDFLib instance.
   */
  private static enum PDFLibMethod {
    /**
     * Each name and parameter list must match a public method on the loaded class exactly. One
     * mismatch leaves the whole method map null.
     */
    OPEN_DOCUMENT2("openDocument", new Class[] {Uri.class, String.class}),
    /**
     * Both entries use the name "openDocument"; the constant name tells the two overloads apart.
     */
    OPEN_DOCUMENT4("openDocument", new Class[] {RandomAccessFile.class, String.class, int.class,
        int.class}), CLOSE_DOCUMENT("closeDocument", new Class[] {}),
    GET_PAGE_WIDTH("getPageWidth", new Class[] {int.class}),
    GET_PAGE_HEIGHT("getPageHeight", new Class[] {int.class}), DRAW("draw",
        new Class[] {int.class, Rect.class, Rect.class, Bitmap.class});

    public final String name;
    public final Class[] contract;

    PDFLibMethod(String methodName, Class[] methodSigature) {
      this.name = methodName;
      this.contract = methodSigature;
    }
  }

  private final Object pdfLib;

  /**
   * The flag is set before loading is tried, so a failed load is never retried and PDFLib or
   * methods stay null.
   */
  private static boolean loaded;
  private static Class PDFLib;
  private static ImmutableMap<PDFLibMethod, Method> methods;

  /**
   * If the class failed to load on the first attempt, loadMethods throws NullPointerException.
   * Later constructions fail the checkState instead.
   */
  public PDFLibWrapper() throws InstantiationException, IllegalAccessException, NullPointerException {
    maybeInitLibrary();
    Preconditions.checkState(PDFLib != null && methods != null,
        "Cannot create an instance of PDFLib because the class failed to load");
    pdfLib = PDFLib.newInstance();
  }

  public void openDocument(Uri uri) throws Exception {
    // The String parameter is always passed as null.
    call(PDFLibMethod.OPEN_DOCUMENT2, uri, null);
  }

  public void openDocument(RandomAccessFile file, int offset, int length) throws Exception {
    call(PDFLibMethod.OPEN_DOCUMENT4, file, null, offset, length);
  }

  public void closeDocument() throws Exception {
    call(PDFLibMethod.CLOSE_DOCUMENT);
  }

  public int getPageWidth(int pageIndex) throws Exception {
    return (Integer) call(PDFLibMethod.GET_PAGE_WIDTH, pageIndex);
  }

  public int getPageHeight(int pageIndex) throws Exception {
    return (Integer) call(PDFLibMethod.GET_PAGE_HEIGHT, pageIndex);
  }

  /**
   * Draws the page (with index pageIndex) to bm. The page is scaled to fit into size, then size is
   * set to be the resultant rectangle. A failure inside the library is reported as an
   * OutOfMemoryError.
   */
  public void draw(int pageIndex, Rect srcRect, Rect size, Bitmap bm)
      throws Exception {
    try {
      // The page is fitted inside size while keeping its aspect ratio. A 600x800 source into
      // 300x300 gives scale 0.375, so size becomes 225x300. Because right and bottom are scaled,
      // this equals the scaled size only when srcRect starts at 0,0.
      float scale = Math.min((float) size.width() / srcRect.width(), (float) size.height()
          / srcRect.height());
      size.right = (int) (srcRect.right * scale);
      size.bottom = (int) (srcRect.bottom * scale);
      call(PDFLibMethod.DRAW, pageIndex, srcRect, size, bm);
    } catch (InvocationTargetException t) {
      // Any failure thrown by the library is treated as running out of memory.
      throw new OutOfMemoryError("Failed call to PDFLib.getBitmap. Assuming OOM.");
    }
  }

  private Object call(PDFLibMethod method, Object... args)
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    // Reflection wraps any exception from the library in an InvocationTargetException.
    return methods.get(method).invoke(pdfLib, args);
  }

  private static void maybeInitLibrary() {
    if (!loaded) {
      loaded = true;
      PDFLib = loadClass(
          DotsDepend.getClassLoaderForJar(DotsDepend.getResources().getString(R.string.pdflibjar)),
          DotsDepend.getResources().getString(R.string.pdflibclass));
      methods = loadMethods(PDFLib);
    }
  }

  private static Class loadClass(ClassLoader cl, String clazz) {
    Preconditions.checkNotNull(cl);
    Preconditions.checkNotNull(clazz);
    try {
      return cl.loadClass(clazz);
    } catch (Exception e) {
      LOGD.e(e, "Failed to load PDF rendering class. PDFs will not render.");
      return null;
    }
  }

  /**
   * Loading is all or nothing: any missing method yields null rather than a partial map.
   */
  private static ImmutableMap<PDFLibMethod, Method> loadMethods(Class clazz) {
    Preconditions.checkNotNull(clazz);
    try {
      ImmutableMap.Builder<PDFLibMethod, Method> methods = ImmutableMap.builder();
      for (PDFLibMethod method : PDFLibMethod.values()) {
        methods.put(method, clazz.getMethod(method.name, method.contract));
      }
      return methods.build();
    } catch (NoSuchMethodException e) {
      LOGD.e(e, "Failed to load a method within the PDF rendering class. PDFs will not render.");
      return null;
    }
  }
}
