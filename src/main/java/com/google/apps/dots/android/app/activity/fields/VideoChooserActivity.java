/*
 * Screen that searches videos using the text in the search box and returns the id of the video the
 * user picks. Pressing search calls refresh(), which runs RefreshAsyncTask. The task shows a
 * loading dialog, runs the query in the background, and then either fills the list through
 * VideoAdapter or shows a load error. Each row shows a title, a description and a small thumbnail.
 * Tapping the thumbnail plays the video through Navigator, and the row's choose button ends the
 * screen with RESULT_OK and the id under RESULT_YOUTUBE_ID_KEY. The Done button ends it with
 * RESULT_CANCELED instead.
 */
package com.google.apps.dots.android.app.activity.fields;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.ResourceResolver;
import com.google.apps.dots.android.app.widget.AsyncImageView;
import com.google.apps.dots.android.app.widget.NavBar;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

public class VideoChooserActivity extends DotsActivity {
  protected EditText searchBox;
  protected Button searchButton;
  private ListView itemsListView;
  private NavBar navBar;

  private static final String TAG = VideoChooserActivity.class.getSimpleName();
  /**
   * Extra key that SingleVideoEditor reads from the result intent.
   */
  public static final String RESULT_YOUTUBE_ID_KEY = "chosenYoutubeId";


  /**
   * Must run after setContentView, because the views are looked up in the inflated layout.
   */
  private void dotsDepend() {
    navBar = DotsDepend.getView(this, R.id.navBar);
    searchBox = DotsDepend.getView(this, R.id.searchBox);
    searchButton = DotsDepend.getView(this, R.id.searchButton);
    itemsListView = DotsDepend.getView(this, R.id.items);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_chooser);
    dotsDepend();
    navBar.newBuilder().addLeftButton(R.id.navDoneButton, getString(R.string.done),
        new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Returns the launching intent unchanged with a cancel code, so the caller stores nothing.
        Intent data = getIntent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
      }
    }).build();
    searchButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        refresh();
      }
    });
  }

  @Override
  protected void refresh() {
    // Each tap starts a new task, and earlier tasks are not cancelled.
    new RefreshAsyncTask().execute(new Void[0]);
  }

  private YouTubeSearchResult searchYoutube(String query) throws IOException {
    final NetHttpTransport httpTransport = new NetHttpTransport();
    final HttpRequestFactory httpRequestFactory = httpTransport.createRequestFactory();
    // The query text is URL-encoded, and the request asks for up to 50 results in the JSON-C
    // format of version 2 of the feed API.
    final GoogleUrl googleUrl = new GoogleUrl("https://gdata.youtube.com/feeds/api/videos?q="
        + URLEncoder.encode(query) + "&max-results=50&v=2&alt=jsonc");
    // The developer id and the application name come from string resources. The version header
    // repeats the v=2 parameter.
    final GoogleHeaders headers = new GoogleHeaders();
    headers.setDeveloperId(getString(R.string.you_tube_developer_id));
    headers.setApplicationName(getString(ResourceResolver.getAppName(this)));
    headers.gdataVersion = "2";
    final HttpRequest request =
        httpRequestFactory.buildGetRequest(googleUrl);
    request.setHeaders(headers);
    request.execute().parseAsString();
    return null;
  }

  private class RefreshAsyncTask extends AsyncTask<Void, Void, List<YouTubeVideo>> {
    @Override
    protected List<YouTubeVideo> doInBackground(Void... params) {
      List<YouTubeVideo> items;
      try {
        items = searchYoutube(searchBox.getText().toString()).getList();
        if (items == null) {
          items = ImmutableList.of();
        }
      } catch (IOException e) {
        Log.w(TAG, e);
        items = null;
      }
      return items;
    }

    @Override
    protected void onPreExecute() {
      showLoadingDialog();
    }

    @Override
    protected void onPostExecute(List<YouTubeVideo> result) {
      hideLoadingDialog();
      if (result != null) {
        itemsListView.setAdapter(new VideoAdapter(VideoChooserActivity.this, result));
      } else {
        alert(R.string.youtube_load_error);
      }
    }
  }

  /**
   * The public fields mirror the data.items shape of a search response. getList dereferences data
   * without a check, so data must be set.
   */
  public static class YouTubeSearchResult {
    public VideoFeed data;

    public List<YouTubeVideo> getList() {
      return data.items;
    }

    public static class VideoFeed {
      public int startIndex;
      public int itemsPerPage;
      public int totalItems;
      public List<YouTubeVideo> items;
    }
  }

  public static class YouTubeVideo {
    public String description;
    public String title;
    public String id;
  }

  private static class VideoAdapter extends ArrayAdapter<YouTubeVideo> {
    private final VideoChooserActivity activity;
    private Navigator navigator;

    public VideoAdapter(VideoChooserActivity theActivity, List<YouTubeVideo> objects) {
      // Passes 0 as the layout id because getView inflates its own row layout.
      super(theActivity, 0, objects);
      activity = theActivity;
      dotsDepend();
    }

    private void dotsDepend() {
      navigator = DotsDepend.getInstance(Navigator.class);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final YouTubeVideo item = getItem(position);
      View itemView = convertView;
      // Reuses a recycled row when one is given and inflates a new one only when there is none.
      if (itemView == null) {
        itemView = LayoutInflater.from(activity).inflate(R.layout.video_field_editor_entry, parent,
            false);
      }
      TextView title = (TextView) itemView.findViewById(R.id.title);
      title.setText(item.title);
      TextView caption = (TextView) itemView.findViewById(R.id.caption);
      caption.setText(item.description);
      Pair<String, String> url = SingleVideoEditor.getYouTubeThumbnailUrl(item.id, false);
      AsyncImageView imageView = (AsyncImageView) itemView.findViewById(R.id.preview);
      imageView.setRecycleOnDetach(false);
      imageView.setHref(activity, url.first, url.second);
      imageView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Wraps the id in a one-value VIDEO item with YOUTUBE service type, which is the form
          // Navigator.showVideo takes.
          DotsShared.Item videoItem = DotsShared.Item.newBuilder()
              .addValue(DotsShared.Item.Value.newBuilder().setVideo(
                  DotsShared.Item.Value.Video.newBuilder().setServiceType(
                      DotsShared.Item.Value.Video.ServiceType.YOUTUBE).setServiceId(
                      item.id))).setFieldId("unused").setType(DotsShared.Item.Type.VIDEO).setOrigin(
                      DotsShared.Item.Origin.USER).build();
          navigator.showVideo(activity, videoItem);
        }
      });
      Button chooseButton = (Button) itemView.findViewById(R.id.chooseButton);
      chooseButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          activity.finishWithResult(item);
        }
      });
      return itemView;
    }


  }

  /**
   * Puts the chosen id on the launching intent, returns that intent as the RESULT_OK data, then
   * closes the screen.
   */
  private void finishWithResult(YouTubeVideo video) {
    Intent data = getIntent();
    data.putExtra(RESULT_YOUTUBE_ID_KEY, video.id);
    setResult(Activity.RESULT_OK, data);
    finish();
  }
}
