/*
 * Computes four base URLs once, at construction, from the server-type preference. The value custom
 * builds them from a user-entered server with fixed paths. Any other value is used as a prefix for
 * string resource names such as region_api_url. The getters only return the stored values.
 */
package com.google.apps.dots.android.dotslib.http;

import android.content.Context;
import android.content.res.Resources;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.common.base.Strings;

public class UrlResolver {
  /**
   * getIdentifier returns 0 for an unknown name, and getString(0) then throws
   * Resources.NotFoundException, which the constructor turns into DotsRuntimeClientException.
   */
  private String getResourceString(Resources resources, String resName) {
    int resId = resources.getIdentifier(resName, "string", DotsContentUris.contentAuthority());
    return resources.getString(resId);
  }

  private String apiUrl;
  private String attachmentUrl;
  private String adUrl;
  private String shareAppUrl;

  public UrlResolver(Context context, LocalPreferences prefs) {
    Resources resources = context.getResources();
    String region = prefs.getServerType();
    // A null server type takes the resource branch and looks up names beginning with null_.
    if ("custom".equals(region)) {
      // custom server, falling back to google.com when none is set
      String custom = prefs.getCustomServer();
      if (Strings.isNullOrEmpty(custom)) {
        custom = "https://www.google.com";
      }
      // help the user and add a missing protocol
      if (!custom.startsWith("http")) {
        custom = "http://" + custom;
      }
      apiUrl = custom + "/producer";
      attachmentUrl = custom + "/producer/attachment/";
      adUrl = custom + "/producer";
      shareAppUrl = custom + "/producer/currents";
    } else {
      try {
        apiUrl = getResourceString(resources, region + "_api_url");
        attachmentUrl = getResourceString(resources, region + "_attachment_url");
        adUrl = getResourceString(resources, region + "_ad_url");
        // Only the share-app URL depends on the magazines check; the other three resource names
        // are the same either way.
        if (AndroidUtil.isMagazinesFromContext(context)) {
          shareAppUrl = getResourceString(resources, region + "_magazines_share_app_url");
        } else {
          shareAppUrl = getResourceString(resources, region + "_share_app_url");
        }
      } catch (Exception e) {
        // Fail fast and hard if we can't load the urls.
        throw new DotsRuntimeClientException("unable to load urls for: " + region, e);
      }
    }
  }

  public String getApiUrl() {
    return apiUrl;
  }

  public String getAttachmentUrl() {
    return attachmentUrl;
  }

  public String getAdUrl() {
    return adUrl;
  }

  public String getShareAppUrl() {
    return shareAppUrl;
  }

}
