/*
 * Holds one layout resource id as a compile-time constant.
 */
package com.ixneren.ads.lib;

public abstract class ResourceIds {
  public static final int layoutId = 2131886472;
}
