// Stand-in for the user-feedback client's report description: keeps what the app puts in it.
package com.google.userfeedback.android.api;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserFeedbackSpec {

  /** One named attachment of product-specific data. */
  public static class ProductSpecificBinaryData {
    public final String name;
    public final String mimeType;
    public final byte[] data;

    ProductSpecificBinaryData(String name, String mimeType, byte[] data) {
      this.name = name;
      this.mimeType = mimeType;
      this.data = data;
    }
  }

  private final String logFilter;
  private final String categoryTag;
  private final List<ProductSpecificBinaryData> binaryData =
      new ArrayList<ProductSpecificBinaryData>();
  private String selectedAccount;
  private boolean screenshotEnabled;
  private Bitmap screenshot;
  private UserFeedbackCrashData crashData;

  /**
   * The activity would host the feedback screen, which the stand-in does not have, so it is not
   * kept.
   */
  public UserFeedbackSpec(Activity activity, String logFilter, String categoryTag) {
    this.logFilter = logFilter;
    this.categoryTag = categoryTag;
  }

  public void setSelectedAccount(String accountName) {
    selectedAccount = accountName;
  }

  public void setScreenshotEnabled(boolean enabled) {
    screenshotEnabled = enabled;
  }

  public void setScreenshot(Bitmap screenshot) {
    this.screenshot = screenshot;
  }

  public void addProductSpecificBinaryData(String name, String mimeType, byte[] data) {
    binaryData.add(new ProductSpecificBinaryData(name, mimeType, data));
  }

  public void setCrashData(UserFeedbackCrashData crashData) {
    this.crashData = crashData;
  }

  public String getLogFilter() {
    return logFilter;
  }

  public String getCategoryTag() {
    return categoryTag;
  }

  public String getSelectedAccount() {
    return selectedAccount;
  }

  public boolean isScreenshotEnabled() {
    return screenshotEnabled;
  }

  public Bitmap getScreenshot() {
    return screenshot;
  }

  public List<ProductSpecificBinaryData> getProductSpecificBinaryData() {
    return Collections.unmodifiableList(binaryData);
  }

  /** Null when the report carries no crash. */
  public UserFeedbackCrashData getCrashData() {
    return crashData;
  }
}
