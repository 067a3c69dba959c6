/*
 * Turns a post's native body description into a tree of Android part views under a given root
 * view, choosing the landscape or portrait body by the root view's shape. buildHierarchy first
 * walks the whole part tree to create part models keyed by part id, which register their events on
 * the shared dispatcher. It then builds the views recursively, passing a PartContext down the tree
 * that carries the absolute location, event scope, model and view of each part. Each built view is
 * tagged with its PartContext so that onDestroyed can unregister scope handlers and unbind models
 * later. System navigation events (post, page, resource) are handled by callbacks registered when
 * the dispatcher is created.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.MediaDrawerActivity;
import com.google.apps.dots.android.dotslib.activity.magazines.WebPartActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.PostInfo;
import com.google.apps.dots.android.dotslib.provider.PostUrlMatcher;
import com.google.apps.dots.android.dotslib.uri.UriDispatcher;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.ProtoUtil;
import com.google.apps.dots.android.dotslib.util.RectUtil;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.apps.dots.android.dotslib.widget.MediaView;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.protobuf.MessageLite;
import com.google.protos.dots.DotsNativeBody;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Item.Value.Audio;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.Item.Value.InlineFrame;
import com.google.protos.dots.DotsShared.Item.Value.Pdf;
import com.google.protos.dots.DotsShared.Item.Value.StreamingVideo;

import java.util.List;
import java.util.Map;

/**
 * Builds part views from NativeBodyParts.
 */
@SuppressLint("NewApi")
public class NativeBodyBuilder implements NativeBodyContext {
  
  /**
   * Maximum number of image parts that may be built at one time.
   */
  private static final int IMAGE_PART_COUNT_MAX = 250;
  
  /**
   * Scheme of event uris dispatched within native bodies.
   */
  public static final String NATIVE_BODY_EVENT_SCHEME = "nativebody";
  
  private static final String NAV_TO_SCHEME_ID_PREFIX = "navto://";
  
  /**
   * A single static scope shared by every builder; it holds the builtin callbacks, the part-model
   * event registrations and the root part's context.
   */
  private static final EventDispatcher.EventScope SYSTEM_EVENT_SCOPE = new EventDispatcher.EventScope();

  private static final Logd LOGD = Logd.get(NativeBodyBuilder.class);
  /**
   * Filled by buildPartModels before any view is built and read by buildPart through the part id;
   * a later part with the same id replaces the earlier model.
   */
  final Map<String, PartModel> partModels = Maps.newHashMap();

  /**
   * Simply used to provide IDs to NativeBodyParts with no specified ID.  This is so that
   * they can be referenced by the events system.
   */
  private int anonPartIdCounter = 0;
  
  /**
   * Number of image parts that are currently built, capped at IMAGE_PART_COUNT_MAX.
   */
  private int imagePartCounter = 0;
  
  final DotsShared.Post post;
  /**
   * Maps field ids to post items; image, PDF, media and web parts resolve their content through
   * it.
   */
  final Map<String, DotsShared.Item> postIndex;
  private final DotsShared.Item.Value.NativeBodies nativeBodies;
  private final RootPartView rootPartView;
  private final AsyncHelper asyncHelper;

  /**
   * Replaced by a fresh dispatcher on every initEventDispatcher call, which drops all earlier
   * registrations.
   */
  EventDispatcher eventDispatcher;
  /**
   * Set by buildScrollPart, so when several scroll parts exist it holds the last one built.
   */
  ScrollPartView pagingScroller;

  public NativeBodyBuilder(DotsShared.Item.Value.NativeBodies nativeBodies, DotsShared.Post post,
      Map<String, DotsShared.Item> postIndex, RootPartView rootPartView, AsyncHelper asyncHelper) {
    this.rootPartView = rootPartView;
    this.post = post;
    this.postIndex = postIndex;
    this.nativeBodies = nativeBodies;
    this.asyncHelper = asyncHelper;
    // Creating the dispatcher here means the builtin navigation callbacks exist before any part
    // model or view registers events.
    initEventDispatcher();
  }
  
  @Override
  public EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }
  
  @Override
  public AsyncHelper getAsyncHelper() {
    return asyncHelper;
  }

  @Override
  public float getLetterboxScale() {
    return rootPartView.getLetterboxScale();
  }
  
  @Override
  public String getAppId() {
    return post.getAppId();
  }
  
  private String generateAnonymousPartId() {
    // Post-increment gives "__part_0", then "__part_1" and so on; the ids are unique only within
    // this builder.
    return "__part_" + anonPartIdCounter++;
  }
  
  /* Initialize builtin event handlers. */
  public void initEventDispatcher() {
    // Events are routed by the native body scheme and this post's id; all builtin callbacks below
    // use the system scope.
    eventDispatcher = new EventDispatcher(NATIVE_BODY_EVENT_SCHEME, post.getPostId());
    eventDispatcher.addCallback(EventCode.SYSTEM_DO_NAV_TO.forPart(), SYSTEM_EVENT_SCOPE,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri event) {
            // A null postId is tolerated here because jumpToPostId does nothing when it is null.
            String postId = UriUtil.getStringQueryParameterQuietly(event, "postId");
            PageLocation pageLocation = PageLocation.fromFraction(
                UriUtil.getFloatQueryParameterQuietly(event, "pageFraction"));
            jumpToPostId(postId, pageLocation);
          }
        });
    eventDispatcher.addCallback(EventCode.SYSTEM_DO_NAV_TO_PAGE.forPart(), SYSTEM_EVENT_SCOPE,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri event) {
            // The post parameter is URI-encoded before jumpToExternalId adds the navto prefix; the
            // page is truncated by intValue (2.7 becomes 2), and a missing page passes null to
            // fromNumber.
            String externalId = Uri.encode(UriUtil.getStringQueryParameterQuietly(event, "post"));
            Float page = UriUtil.getFloatQueryParameterQuietly(event, "page");
            PageLocation pageLocation = PageLocation.fromNumber(page == null ? null : page.intValue());
            jumpToExternalId(externalId, pageLocation);
          }
        });
    eventDispatcher.addCallback(EventCode.SYSTEM_DO_NAV_TO_RESOURCE.forPart(), SYSTEM_EVENT_SCOPE,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri event) {
            // Open the resource at the given path in a web part activity
            String path = UriUtil.getStringQueryParameterQuietly(event, "path");
            // The resource path is handed to WebPartActivity as its local URL, along with the
            // current post's app and section.
            Intent webPartIntent = new Intent(getContext(), WebPartActivity.class);
            webPartIntent.putExtra("appId", post.getAppId());
            webPartIntent.putExtra("sectionId", post.getSectionId());
            webPartIntent.putExtra("localUrl", path);
            getContext().startActivity(webPartIntent);
          }
        });
    // Only events outside the nativebody scheme are opened externally or in the browser; unhandled
    // nativebody events are dropped without effect.
    eventDispatcher.setUnhandledEventCallback(new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri event) {
        // show uris outside the native body scheme externally or in the browser activity
        if (!NATIVE_BODY_EVENT_SCHEME.equals(event.getScheme())) {
          UriDispatcher.showUriExternallyOrInBrowserActivity(getContext(), event.toString());
        }
      }
    });
  }

  /**
   * Navigation happens only when the id parses and contains both an application and a section
   * component, and the context is a DotsActivity; in every other case the call is a silent no-op.
   */
  private void jumpToPostId(String postId, PageLocation pageLocation) {
    if (postId != null) {
      DotsShared.ObjectIdProto oid = ObjectId.tryParseObjectId(postId);
      if (oid != null) {
        String appId = ObjectId.findIdOfType(oid, DotsShared.ObjectIdProto.Type.APPLICATION);
        if (appId != null) {
          String sectionId = ObjectId.findIdOfType(oid, DotsShared.ObjectIdProto.Type.SECTION);
          if (sectionId != null) {
            Context ctx = getContext();
            if (ctx instanceof DotsActivity) {
              DotsDepend.navigator().showPost((DotsActivity) ctx, appId, sectionId, postId,
                  pageLocation, true, false, true, null);
            }
          }
        }
      }
    }
  }

  /**
   * Looks up the post corresponding to the given external id and navigates to it if found.
   * @param externalId the external id, without the leading navto:// prefix
   */
  private void jumpToExternalId(String externalId, PageLocation pageLocation) {
    Context ctx = getContext();
    // The match is limited to the current post's app and section, and navigation requires the
    // match to supply app, section and post ids.
    PostInfo postInfo = PostUrlMatcher.findPostIdWithUrl(
        ctx, post.getAppId(), post.getSectionId(), NAV_TO_SCHEME_ID_PREFIX + externalId);
    if (postInfo != null && postInfo.postId != null && postInfo.sectionId != null
        && postInfo.appId != null) {
      if (ctx instanceof DotsActivity) {
        DotsDepend.navigator().showPost((DotsActivity) ctx, postInfo.appId, postInfo.sectionId,
            postInfo.postId, pageLocation, true, false, true, null);
      }
    }
  }

  /**
   * Formats and logs the message on the CPU queue, so the proto's string conversion does not run
   * on the caller's thread.
   */
  private void logInvalidMessage(final String reason, final MessageLite message) {
    new QueueTask(DotsAsyncTask.Queue.CPU) {
      @Override
      protected void doInBackground() {
        LOGD.e("Invalid message, %s: %s", reason, ProtoUtil.toString(message));
      }
    }.execute();
  }
  
  /**
   * If the document contains a scrollable view, return it; otherwise return null.
   */
  public ScrollPartView getPagingScroller() {
    return pagingScroller;
  }
  
  /**
   * Every part view and launched intent uses the root view's context.
   */
  private Context getContext() {
    return rootPartView.getContext();
  }
  
  private NativeBodyContext getNBContext() {
    return this;
  }
  
  public void buildHierarchy() {
    // Only width strictly greater than height picks landscape, so a square root view uses the
    // portrait body.
    boolean landscape = rootPartView.getWidth() > rootPartView.getHeight();
    DotsNativeBody.NativeBody nb = landscape
        ? nativeBodies.getLandscapeNativeBody() : nativeBodies.getPortraitNativeBody();
    // Each validation failure logs and returns, leaving the root view with no children.
    if (nb == null) {
      logInvalidMessage("missing body for landscape = " + landscape, nativeBodies);
      return;
    }
    if (!nb.hasRootPart()) {
      logInvalidMessage("no root part", nb);
      return;
    }
    DotsNativeBody.NativeBodyPart rootPart = nb.getRootPart();
    if (rootPart.getType() != DotsNativeBody.NativeBodyPart.Type.ROOT_PART) {
      logInvalidMessage("root part not ROOT_PART", rootPart);
      return;
    }
    // Models must exist before buildPart, which looks them up by part id while building each view.
    buildPartModels(rootPart);
    // The root context owns the system scope, so destroying the root view removes every handler in
    // that scope, builtin navigation callbacks included.
    buildPart(new PartContext().eventScope(SYSTEM_EVENT_SCOPE), rootPart);
  }
  
  /**
   * Depth-first and pre-order over the whole tree; parts with a null or empty id get no model, and
   * their children are still visited.
   */
  public void buildPartModels(NativeBodyPart part) {
    String partId = part.getPartId();
    if (!Strings.isNullOrEmpty(partId)) {
      PartModel model = null;
      switch (part.getType()) {
        case SWITCH_PART:
          model = new SwitchPart(part);
          break;
        case TIMER_PART:
          model = new TimerPart(part);
          break;
        case UNKNOWN:
          // Not a part model type, so just ignore and recurse to children.
          break;
        default:
          // Every remaining type, including ROOT_PART and the view types, gets a ViewPartModel.
          model = new ViewPartModel(part);
      }
      if (model != null) {
        // Events are configured in the system scope rather than a per-view scope, so they stay
        // registered independently of any view.
        model.configureEvents(getNBContext(), SYSTEM_EVENT_SCOPE, part);
        partModels.put(partId, model);
      }
    }
    for (NativeBodyPart childPart : part.getChildrenList()) {
      buildPartModels(childPart);
    }
  }
  
  private void buildPart(final PartContext partContext, final NativeBodyPart part) {
    // Null when the part has no id or no model was created for it.
    partContext.model = partModels.get(part.getPartId());
    FramePartView.LayoutParams chosenParams = null;
    if (part.getType() != NativeBodyPart.Type.ROOT_PART) {
      // root part uses letterbox params explicitly
      chosenParams = configureLayoutParams(partContext, part);
    }
    switch (part.getType()) {
      case ROOT_PART:
        buildRootPart(partContext, part);
        break;
      case FRAME_PART:
        buildFramePart(partContext, part);
        break;
      case SCROLL_PART:
        buildScrollPart(partContext, part);
        break;
      case FLIPPER_PART:
        buildFlipperPart(partContext, part);
        break;
      case IMAGE_PART:
        // The counter is checked before it is incremented; onDestroyed decrements it for each
        // destroyed ImagePartView.
        if (imagePartCounter <= IMAGE_PART_COUNT_MAX) {
          buildImagePart(partContext, part);
          imagePartCounter++;
        } else {
          LOGD.w("Exceeded ImagePart limit for %s.", post.getPostId());
        }
        break;
      case PDF_PART:
        buildPdfPart(partContext, part);
        break;
      case MEDIA_PART:
        buildMediaPart(partContext, part);
        break;
      case WEB_PART: {
        // Defer construction of the web part view until it is actually requested
        partContext.view(new ExpanderView(getContext(), getNBContext(), new Supplier<View>() {
          @Override
          public View get() {
            PartContext supplierChildPartContext = partContext.forChild();
            buildWebPart(supplierChildPartContext, part);
            return supplierChildPartContext.view;
          }
        }));
        break;
      }
      case TOUCH_PART:
        buildTouchPart(partContext, part);
        break;
      case ACTIVATOR_PART:
        buildActivatorPart(partContext, part);
        break;
      default:
    }
    
    // Post-processing runs only when a view was produced; the tag is what later lets onDestroyed
    // find this context.
    if (partContext.view != null) {
      View view = partContext.view;
      setViewBuildContext(view, partContext);
      if (chosenParams != null) {
        view.setLayoutParams(chosenParams);
      }
      
      DotsNativeBody.Appearance appearance = part.getAppearance();
      if (appearance.hasBackgroundColor()) {
        // Colors that are transparent are skipped, so the view keeps its default background.
        int color = ColorHelper.parseQuietly(appearance.getBackgroundColor(), 0);
        if (!ColorHelper.isTransparent(color)) {
          view.setBackgroundColor(color);
        }
      }
      if (partContext.model != null) {
        // A bound model takes over visibility, so the appearance flag applies only to parts
        // without a model; hidden parts become INVISIBLE and still take up their space.
        partContext.model.bindTo(partContext);
      } else if (appearance.hasVisible()) {
        view.setVisibility(appearance.getVisible() ? View.VISIBLE : View.INVISIBLE);
      }
    }
  }

  /**
   * Children are built lazily, one per getView call, and convertView is ignored, so every call
   * builds a fresh view tree for that position.
   */
  private ListAdapter buildPartAdapter(final PartContext parentPartContext,
      final List<NativeBodyPart> children) {
    return new BaseAdapter() {
      @Override
      public int getCount() {
        return children.size();
      }

      @Override
      public Object getItem(int position) {
        return children.get(position);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // Each part gets its own event scope.
        PartContext partContext = parentPartContext.forChild()
            .eventScope(new EventDispatcher.EventScope());
        buildPart(partContext, children.get(position));
        // Return possibly null view
        return partContext.view;
      }
    };
  }
  
  // PartContexts of views are stored in view tag once the view is built.
  private static void setViewBuildContext(View view, PartContext partContext) {
    // The tag ties the view to its build context; getViewBuildContext reads it back in
    // onDestroyed.
    view.setTag(R.id.tagNBBuildContext, partContext);
  }
  
  private static PartContext getViewBuildContext(View view) {
    return (PartContext) view.getTag(R.id.tagNBBuildContext);
  }
  
  @Override
  public void onDestroyed(View view) {
    // Views built outside buildPart, such as views built inside the ExpanderView supplier, have no
    // tag, so their context is null and the scope and model steps are skipped.
    PartContext partContext = getViewBuildContext(view);
    if (partContext != null) {
      // The eventScope is owned only by the topmost PartContext, so only unregister its handlers
      // once the view corresponding to the eventScope owner has been destroyed.
      if (partContext.isEventScopeOwner) {
        // Contexts made by forChild share the parent's scope without owning it, so only the view
        // that created the scope triggers the removal.
        eventDispatcher.removeHandlersAndCallbacks(partContext.eventScope);
      }

      // Part models detach themselves from the views they're bound to as soon as a view is
      // destroyed.
      if (partContext.model != null) {
        partContext.model.unbindFrom(partContext);
      }
    }
    
    // Keeps imagePartCounter in step with the image views that are still alive.
    if (view instanceof ImagePartView) {
      imagePartCounter--;
    }
  }
  
  private void buildChildren(PartContext partContext, NativeBodyPart parent,
      List<NativeBodyPart> children) {
    // Children are added only when the part's view is a ViewGroup; they are appended in list
    // order, and children whose build produced no view are skipped.
    if (partContext.view instanceof ViewGroup) {
      ViewGroup parentView = (ViewGroup) partContext.view;
      for (NativeBodyPart child : children) {
        PartContext childPartContext = partContext.forChild();
        buildPart(childPartContext, child);
        if (childPartContext.view != null) {
          parentView.addView(childPartContext.view);
        }
      }
    }
  }
  
  /**
   * Scales in absolute coordinates and then subtracts the rounded scaled parent origin, so
   * adjacent parts round onto the same pixel grid. For example, parent at (10,20), rect (0,0,4,4),
   * scale 1.5: offset (10,20,14,24), scaled (15,30,21,36), minus (15,30) gives (0,0,6,6). The rect
   * is changed in place and returned.
   */
  public RectF scaleRectForLetterboxing(PartContext partContext, RectF rect) {
    float scale = getLetterboxScale();
    final float dx = partContext.location.left;
    final float dy = partContext.location.top;
    rect.offset(dx, dy);
    RectUtil.scale(rect, scale);
    RectUtil.round(rect);
    rect.offset(-Math.round(dx * scale),
        -Math.round(dy * scale));
    return rect;
  }
  
  private FramePartView.LayoutParams configureLayoutParams(PartContext partContext,
      NativeBodyPart part) {
    DotsNativeBody.LayoutDetails layoutDetails = part.getLayoutDetails();
    DotsNativeBody.Rectangle nbLoc = layoutDetails.getLocation();
    // The rect is scaled against the parent's absolute location, which is then overwritten by
    // location(nbLoc), so the order of these two calls matters.
    RectF scaledLocation = NativeBodyUtil.toRectF(nbLoc, new RectF());
    scaleRectForLetterboxing(partContext, scaledLocation);
    partContext.location(nbLoc);
    // The layout params carry pixel coordinates relative to the parent, along with the part's
    // match-parent extent.
    return new FramePartView.LayoutParams(scaledLocation, layoutDetails.getMatchParentExtent());
  }
  
  private void buildRootPart(PartContext partContext, NativeBodyPart root) {
    // The letterbox is set up before the children are built, because their layout params read the
    // letterbox scale; the root's own location stays at zero since buildPart skips
    // configureLayoutParams for the root.
    rootPartView.setNBContext(getNBContext());
    if (root.hasLayoutDetails()) {
      DotsNativeBody.LayoutDetails layoutDetails = root.getLayoutDetails();
      rootPartView.letterboxForContentRect(
          NativeBodyUtil.toRectF(layoutDetails.getLocation(), new RectF()));
    } else {
      logInvalidMessage("no layout info for root", root);
    }
    partContext.view(rootPartView);
    buildChildren(partContext, root, root.getChildrenList());
  }

  private void buildFramePart(PartContext partContext, NativeBodyPart frame) {
    partContext.view(new FramePartView(getContext(), getNBContext()));
    buildChildren(partContext, frame, frame.getChildrenList());
  }
  
  private void buildTouchPart(PartContext partContext, NativeBodyPart touchPart) {
    partContext.view(new TouchPartView(getContext(), getNBContext(), touchPart.getPartId(),
    touchPart.getTouchDetails().getNumTicksHorizontal(),
    touchPart.getTouchDetails().getNumTicksVertical(),
    touchPart.getTouchDetails().getAllowFling(),
    touchPart.getTouchDetails().getWrapAround()));
    buildChildren(partContext, touchPart, touchPart.getChildrenList());
  }

  private void buildScrollPart(PartContext partContext, NativeBodyPart scrollPart) {
    // The scroll view receives the current scope so it can register its own events there.
    ScrollPartView scrollPartView = new ScrollPartView(getContext(), getNBContext(),
    		partContext.eventScope, scrollPart);
    DotsNativeBody.ScrollDetails scrollDetails = scrollPart.getScrollDetails();
    if (scrollDetails.hasZoomMax()) {
      scrollPartView.setMaxScale(scrollDetails.getZoomMax());
    }
    if (scrollDetails.hasZoomMin()) {
      scrollPartView.setMinScale(scrollDetails.getZoomMin());
    }
    if (scrollDetails.hasInitialOffset()) {
      // The initial offset is only multiplied by the letterbox scale, not shifted by the part
      // location, since it is relative to the scroll content.
      scrollPartView.setInitialOffset(
          getLetterboxScale() * scrollDetails.getInitialOffset().getX(),
          getLetterboxScale() * scrollDetails.getInitialOffset().getY());
    }
    if (scrollDetails.hasScrollExtent()) {
      RectF scrollRect = NativeBodyUtil.toRectF(scrollDetails.getScrollExtent(), new RectF());
      // The scroll part's location has already been updated to its own absolute origin, so the
      // extent is scaled relative to this part.
      scrollPartView.setScrollExtent(scaleRectForLetterboxing(partContext, scrollRect));
    }
    scrollPartView.setSnapControls(SnapControlUtil
        .adjustSnapControlsForLetterboxing(getLetterboxScale(), scrollDetails.getSnapList()));
    partContext.view(scrollPartView);
    buildChildren(partContext, scrollPart, scrollPart.getChildrenList());
    // Assigned after the children are built, so a nested scroll part is overwritten by its
    // enclosing one.
    pagingScroller = scrollPartView;
  }
  
  private void buildFlipperPart(PartContext partContext, NativeBodyPart flipperPart) {
    FlipperPartView flipperPartView = new FlipperPartView(getContext(), getNBContext(),
        partContext.eventScope, flipperPart);
    partContext.view(flipperPartView);
    // The flipper's children go through the adapter instead of buildChildren, so they are built
    // only when the flipper asks for them.
    flipperPartView.setPartAdapter(buildPartAdapter(partContext,
        flipperPart.getChildrenList()));
  }
  
  private void buildImagePart(PartContext partContext, NativeBodyPart imagePart) {
    DotsNativeBody.ImageDetails imageDetails = imagePart.getImageDetails();
    String fieldId = imageDetails.getImageFieldId();
    if (fieldId != null) {
      // Resolves the item by field id and picks the image at the given value index; any missing
      // link falls through to the log line and no view.
      Image image = ItemUtil.getImage(postIndex.get(fieldId), imageDetails.getImageValueIndex());
      if (image != null) {
        String attachmentId = image.getAttachmentId();
        if (attachmentId != null) {
          ImagePartView imagePartView = new ImagePartView(getContext(), getNBContext());
          imagePartView.setAttachmentId(attachmentId);
          partContext.view(imagePartView);
          return;
        }
      }
    }
    logInvalidMessage("problem with image field " + fieldId, post);
  }
  
  private void buildPdfPart(PartContext partContext, NativeBodyPart pdfPart) {
    DotsNativeBody.PdfDetails pdfDetails = pdfPart.getPdfDetails();
    String fieldId = pdfDetails.getPdfFieldId();
    if (fieldId != null) {
      Pdf pdf = ItemUtil.getPdf(postIndex.get(fieldId));
      if (pdf != null) {
        String attachmentId = pdf.getAttachmentId();
        if (attachmentId != null) {
          // The proto page is zero-based and the view takes a one-based page, so page 0 becomes 1.
          int pageNo = pdfDetails.getPage() + 1;
          PdfPartView pdfPartView = null;
          try {
            pdfPartView = new PdfPartView(getContext(),
                getNBContext(), attachmentId, pageNo,
                ColorHelper.parseQuietly(
                    pdfDetails.getBackgroundColor(), Color.WHITE));
          } catch (Throwable e) {
            // When construction throws, pdfPartView stays null, and buildPart then adds no view
            // for this part.
            LOGD.e(e, "Cannot render PDFs because the library could not be loaded.");
          }
          partContext.view(pdfPartView);
          return;
        }
      }
    }
    logInvalidMessage("problem with pdf field " + fieldId, post);
  }
  
  private void buildMediaPart(PartContext partContext, NativeBodyPart mediaPart) {
    DotsNativeBody.MediaDetails mediaDetails = mediaPart.getMediaDetails();
    String videoFieldId = mediaDetails.getVideoFieldId();
    StreamingVideo video = null;
    Audio audio = null;
    DotsShared.Item videoItem = null;
    // Short-circuit evaluation means audio is looked up only when the item holds no streaming
    // video.
    if (videoFieldId != null && (videoItem = postIndex.get(videoFieldId)) != null
        && ((video = ItemUtil.getStreamingVideo(videoItem)) != null
        || (audio = ItemUtil.getAudio(videoItem)) != null)) {
      // A minimal post holding just this item is serialized into the intent, so the media drawer
      // sees only this field.
      final DotsShared.Post mediaPost = DotsShared.Post.newBuilder()
          .setPostId(post.getPostId()).setAppId(post.getAppId())
          .addItem(videoItem).build();
      
      // Intent launching the media drawer activity for fullscreen playback.
      final Intent fullScreenIntent = new Intent(getContext(), MediaDrawerActivity.class);
      fullScreenIntent.putExtra("fieldId", videoFieldId);
      fullScreenIntent.putExtra("offset", 0);
      fullScreenIntent.putExtra("post", mediaPost.toByteArray());
      fullScreenIntent.putExtra("restrictToSingleField", true);
      if (!mediaDetails.getForceFullscreen()) {
        // Inline playback: the options carry the fullscreen intent so the media view can switch to
        // the drawer activity.
        MediaView.Options options = new MediaView.Options();
        options.enableControls = mediaDetails.getEnableControls();
        options.fullScreenIntent = fullScreenIntent;
        MediaPartView mediaPartView = new MediaPartView(getContext(), getNBContext(),
            partContext.eventScope, mediaPart, options);
        if (video != null) {
          // An attachment id takes precedence over the original URI; audio also goes through
          // setVideoUri.
          if (video.hasAttachmentId()) {
            mediaPartView.setAttachmentId(video.getAttachmentId());
          } else if (video.hasOriginalUri()) {
            mediaPartView.setVideoUri(Uri.parse(video.getOriginalUri()));
          }
        } else if (audio != null) {
          if (audio.hasAttachmentId()) {
            mediaPartView.setAttachmentId(audio.getAttachmentId());
          } else if (audio.hasOriginalUri()) {
            mediaPartView.setVideoUri(Uri.parse(audio.getOriginalUri()));
          }
        }
        partContext.view(mediaPartView);
      } else {
        
        // Fullscreen only: use a generic touch part as the view and start fullscreen playback
        // on its events.
        final String partId = Strings.isNullOrEmpty(mediaPart.getPartId())
            ? generateAnonymousPartId() : mediaPart.getPartId();
        TouchPartView v = new TouchPartView(getContext(), getNBContext(), partId, 0, 0,
            false, false);
        
        // Dispatches the media start event for this part before launching fullscreen playback.
        EventDispatcher.EventCallback startFullscreen = new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri event) {
            eventDispatcher.dispatch(EventCode.MEDIA_ON_START.forPart(partId));
            ((Activity) getContext()).startActivity(fullScreenIntent);
          }
        };
        // Listen for either touch taps or the media "doStart" event.
        eventDispatcher.addCallback(EventCode.INPUT_TOUCH_ON_TAP.forPart(partId),
            partContext.eventScope, startFullscreen);
        eventDispatcher.addCallback(EventCode.MEDIA_DO_START.forPart(partId),
            partContext.eventScope, startFullscreen);
        partContext.view(v);
      }
      return;
    }
    logInvalidMessage("problem with video field " + videoFieldId, post);
  }
  
  private void buildWebPart(PartContext partContext, NativeBodyPart webPart) {
    DotsNativeBody.WebDetails details = webPart.getWebDetails();
    details.getWebFieldId();
    String htmlFieldId = details.getWebFieldId();
    if (null != htmlFieldId) {
      // The web field must resolve to an inline frame; otherwise the failure is logged and no view
      // is produced.
      InlineFrame inlineFrame = ItemUtil.getInlineFrame(postIndex.get(htmlFieldId));
      if (null != inlineFrame) {
        WebPartView webPartView = new WebPartView(getContext(), getNBContext(), post.getAppId(),
            post.getSectionId(), post.getPostId(), htmlFieldId, details, inlineFrame, false);
        if (details.getTransparentBackground()) {
          webPartView.makeBackgroundTransparent();
        }
        partContext.view(webPartView);
        return;
      }
    }
    logInvalidMessage("problem with web field " + htmlFieldId, post);
  }
  
  private void buildActivatorPart(PartContext partContext, NativeBodyPart activatorPart) {
    // The activator view gets the part id and activator details, then its children are built into
    // it like a frame.
    partContext.view(new ActivatorPartView(getContext(), getNBContext(), activatorPart.getPartId(),
        activatorPart.getActivatorDetails()));
    buildChildren(partContext, activatorPart, activatorPart.getChildrenList());
  }
  
  /**
   * Carries the build state for one part; forChild copies the scope and the absolute location, but
   * not the model, the view or scope ownership.
   */
  public static class PartContext {
    final RectF location = new RectF();
    EventDispatcher.EventScope eventScope;
    PartModel model;
    View view;
    boolean isEventScopeOwner;

    public PartContext() {}
    
    public PartContext forChild() {
      PartContext child = new PartContext();
      child.eventScope = eventScope;
      // Copying the parent's absolute origin lets location() in the child offset from it.
      child.location.set(location);
      return child;
    }
    
    public PartContext view(View view) {
      this.view = view;
      return this;
    }
    
    public PartContext eventScope(EventDispatcher.EventScope scope) {
      eventScope = scope;
      // Marks this context as the one whose destroyed view unregisters the scope's handlers.
      isEventScopeOwner = true;
      return this;
    }
    
    /**
     * The relative rectangle replaces location and is shifted by the old origin; for example, a
     * parent at left 10, top 20 with a relative left 5, top 5 yields left 15, top 25.
     */
    public PartContext location(DotsNativeBody.Rectangle relLoc) {
      // Convert the relative location to an absolute one by offsetting by the current location
      final float dx = location.left;
      final float dy = location.top;
      NativeBodyUtil.toRectF(relLoc, location);
      location.offset(dx, dy);
      return this;
    }
  }
}
