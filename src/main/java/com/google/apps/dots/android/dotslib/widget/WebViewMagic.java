/*
 * Uses reflection on WebView's non-public members to hide the built-in zoom buttons, set the
 * zoom-overview width and center a rectangle. The first setEnabled(true) resolves every member
 * once, and each lookup swallows its own exception, so a missing member just leaves its field
 * null. Each try method checks for null and reports false where it cannot act. Members are read
 * either from WebView itself or from the object in its mProvider field. The mProvider-based
 * lookups run last, so their results replace the direct ones when both succeed. While the object
 * is disabled, the try methods return false without touching the WebView.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.graphics.Rect;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Navigates reflection to perform various hacks against WebView.
 */
public class WebViewMagic {

  private static final String TAG = WebViewMagic.class.getSimpleName();

  private final WebView webView;
  private boolean enabled = false;
  /**
   * Each reflected member below stays null when its lookup failed.
   */
  private Method getZoomControllerMethod;
  private Method setZoomOverviewWidthMethod;
  /**
   * Belongs to WebView or to the provider's class, depending on which lookup succeeded last;
   * tryGetZoomManager chooses its target to match.
   */
  private Field mZoomManagerField;
  private Method centerFitRectMethod_Int4;
  private Method centerFitRectMethod_Rect;
  private Field mInZoomOverviewField;
  // On JB, the WebView delegates to the object held in "mProvider".
  private Field mProviderField;

  /**
   * Nothing is resolved until setEnabled(true) is called.
   */
  WebViewMagic(WebView webView) {
    this.webView = webView;
  }

  public void setEnabled(boolean enabled) {
    // Resolves only on a false-to-true change: two calls with true resolve once, while disabling
    // and re-enabling resolves again.
    if (enabled && !this.enabled) {
      initReflectedMethods();
    }
    this.enabled = enabled;
  }

  private void initGetZoomButtonsController() {
    try {
      // getDeclaredMethod throws NoSuchMethodException when the method is absent; the catch then
      // leaves the field null.
      getZoomControllerMethod = WebView.class.getDeclaredMethod("getZoomButtonsController");
      if (getZoomControllerMethod != null) {
        getZoomControllerMethod.setAccessible(true);
      }
    } catch (Exception e) {
      // swallow
    }
  }

  private void initSetZoomOverviewWidthPreJB() {
    try {
      mZoomManagerField = WebView.class.getDeclaredField("mZoomManager");
      if (mZoomManagerField != null) {
        mZoomManagerField.setAccessible(true);
        // The method is looked up on the runtime class of this WebView's zoom manager instance, so
        // the WebView must already hold one.
        Object zoomManager = mZoomManagerField.get(webView);
        if (zoomManager != null) {
          setZoomOverviewWidthMethod = zoomManager.getClass().getDeclaredMethod(
              "setZoomOverviewWidth", Integer.TYPE);
          if (setZoomOverviewWidthMethod != null) {
            setZoomOverviewWidthMethod.setAccessible(true);
          }
        }
      }
    } catch (Exception e) {
      // swallow
    }
  }

  private void initSetZoomOverviewWidthJB() {
    try {
      // Without an mProvider field this throws and mProviderField stays null, and that null later
      // selects the direct-WebView paths.
      mProviderField = WebView.class.getDeclaredField("mProvider");
      if (mProviderField != null) {
        mProviderField.setAccessible(true);
        Object mProvider = mProviderField.get(webView);
        if (mProvider != null) {
          // Replaces any mZoomManagerField found by the earlier WebView lookup.
          mZoomManagerField = mProvider.getClass().getDeclaredField("mZoomManager");
          if (mZoomManagerField != null) {
            mZoomManagerField.setAccessible(true);
            Object zoomManager = mZoomManagerField.get(mProvider);
            if (zoomManager != null) {
              setZoomOverviewWidthMethod = zoomManager.getClass().getDeclaredMethod(
                  "setZoomOverviewWidth", Integer.TYPE);
              if (setZoomOverviewWidthMethod != null) {
                setZoomOverviewWidthMethod.setAccessible(true);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // swallow
    }
  }

  private void initCenterFitRectTakingInt4() {
    try {
      // Takes left, top, width and height, as supplied by tryCenterFitRect.
      centerFitRectMethod_Int4 = WebView.class.getDeclaredMethod("centerFitRect", Integer.TYPE,
          Integer.TYPE, Integer.TYPE, Integer.TYPE);
      if (centerFitRectMethod_Int4 != null) {
        centerFitRectMethod_Int4.setAccessible(true);
      }
    } catch (Exception e) {
      // swallow
    }
  }

  private void initCenterFitRectTakingRect() {
    try {
      centerFitRectMethod_Rect = WebView.class.getDeclaredMethod("centerFitRect", Rect.class);
      if (centerFitRectMethod_Rect != null) {
        centerFitRectMethod_Rect.setAccessible(true);
      }
    } catch (Exception e) {
      // swallow
    }
  }

  private void initCenterFitRectJB() {
    try {
      mProviderField = WebView.class.getDeclaredField("mProvider");
      if (mProviderField != null) {
        mProviderField.setAccessible(true);
        Object mProvider = mProviderField.get(webView);
        if (mProvider != null) {
          // Replaces the WebView Rect method found earlier, and since mProviderField is then set,
          // tryCenterFitRect calls it on the provider.
          centerFitRectMethod_Rect = mProvider.getClass().getDeclaredMethod("centerFitRect",
              Rect.class);
          if (centerFitRectMethod_Rect != null) {
            centerFitRectMethod_Rect.setAccessible(true);
          }
        }
      }
    } catch (Exception e) {
      // swallow
    }
  }

  private void initInZoomOverview() {
    try {
      mInZoomOverviewField = WebView.class.getDeclaredField("mInZoomOverview");
      if (mInZoomOverviewField != null) {
        mInZoomOverviewField.setAccessible(true);
      }
    } catch (Exception e) {
      // swallow
    }
  }

  /**
   * The order matters: the mProvider lookups come after the direct ones so that they win when both
   * exist.
   */
  private void initReflectedMethods() {
    initGetZoomButtonsController();
    initSetZoomOverviewWidthPreJB();
    initSetZoomOverviewWidthJB();
    initCenterFitRectTakingInt4();
    initCenterFitRectTakingRect();
    initCenterFitRectJB();
    initInZoomOverview();
  }

  private Object tryGetZoomManager() throws Exception {
    Object zoomManager = null;
    // Callers must ensure mZoomManagerField is non-null; the provider's manager is used whenever
    // mProviderField was found.
    if (mProviderField == null) {
      zoomManager = mZoomManagerField.get(webView);
    } else {
      Object mProvider = mProviderField.get(webView);
      zoomManager = mZoomManagerField.get(mProvider);
    }
    return zoomManager;
  }

  /**
   * Attempts to dismiss the {@link ZoomButtonsController} that WebViews come with. Returns false
   * if no getZoomButtonsController() method was found.
   */
  public boolean tryDismissZoomController() {
    boolean success = false;
    if (enabled) {
      try {
        if (getZoomControllerMethod != null) {
          Object zoomObj = getZoomControllerMethod.invoke(webView);
          if (zoomObj instanceof ZoomButtonsController) {
            ((ZoomButtonsController) zoomObj).setVisible(false);
          }
          // Counts as success once the method exists, even if it returned something other than a
          // ZoomButtonsController.
          success = true;
        }
      } catch (Exception e) {
        Log.w(TAG, "Error retrieving zoom controller:\n", e);
      }
    }
    return success;
  }

  /**
   * Attempts to set the WebView's "Zoom Out" zoom level so that it exactly fits the width in
   * pixels. Failure indicates a missing method or field, or anything that is matched by an
   * exception.
   */
  public boolean trySetZoomOverviewWidth(int width) {
    boolean success = false;
    if (enabled) {
      try {
        if (mZoomManagerField != null && setZoomOverviewWidthMethod != null) {
          Object zoomManager = tryGetZoomManager();
          if (zoomManager != null) {
            setZoomOverviewWidthMethod.invoke(zoomManager, width);
            success = true;
          }
        }
      } catch (Exception e) {
        Log.w(TAG, e);
      }
    }
    return success;
  }

  /**
   * Attempts to scroll the WebView to a particular rectangle, leaving the zoom overview first.
   * Returns false only when disabled or when no centerFitRect method was found.
   */
  public boolean tryCenterFitRect(Rect rect) {
    boolean success = false;
    if (enabled) {
      try {
        if (mInZoomOverviewField != null) {
          // Leaves zoom overview first so the centering isn't applied in overview mode.
          mInZoomOverviewField.set(webView, false);
        }
        if (centerFitRectMethod_Rect != null) {
          if (mProviderField != null) {
            Object mProvider = mProviderField.get(webView);
            centerFitRectMethod_Rect.invoke(mProvider, rect);
          } else {
            centerFitRectMethod_Rect.invoke(webView, rect);
          }
        } else if (centerFitRectMethod_Int4 != null) {
          // A Rect(10, 20, 110, 70) is passed as 10, 20, 100, 50.
          centerFitRectMethod_Int4.invoke(webView, rect.left, rect.top, rect.width(),
              rect.height());
        } else {
          return false;
        }
      } catch (Exception e) {
        Log.w(TAG, "Error on center fit rect:\n", e);
      }
      // Reached after a caught invocation error as well, so only the disabled and no-method cases
      // yield false.
      success = true;
    }
    return success;
  }

  /**
   * Attempts to call WebSettings.setProperty(String,String) via reflection. Logs invocation
   * failures and ignores a missing method.
   */
  public static void setWebSettingsProperty(WebSettings webSettings, String key, String value) {
    try {
      // getDeclaredMethod sees only methods declared on the runtime class itself, so a setProperty
      // that is only inherited is treated as missing.
      final Method setPropertyMethod = webSettings.getClass().getDeclaredMethod("setProperty",
          String.class, String.class);
      if (setPropertyMethod != null) {
        setPropertyMethod.setAccessible(true);
        try {
          // Invocation failures are caught separately so they are logged, while a missing method
          // stays silent.
          setPropertyMethod.invoke(webSettings, key, value);
        } catch (Exception e) {
          Log.w(TAG, "Error on WebSettings.setProperty:\n", e);
        }
      }
    } catch (NoSuchMethodException e) {
      // swallow
    }
  }
}
