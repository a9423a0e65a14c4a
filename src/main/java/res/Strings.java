/*
 * Gives camelCase field names to string ids for the Facebook album and sign-in screens, the pack
 * download screen, the app name, and the confirm, feedback and rating views.
 */
package res;

import com.ixneren.slideshow.R;

/**
 * String ids read through res.Strings.
 */
public abstract class Strings {
  public static final int facebookAlbumName = R.string.facebook_album_name;
  public static final int facebookLoginError = R.string.facebook_login_error;
  public static final int facebookNoPhotos = R.string.facebook_no_photos;
  /**
   * Pack strings come from resources with the packs_ prefix, which the field names drop.
   */
  public static final int install = R.string.packs_install;
  public static final int installHint = R.string.packs_install_hint;
  public static final int installed = R.string.packs_installed;
  public static final int installing = R.string.packs_installing;
  public static final int retry = R.string.packs_retry;
  public static final int networkError = R.string.packs_network_error;
  /**
   * noConnection here is packs_no_connection, while res.Messages.noConnection is
   * textpicker_no_connection, so the same field name gives different text in each class.
   */
  public static final int noConnection = R.string.packs_no_connection;
  public static final int cancel = R.string.packs_cancel;
  public static final int viewPacks = R.string.packs_view_packs;
  public static final int unlockedPackTitle = R.string.packs_unlocked_title;
  public static final int unlockedPackMessage = R.string.packs_unlocked_message;
  public static final int cardButtonText = R.string.packs_card_button_text;
  public static final int appName = R.string.app_name;
  public static final int confirmCancel = R.string.confirm_cancel;
  public static final int confirmOk = R.string.confirm_ok;
  public static final int feedbackCancel = R.string.feedback_cancel;
  public static final int feedbackSend = R.string.feedback_send;
  public static final int ratingQuestion = R.string.rating_question;
}
