package com.google.apps.dots.android.app.auth;

/**
 * Authentication related constants for Dots clients.
 */
public interface DotsAuthConstants {
  /**
   * Token type requested for Dots auth tokens.
   */
  String AUTH_TOKEN_TYPE = "print";

  /**
   * Restricts accounts to Google accounts.
   */
  String ACCOUNT_TYPE = "com.google";
}
