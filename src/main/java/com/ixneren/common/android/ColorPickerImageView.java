package com.ixneren.common.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The button of a colour picker: shows the current colour as a drop.
 */
public class ColorPickerImageView extends ImageView {
  private final DropDrawable drop;

  public ColorPickerImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    drop = new DropDrawable(context);
    setImageDrawable(drop);
  }

  public void setColor(int color) {
    drop.setColor(color);
    invalidate();
  }
}
