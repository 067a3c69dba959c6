/*
 * Opens a synced post in the reader and takes the HTML and base URL that the app loaded into the
 * web view. It loads them into an HtmlUnit WebClient through a MockWebConnection, with a script
 * prepended that defines dots_bridge as an object recording each call. relay() then passes work
 * both ways until neither side has any left. Recorded calls are invoked by reflection on the app's
 * registered bridge, and javascript: URLs that ShadowScriptWebView caught are run in the page.
 * Tests click elements in the page and check the activity that opens, or hand a link to the web
 * view client and check the toast.
 */
package com.google.apps.dots.android.dotslib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.gargoylesoftware.htmlunit.MockWebConnection;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.BrowserActivity;
import com.google.apps.dots.android.dotslib.activity.MediaDrawerActivity;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Navigator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The article page (assets/synced/webview.html) as the reader builds it for a post. The web view
 * runs no script under Robolectric, so the page runs in HtmlUnit: it gets the scripts the app
 * sends, and its calls to dots_bridge go to the bridge object the app registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticlePageTest.ShadowScriptWebView.class)
public class ArticlePageTest {
  private final Device device = new Device().withAccount("page@example.com");
  /**
   * closeClient closes it after each test, which also stops its background JavaScript.
   */
  private final WebClient client = new WebClient();
  /**
   * open() sets both view and page; bridge() and relay() read them, so every test calls open()
   * first.
   */
  private WebView view;
  private HtmlPage page;

  @After
  public void closeClient() {
    client.close();
  }

  @Test
  public void imageTapOpensTheDrawerOnThatImage() throws Exception {
    Activity article = open("Harbor reopens after storm repairs");

    // The image's src is a content URI that the app serves. Opening it through the resolver and
    // decoding it shows the picture is really stored.
    HtmlElement image = page.querySelector(".image img");
    try (InputStream in = article.getContentResolver().openInputStream(
        Uri.parse(image.getAttribute("src")))) {
      assertNotNull(BitmapFactory.decodeStream(in));
    }
    assertEquals("The harbor at dawn.", page.querySelector(".image .caption").asNormalizedText());
    assertTrue(page.querySelector(".byline").asNormalizedText().startsWith("Ana Ruiz"));

    image.click();
    // The click only records a call in bridgeCalls; relay hands that call to the app, which then
    // starts the drawer.
    relay();
    assertEquals(MediaDrawerActivity.class, device.top().getClass());
    assertEquals("image", device.top().getIntent().getStringExtra("fieldId"));
    // -1 is returned if the extra is missing, so 0 shows the app set the offset to the first
    // image.
    assertEquals(0, device.top().getIntent().getIntExtra("offset", -1));
  }

  @Test
  public void originalPageOpensThePostsUrl() throws Exception {
    open("Harbor reopens after storm repairs");

    ((HtmlElement) page.querySelector(".original")).click();
    relay();
    assertEquals(BrowserActivity.class, device.top().getClass());
    assertEquals("https://example.com/news/harbor-reopens",
        device.top().getIntent().getDataString());
  }

  @Test
  public void linkToAnotherPostThatCannotOpenSaysSo() throws Exception {
    Activity article = open("Harbor reopens after storm repairs");

    // Calls the client as the web view would for a link tap. The feed: scheme is not http, and the
    // link carries another post's id.
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
        "feed://example.com/news?currentsPostId=other-post");
    device.runUntilQuiet(5000);
    assertEquals(article.getString(R.string.nonhttp_url),
        ShadowToast.getTextOfLatestToast());
  }

  /** Opens the post in the reader and loads its page, as the app built it, into HtmlUnit. */
  private Activity open(String title) throws Exception {
    Activity home = Screen.launchSynced(device);
    Cursor cursor = home.getContentResolver().query(DotsContentUris.posts(), new String[] {
        Columns.APP_ID_COLUMN.name, Columns.SECTION_ID_COLUMN.name, Columns.POST_ID_COLUMN.name},
        Columns.POST_TITLE_COLUMN.name + " = ?", new String[] {title}, null);
    // The title must name a stored post: on an empty cursor the getString calls below throw.
    cursor.moveToFirst();
    device.start(Navigator.makeShowPostInEditionActivityIntent(home, cursor.getString(0),
        cursor.getString(1), cursor.getString(2), null, false, false, true));
    cursor.close();
    Activity article = Screen.showingPost(device);
    // The reader shows pages in a PagedWidgetList, and its current view is the web view holding
    // this post.
    view = (WebView) Screen.find(article, PagedWidgetList.class).getCurrentView();
    // Holds the page HTML and the base URL that the app passed to loadDataWithBaseURL; relative
    // paths in the page resolve against that URL.
    ShadowWebView.LoadDataWithBaseURL html = shadowOf(view).getLastLoadDataWithBaseURL();

    // dots_bridge in the page records each call to a method of the app's bridge.
    StringBuilder bridge = new StringBuilder("<script>var bridgeCalls = []; var dots_bridge = {");
    // A page can reach only the methods annotated @JavascriptInterface, so only those get a
    // recording function. Each function pushes its name and its arguments as an array.
    for (Method method : bridge().getClass().getMethods()) {
      if (method.isAnnotationPresent(JavascriptInterface.class)) {
        bridge.append(method.getName()).append(": function() { bridgeCalls.push(['")
            .append(method.getName()).append("', Array.prototype.slice.call(arguments)]); },");
      }
    }
    bridge.append("};</script>");
    MockWebConnection connection = new MockWebConnection();
    // The bridge script goes right after <head>, so dots_bridge exists before the page's own
    // scripts run. Any URL the client requests gets this same response.
    connection.setDefaultResponse(html.data.replaceFirst("<head>", "<head>" + bridge));
    client.setWebConnection(connection);
    page = client.getPage(html.baseUrl);
    // Relays the calls the page made while loading, and the scripts the app sends back in reply.
    relay();
    return article;
  }

  /** The object the app registered in its web view as dots_bridge. */
  private Object bridge() {
    return shadowOf(view).getJavascriptInterface("dots_bridge");
  }

  /**
   * Hands the page's bridge calls to the app's bridge and runs in the page the scripts the app
   * sends it (as javascript: URLs, which the web view decodes), until neither has more.
   */
  private void relay() throws Exception {
    boolean more = true;
    // Each side can trigger the other: a bridge call may make the app send a script, and a script
    // may call the bridge. So the loop ends only after a pass with neither.
    while (more) {
      client.waitForBackgroundJavaScript(1000);
      JsonNode calls = new ObjectMapper().readTree(
          (String) page.executeJavaScript("JSON.stringify(bridgeCalls.splice(0))")
              .getJavaScriptResult());
      for (JsonNode call : calls) {
        call(bridge(), call.get(0).asText(), call.get(1));
      }
      // Lets the app finish the work those calls started, which may include loading javascript:
      // URLs.
      device.runUntilQuiet(5000);
      List<String> scripts = ((ShadowScriptWebView) shadowOf(view)).takeScripts();
      for (String script : scripts) {
        // Uri.decode undoes the URL encoding, for example turning %20 back into a space, before
        // the page runs the script.
        page.executeJavaScript(Uri.decode(script));
      }
      more = calls.size() > 0 || !scripts.isEmpty();
    }
  }

  private static void call(Object bridge, String name, JsonNode args) throws Exception {
    for (Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
          JsonNode arg = args.get(i);
          // Arguments are converted by parameter type: a JSON 0 becomes int 0, a JSON true becomes
          // a boolean, JSON null becomes null, and anything else, such as "x" or 5, becomes a
          // String.
          values[i] = types[i] == int.class ? (Object) arg.asInt()
              : types[i] == boolean.class ? (Object) arg.asBoolean()
              : arg == null || arg.isNull() ? null : arg.asText();
        }
        method.invoke(bridge, values);
      }
    }
  }

  /** Keeps the scripts the app sends its web views as javascript: URLs, in order. */
  @Implements(WebView.class)
  public static class ShadowScriptWebView extends ShadowWebView {
    /**
     * loadUrl fills it as the app runs, and takeScripts empties it on each relay pass.
     */
    private final List<String> scripts = new ArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
      // Keeps only javascript: URLs, stripped of the prefix, so "javascript:f()" is kept as "f()".
      // Every URL still goes to ShadowWebView so its own records stay complete.
      if (url.startsWith("javascript:")) {
        scripts.add(url.substring("javascript:".length()));
      }
      super.loadUrl(url);
    }

    List<String> takeScripts() {
      // Copies the list before clearing it, so the caller gets this pass's scripts and later loads
      // start a new list.
      List<String> taken = new ArrayList<String>(scripts);
      scripts.clear();
      return taken;
    }
  }
}
