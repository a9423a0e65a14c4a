/*
 * A floating button is added to a FrameLayout container and placed by translation, not by layout
 * params. The anchor, the two edges and the two offsets are kept in fields; setPosition stores
 * them and a global layout listener on the container recomputes the button's place on every layout
 * pass, so it follows the anchor and picks up its own measured size. The button starts hidden and
 * needs show.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixneren.slideshow.R;

/**
 * A round floating button (a "done" or hint button) laid over a screen, placed next to an anchor
 * view: left or right inside it, and centred on its top or bottom edge or just above it. It
 * follows the anchor when the layout changes. Offsets are in pixels; a positive vertical offset
 * moves the button up, and -1000 stands for the default offset.
 * The screens name the same calls and positions differently (setIcon, setIconResource,
 * setContentResource; attach, attachTo, setAnchor, setPosition; HorizontalPosition,
 * HorizontalAlignment, HorizontalAnchor ...); all of them are here.
 */
public class BitmapSource {

  /**
   * Which of the anchor's inner side edges the button aligns to, at the horizontal offset.
   */
  public enum HorizontalAnchor {INNER_LEFT, INNER_RIGHT}

  /**
   * Centred on the anchor's top edge, centred on its bottom edge, or sitting wholly above the top
   * edge.
   */
  public enum VerticalAnchor {CENTER_ON_TOP, CENTER_ON_BOTTOM, OUTER_TOP}

  /**
   * These holder classes repeat the enum constants, so code written against either naming resolves
   * to the same values.
   */
  public static final class HorizontalPosition {
    public static final HorizontalAnchor INNER_LEFT = HorizontalAnchor.INNER_LEFT;
    public static final HorizontalAnchor INNER_RIGHT = HorizontalAnchor.INNER_RIGHT;
  }

  public static final class HorizontalAlignment {
    public static final HorizontalAnchor INNER_LEFT = HorizontalAnchor.INNER_LEFT;
    public static final HorizontalAnchor INNER_RIGHT = HorizontalAnchor.INNER_RIGHT;
  }

  public static final class VerticalPosition {
    public static final VerticalAnchor CENTER_ON_TOP = VerticalAnchor.CENTER_ON_TOP;
    public static final VerticalAnchor CENTER_ON_BOTTOM = VerticalAnchor.CENTER_ON_BOTTOM;
    public static final VerticalAnchor OUTER_TOP = VerticalAnchor.OUTER_TOP;
  }

  public static final class VerticalAlignment {
    public static final VerticalAnchor CENTER_ON_TOP = VerticalAnchor.CENTER_ON_TOP;
    public static final VerticalAnchor CENTER_ON_BOTTOM = VerticalAnchor.CENTER_ON_BOTTOM;
    public static final VerticalAnchor OUTER_TOP = VerticalAnchor.OUTER_TOP;
  }

  /**
   * Sentinel for "use the default", so an offset of exactly -1000 cannot be asked for literally.
   */
  private static final int DEFAULT_OFFSET = -1000;

  private final FrameLayout container;
  private final TextView button;
  private final int defaultMargin;
  private View anchor;
  private HorizontalAnchor horizontal = HorizontalAnchor.INNER_RIGHT;
  private VerticalAnchor vertical = VerticalAnchor.CENTER_ON_BOTTOM;
  private int dx = DEFAULT_OFFSET;
  private int dy = DEFAULT_OFFSET;
  /**
   * Only stored and returned; updatePosition does not read it.
   */
  private boolean shifted;
  /**
   * Reused buffer for getLocationInWindow, so layout passes do not allocate.
   */
  private final int[] location = new int[2];

  public BitmapSource(Activity activity) {
    this(activity, (FrameLayout) activity.findViewById(android.R.id.content));
  }

  public BitmapSource(Activity activity, FrameLayout container) {
    this.container = container;
    // The 16 dp default margin, used as the horizontal default and as the vertical default for
    // OUTER_TOP.
    defaultMargin = (int) DensityUtils.dpToPx(activity, 16);
    int size = (int) DensityUtils.dpToPx(activity, 56);
    button = new TextView(activity);
    button.setId(R.id.floating_button);
    button.setGravity(Gravity.CENTER);
    button.setTextColor(0xFFFFFFFF);
    button.setMinWidth(size);
    button.setMinHeight(size);
    int padding = (int) DensityUtils.dpToPx(activity, 12);
    button.setPadding(padding, padding, padding, padding);
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xFFFF8A00);
    background.setCornerRadius(size / 2f);
    button.setBackground(background);
    button.setElevation(DensityUtils.dpToPx(activity, 6));
    // Hidden until show is called.
    button.setVisibility(View.GONE);
    // TOP|LEFT gravity puts the untranslated button at the container's origin, so the translations
    // below are its top-left corner in container coordinates.
    container.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
    // Each layout pass of the container re-runs the placement.
    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        updatePosition();
      }
    });
  }

  public void setOnClickListener(View.OnClickListener listener) {
    button.setOnClickListener(listener);
  }

  public void setIcon(int drawableId) {
    // The text is cleared so that only the icon shows, drawn in the top compound slot.
    button.setText(null);
    button.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
  }

  public void setIconResource(int drawableId) {
    setIcon(drawableId);
  }

  public void setContentResource(int drawableId) {
    setIcon(drawableId);
  }

  /** A string resource shows as the button's text, a drawable as its icon. */
  public void setTitle(int resId) {
    // The resource's type name decides between showing text and showing an icon.
    if ("string".equals(button.getResources().getResourceTypeName(resId))) {
      button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      button.setText(resId);
    } else {
      setIcon(resId);
    }
  }

  /** anchor null: the container itself. */
  public void setPosition(View anchor, HorizontalAnchor horizontal, int dx, VerticalAnchor vertical, int dy) {
    this.anchor = anchor;
    this.horizontal = horizontal;
    this.dx = dx;
    this.vertical = vertical;
    this.dy = dy;
    // Placed at once; later layout passes reuse the stored fields.
    updatePosition();
  }

  public void attach(View anchor, HorizontalAnchor horizontal, int dx, VerticalAnchor vertical, int dy) {
    setPosition(anchor, horizontal, dx, vertical, dy);
  }

  public void attachTo(View anchor, HorizontalAnchor horizontal, int dx, VerticalAnchor vertical, int dy) {
    setPosition(anchor, horizontal, dx, vertical, dy);
  }

  public void setAnchor(View anchor, HorizontalAnchor horizontal, int dx, VerticalAnchor vertical, int dy) {
    setPosition(anchor, horizontal, dx, vertical, dy);
  }

  public void show() {
    button.setVisibility(View.VISIBLE);
    updatePosition();
  }

  public void hide() {
    button.setVisibility(View.GONE);
  }

  public boolean isShifted() {
    return shifted;
  }

  public void setShifted(boolean shifted) {
    this.shifted = shifted;
  }

  private void updatePosition() {
    int left = 0;
    int top = 0;
    int right = container.getWidth();
    int bottom = container.getHeight();
    if (anchor != null) {
      // The container's position is saved before the anchor's call overwrites the same array;
      // subtracting the two gives the anchor's box in container coordinates.
      container.getLocationInWindow(location);
      int containerX = location[0];
      int containerY = location[1];
      anchor.getLocationInWindow(location);
      left = location[0] - containerX;
      top = location[1] - containerY;
      right = left + anchor.getWidth();
      bottom = top + anchor.getHeight();
    }
    // Before the first layout the button measures 0, so its minimum size stands in.
    int w = button.getWidth() > 0 ? button.getWidth() : button.getMinWidth();
    int h = button.getHeight() > 0 ? button.getHeight() : button.getMinHeight();
    int x = dx == DEFAULT_OFFSET ? defaultMargin : dx;
    // A default vertical offset is the margin only for OUTER_TOP and 0 for the centred positions.
    int y = dy == DEFAULT_OFFSET ? (vertical == VerticalAnchor.OUTER_TOP ? defaultMargin : 0) : dy;
    // Example: a 1080 px wide container with no anchor, INNER_RIGHT, a default dx of 48 px and a
    // 168 px wide button gives 1080 - 48 - 168 = 864.
    button.setTranslationX(horizontal == HorizontalAnchor.INNER_LEFT ? left + x : right - x - w);
    if (vertical == VerticalAnchor.CENTER_ON_TOP) {
      button.setTranslationY(top - h / 2 - y);
    } else if (vertical == VerticalAnchor.CENTER_ON_BOTTOM) {
      // Example: a bottom of 1920, h 168 and y 0 give 1920 - 84 = 1836, centring the button on the
      // edge; a positive y raises it.
      button.setTranslationY(bottom - h / 2 - y);
    } else {
      // OUTER_TOP puts the button's bottom y pixels above the anchor's top edge.
      button.setTranslationY(top - h - y);
    }
  }
}
