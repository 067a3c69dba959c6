/*
 * Shows one local URL full screen in a WebPartView and acts as that view's NativeBodyContext.
 * onCreate reads the section ID and local URL from the launching intent. It makes an
 * EventDispatcher for that section and wraps the URL as the main resource of an InlineFrame proto.
 * It then loads the view's base HTML and sets the view as the content. getEventDispatcher hands
 * the same dispatcher to the view until onDestroy stops it.
 */
package com.google.apps.dots.android.app.activity.magazines;

import android.content.Intent;
import android.os.Bundle;

import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.widget.magazines.EventDispatcher;
import com.google.apps.dots.android.app.widget.magazines.NativeBodyContext;
import com.google.apps.dots.android.app.widget.magazines.WebPartView;
import com.google.protos.dots.DotsShared;

/**
 * Host activity showing a full screen native body {@link WebPartView} for a local URL.
 */
public class WebPartActivity extends DotsActivity implements NativeBodyContext {
  public static final String EXTRA_LOCAL_URL = "localUrl";
  public static final String EXTRA_SECTION_ID = "sectionId";
  private EventDispatcher eventDispatcher;

  @Override
  protected int onVisibility() {
    return 1284;
  }

  @Override
  public float getLetterboxScale() {
    return 1f;
  }

  @Override
  public EventDispatcher getEventDispatcher() {
    // Returns null if called before onCreate has assigned the dispatcher.
    return eventDispatcher;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String sectionId = intent.getStringExtra(EXTRA_SECTION_ID);
    // getStringExtra yields null when the extra is absent, so a missing URL or section ID is
    // passed on as null.
    String localUrl = intent.getStringExtra(EXTRA_LOCAL_URL);
    eventDispatcher = new EventDispatcher("nativebody", sectionId);
    WebPartView partView = new WebPartView(this, sectionId,
        DotsShared.Item.Value.InlineFrame.newBuilder().setMainResourceUri(localUrl).build(), this, true);
    partView.loadBaseHtml();
    setContentView(partView);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Relies on onCreate having run; if it did not, eventDispatcher is still null here.
    eventDispatcher.stop();
  }
}
