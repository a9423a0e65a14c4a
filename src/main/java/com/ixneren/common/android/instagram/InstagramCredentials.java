/*
 * Holds an app's Instagram API registration values, set once in the constructor and only read
 * afterwards through the getters.
 */
package com.ixneren.common.android.instagram;

/**
 * An app's Instagram API registration: client id, secret and OAuth callback URL.
 */
public class InstagramCredentials {
  /**
   * No null or format checks are made; each getter returns its value exactly as passed.
   */
  private final String clientId;
  private final String clientSecret;
  private final String callbackUrl;

  public InstagramCredentials(String clientId, String clientSecret, String callbackUrl) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.callbackUrl = callbackUrl;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getCallbackUrl() {
    return callbackUrl;
  }
}
