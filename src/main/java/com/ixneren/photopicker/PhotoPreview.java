/*
 * Shows a tapped picker item full size in an overlay and animates it between its thumbnail and the
 * preview frame. showPreview records the item, its index and the source thumbnail, sizes the frame
 * with computePreviewSize, and runs a scale-and-move animation; when that ends, showCurrentMedia
 * loads the full image or a looping video and fades in the button bar. Horizontal swipes reported
 * by the PointerTracker call switchItem to step through the activity's selected items. The check
 * button runs closePreview, which adds the item to the activity's selection, and the other button
 * runs zoomOutToThumbnail; both hide the overlay when their fade ends. The fields currentItem,
 * currentIndex, bitmap and sourceImageView carry state between these steps.
 */
package com.ixneren.photopicker;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.VideoView;

import app.imaging.ImageLoader;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.MediaTypes;
import com.ixneren.common.android.PointerTracker;
import com.ixneren.common.android.RepeatingInterpolator;
import geometry.FloatMath;

/**
 * Acts as the PointerTracker's listener, so touch callbacks on the preview frame arrive through
 * onPointerDown and onPointerChanged.
 */
class PhotoPreview implements PointerTracker.PointerListener {
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
  private ImageView imageView;
  private VideoView videoView;
  private View previewFrame;
  private PhotoPickerActivity activity;
  private View overlay;
  private int previewWidth;
  private int previewHeight;
  private int padding;
  private Bitmap bitmap;
  /**
   * Scratch array reused by each getLocationOnScreen call; read it right after each call, because
   * the next call overwrites it.
   */
  private int[] location = new int[2];
  private PickerItem currentItem;
  /**
   * The thumbnail the preview grew from. switchItem sets it to null, so zoomOutToThumbnail then
   * only fades out.
   */
  private ImageView sourceImageView;
  /**
   * Position passed to activity.getSelectedImageAt; switchItem moves it by one per swipe.
   */
  private int currentIndex;

  private PointerTracker gestureDetector;

  PhotoPreview(PhotoPickerActivity activity) {
    this.activity = activity;
    overlay = activity.findViewById(R.id.pscom_photo_preview_overlay);
    imageView = (ImageView) activity.findViewById(R.id.pscom_photo_preview_image);
    videoView = (VideoView) activity.findViewById(R.id.pscom_photo_preview_video);

    previewFrame = activity.findViewById(R.id.pscom_photo_preview_frame);
    // The listener reads gestureDetector when a touch arrives, so assigning it after this call is
    // fine.
    previewFrame.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
      }
    });
    // Pixel size; computePreviewSize subtracts it from each side of the overlay.
    padding = (int) activity.getResources().getDimension(R.dimen.pscom_preview_padding);
    gestureDetector = new PointerTracker(this);
  }

  /**
   * Only hides the buttons when the fade starts; nothing is done at its end, and callers set
   * visibility themselves.
   */
  private void fadeOutView(View view) {
    Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_out);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationStart(Animation animation) {
        setButtonsVisible(false);
      }
    });
    view.startAnimation(anim);
  }

  /**
   * Draws the bitmap into a new bitmap with width and height swapped, turned by the item's natural
   * orientation. The field bitmap is replaced; nothing happens for orientation 0 or a null bitmap.
   */
  private void rotateBitmap() {
    if (bitmap == null) {
      return;
    }

    int rotate = currentItem.getNaturalOrientation();
    if (rotate != 0) {
      Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
      if (rotatedBitmap == null) {
        return;
      }
      Canvas canvas = new Canvas(rotatedBitmap);
      Matrix matrix = new Matrix();
      // Moves the bitmap's center to the origin, rotates there, then moves it to the center of the
      // swapped canvas. For a 400x300 bitmap at 90 degrees this is (-200,-150), rotate, then
      // (+150,+200). Integer division drops half a pixel on odd sizes.
      matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
      matrix.postRotate(rotate);
      matrix.postTranslate(bitmap.getHeight() / 2, bitmap.getWidth() / 2);

      canvas.drawBitmap(bitmap, matrix, null);

      bitmap = rotatedBitmap;
    }
  }

  private void stopVideo() {
    if (videoView.isPlaying()) {
      videoView.stopPlayback();
    }

  }

  /**
   * Fits the media's aspect ratio inside the overlay minus padding. Example: overlay 1080x1920,
   * padding 20, gives 1040x1880 (ratio 0.553); a 4000x3000 photo has ratio 1.333, which is wider,
   * so scale = 1040/4000 = 0.26 and the preview is 1040x780.
   */
  private void computePreviewSize() {
    int width = overlay.getWidth() - (padding * 2);
    int height = overlay.getHeight() - (padding * 2);
    int min = Math.min(width, height);

    String imagePath = currentItem.getFullMediaUri();
    // With no media path the fields become a square of the smaller side, but the frame's layout
    // params are left as they were.
    if (imagePath == null) {
      previewWidth = min;
      previewHeight = min;
    } else {
      Point size = currentItem.isVideo() ? MediaTypes.getVideoSize(imagePath)
          : BitmapUtils.getImageSize(imagePath);
      int w = size.x;
      int h = size.y;

      int orientationDegree = currentItem.getNaturalOrientation();
      // Sideways orientations swap the stored size, so a 4000x3000 photo at 90 degrees is fitted
      // as 3000x4000.
      if (orientationDegree == 90 || orientationDegree == 270) {
        w = size.y;
        h = size.x;
      }
      float whRatio = w / ((float) h);
      float targetRatio = width / ((float) height);
      float ratio;


      if (whRatio > targetRatio) {
        ratio = width / (float) w;
      } else {
        ratio = height / (float) h;
      }

      previewWidth = (int) (w * ratio);
      previewHeight = (int) (h * ratio);

      // Writes the layout params in place; showPreview reads them back as the target size.
      previewFrame.getLayoutParams().width = previewWidth;
      previewFrame.getLayoutParams().height = previewHeight;
    }

  }

  /**
   * Confirms the current item. In single-image mode it finishes the activity at once. Otherwise it
   * flies the frame into the slot that SelectedImagesView.addImage returns while the overlay fades
   * out.
   */
  private void closePreview() {
    stopVideo();

    // The hint is posted 100 ms later instead of shown right away.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        activity.showHint();
      }
    }, 100);
    activity.getSelectedImages().add(currentItem);
    if (activity.isSingleImageMode()) {
      overlay.setVisibility(View.INVISIBLE);
      activity.finishWithResults();
      return;
    }
    AnimationSet set = new AnimationSet(true);

    int duration = 250;

    SelectedImagesView.ItemBounds bounds = activity.getSelectedImagesView().addImage(bitmap, "", 0, currentItem.isVideo(),
        duration);

    previewFrame.getLocationOnScreen(location);

    float startX = 0;
    float startY = 0;
    // ScaleAnimation here has no pivot, so it scales around the frame's top-left corner; the move
    // therefore aims that corner at the thumbnail's right/top bounds.
    float deltaX = bounds.right - location[0];
    float deltaY = bounds.top - location[1];

    Animation translate = new TranslateAnimation(startX, deltaX, startY, deltaY);
    translate.setInterpolator(accelerateInterpolator);
    translate.setDuration(duration);

    // Both axes are scaled to the thumbnail's width, so the frame ends as a square of that width.
    float targetWidth = bounds.thumbnail.getWidth();
    float scaleX = targetWidth / previewFrame.getWidth();
    float scaleY = targetWidth / previewFrame.getHeight();

    Animation scaleDown = new ScaleAnimation(1, scaleX, 1, scaleY);
    scaleDown.setDuration(duration);

    set.addAnimation(scaleDown);
    set.addAnimation(translate);

    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0);
    fadeOut.setDuration(duration);

    // The cleanup runs on the overlay fade, whose duration matches the frame animation, so both
    // finish together.
    fadeOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        overlay.setVisibility(View.INVISIBLE);
        previewFrame.setVisibility(View.GONE);
        activity.refreshCurrentTab();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationStart(Animation animation) {
        setButtonsVisible(false);
      }
    });

    overlay.startAnimation(fadeOut);
    previewFrame.startAnimation(set);
  }

  /**
   * Looks the views up on each call; showing the bar installs fresh click listeners each time.
   */
  private void setButtonsVisible(boolean isVisible) {
    View imageButton = previewFrame.findViewById(R.id.pscom_photo_preview_original);
    View checkButton = previewFrame.findViewById(R.id.pscom_photo_preview_check);
    View buttonBar = previewFrame.findViewById(R.id.pscom_photo_preview_button_bar);

    if (isVisible) {
      buttonBar.setVisibility(View.VISIBLE);
      imageButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          zoomOutToThumbnail();
        }
      });

      checkButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          closePreview();
        }
      });

    } else {
      buttonBar.setVisibility(View.GONE);
    }
  }

  /**
   * Any touch on the frame stops a playing video.
   */
  @Override
  public void onPointerDown(int id, float x, float y) {
    stopVideo();

  }

  /**
   * A move counts as a swipe only while y stays inside the preview height and the horizontal
   * travel passes 20% of previewWidth. For a 1040 px preview that is more than 208 px. A leftward
   * move (x < startX) goes to the next item.
   */
  @Override
  public void onPointerChanged(int id, float startX, float startY, float x, float y, int gesture) {
    // Any pointer movement hides the swipe hint and clears its stored flag.
    showSwipeHint(false);
    if (y > 0 && y < previewHeight && Math.abs(startX - x) > 0.2f * previewWidth) {
      switchItem(x < startX);
    }
  }

  /**
   * Loads the full media for currentItem into the visible view. The button bar returns only when
   * the fade-in ends.
   */
  private void showCurrentMedia() {
    Animation fadeIn = AnimationUtils.loadAnimation(activity.getApplicationContext(),
        android.R.anim.fade_in);
    fadeIn.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        setButtonsVisible(true);
      }
    });

    if (currentItem.isVideo()) {
      videoView.setVideoPath(currentItem.getFullMediaUri());
      // Playback starts only once the player is prepared, and the clip loops until stopVideo.
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          mp.setLooping(true);
          videoView.start();
        }
      });
      videoView.startAnimation(fadeIn);
    } else {
      // Decodes at the frame's current width, then applies the same rotation as the thumbnail
      // bitmap.
      bitmap = ImageLoader.loadImage(activity, currentItem.getFullMediaUri(), previewFrame.getWidth()).getBitmap();
      rotateBitmap();
      imageView.setImageBitmap(bitmap);
      imageView.startAnimation(fadeIn);
    }
  }

  /**
   * Steps one item forward or back; a null result from getSelectedImageAt, such as past either
   * end, leaves everything unchanged.
   */
  private void switchItem(boolean isNext) {
    int index = currentIndex + (isNext ? 1 : -1);
    PickerItem item = activity.getSelectedImageAt(index);
    if (item != null) {
      // Read before currentItem is replaced so the old media's view can be faded out.
      boolean previousIsVideo = currentItem.isVideo();
      currentItem = item;
      currentIndex = index;
      sourceImageView = null;

      if (item.isVideo()) {
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
      } else {
        imageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
      }

      if (previousIsVideo) {
        fadeOutView(videoView);
      } else {
        fadeOutView(imageView);
      }

      // Resizes the frame for the new item before its media is loaded and faded in.
      computePreviewSize();

      showCurrentMedia();
    }

  }

  /**
   * Closes the preview. With a known thumbnail, the frame shrinks, moves back onto it and fades
   * over 250 ms; otherwise it only fades.
   */
  void zoomOutToThumbnail() {

    stopVideo();
    activity.showHint();
    if (sourceImageView == null) {
      AlphaAnimation fadeout = new AlphaAnimation(1, 0);
      fadeout.setDuration(250);
      previewFrame.startAnimation(fadeout);
    } else {
      AnimationSet set = new AnimationSet(true);

      sourceImageView.getLocationOnScreen(location);
      float sx = location[0];
      float sy = location[1];
      float srcWidth = sourceImageView.getWidth();
      previewFrame.getLocationOnScreen(location);

      float startX = 0;
      float startY = 0;
      // Offset from the frame's top-left to the thumbnail's; scaling again uses the thumbnail
      // width for both axes.
      float deltaX = sx - location[0];
      float deltaY = sy - location[1];

      Animation scaleDown = new TranslateAnimation(startX, deltaX, startY, deltaY);
      scaleDown.setInterpolator(decelerateInterpolator);

      float scaleX = srcWidth / previewFrame.getWidth();
      float scaleY = srcWidth / previewFrame.getHeight();
      Animation fade = new ScaleAnimation(1, scaleX, 1, scaleY);

      set.setDuration(250);
      set.addAnimation(fade);
      set.addAnimation(scaleDown);
      AlphaAnimation fadeout = new AlphaAnimation(1, 0);
      set.addAnimation(fadeout);
      previewFrame.startAnimation(set);
    }

    // Hides the overlay and frame only after this 250 ms fade, matching the frame animation.
    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0);
    fadeOut.setDuration(250);

    fadeOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        overlay.setVisibility(View.INVISIBLE);
        previewFrame.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationStart(Animation animation) {
        setButtonsVisible(false);

      }
    });

    overlay.startAnimation(fadeOut);
  }

  boolean isPreviewVisible() {
    return overlay.getVisibility() == View.VISIBLE;
  }

  /**
   * Opens the preview from a tapped thumbnail. It does nothing unless the thumbnail holds a
   * BitmapDrawable, whose bitmap stands in until showCurrentMedia loads the full media.
   */
  void showPreview(PickerItem item, ImageView imageView, int index) {
    if (item == null || imageView == null) {
      return;
    }
    Drawable drawable = imageView.getDrawable();
    if (!(drawable instanceof BitmapDrawable)) {
      return;
    }

    currentItem = item;
    sourceImageView = imageView;
    currentIndex = index;
    bitmap = ((BitmapDrawable) drawable).getBitmap();

    // this.imageView is the preview view; the parameter imageView is the tapped thumbnail.
    this.imageView.setVisibility(View.VISIBLE);
    videoView.setVisibility(View.GONE);

    AlphaAnimation animation = new AlphaAnimation(0, 1);
    animation.setDuration(300);

    overlay.setVisibility(View.VISIBLE);
    previewFrame.setVisibility(View.VISIBLE);

    // Must run before the layout params are read below as the target size.
    computePreviewSize();
    rotateBitmap();

    this.imageView.setImageBitmap(bitmap);

    // scale up from current position to fill the whole screen
    imageView.getLocationOnScreen(location);
    float sx = location[0];
    float sy = location[1];
    float srcWidth = imageView.getWidth();
    // The thumbnail is taken as square.
    float srcHeight = srcWidth;

    overlay.getLocationOnScreen(location);
    float ox = location[0];
    float oy = location[1];

    // Starts offset by the distance between the thumbnail's center and the overlay's center and
    // ends at 0, with the frame's own position.
    float startX = sx + (srcWidth / 2) - (ox + overlay.getWidth() / 2);
    float endX = 0;
    float startY = (sy + (srcHeight / 2)) - (oy + overlay.getHeight() / 2);
    float endY = 0;

    Animation translate = new TranslateAnimation(startX, endX, startY, endY);
    translate.setInterpolator(decelerateInterpolator);
    translate.setDuration(300);

    int targetSize = previewFrame.getLayoutParams().width;
    int targetSizeHeight = previewFrame.getLayoutParams().height;
    float ratioW = srcWidth / targetSize;
    float ratioH = srcWidth / targetSizeHeight;
    // Uses the smaller ratio so the first frame is no larger than the thumbnail. Example:
    // thumbnail 270 wide, target 1040x780: 0.26 and 0.346 give 0.26.
    float startScale = FloatMath.smallerOf(ratioW, ratioH);

    // Scales about the frame's center, matching the center-based offsets above.
    Animation scaleUp = new ScaleAnimation(startScale, 1, startScale, 1,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleUp.setDuration(300);

    scaleUp.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        // For a video the placeholder image is swapped for the video view only after the zoom
        // finishes.
        if (item.isVideo()) {
          PhotoPreview.this.imageView.setVisibility(View.GONE);
          videoView.setVisibility(View.VISIBLE);
        }

        showCurrentMedia();

        showSwipeHint(true);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationStart(Animation animation) {

      }
    });

    AnimationSet set = new AnimationSet(true);
    set.addAnimation(scaleUp);
    set.addAnimation(translate);

    overlay.startAnimation(animation);
    previewFrame.startAnimation(set);
    activity.hideHint();
  }


  /**
   * Shows or hides the swipe hint while the stored flag under "stzis" is true (the default).
   * Hiding it stores false, so after the first swipe movement the hint never returns.
   */
  private void showSwipeHint(boolean show) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    if (!prefs.getBoolean("stzis", true)) {
      return;
    }

    View hint = previewFrame.findViewById(R.id.pscom_photo_preview_hint);
    if (show) {
      // Negative distance, so the hint slides left, the way a swipe to the next item goes;
      // RepeatingInterpolator is given 2 over the 1500 ms.
      float deltaX = -activity.getResources().getDimensionPixelSize(R.dimen.pscom_slide_hint_distance);
      TranslateAnimation slide = new TranslateAnimation(0, deltaX, 0, 0);
      slide.setDuration(1500);
      slide.setInterpolator(new RepeatingInterpolator(2));

      hint.setVisibility(View.VISIBLE);
      hint.startAnimation(slide);
    } else {
      hint.setVisibility(View.GONE);
      prefs.edit().putBoolean("stzis", false).apply();
    }

  }

}
