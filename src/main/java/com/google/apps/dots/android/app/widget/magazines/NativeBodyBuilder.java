/*
 * Turns a NativeBodies message, which holds a portrait and a landscape layout, into a tree of part
 * views under a supplied RootPartView, and wires a shared EventDispatcher so parts react to URI
 * events. The constructor creates the dispatcher with navigation callbacks; buildViewHierarchy
 * picks a layout by the root view's current shape, then buildPart recurses through the children,
 * and each part registers its own callbacks on that dispatcher. Two counters and pagingScroller
 * are mutable state shared across one build, and the navigation callbacks read pagingScroller
 * later. Orientation comes from the root view's width and height, so building before it has a size
 * gives the portrait layout.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.activity.MediaDrawerActivity;
import com.google.apps.dots.android.app.activity.magazines.WebPartActivity;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.provider.PostInfo;
import com.google.apps.dots.android.app.provider.PostUrlMatcher;
import com.google.apps.dots.android.app.uri.UriDispatcher;
import com.google.apps.dots.android.app.util.AnimationUtil;
import com.google.apps.dots.android.app.util.ItemUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.PageLocation;
import com.google.apps.dots.android.app.util.ProtoUtil;
import com.google.apps.dots.android.app.util.RectUtil;
import com.google.apps.dots.android.app.util.UriUtil;
import com.google.apps.dots.android.app.widget.MediaView.Options;
import com.google.apps.dots.android.app.widget.magazines.EventDispatcher.EventCallback;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protobuf.MessageLite;
import com.google.protos.dots.DotsNativeBody.Appearance;
import com.google.protos.dots.DotsNativeBody.Event;
import com.google.protos.dots.DotsNativeBody.EventHandler;
import com.google.protos.dots.DotsNativeBody.ImageDetails;
import com.google.protos.dots.DotsNativeBody.LayoutDetails;
import com.google.protos.dots.DotsNativeBody.NativeBody;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart;
import com.google.protos.dots.DotsNativeBody.PdfDetails;
import com.google.protos.dots.DotsNativeBody.ScrollDetails;
import com.google.protos.dots.DotsNativeBody.VideoDetails;
import com.google.protos.dots.DotsNativeBody.WebDetails;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.Item.Value.InlineFrame;
import com.google.protos.dots.DotsShared.Item.Value.NativeBodies;
import com.google.protos.dots.DotsShared.Item.Value.Pdf;
import com.google.protos.dots.DotsShared.Item.Value.StreamingVideo;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.Post;

import java.util.List;

/**
 * Builds an Android view out of a native body layout.
 */
@SuppressLint("NewApi")
public class NativeBodyBuilder implements NativeBodyContext {
  /**
   * Logger for rejected layout messages and for the image-part limit warning.
   */
  private static final Logd LOGD = Logd.get(NativeBodyBuilder.class);

  /**
   * Every part needs an id for referencing in events. If we can't find an id in the layout file,
   * then we'll assign one from our private counter.
   */
  private int anonPartIdCounter = 0;

  /**
   * Yields "__part_0", "__part_1" and so on from a per-instance counter, so ids are unique only
   * within one builder; only full-screen video parts without their own id use it.
   */
  private String generateAnonymousPartId() {
    return "__part_" + anonPartIdCounter++;
  }

  // Upper limit on the number of ImageParts built for one body.
  private static final int IMAGE_PART_COUNT_MAX = 250;

  // How many ImageParts have been created. We'll avoid creating too many at a time.
  private int imagePartCounter = 0;

  /**
   * Created by initEventDispatcher in the constructor; every part registers callbacks on this
   * instance, so replacing it drops them all.
   */
  EventDispatcher eventDispatcher;

  /**
   * Overwritten by each scroll part built. Children are built before their parent assigns it, so
   * an enclosing scroller wins over a nested one, and a later sibling wins over an earlier one.
   * Stays null when the body has no scroll part.
   */
  ScrollPartView pagingScroller;  // Scroller configured for paging.

  // NativeBody post accessible to client. Necessary for full screen media rendering.
  final Post post;
  /**
   * Scheme of in-body event URIs; the unhandled-event callback drops unhandled URIs in this scheme
   * and sends all others outside.
   */
  public static final String NATIVE_BODY_EVENT_SCHEME = "nativebody";

  private final NativeBodies nativeBodies;
  private final AsyncHelper asyncHelper;
  private final RootPartView rootPartView;

  /**
   * Fields are assigned before initEventDispatcher runs because it reads post.getPostId() and post
   * inside its callbacks.
   */
  public NativeBodyBuilder(
      NativeBodies nativeBodies, Post post,
      RootPartView rootPartView, AsyncHelper asyncHelper) {
    this.rootPartView = rootPartView;
    this.post = post;
    this.nativeBodies = nativeBodies;
    this.asyncHelper = asyncHelper;
    initEventDispatcher();
  }

  // =====================================================================================
  // NativeBodyContext
  // =====================================================================================

  @Override
  public EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  @Override
  public float getLetterboxScale() {
    // Delegates to the root view, whose scale is set by letterboxForContentRect in buildRootPart,
    // so parts built after that call see the final value.
    return rootPartView.getLetterboxScale();
  }

  /**
   * Prefix that turns an external id into the post URL searched by jumpToExternalId.
   */
  private static final String NAV_TO_SCHEME_ID_PREFIX = "navto://";

  /**
   * Registers three system callbacks and one fallback for unhandled events on a freshly created
   * dispatcher.
   */
  public void initEventDispatcher() {
    eventDispatcher = new EventDispatcher(NATIVE_BODY_EVENT_SCHEME, post.getPostId());
    eventDispatcher.addCallback(
        EventCode.SYSTEM_DO_NAV_TO.forPart(), new EventCallback() {
          @Override
          public void onEvent(Uri event) {
            String postId = UriUtil.getStringQueryParameterQuietly(event, "postId");
            Float pageFraction = UriUtil.getFloatQueryParameterQuietly(event, "pageFraction");
            // A missing pageFraction means the start of the post.
            pageFraction = (pageFraction == null) ? 0F : pageFraction;
            // A target that is this post scrolls in place; a missing postId never equals it, so it
            // reaches jumpToPostId as null, which does nothing.
            if (post.getPostId().equals(postId)) {
              if (pagingScroller != null) {
                pagingScroller.scrollToPageLocation(PageLocation.fromFraction(pageFraction));
              }
            } else {
              jumpToPostId(postId, pageFraction);
            }
          }
        });
    eventDispatcher.addCallback(
        EventCode.SYSTEM_DO_NAV_TO_PAGE.forPart(), new EventCallback() {
          @Override
          public void onEvent(Uri event) {
            String externalId = UriUtil.getStringQueryParameterQuietly(event, "post");
            Integer page = UriUtil.getIntQueryParameterQuietly(event, "page");
            // A missing page number means page 0.
            page = (page == null) ? 0 : page;
            if (ItemUtil.getUrlItemHref(post, "external_postUrl")
                .equals("navto://" + externalId)) {
              if (pagingScroller != null) {
                pagingScroller.scrollToPageLocation(PageLocation.fromNumber(page));
              }
            } else {
              jumpToExternalId(externalId, page);
            }
          }
        });
    eventDispatcher.addCallback(
        EventCode.SYSTEM_DO_NAV_TO_RESOURCE.forPart(), new EventCallback() {
          @Override
          public void onEvent(Uri event) {
            String path = UriUtil.getStringQueryParameterQuietly(event, "path");
            // Opens the given path in WebPartActivity, scoped to this post's section.
            Intent webPartIntent =
                new Intent(getContext(), WebPartActivity.class)
                    .putExtra("sectionId", post.getSectionId())
                    .putExtra("localUrl", path);
            getContext().startActivity(webPartIntent);
          }
        });
    // Only events no registered callback matched arrive here; those in the nativebody scheme are
    // dropped silently.
    eventDispatcher.setUnhandledEventCallback(new EventCallback() {
      @Override
      public void onEvent(Uri event) {
        if (!NATIVE_BODY_EVENT_SCHEME.equals(event.getScheme())) {
          // Fallback in case someone uses another URI format, such as a URL.
          UriDispatcher.showUriExternallyOrInBrowserActivity(getContext(), event.toString());
        }
      }});

  }

  /**
   * Navigates only when postId parses as an object id that contains both an application and a
   * section id and the context is a DotsActivity; any other case returns without logging.
   */
  private void jumpToPostId(String postId, float pageFraction) {
    if (postId != null) {
      ObjectIdProto postObjectId = ObjectId.tryParseObjectId(postId);
      if (postObjectId != null) {
        String appId = ObjectId.findIdOfType(postObjectId, Type.APPLICATION);
        if (appId != null) {
          String sectionId = ObjectId.findIdOfType(postObjectId, Type.SECTION);
          if (sectionId != null) {
            Context context = getContext();
            if (context instanceof DotsActivity) {
              DotsDepend.getInstance(Navigator.class).showPost(((DotsActivity) context), appId,
                  sectionId, postId, PageLocation.fromFraction(pageFraction), true, false, true,
                  null);
            }
          }
        }
      }
    }
  }

  private void jumpToExternalId(String externalId, int pageNumber) {
    Context context = getContext();
    // The lookup is limited to this post's app and section.
    PostInfo postInfo = PostUrlMatcher.findPostIdWithUrl(context, post.getAppId(),
        post.getSectionId(), NAV_TO_SCHEME_ID_PREFIX + externalId);
    // All three ids must be present to navigate; otherwise nothing happens.
    if (postInfo != null && postInfo.postId != null && postInfo.sectionId != null
        && postInfo.appId != null) {
      if (context instanceof DotsActivity) {
        DotsDepend.getInstance(Navigator.class).showPost(((DotsActivity) context), postInfo.appId,
            postInfo.sectionId, postInfo.postId, PageLocation.fromNumber(pageNumber), true, false,
            true, null);
      }
    }
  }

  /**
   * Logs the reason with a text dump of the offending message; callers then skip the part.
   */
  private void logInvalidMessage(String reason, MessageLite msg) {
    LOGD.e("Invalid message, %s: %s", reason, ProtoUtil.toString(msg));
  }

  /**
   * Null before buildViewHierarchy runs or when the body contains no scroll part.
   */
  public ScrollPartView getPagingScroller() {
    return pagingScroller;
  }

  private Context getContext() {
    return rootPartView.getContext();
  }

  public void buildViewHierarchy() {
    // Width greater than height selects landscape, so a square or unmeasured (0x0) root picks the
    // portrait layout.
    boolean isLandscape = rootPartView.getWidth() > rootPartView.getHeight();
    NativeBody body;
    if (isLandscape) {
      body = nativeBodies.getLandscapeNativeBody();
    } else {
      body = nativeBodies.getPortraitNativeBody();
    }
    // Each rejection logs and returns, leaving the root view without children.
    if (body == null) {
      logInvalidMessage("missing body for landscape = " + isLandscape, nativeBodies);
      return;
    }
    if (!body.hasRootPart()) {
      logInvalidMessage("no root part", body);
      return;
    }
    NativeBodyPart rootPartMessage = body.getRootPart();
    // The top part must be typed ROOT_PART, since only buildRootPart lays out into rootPartView
    // and sets letterboxing.
    if (rootPartMessage.getType() != NativeBodyPart.Type.ROOT_PART) {
      logInvalidMessage("root part not ROOT_PART", rootPartMessage);
    } else {
      buildPart(rootPartMessage);
    }
  }

  /**
   * Returns the built view, or null when the part has no view or was rejected. A part without a
   * type still gets its declared events and analytics, but an unrecognized type returns before any
   * of them is set up.
   */
  private View buildPart(NativeBodyPart part) {
    View result = null;
    if (part.hasType()) {
      switch (part.getType()) {
        case ROOT_PART:
          result = buildRootPart(part);
          break;
        case FRAME_PART:
          result = buildFramePart(part);
          break;
        case SCROLL_PART:
          result = buildScrollPart(part);
          break;
        case IMAGE_PART:
          // Every image part counts, including skipped ones. With a limit of 250, the 250th is
          // built and logs the warning once, and the 251st and later return null, so their parents
          // leave them out.
          imagePartCounter++;
          if (imagePartCounter <= IMAGE_PART_COUNT_MAX) {
            result = buildImagePart(part);
            if (imagePartCounter == IMAGE_PART_COUNT_MAX) {
              LOGD.w("Hit ImagePart limit for %s.", post.getPostId());
            }
          }
          break;
        case PDF_PART:
          result = buildPdfPart(part);
          break;
        case VIDEO_PART:
          result = buildVideoPart(part);
          break;
        case WEB_PART:
          result = buildWebPart(part);
          break;
        case BUTTON_PART:
          result = buildButtonPart(part);
          break;
        // Switch and timer parts build objects that are not views; the result stays null, so only
        // declared and analytics events apply to them.
        case SWITCH_PART:
          buildSwitchPart(part);
          break;
        case TIMER_PART:
          buildTimerPart(part);
          break;
        default:
          logInvalidMessage("unrecognized part", part);
          return null;
      }
    }
    // Declared handlers are registered even for parts whose view was not built.
    configureDeclaredEvents(part);
    if (result != null) {
      configureViewEvents(part, result);
      Appearance appearance = part.getAppearance();
      if (appearance != null) {
        if (appearance.hasBackgroundColor()) {
          // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
          // IllegalArgumentException on strings it can't parse, which aborts the build.
          result.setBackgroundColor(Color.parseColor(appearance.getBackgroundColor()));
        }
        if (appearance.hasVisible()) {
          // False maps to INVISIBLE, not GONE, so the part keeps its space in the layout.
          result.setVisibility(appearance.getVisible() ? View.VISIBLE : View.INVISIBLE);
        }
      }
    }
    configureAnalyticsEvents(part);
    return result;
  }

  /**
   * Each handler maps its filter URI to each of its dispatch URIs, so one matching event can fire
   * several others; handlers without a filter are ignored.
   */
  private void configureDeclaredEvents(NativeBodyPart part) {
    for (EventHandler eventHandler : part.getEventHandlerList()) {
      if (eventHandler.hasEventFilter()) {
        String eventUri = eventHandler.getEventFilter().getUriFilter();
        for (Event dispatchEvent : eventHandler.getDispatchEventList()) {
          eventDispatcher.addHandler(eventUri, dispatchEvent.getUri());
        }
      }
    }
  }

  // Configures events common to all views.
  private void configureViewEvents(NativeBodyPart part, final View view) {
    // Parts without an id can't be addressed by events, so they get no hide, show or toggle
    // callbacks. The toggle passes the same fade target as hide while the view is VISIBLE and the
    // same as show otherwise.
    String partId = part.getPartId();
    if (!Strings.isNullOrEmpty(partId)) {
      eventDispatcher.addCallback(
          EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(partId), new EventCallback() {
          @Override
          public void onEvent(Uri event) {
              AnimationUtil.fade(view, getFadeMillis(event), 1, null);
          }
      });
      eventDispatcher.addCallback(
          EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(partId), new EventCallback() {
          @Override
          public void onEvent(Uri event) {
              AnimationUtil.fade(view, getFadeMillis(event), 0, null);
          }
      });
      eventDispatcher.addCallback(
          EventCode.APPEARANCE_VISIBILITY_DO_TOGGLE.forPart(partId),
          new EventCallback() {
            @Override
            public void onEvent(Uri event) {
              int visibility =
                  (view.getVisibility() == View.VISIBLE) ? 1 : 0;
              AnimationUtil.fade(view, getFadeMillis(event), visibility, null);
            }
          });
    }
  }

  /**
   * Registered for any part with an id, even when its view was not built. The analytics event is
   * assembled inside the provider from the event's category, action and label query parameters, so
   * the work happens only when track asks for it.
   */
  private void configureAnalyticsEvents(NativeBodyPart part) {
    String partId = part.getPartId();
    if (!Strings.isNullOrEmpty(partId)) {
      eventDispatcher.addCallback(
          EventCode.ANALYTICS_DO_TRACK_EVENT.forPart(partId),
          new EventCallback() {
            @Override
            public void onEvent(final Uri event) {
              DotsActivity.track(
                  ObjectId.tryFindIdOfType(post.getAppId(), Type.APP_FAMILY),
                  new AnalyticsEventProvider() {
                    @Override
                    public AnalyticsEvent get() {
                      String category = UriUtil.getStringQueryParameterQuietly(event, "category");
                      String action = UriUtil.getStringQueryParameterQuietly(event, "action");
                      String label = UriUtil.getStringQueryParameterQuietly(event, "label");
                      AnalyticsEvent.Builder builder =
                          AnalyticsEventBuilder.getBasicAnalyticsEvent(null)
                              .setCategory(category)
                              .setAction(action)
                              .setLabel(label);
                      return builder.build();
                    }
                  });
            }
          });
    }
  }

  /**
   * A missing fadeMillis parameter gives a duration of 0.
   */
  private int getFadeMillis(Uri eventUri) {
    Integer fadeMillis = UriUtil.getIntQueryParameterQuietly(eventUri, "fadeMillis");
    return (fadeMillis == null) ? 0 : fadeMillis;
  }

  /**
   * Builds each child recursively and drops children whose view is null. Each location is scaled
   * by the letterbox scale and rounded before being wrapped in layout params, so children line up
   * with the letterboxed root. parentPart is not used.
   */
  private void addFixedLayoutChildren(
      FramePartView framePartView, NativeBodyPart parentPart, List<NativeBodyPart> children) {
    for (NativeBodyPart childPart : children) {
      View childPartView = buildPart(childPart);
      if (childPartView != null) {
        LayoutDetails layoutDetails = childPart.getLayoutDetails();
        RectF location = NativeBodyUtil.toRectF(layoutDetails.getLocation());
        RectUtil.scale(location, getLetterboxScale());
        RectUtil.round(location);
        FramePartView.LayoutParams layoutParams =
            new FramePartView.LayoutParams(location, layoutDetails.getMatchParentExtent());
        framePartView.addView(childPartView, layoutParams);
      }
    }
  }

  private View buildRootPart(NativeBodyPart rootPart) {
    LayoutDetails layoutDetails = null;
    if (rootPart.hasLayoutDetails()) {
      layoutDetails = rootPart.getLayoutDetails();
    } else {
      // Without layout details the letterbox rectangle is unknown, so the whole body is skipped.
      logInvalidMessage("no layout info for root", rootPart);
      return null;
    }
    // Must come before the children are added, because addFixedLayoutChildren reads
    // getLetterboxScale for every child location.
    rootPartView.letterboxForContentRect(NativeBodyUtil.toRectF(layoutDetails.getLocation()));
    addFixedLayoutChildren(rootPartView, rootPart, rootPart.getChildrenList());
    return rootPartView;
  }

  private ViewGroup buildFramePart(NativeBodyPart part) {
    FramePartView framePartView = new FramePartView(getContext());
    addFixedLayoutChildren(framePartView, part, part.getChildrenList());
    return framePartView;
  }

  private ViewGroup buildButtonPart(NativeBodyPart part) {
    // The tick counts and the fling and wrap flags come from the part's touch details; a part
    // without them gets the message defaults.
    ButtonPartView buttonPartView =
        new ButtonPartView(
            getContext(),
            this,
            part.getPartId(),
            part.getTouchDetails().getNumTicksHorizontal(),
            part.getTouchDetails().getNumTicksVertical(),
            part.getTouchDetails().getAllowFling(),
            part.getTouchDetails().getWrapAround());
    addFixedLayoutChildren(buttonPartView, part, part.getChildrenList());
    return buttonPartView;
  }

  private ViewGroup buildScrollPart(NativeBodyPart part) {
    ScrollDetails scrollDetails = part.getScrollDetails();
    ScrollPartView scrollPartView = new ScrollPartView(getContext(), part, this);
    // Zoom limits are set only when present, leaving the view's own defaults otherwise.
    if (scrollDetails.hasZoomMax()) {
      scrollPartView.setMaxScale(scrollDetails.getZoomMax());
    }
    if (scrollDetails.hasZoomMin()) {
      scrollPartView.setMinScale(scrollDetails.getZoomMin());
    }
    if (scrollDetails.hasInitialOffset()) {
      // The offset is multiplied by the letterbox scale, e.g. x = 100 at scale 0.5 becomes 50.
      scrollPartView.setInitialOffset(
          getLetterboxScale() * scrollDetails.getInitialOffset().getX(),
          getLetterboxScale() * scrollDetails.getInitialOffset().getY());
    }
    if (scrollDetails.hasScrollExtent()) {
      // Scaled and rounded like child locations so the scroll bounds match the scaled content.
      RectF scrollExtent = NativeBodyUtil.toRectF(scrollDetails.getScrollExtent());
      RectUtil.scale(scrollExtent, getLetterboxScale());
      RectUtil.round(scrollExtent);
      scrollPartView.setScrollExtent(scrollExtent);
    }
    // Snap positions are adjusted for letterboxing just as locations are.
    scrollPartView.setSnapControls(
        SnapControlUtil.adjustSnapControlsForLetterboxing(getLetterboxScale(),
            scrollDetails.getSnapList()));
    // Children are added after the scroller is configured, and pagingScroller is set only after
    // they are built.
    addFixedLayoutChildren(scrollPartView, part, part.getChildrenList());
    pagingScroller = scrollPartView;
    return scrollPartView;
  }

  private View buildImagePart(NativeBodyPart part) {
    // Resolves the field id and value index to an image in the post; any missing piece logs the
    // whole post and yields no view.
    ImageDetails imageDetails = part.getImageDetails();
    String fieldId = imageDetails.getImageFieldId();
    if (fieldId != null) {
      Image image = ItemUtil.getImage(post, fieldId, imageDetails.getImageValueIndex());
      if (image != null) {
        String attachmentId = image.getAttachmentId();
        if (attachmentId != null) {
          ImagePartView view = new ImagePartView(getContext(), asyncHelper);
          view.setAttachmentId(attachmentId);
          return view;
        }
      }
    }
    logInvalidMessage("problem with image field " + fieldId, post);
    return null;
  }

  private View buildPdfPart(NativeBodyPart part) {
    PdfDetails pdfDetails = part.getPdfDetails();
    String fieldId = pdfDetails.getPdfFieldId();
    if (fieldId != null) {
      Pdf pdf = ItemUtil.getPdf(post, fieldId);
      if (pdf != null) {
        String attachmentId = pdf.getAttachmentId();
        if (attachmentId != null) {
          // The part's page value plus one is passed on, e.g. page 0 becomes 1.
          int pageIndex = pdfDetails.getPage() + 1;
          // Catching Throwable also covers errors that are not exceptions raised while
          // constructing the view, so such a part is skipped without stopping the build.
          try {
            return new PdfPartView(getContext(), asyncHelper, attachmentId, pageIndex);
          } catch (Throwable e) {
            // If the PDF library fails to load, log it and skip this part.
            LOGD.e(e, "Cannot render PDFs because the library could not be loaded.");
            return null;
          }
        }
      }
    }
    logInvalidMessage("problem with pdf field " + fieldId, post);
    return null;
  }

  private View buildVideoPart(NativeBodyPart part) {
    VideoDetails videoDetails = part.getVideoDetails();
    String fieldId = videoDetails.getVideoFieldId();
    if (fieldId != null) {
      StreamingVideo streamingVideo = ItemUtil.getStreamingVideo(post, fieldId);
      if (streamingVideo != null) {
        // The full-screen intent carries the serialized post and the field id, limited to that
        // single field; both modes use it.
        final Intent fullScreenIntent =
            new Intent(getContext(), MediaDrawerActivity.class)
                .putExtra("fieldId", fieldId)
                .putExtra("offset", 0)
                .putExtra("post", post.toByteArray())
                .putExtra("restrictToSingleField", true);
        // Inline playback: an attachment takes priority over the original URI, and with neither
        // the view is returned without a source.
        if (!videoDetails.getForceFullscreen()) {
          Options options = new Options();
          options.enableControls = videoDetails.getEnableControls();
          options.fullScreenIntent = fullScreenIntent;
          VideoPartView view = new VideoPartView(getContext(), this, asyncHelper, part, options);
          if (streamingVideo.hasAttachmentId()) {
            view.setAttachmentId(streamingVideo.getAttachmentId());
          } else if (streamingVideo.hasOriginalUri()) {
            view.setVideoUri(Uri.parse(streamingVideo.getOriginalUri()));
          }
          return view;
        } else {
          // Define an event handler to start full screen mode when tapped, etc.
          final String partId =
              Strings.isNullOrEmpty(part.getPartId()) ? generateAnonymousPartId() : part.getPartId();
          // Announces MEDIA_ON_START for this part before opening the full-screen activity.
          EventCallback startMediaCallback = new EventCallback() {
            @Override
            public void onEvent(Uri uri) {
              eventDispatcher.dispatch(EventCode.MEDIA_ON_START.forPart(partId));
              ((Activity) getContext()).startActivity(fullScreenIntent);
            }
          };
          // Zero ticks with fling and wraparound off make the button only a tap target.
          ButtonPartView fullScreenButton =
              new ButtonPartView(getContext(), this, partId, 0, 0, false, false);
          // Both a touch release and an explicit start event open the video.
          eventDispatcher.addCallback(
              EventCode.INPUT_TOUCH_ON_UP.forPart(partId), startMediaCallback);
          eventDispatcher.addCallback(
              EventCode.MEDIA_DO_START.forPart(partId), startMediaCallback);
          return fullScreenButton;
        }
      }
    }
    logInvalidMessage("problem with video field " + fieldId, post);
    return null;
  }

  private View buildWebPart(NativeBodyPart part) {
    WebDetails webDetails = part.getWebDetails();
    webDetails.getWebFieldId();
    // Resolves the field to an inline frame of the post; a missing frame logs the post and yields
    // no view.
    String fieldId = webDetails.getWebFieldId();
    if (fieldId != null) {
      InlineFrame inlineFrame = ItemUtil.getInlineFrame(post, fieldId);
      if (inlineFrame != null) {
        WebPartView view =
            new WebPartView(getContext(), post.getSectionId(), inlineFrame, this, false);
        // Transparency is applied before loadBaseHtml so the page loads onto the chosen
        // background.
        if (webDetails.getTransparentBackground()) {
          view.makeBackgroundTransparent();
        }
        view.loadBaseHtml();
        return view;
      }
    }
    logInvalidMessage("problem with web field " + fieldId, post);
    return null;
  }

  /**
   * The returned object is not kept by buildPart.
   */
  private SwitchPart buildSwitchPart(NativeBodyPart part) {
    return new SwitchPart(part, this);
  }

  /**
   * Like a switch part, the result here is not stored and adds no view.
   */
  private TimerPart buildTimerPart(NativeBodyPart part) {
    return new TimerPart(part, this);
  }
}
