/*
 * Wraps a PDF rendering class that is loaded at run time from a separate jar, whose jar and class
 * names come from string resources, and calls its methods through reflection. The first
 * construction loads the class and looks up its three methods into static fields, and later
 * instances reuse them. Each instance creates its own library object. Callers open a document,
 * request page bitmaps, then close it.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PDFLibWrapper {

  private static final Logd LOGD = Logd.get(PDFLibWrapper.class);

  /**
   * Each constant pairs a library method name with its exact parameter types, which getMethod
   * needs to resolve the method.
   */
  private static enum PDFLibMethod {
    OPEN_DOCUMENT("openDocument", new Class[] {
        Uri.class, String.class
    }), GET_BITMAP("getBitmap", new Class[] {
        int.class, int.class, int.class
    }), CLOSE_DOCUMENT("closeDocument", new Class[] {});

    public final String name;
    public final Class[] contract;

    private PDFLibMethod(String name, Class[] contract) {
      this.name = name;
      this.contract = contract;
    }

  }

  private final Object pdfLib;
  private static ImmutableMap<PDFLibMethod, Method> methods;
  private static Class PDFLib;
  private static boolean loaded;

  public PDFLibWrapper() throws InstantiationException, IllegalAccessException,
      NullPointerException {
    PDFLibWrapper.maybeInitLibrary();
    // Loading is attempted only once, so after a failed load every later construction throws
    // IllegalStateException here.
    Preconditions.checkState(PDFLib != null && methods != null,
        "Cannot create an instance of PDFLib because the class failed to load");
    pdfLib = PDFLib.newInstance();
  }

  public void openDocument(Uri path) throws Exception {
    // The null fills the String parameter, so the argument count matches the two-parameter
    // openDocument contract.
    call(PDFLibMethod.OPEN_DOCUMENT, path, null);
  }

  public void closeDocument() throws Exception {
    call(PDFLibMethod.CLOSE_DOCUMENT);
  }

  /**
   * Load the PDF library class and its methods by reflection, once.
   */
  private static void maybeInitLibrary() {
    if (loaded) {
      return;
    }
    // Set before loading so a failure is not retried by later constructions.
    loaded = true;
    PDFLib = PDFLibWrapper.loadClass(
        DotsDepend.getClassLoaderForJar(DotsDepend.getResources().getString(R.string.pdflibjar)),
        DotsDepend.getResources().getString(R.string.pdflibclass));
    methods = PDFLibWrapper.loadMethods(PDFLib);
  }

  private static Class loadClass(ClassLoader cl, String clazz) {
    Preconditions.checkNotNull(cl);
    Preconditions.checkNotNull(clazz);
    Class c = null;
    try {
      c = cl.loadClass(clazz);
    } catch (Exception e) {
      LOGD.e(e, "Failed to load PDF rendering class. PDFs will not render.");
      c = null;
    }
    return c;
  }

  private static ImmutableMap<PDFLibMethod, Method> loadMethods(Class pdfLib) {
    Preconditions.checkNotNull(pdfLib);
    ImmutableMap<PDFLibMethod, Method> map = null;
    try {
      ImmutableMap.Builder<PDFLibMethod, Method> builder = ImmutableMap.builder();
      for (PDFLibMethod method : PDFLibMethod.values()) {
        builder.put(method, pdfLib.getMethod(method.name, method.contract));
      }
      // A single missing method discards the whole map, so the wrapper has either every method or
      // none.
      map = builder.build();
    } catch (NoSuchMethodException e) {
      LOGD.e(e, "Failed to load a method within the PDF rendering class. PDFs will not render.");
      map = null;
    }
    return map;
  }

  private Object call(PDFLibMethod method, Object... args) throws IllegalArgumentException,
      IllegalAccessException, InvocationTargetException {
    // Method.invoke wraps any exception thrown inside the library in InvocationTargetException.
    return methods.get(method).invoke(pdfLib, args);
  }

  /**
   * Any InvocationTargetException from the library call is treated as an OutOfMemoryError.
   */
  public Bitmap getBitmap(int pageNumber, int ideal_width, int ideal_height) throws Exception {
    Bitmap bitmap = null;
    try {
      // The ints are boxed to Integer here, and Method.invoke unboxes them for the int parameters.
      bitmap = (Bitmap) call(PDFLibMethod.GET_BITMAP, pageNumber, ideal_width, ideal_height);
    } catch (InvocationTargetException e) {
      throw new OutOfMemoryError("Failed call to PDFLib.getBitmap. Assuming OOM.");
    }
    return bitmap;
  }

}
