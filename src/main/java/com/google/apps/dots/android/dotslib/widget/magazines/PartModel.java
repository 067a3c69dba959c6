/*
 * Base for part models; it wires a native body part's declared behaviour into the event
 * dispatcher, but only when the part has a non-empty id. configureEvents registers, in order,
 * forwarding handlers from the part's event handlers, then an analytics tracking callback on the
 * part's track event, then subclass wiring through onConfigureEvents. bindTo and unbindFrom are
 * empty hooks that subclasses may override.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.net.Uri;

import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;
import com.google.protos.dots.DotsShared;

public abstract class PartModel {
  public void configureEvents(NativeBodyContext nbContext, EventDispatcher.EventScope eventScope,
      DotsNativeBody.NativeBodyPart part) {
    String partId = part.getPartId();
    // A part without an id gets no handlers, no analytics callback and no subclass wiring at all.
    if (!Strings.isNullOrEmpty(partId)) {
      configureEventHandlers(nbContext.getEventDispatcher(), eventScope, part);
      configureAnalyticsEvents(nbContext, eventScope, part);
      onConfigureEvents(nbContext, eventScope, part);
    }
  }

  protected abstract void onConfigureEvents(NativeBodyContext nbContext,
      EventDispatcher.EventScope eventScope, DotsNativeBody.NativeBodyPart part);

  public void bindTo(NativeBodyBuilder.PartContext partContext) {

  }

  public void unbindFrom(NativeBodyBuilder.PartContext partContext) {

  }

  private void configureEventHandlers(EventDispatcher eventDispatcher,
      EventDispatcher.EventScope eventScope, DotsNativeBody.NativeBodyPart part) {
    for (DotsNativeBody.EventHandler eventHandler : part.getEventHandlerList()) {
      // Handlers without an event filter are skipped. Each dispatch event of a filtered handler is
      // registered with that filter in this scope, so a handler with three dispatch events adds
      // three registrations.
      if (eventHandler.hasEventFilter()) {
        String uriFilter = eventHandler.getEventFilter().getUriFilter();
        for (DotsNativeBody.Event event : eventHandler.getDispatchEventList()) {
          eventDispatcher.addHandler(uriFilter, eventScope, event.getUri());
        }
      }
    }
  }

  private void configureAnalyticsEvents(final NativeBodyContext nbContext,
      EventDispatcher.EventScope eventScope, DotsNativeBody.NativeBodyPart part) {
    String partId = part.getPartId();
    if (!Strings.isNullOrEmpty(partId)) {
      // The app id is read once here and captured by the callback. Category, action and label are
      // read from each event URI only when the tracker asks the provider to build the event.
      final String appId = nbContext.getAppId();
      nbContext.getEventDispatcher().addCallback(
          EventCode.ANALYTICS_DO_TRACK_EVENT.forPart(partId), eventScope,
          new EventDispatcher.EventCallback() {
            @Override
            public void onEvent(final Uri event) {
              DotsActivity.track(ObjectId.tryFindIdOfType(appId,
                  DotsShared.ObjectIdProto.Type.APP_FAMILY),
                  new AnalyticsEventBuilder.AnalyticsEventProvider() {
                    @Override
                    public DotsShared.AnalyticsEvent get() {
                      String category = UriUtil.getStringQueryParameterQuietly(event,
                          "category");
                      String action = UriUtil.getStringQueryParameterQuietly(event, "action");
                      String label = UriUtil.getStringQueryParameterQuietly(event, "label");
                      DotsShared.AnalyticsEvent.Builder builder = AnalyticsEventBuilder
                          .getBasicAnalyticsEvent(null).setCategory(category).setAction(action)
                          .setLabel(label);
                      return builder.build();
                    }
                  });
            }
          });
    }
  }


}
