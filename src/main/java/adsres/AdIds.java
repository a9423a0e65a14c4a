/*
 * View ids inside the native ad rows: body, call to action, choices container, container, frame,
 * icon, media, social context and title. Each field has the same name as its id in R.
 */
package adsres;

import com.ixneren.slideshow.R;

/**
 * View ids of the native ad rows.
 */
public abstract class AdIds {
  public static final int adBody = R.id.adBody;
  public static final int adCallToAction = R.id.adCallToAction;
  public static final int adChoicesContainer = R.id.adChoicesContainer;
  public static final int adContainer = R.id.adContainer;
  public static final int adFrame = R.id.adFrame;
  public static final int adIcon = R.id.adIcon;
  public static final int adMedia = R.id.adMedia;
  public static final int adSocialContext = R.id.adSocialContext;
  public static final int adTitle = R.id.adTitle;
}
