/*
 * Checked exception raised by AdsConfigLoader when the configuration text cannot be parsed.
 */
package com.ixneren.ads.lib;

public class ConfigException extends Exception {

  public ConfigException(String detailMessage) {
    super(detailMessage);
  }

}
