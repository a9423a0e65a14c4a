/*
 * Shows a dialog where the user picks a color from a color wheel or from a row of palette
 * swatches, then confirms it with OK. onCreate builds the whole view tree in code. Both the wheel
 * and the swatch buttons repaint a small bitmap on the OK button, so that button previews the
 * current choice. The Cancel button keeps showing the starting color. On OK, the wheel's color is
 * moved to the front of the stored palette in ColorPalettePrefs, passed to the listener, and the
 * dialog is dismissed, while Cancel only dismisses.
 */
package com.ixneren.common.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

public class ColorPickerDialog extends Dialog {

	/**
	 * Fallback colors for palette slots whose stored value is 0, which is treated as an empty
	 * slot; they are used in order.
	 */
	private static final int PRESET_COLORS[] = new int[] {
		0xff000000,
		0xff808080,
		0xffc0c0c0,
		0xffffffff,
		0xff33b5e5,
		0xffc58be2,
		0xff99cc00,
		0xffffbd21,
		0xffff4444,
	};

	/**
	 * The color the wheel and both button swatches start from.
	 */
	private int initialColor;
	private OnColorSelectedListener listener;
	
	/**
	 * Receives the confirmed color once, when OK is pressed; it is not called on Cancel.
	 */
	public interface OnColorSelectedListener {
		public void onColorSelected(int selectedColor);
	}
	
	public ColorPickerDialog(Context context, int initialColor,
			OnColorSelectedListener listener) {
		super(context);
		this.initialColor = initialColor;
		this.listener = listener;
	}
	
	/**
	 * Paints a filled square of sizePixels in the top-left corner of the canvas, then outlines it
	 * in dark grey. The outline rectangle is inset by half the stroke width because a stroke is
	 * centred on its path: with strokePixels 2 and size 28 the outline runs from 1 to 27, so the
	 * whole line stays inside the square. Each call overwrites the previous swatch on the same
	 * canvas.
	 */
	private void drawSwatch(Canvas canvas, int sizePixels, int color, float strokePixels, Paint paint) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, (float)sizePixels, (float)sizePixels, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokePixels);
		paint.setColor(0xff333333);
		canvas.drawRect(strokePixels * 0.5f, strokePixels * 0.5f, sizePixels - strokePixels * 0.5f, sizePixels - strokePixels * 0.5f, paint);
	}
	
	/**
	 * Shifts palette entries one place right, from the start up to the selected color's old slot,
	 * then puts the selected color at index 0 and saves. With [A,B,C,D] and C selected the result
	 * is [C,A,B,D], and with A selected nothing changes. With a color X that is not in the list it
	 * becomes [X,A,B,C], so the last entry drops off and the length stays the same.
	 */
	private void moveColorToFront(int selectedColor) {
		ColorPalettePrefs colorPalettePrefs = ColorPalettePrefs.get(getContext());
		int[] colors = colorPalettePrefs.getColors();
		
		int nextColor = selectedColor;
		for (int i=0; i<colors.length; i++) {
			int currentColor = colors[i];
			
			colors[i] = nextColor;
			if (currentColor == selectedColor) {
				break;
			}
			nextColor = currentColor;
		}
		colorPalettePrefs.save();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView below, because window features can only be requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Context context = getContext();

		
		final LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setBackgroundColor(0xffeeeeee);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) DensityUtils.dpToPx(context, 48f));
		buttonLayoutParams.gravity = Gravity.RIGHT;
		int p = (int) DensityUtils.dpToPx(context, 6);
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setPadding(p,p,p,p);
 
		
		StateListDrawable okButtonSelector = new StateListDrawable();
		// Pressed gets a translucent dark overlay. The empty state set matches every state, so it
		// has to be added after the pressed entry or it would always win.
		okButtonSelector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x20000000));
		okButtonSelector.addState(new int[] { }, new ColorDrawable(0));

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) DensityUtils.dpToPx(context, 36f));
		
		final Button okButton = new Button(context);
		okButton.setText(android.R.string.ok);
		okButton.setAllCaps(true);
		okButton.setLayoutParams(buttonParams);
		okButton.setBackgroundDrawable(okButtonSelector);
		okButton.setTextColor(0xff009688);
		okButton.setTextSize(14);
		okButton.setTypeface(Typeface.DEFAULT_BOLD);
		// The swatch is as tall as 14sp text. The bitmap is 1.5 times as wide, but drawSwatch
		// fills only a square, so the right third stays transparent and acts as a gap before the
		// label. At 2 pixels per sp that gives a 28 by 42 pixel bitmap.
		final int swatchSizePixels = (int) DensityUtils.spToPx(context, 14);
		final int swatchWidthPixels = (int) (swatchSizePixels * 1.5f);
		final float strokePixels = DensityUtils.dpToPx(context, 1);
		
		Bitmap bm = Bitmap.createBitmap(swatchWidthPixels, swatchSizePixels, Bitmap.Config.ARGB_8888);
		// Kept final because the wheel and swatch listeners redraw into this canvas. That changes
		// the bitmap the OK button already holds, so the button then needs only an invalidate.
		final Canvas canvas = new Canvas(bm);
		final Paint paint = new Paint();
		drawSwatch(canvas, swatchSizePixels, initialColor, strokePixels, paint);
        okButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), bm), null, null, null);

		
		StateListDrawable cancelButtonSelector = new StateListDrawable();
		cancelButtonSelector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x20000000));
		cancelButtonSelector.addState(new int[] { }, new ColorDrawable(0));

		final Button cancelButton = new Button(context);
		cancelButton.setLayoutParams(buttonParams);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setAllCaps(true);
		cancelButton.setBackgroundDrawable(cancelButtonSelector);
		cancelButton.setTextColor(0xff009688);
		cancelButton.setTextSize(14);
		
		bm = Bitmap.createBitmap(swatchWidthPixels, swatchSizePixels, Bitmap.Config.ARGB_8888);
		Canvas cancelCanvas = new Canvas(bm);
		// Drawn once with the initial color and never redrawn, so Cancel keeps showing the color
		// the dialog started with.
		drawSwatch(cancelCanvas, swatchSizePixels, this.initialColor, strokePixels, paint);
        cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), bm), null, null, null);

		
		
		// Container for the Color wheel
		LinearLayout colorWheelLayout = new LinearLayout(context);
		colorWheelLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = (int) DensityUtils.dpToPx(context, 12);
		colorWheelLayout.setPadding(padding, padding, padding, padding);
		colorWheelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final ColorWheel wheel = new ColorWheel(context, initialColor);
		int width = (int) DensityUtils.dpToPx(context, 220);
		wheel.setLayoutParams(
				new ViewGroup.LayoutParams(
						width,
						width));
		wheel.setOnColorChangeListener(new ColorWheel.OnColorChangeListener() {
			@Override
			public void onColorChanged(int newColor) {
				drawSwatch(canvas, swatchSizePixels, newColor, strokePixels, paint);
				okButton.invalidate();
			}
		});

		
		TableLayout swatchTable = new TableLayout(context);
		swatchTable.setShrinkAllColumns(true);
		swatchTable.setStretchAllColumns(true);
		swatchTable.setPadding(0, 0, 0, (int) DensityUtils.dpToPx(context, 4));
		swatchTable.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, (int) DensityUtils.dpToPx(context, 28)));
		int px = (int) DensityUtils.dpToPx(context, 4);
		swatchTable.setPadding(px, 0, px, 0);
		
		
		TableRow swatchRowLayout = new TableRow(context);

		// Empty palette slots are filled with the preset colors
		int[] colorsFromPrefs = ColorPalettePrefs.get(context).getColors();
		int presetColorIndex = 0;
		// Each zero slot takes the next unused preset, so the presets fill empty slots in order
		// wherever the gaps are.
		for (int i=0; i<colorsFromPrefs.length; i++) {
			if (colorsFromPrefs[i] == 0) {
				colorsFromPrefs[i] = PRESET_COLORS[presetColorIndex];
				presetColorIndex++;
			}
		}
		
			for (int i=0; i<colorsFromPrefs.length; i++) {
				final int swatchColor = colorsFromPrefs[i];
				Button swatch = new Button(context);
				swatch.setBackgroundColor(swatchColor);
				swatch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A swatch tap moves the wheel to that color and repaints the OK button's
						// preview.
						wheel.setColor(swatchColor);
						drawSwatch(canvas, swatchSizePixels, swatchColor, strokePixels, paint);
						okButton.invalidate();
					}
				});
				swatchRowLayout.addView(swatch);
			}

		swatchTable.addView(swatchRowLayout);
		
		buttonLayout.addView(cancelButton);
		buttonLayout.addView(okButton);
		
		root.addView(colorWheelLayout);
		colorWheelLayout.addView(wheel);
		root.addView(swatchTable);
		root.addView(buttonLayout);

		setContentView(root);
		
		
        cancelButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		dismiss();
        	}
        });
        
        okButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
			public void onClick(View v) {
        		// The wheel is the only source of the result; swatch taps also go through
        		// wheel.setColor, so this covers both ways of choosing.
        		int selectedColor = wheel.getColor();
        		moveColorToFront(selectedColor);
        		listener.onColorSelected(selectedColor);
        		dismiss();
        	}
        });
	}
	
	

}
