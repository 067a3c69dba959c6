package com.google.apps.dots.android.app.widget.magazines;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.magazines.WebPartActivity;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.uri.UriDispatcher;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.WrappedSupplierInputStream;
import com.google.apps.dots.android.app.widget.WebViewMagic;
import com.google.apps.dots.shared.AttachmentPathHasher;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * A WebView showing a local inline frame whose resources are served from attachments. Links
 * inside the frame open a new WebPartActivity unless handleLocalUrls is set; navto links are
 * dispatched as navigation events, and other links go to an external handler.
 */
public class WebPartView extends WebView implements NativeWidget {

  private static final Logd LOGD = Logd.get(WebPartView.class);

  private static final String LOCAL_SCHEME = "app";
  private static final String NAV_TO_SCHEME = "navto";

  private final URI qualifiedMainResourceUri;
  private final URI authority;
  private final String sectionId;
  private final NativeWidgetHelper nativeWidgetHelper = new NativeWidgetHelper(this);
  private final Map<String, String> resources = Maps.newHashMap();
  private final boolean handleLocalUrls;
  private final float scale;
  private final EventDispatcher eventDispatcher;
  /**
   * This flag is static and shared by every instance, so only the first WebPartView created in the
   * process gets HIGH render priority.
   */
  private static boolean didSetRenderPriority = false;

  public WebPartView(Context context, String sectionId, DotsShared.Item.Value.InlineFrame frame,
                     NativeBodyContext nativeBodyContext, boolean handleLocalUrls) {
    super(context);
    this.sectionId = sectionId;
    authority = URI.create(String.format("%s://%s/", LOCAL_SCHEME, sectionId));
    this.handleLocalUrls = handleLocalUrls;
    scale = nativeBodyContext.getLetterboxScale();
    eventDispatcher = nativeBodyContext.getEventDispatcher();
    // A null result here means loadBaseHtml loads nothing and getAttachmentIdForResource always
    // returns null.
    qualifiedMainResourceUri = qualifyWithAuthority(frame.getMainResourceUri());

    for (DotsShared.Item.Value.InlineFrame.Resource res : frame.getResourceList()) {
      URI qualifiedUri = qualifyWithAuthority(res.getUri());
      String key = getKeyForLocalURI(qualifiedUri);
      // A resource that resolves outside this section's scheme and authority gets no key and is
      // skipped. A later resource with the same path replaces the earlier binding.
      if (key != null) {
        String val = res.getAttachmentId();
        resources.put(key, val);
        LOGD.d("Binding resource %s to %s", qualifiedUri.getPath(), val);
      }
    }

    initWebSettings();
    initWebViewClient();
  }

  /** Call to make sure the background is transparent, even when underlying content is not. */
  @SuppressLint("NewApi")
  public void makeBackgroundTransparent() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Make sure we're SW rendering so the transparent background is honored.
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    setBackgroundColor(0x00000000);
  }

  @Override
  public void onTransformChanged() {
  }

  private URI qualifyWithAuthority(String unqualified) {
    URI q = null;

    try {
      // If resolve fails on a malformed or null string, the exception is swallowed and the result
      // is null.
      q = authority.resolve(unqualified);
    } catch (Exception ignored) {
    }

    return q;
  }

  /**
   * Takes a web resource URI like "app://foo/results.txt" and returns the resource's
   * key ("/results.txt"). If the input is not a valid web resource URI (e.g. because this
   * resource is external), this returns null.
   *
   * @param uri The resource URI
   * @return The corresponding key or null.
   */
  private String getKeyForLocalURI(URI uri) {
    return ((uri != null) && LOCAL_SCHEME.equals(uri.getScheme()) &&
        Objects.equal(sectionId, uri.getAuthority())) ? uri.getPath() : null;
  }

  String getAttachmentIdForResource(String resourceUrl) {
    if ((qualifiedMainResourceUri != null) && (resourceUrl != null)) {
      String key = null;

      try {
        URI normalizedURI = qualifiedMainResourceUri.resolve(resourceUrl).normalize();

        key = getKeyForLocalURI(normalizedURI);

        LOGD.d("Resolving key: %s --> %s --> %s", resourceUrl, normalizedURI, key);
      } catch (Exception e) {}

      if (key != null) {
        return resources.get(key);
      }
    }
    return null;
  }

  /*
   * Configures the web settings for this view. This is one source of configurations for web
   * views, but not the only source. E.g. the use of {@link WebViewMagic#setWebSettingsProperty}.
   */
  @SuppressLint("SetJavaScriptEnabled")
  public void initWebSettings() {
    WebSettings settings = getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(false);
    // setInitialScale takes a percentage, and the cast truncates. A letterbox scale of 0.759
    // becomes 75.
    setInitialScale((int) (scale * 100));

    // Only the first web view raises the render priority.
    if (!didSetRenderPriority) {
      didSetRenderPriority = true;
      settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }
    // Turn off minimal-memory mode through a hidden settings property.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      WebViewMagic.setWebSettingsProperty(settings, "use_minimal_memory", "false");
    }
  }

  private void initWebViewClient() {
    setWebViewClient(new WebViewClient() {
      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // file: requests get a response with no data rather than reaching the default handler.
        if (url.startsWith("file:/")) {
          return new WebResourceResponse(null, null, null);
        }
        Uri uri = Uri.parse(url);
        if (LOCAL_SCHEME.equals(uri.getScheme())) {
          String attId = getAttachmentIdForResource(url);
          if (attId == null) {
            // No bound resource for this url; fall back to an id derived from the path's hash.
            String path = uri.getPath();
            // The hashed path has its leading slash removed. For example, "/img/a.png" hashes
            // "img/a.png", and the id becomes sectionId + "-" + that hash.
            if (path != null) {
              if (path.startsWith("/")) {
                path = path.substring(1);
              }
              attId = sectionId + "-" + AttachmentPathHasher.hashString(path);
            }
          }
          final String attachmentId = attId;
          if (attachmentId != null) {
            final Context context = getContext();
            // MIME type and encoding are left null. The attachment is opened lazily through the
            // supplier, and a missing attachment is logged and yields a null stream.
            return new WebResourceResponse(null, null,
              new WrappedSupplierInputStream(
              new Supplier<InputStream>() {
                @Override
                public InputStream get() {
                  InputStream is = null;
                  try {
                    is = context.getContentResolver().openInputStream(
                        DatabaseConstants.Attachments.getUriForAttachment(attachmentId));
                  } catch (FileNotFoundException e) {
                    LOGD.w(e);
                  }
                  return is;
                }
              }));

          }
        }
        // Non-local URLs, and local URLs with no path, fall through to default handling.
        return super.shouldInterceptRequest(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        boolean isHandled = false;
        Uri uri = Uri.parse(urlString);

        if (urlString.startsWith(authority.toString())) {
          if (!handleLocalUrls) {
            Intent intent = new Intent(getContext(), WebPartActivity.class);
            intent.putExtra("sectionId", sectionId);
            intent.putExtra("localUrl", urlString);
            getContext().startActivity(intent);
            isHandled = true;
          }
          // Else, let WebView take care of it.
        } else if (NAV_TO_SCHEME.equals(uri.getScheme())) {
          // handle navto scheme by sending a SYSTEM_DO_NAV_TO_PAGE NB event on the eventDispatcher.
          Uri.Builder uriBuilder = new Uri.Builder().encodedPath(EventCode.SYSTEM_DO_NAV_TO_PAGE.forPart())
              .appendQueryParameter("post", Strings.nullToEmpty(uri.getAuthority()) + Strings.nullToEmpty(uri.getPath()))
              .appendQueryParameter("page", Strings.nullToEmpty(uri.getEncodedFragment()));
          eventDispatcher.dispatch(uriBuilder.build().toString());
          isHandled = true;
        } else {
          // Start device-appropriate Activities for each url scheme found - eg., GMail for mailto:
          if (UriDispatcher.startNonBrowserActivityIfAvailable(getContext(), urlString)) {
            isHandled = true;
          } else {
            DotsDepend.getInstance(Navigator.class).showUrl(getContext(), urlString);
            isHandled = true;
          }
        }
        // Every branch returns true except a local URL with handleLocalUrls set, so the WebView
        // navigates by itself only within this section.
        return isHandled;
      }
    });
  }

  public void loadBaseHtml() {
    if (qualifiedMainResourceUri != null) {
      loadUrl(qualifiedMainResourceUri.toString());
    }
  }

  @Override
  public boolean isLoadComplete() {
    return true;
  }

  @Override
  public void setContentArea(float l, float t, float r, float b) {
    nativeWidgetHelper.setContentArea(l, t, r, b);
  }

  public RectF getContentArea() {
    return nativeWidgetHelper.getContentArea();
  }

  /**
   * This is recomputed by each overScrollBy call. It is true when the last touch scroll went past
   * an edge along its dominant axis.
   */
  boolean didLastOverScrollClamp;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Allow the content view or PagerView to intercept if we decided not to handle touch by
    // intercepting MotionEvents in our overscrolling.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      didLastOverScrollClamp = false;
    }
    boolean didOverScroll = super.onTouchEvent(event);
    ViewParent parent = getParent();
    if (parent != null) {
      // The parent may intercept only after such a clamp, which lets it take over a swipe at the
      // edge; otherwise the WebView keeps the gesture. The ACTION_DOWN reset makes each new
      // gesture start with interception disallowed.
      parent.requestDisallowInterceptTouchEvent(!didLastOverScrollClamp);
    }
    return didOverScroll;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
      int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    didLastOverScrollClamp = false;
    if (isTouchEvent) {
      float targetScrollX = scrollX + deltaX;
      float targetScrollY = scrollY + deltaY;
      // Reaching scrollRange counts as past the end. With a range of 0 (content fits), any
      // movement on that axis is past the end.
      boolean pastEndX = targetScrollX < 0 || targetScrollX >= scrollRangeX;
      boolean pastEndY = targetScrollY < 0 || targetScrollY >= scrollRangeY;
      float absDeltaX = Math.abs(deltaX);
      float absDeltaY = Math.abs(deltaY);
      // A dominant axis must move more than twice the other. Deltas (10, 4) count as horizontal,
      // while (10, 6) count as neither, so a diagonal drag never releases the gesture.
      boolean horizontalDominantScroll = absDeltaX > absDeltaY * 2;
      boolean verticalDominantScroll = absDeltaY > absDeltaX * 2;
      didLastOverScrollClamp = (horizontalDominantScroll && pastEndX)
          || (verticalDominantScroll && pastEndY);
    }
    return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
        maxOverScrollX, maxOverScrollY, isTouchEvent);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The WebView is destroyed on detach, so this instance must not be attached again.
    destroy();
  }
}
