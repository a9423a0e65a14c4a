/*
 * Builds a vertical stack of rows, each a horizontal strip of up to five square cells, one per
 * colour value plus an optional trailing "+" cell, all wired to one listener.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.common.android.DensityUtils;

/**
 * A grid of colour swatches, five to a row. Tapping a swatch reports its index; with the flag set
 * a last "more" cell reports onCancel, for a free colour choice.
 */
public class OverlayEffect extends LinearLayout {
  private static final int COLUMNS = 5;

  public OverlayEffect(Context context, int[] values, boolean flag, final LayoutDialog.SelectionListener listener) {
    super(context);
    setOrientation(VERTICAL);
    // Converting from dp keeps cells the same physical size on any screen density; the cast
    // truncates the fraction.
    int size = (int) DensityUtils.dpToPx(context, 40);
    int margin = (int) DensityUtils.dpToPx(context, 4);
    // For example, seven colours with the flag set give eight cells, laid out as a row of five and
    // a row of three.
    int cells = values.length + (flag ? 1 : 0);
    LinearLayout row = null;
    for (int i = 0; i < cells; i++) {
      // Index 0 always opens a row, so row is non-null when cells are added below.
      if (i % COLUMNS == 0) {
        row = new LinearLayout(context);
        addView(row);
      }
      View cell;
      if (i < values.length) {
        cell = new View(context);
        cell.setBackgroundColor(values[i]);
        // The final copy lets each click listener keep its own iteration's index.
        final int index = i;
        cell.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onSelected(index);
          }
        });
      } else {
        TextView more = new TextView(context);
        more.setText("+");
        more.setTextColor(Color.DKGRAY);
        more.setGravity(Gravity.CENTER);
        more.setBackgroundColor(Color.WHITE);
        more.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onCancel();
          }
        });
        cell = more;
      }
      LayoutParams params = new LayoutParams(size, size);
      // Each cell gets margins on every side, so neighbouring cells sit 8dp apart.
      params.setMargins(margin, margin, margin, margin);
      row.addView(cell, params);
    }
  }
}
