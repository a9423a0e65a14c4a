/*
 * Places one block of styled text over the photo being edited and lets the user move, resize,
 * rotate, stretch, restyle and finally burn it into the image. Every style choice is written into
 * the shared TextSpec, and renderTextBitmap re-renders it into textBitmap. recalcTextRect then
 * derives the on-screen quad, the handle and remove-button positions, and the text's anchor in
 * image coordinates from textCenter, textScale, textScaleY and textRotation. onTouchEvent sorts
 * each touch between the preview button, the remove button, the text box (its drags and pinches
 * are fed to a TransformGestureDetector) and panning the image. applyChanges reuses the drawing
 * matrix mapped into bitmap space. onStart reads textSpec and the tabs, so createToolbar has to
 * run before it.
 */
package com.ixneren.photosuite.editor.plugin;

import com.ixneren.photosuite.editor.plugin.ColorIds;
import resources.DimenIds;
import resources.Drawables;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import geometry.FloatMath;
import geometry.MathUtil;
import geometry.PatchRect;
import geometry.PointD;
import gestures.TransformGestureDetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.ColorPickerImageView;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TextRenderer;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.textrendering.TypefaceCache;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;
import com.ixneren.textpicker.DynamicFontPickerActivity;
import com.ixneren.textpicker.FontPickerDialogFragment;

public class PluginText extends EditorPlugin implements Proguard.KeepMethods, ToolSeekBar.SeekBarChangeListener, TransformGestureDetector.TransformListener {
	
	private static final String TAG = PluginText.class.getSimpleName();
	
	/**
	 * Picks which bubble color selectColor writes while the bubble tool is open: the fill swatch
	 * sets FILL and the outline swatch sets STROKE before the color picker opens.
	 */
	private static enum ColorTarget {
		STROKE,
		FILL
	}
	
	/**
	 * Passed to updatePreviewState; PRESSED hides the selection outline, the handles and the
	 * remove button and clips the text to the visible image.
	 */
	public static enum PreviewState {
		PRESSED,
		NOT_PRESSSED
	}
	
	/**
	 * Fills the font popup's list from fontLibrary's font names. Each row shows the name in its
	 * own typeface with the current bold/italic modifier, and the radio button is checked for
	 * selectedFontIndex.
	 */
	private class FontListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// The name list is fetched from the cache on every call, so the count follows whatever
			// the cache holds at that moment.
			return fontLibrary.getFontNames().size();
		}

		@Override
		public Object getItem(int position) {
			return fontLibrary.getFontNames().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String fontName = (String) getItem(position);
			// A null entry is logged and gets no row view.
			if (fontName == null) {
				Logger2.logError(TAG, "called with null fontName");
				return null;
			}
			
			View view = convertView;
			// A recycled convertView is reused as is; a row is inflated only when none is passed
			// in.
			if (view == null) {
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(LayoutIds.font_list_item, null);
				if (view == null) {
					Logger2.logError(TAG, "could not create view");
					return null;
				}
			}
			
			FontModifier modifier = textSpec.getFontModifier();
			Typeface typeface = fontLibrary.getTypeface(fontName, modifier);
			// When the font has no typeface for the chosen modifier, the row falls back to the
			// default font with that same modifier.
			if (typeface == null) {
				typeface = fontLibrary.getTypeface(fontLibrary.getDefaultFontName(), modifier);
			}
			final TextView textView = (TextView) view.findViewById(ViewIds.item_name);
			textView.setTypeface(typeface);
			textView.setText(fontName);
			textView.setTextColor(Color.WHITE);
			
			RadioButton radioButton = (RadioButton) view.findViewById(ViewIds.item_radio);
			// Only the selected row is checked; onFontSelected calls notifyDataSetChanged so the
			// rows rebind when the selection moves.
			radioButton.setChecked(position == selectedFontIndex);
			return view;
		}
	}
	

	/**
	 * Relative stroke width reached at 100 on the seek bar; for example, progress 40 gives 0.4 ×
	 * 0.15 = 0.06, and the default 0.03 corresponds to 20.
	 */
	private final static float MAX_STROKE_WIDTH = 0.15f;

	/**
	 * Values of selectedTool. NONE and FONT close the secondary toolbar; TEXT and STROKE share one
	 * panel.
	 */
	private static final int SELECTED_TOOL_NONE = 0;
	private static final int TOOL_TEXT = 1;
	private static final int TOOL_STROKE = 2;
	private static final int TOOL_FONT = 3;
	private static final int TOOL_ALIGN = 4;
	private static final int TOOL_BUBBLE = 5;

	private EditText textEditor;
	private AlertDialog textDialog;
	private ColorPickerDialog colorPickerDialog;
	
	private FontListAdapter fontAdapter;
	/**
	 * Index into fontLibrary.getFontNames() of the current font, used for the checked row and when
	 * the bold/italic toggles reapply the font.
	 */
	private int selectedFontIndex;
	private TypefaceCache fontLibrary;

	private View toolbar;
	private View secondaryToolbar;
	private View fontsPopupView;
	
	private ToolbarTabButton textTab;
	private ToolbarTabButton colorTab;
	private ToolbarTabButton strokeTab;
	private ToolbarTabButton fontTab;
	private ToolbarTabButton alignTab;
	private ToolbarTabButton bubbleTab;
	
	private ColorPickerImageView textColorPicker;
	private ColorPickerImageView strokeColorPicker;
	private ColorPickerImageView fillColorPicker;
	
	private ToolSeekBar opacitySeekBar;
	private ToolSeekBar bubbleWidthSeekBar;
	
	private View textPanel;
	private View alignPanel;
	private View bubblePanel;
	
	private TextView paletteLabel;

	/**
	 * Decides which panel is shown and which TextSpec field the color picker and the shared
	 * seek-bar callback edit.
	 */
	private int selectedTool;

	/**
	 * Text opacity as a 0–100 percentage, merged into the alpha byte of the text color by
	 * setTextOpacity.
	 */
	private int textOpacity;
	
	/**
	 * Seek-bar positions (0–100) kept so that reopening a panel restores the bar; the bubble value
	 * maps to a width factor of 0–3.
	 */
	private int strokeWidthPercent;
	private int bubbleWidthPercent;

	private TextSpec textSpec;
	private TextRenderer textRenderer;
	
	/**
	 * Rendered text, null before onStart and after onStop; onDraw checks for null, while
	 * recalcTextRect, drawText and applyChanges expect it to be set.
	 */
	private Bitmap textBitmap;
	/**
	 * Screen position of the text's center, which is also the pivot of its rotation.
	 */
	private PointD textCenter = new PointD();
	private float textRotation;
	/**
	 * Uniform scale of the text bitmap; textScaleY is an extra vertical factor applied on top of
	 * it, so the drawn height is bitmap height × textScale × textScaleY.
	 */
	private float textScale = 1.0f;
	private float textScaleY = 1.0f;

	/**
	 * On-screen quad of the transformed text, used for hit testing, the selection outline and
	 * handle placement.
	 */
	private PatchRect textRect = new PatchRect();

	private TransformGestureDetector dragGestureDetector;
	
	/**
	 * handles[0] ("scale") sits on the bottom-right corner and scales and rotates; handles[1]
	 * ("ratio") sits on the top-left corner and stretches the box. Both are created in onCreate.
	 */
	private Handle[] handles = new Handle[2];
	
	/**
	 * Rotation at the start of a handle drag or pinch, with the rotation added since then; both
	 * are fed to computeRotation.
	 */
	private float rotationAtHandleDown;
	private float rotationDelta;
	/**
	 * Movement summed since ACTION_DOWN; onDrag ignores drags until this passes touchSlop.
	 */
	private float dragTotalX;
	private float dragTotalY;
	
	/**
	 * Start values for the 200 ms remove animation; removeStartTime is non-zero only while that
	 * animation runs.
	 */
	private float removeStartScale;
	private PointD removeStartCenter = new PointD();
	private long removeStartTime;
	private Bitmap removeButtonBitmap;
	private Bitmap previewButtonBitmap;
	private float previewButtonX;
	private float previewButtonY;
	
	/**
	 * Top-left pixel of the remove button bitmap, which recalcTextRect centers on the top-right
	 * corner of an enlarged copy of the text quad.
	 */
	private int removeButtonX;
	private int removeButtonY;
	private PatchRect removeButtonRect = new PatchRect();
	private PatchRect hitTestRect = new PatchRect();
	private RectF visibleRect = new RectF();
	/**
	 * Per-gesture flags set on ACTION_DOWN and cleared on ACTION_UP.
	 */
	private boolean removeTouched;
	private boolean textTouched = false;
	private boolean dragged = false;
	private boolean previewPressed;
	private PointD touchDownPoint = new PointD();
	private int textBoxPadding;

	private Matrix textMatrix = new Matrix();

	private float touchSlop;
	private float minTextSize;
	/**
	 * Image scale at the last sync; onImageMatrixChanged scales the text by the ratio of the new
	 * image scale to this value.
	 */
	private float imageScaleAtSync;
	/**
	 * The text center in image-bitmap coordinates, written by syncTextPositionOnBitmap and mapped
	 * back to the screen after pan or zoom.
	 */
	private float[] touchPoints = new float[2];
	private PatchRect tempRect = new PatchRect();
	private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ColorTarget bubbleColorTarget = ColorTarget.FILL;
	
	/**
	 * Slides the old palette up by its own height and the new one up from below, each over 200 ms.
	 * The caller has already made newPalette visible, and oldPalette is set GONE right after its
	 * animation starts.
	 */
	private void animateSecondaryPaletteSwitch(View oldPalette, View newPalette) {
		Animation animationOut = new TranslateAnimation(0, 0, 0, -oldPalette.getHeight());
		animationOut.setDuration(200);
		oldPalette.startAnimation(animationOut);
		oldPalette.setVisibility(View.GONE);
		Animation animationIn = new TranslateAnimation(0, 0, oldPalette.getHeight(), 0);
		animationIn.setDuration(200);
		newPalette.startAnimation(animationIn);
		}
		
	/**
	 * Used when the panel height changes (the bubble panel is taller): the whole secondary toolbar
	 * is hidden and, 120 ms later on the plugin view, shown again with the new height as its
	 * offset.
	 */
	private void animateSecondaryPaletteSwitch(final int previewButtonOffset) {
		hideSecondaryToolbar();
		getPluginServices().getView().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showSecondaryToolbar(secondaryToolbar, previewButtonOffset);
			}
		}, 120);
	}

	/**
	 * Darkens the screen outside the visible image with the translucent backgroundPaint, but only
	 * when some corner of the text quad leaves that area. Parts of the text lying over the
	 * letterbox are therefore shown dimmed.
	 */
	private void blurBackground(Canvas canvas) {
		getPluginServices().getVisibleRect(visibleRect);
		// All four corners inside the visible image means the whole text is on the image, so
		// nothing needs dimming.
		if (visibleRect.contains(textRect.getTopLeft().x, textRect.getTopLeft().y)
				&& visibleRect.contains(textRect.getTopRight().x, textRect.getTopRight().y)
				&& visibleRect.contains(textRect.getBottomRight().x, textRect.getBottomRight().y)
				&& visibleRect.contains(textRect.getBottomLeft().x, textRect.getBottomLeft().y)) {
			return;
		}
		
		int width = getScreenWidth();
		int height = getScreenHeight();
		
		// Top and bottom bands span the full width; the left and right bands run only between
		// them, so no pixel is covered twice and darkened beyond alpha 192.
		float top = 0;
		if (visibleRect.top > 0) {			
			canvas.drawRect(0, 0, width, visibleRect.top, backgroundPaint);
			top = visibleRect.top;
		}
		
		float bottom = height;
		if (visibleRect.bottom < height) {		
			canvas.drawRect(0, visibleRect.bottom, width, height, backgroundPaint);
			bottom = visibleRect.bottom;
		}
		
		if (visibleRect.left > 0) {			
			canvas.drawRect(0, top, visibleRect.left, bottom, backgroundPaint);
		}
		
		if (visibleRect.right < width) {			
			canvas.drawRect(visibleRect.right, top, width, bottom, backgroundPaint);
		}
	}
	
	/**
	 * Draws the text with the same transform order that applyChanges uses, then dims the screen
	 * outside the image. Example: a 200×100 bitmap with scale 2 spans −100..100 by −50..50 after
	 * the first translate, then −200..200 by −100..100 after scaling; it is then rotated about the
	 * origin, which is the text center, and moved to textCenter.
	 */
	private void drawText(Canvas c) {
		textMatrix.reset();
		// We center the bitmap around matrix origin 
		textMatrix.postTranslate(-textBitmap.getWidth()/2, -textBitmap.getHeight()/2);
		textMatrix.postScale(textScale, textScale * textScaleY);
		textMatrix.postRotate(textRotation);
		// and then translate to textCenter
		textMatrix.postTranslate(textCenter.x, textCenter.y);
		c.drawBitmap(textBitmap, textMatrix, null);
		blurBackground(c);
	}

	/**
	 * Law of cosines: returns the unsigned angle in degrees (0–180) at c between the rays toward
	 * p0 and p1. Example: c=(0,0), p0=(1,0), p1=(0,1) gives sides 1, 1 and √2, so (1+1−2)/2 = 0
	 * and acos gives 90. When p1 or p0 equals c, the sum is 0/0 and the result is NaN.
	 */
	private float findAngle(PointD p0, PointD p1, PointD c) {
	    double p0c = Math.sqrt(Math.pow(c.x - p0.x, 2) + Math.pow(c.y - p0.y, 2)); // p0->c (b)   
	    double p1c = Math.sqrt(Math.pow(c.x - p1.x, 2) + Math.pow(c.y - p1.y, 2)); // p1->c (a)
	    double p0p1 = Math.sqrt(Math.pow(p1.x - p0.x, 2) + Math.pow(p1.y - p0.y, 2)); // p0->p1 (c) 
	    return (float) Math.toDegrees(Math.acos((p1c * p1c + p0c * p0c - p0p1 * p0p1) / (2 * p1c * p0c)));
	}
	
	/**
	 * Starting style: white text with a black outline at 0.03 relative width, the hint string, the
	 * cache's default font, alignment 1 (the center button's value) and padding 10.
	 */
	private TextSpec getDefaultTextSpec() {
		TextSpec textSpec = new TextSpec();
		textSpec.setStrokeColor(Color.BLACK);
		textSpec.setRelativeStrokeWidth(0.03f);
		textSpec.setTextColor(Color.WHITE);
		textSpec.setHint(getString(StringIds.text_hint));
		textSpec.setFontName(TypefaceCache.getInstance().getDefaultFontName());
		textSpec.setTextAlign(1);
		textSpec.setPadding(10);
		return textSpec;
	}
	
	/**
	 * Hit test against the text quad enlarged by textBoxPadding (48 dp), so small or thin text is
	 * still easy to grab. A scratch copy is enlarged, leaving textRect untouched.
	 */
	private boolean insideTextBox(float x, float y) {
		hitTestRect.copyFrom(textRect);
		hitTestRect.inflate(textBoxPadding, textBoxPadding);
		return hitTestRect.contains(x, y);
	}
	
	/**
	 * Accepts points more than 10 px inside every screen edge; image panning in onTouchEvent stops
	 * near the border.
	 */
	private boolean isInScreen(float x, float y) {
		return x > 10 && y > 10 && x < (getScreenWidth() - 10) && y < (getScreenHeight() - 10);
	}

	/**
	 * Half-open rectangle of the preview bitmap at (previewButtonX, previewButtonY).
	 */
	private boolean isInsidePreviewButton(float x, float y) {
		return x >= previewButtonX && y >= previewButtonY
				&& x < (previewButtonX + previewButtonBitmap.getWidth())
				&& y < (previewButtonY + previewButtonBitmap.getHeight());
	}

	/**
	 * Half-open rectangle of the remove bitmap at its top-left corner (removeButtonX,
	 * removeButtonY).
	 */
	private boolean isInsideRemoveButton(float x, float y) {
		return x >= removeButtonX && y >= removeButtonY
				&& x < (removeButtonX + removeButtonBitmap.getWidth())
				&& y < (removeButtonY + removeButtonBitmap.getHeight());
	}
	
	/**
	 * Switches the text to dark gray only when a bubble is first added (new id non-zero, current
	 * id 0), the bubble is white, the text is opaque white, and there is no outline or the outline
	 * is white. Without this, white text would vanish inside a white bubble. Text at reduced
	 * opacity does not equal Color.WHITE and is left alone.
	 */
	private void maybeChangeTextColorToShowInBubble(int newBubbleId) {
		if (newBubbleId != 0
				&& textSpec.getBubbleId() == 0
				&& textSpec.getBubbleColor() == Color.WHITE
				&& textSpec.getTextColor() == Color.WHITE 
				&& (textSpec.getRelativeStrokeWidth() == 0 || textSpec.getStrokeColor() == Color.WHITE)) {
			textSpec.setTextColor(Color.DKGRAY);
		}
	}
	
	private void moveText(float dx, float dy) {
		textCenter.x += dx;
		textCenter.y += dy;
	}

	/**
	 * Applies the font at fontIndex, which must be a valid index into getFontNames(). Bold and
	 * italic are enabled only where the font has that variant, and an unavailable variant is also
	 * deselected. The modifier is then built from whatever stays selected, so the spec never asks
	 * for a missing style. The list is refreshed and the text re-rendered.
	 */
	private void onFontSelected(int fontIndex, View fontBoldButton, View fontItalicButton) {
		String fontName = fontLibrary.getFontNames().get(fontIndex);
		textSpec.setFontName(fontName);
		
		boolean hasBold = TypefaceCache.getInstance().hasTypefaceModifier(fontName, FontModifier.BOLD);
		boolean hasItalic = TypefaceCache.getInstance().hasTypefaceModifier(fontName, FontModifier.ITALIC);
		
		fontBoldButton.setEnabled(hasBold);
		fontItalicButton.setEnabled(hasItalic);
		fontBoldButton.setSelected(fontBoldButton.isSelected() && hasBold);
		fontItalicButton.setSelected(fontItalicButton.isSelected() && hasItalic);
		
		FontModifier modifier = FontModifier.getFontModifier(fontBoldButton.isSelected(), fontItalicButton.isSelected());
		textSpec.setFontModifier(modifier);
		
		selectedFontIndex = fontIndex;
		fontAdapter.notifyDataSetChanged();
		renderTextBitmap();
	}

	/**
	 * Any move of the text closes an open color, align or bubble panel and puts the preview button
	 * back at its bottom position.
	 */
	private void onTextMoved() {
		if (isSecondaryToolbarVisible()) {
			selectedTool = SELECTED_TOOL_NONE;
			hideSecondaryToolbar();
			updatePreviewButtonPosition(0);
		}
		invalidate();
	}
	
	/**
	 * The picked index becomes the bubble id. The color check runs before setBubbleId because it
	 * needs the old id to still be 0.
	 */
	private void openBubblesDialog() {
		final FontPickerDialogFragment bubblesDialog = new FontPickerDialogFragment();
		bubblesDialog.setListener(new FontPickerDialogFragment.FontDialogListener() {
			
			@Override
			public void onFontIndexSelected(int index) {
				maybeChangeTextColorToShowInBubble(index);
				textSpec.setBubbleId(index);
				renderTextBitmap();
			}
			
			@Override
			public void onCancelled() {
				// nothing
			}
		});
		getPluginServices().showDialog(bubblesDialog);
	}

	/**
	 * The picker starts from the color the current tool edits: text, outline or, otherwise, the
	 * bubble fill. The dismiss listener clears the field, so onStop only dismisses a dialog that
	 * is still open.
	 */
	private void openColorPicker() {
		int color;
		if (selectedTool == TOOL_TEXT) {
			color = textSpec.getTextColor();
		} else if (selectedTool == TOOL_STROKE) {
			color = textSpec.getStrokeColor();
		} else {
			color = textSpec.getBubbleColor();
		}
		colorPickerDialog = new ColorPickerDialog(getContext(), color, new ColorPickerDialog.OnColorSelectedListener() {
			
			@Override
			public void onColorSelected(int color) {
				selectColor(color);
			}
		});
		colorPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				colorPickerDialog = null;
			}
		});
		colorPickerDialog.show();
	}

	/**
	 * Closes any open panel, then shows an edit dialog. The dialog is prefilled and fully selected
	 * with the current text unless that text is still the hint string, in which case the editor
	 * starts empty and shows the hint.
	 */
	private void openEditTextDialog() {
		selectedTool = SELECTED_TOOL_NONE;
		updateToolbars();
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(LayoutIds.text_layout, null);
		dialogBuilder.setView(dialogView);

		textEditor = (EditText) dialogView.findViewById(ViewIds.text_editor);
		String defaultText = textSpec.getText();
		if (defaultText.equals(getString(StringIds.text_hint))) {
			defaultText = null;
		}
		if (defaultText != null) {
			textEditor.setText(defaultText);
			textEditor.setSelection(0, defaultText.length());
		}
		String hint = textSpec.getHint();
		if (hint != null) {
			textEditor.setHint(hint);
		}
		AppInfo.showKeyboard(getContext(), textEditor);
		
		dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed text is stored; the align tab appears only for multi-line text, matching
				// onStart, which hides it while there are no line breaks.
				String text = textEditor.getText().toString().trim();
				textSpec.setText(text);
				renderTextBitmap();
				
				// Marks the plugin as having a change to apply; removeText sets this back to
				// false.
				setChanged(true);
				alignTab.setVisibility(text.indexOf('\n') >= 0 ? View.VISIBLE : View.GONE);
			}
		});
		
		dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		textDialog = dialogBuilder.create();
		textDialog.show();
		// getButton returns a button only after show(), hence this order; OK starts enabled only
		// when there is prefilled text.
		textDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(defaultText != null && defaultText.length() > 0);
		
		textEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					AppInfo.hideKeyboard(getContext(), textEditor);
				}
			}
		});
		
		textEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// OK follows the raw length, so text of spaces only enables it and is saved as an
				// empty string after trimming.
				textDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() != 0);
			}
		});
	}
	
	/**
	 * The popup view is inflated once and kept. On first opening, onFontSelected(0, …) is called,
	 * which sets the spec to the first font in the list and re-renders; later openings reuse the
	 * view and its selection.
	 */
	private void openFontsPopup() {
		if (fontsPopupView == null) {
			fontsPopupView = getLayoutInflater().inflate(LayoutIds.text_fonts_popup, null);

			fontAdapter = new FontListAdapter();
			ListView fontListView = (ListView) fontsPopupView.findViewById(ViewIds.font_list);
			fontListView.setAdapter(fontAdapter);

			final ImageButton fontBoldButton = (ImageButton) fontsPopupView.findViewById(ViewIds.font_bold_button);
			final ImageButton fontItalicButton = (ImageButton) fontsPopupView.findViewById(ViewIds.font_italic_button);
			onFontSelected(0, fontBoldButton, fontItalicButton);
			
			fontBoldButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggle first, then reapply the current font, so an unavailable style is
					// switched straight back off and the modifier is rebuilt.
					v.setSelected(!v.isSelected());
					onFontSelected(selectedFontIndex, fontBoldButton, fontItalicButton);
				}
			});
			
			fontItalicButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.setSelected(!v.isSelected());
					onFontSelected(selectedFontIndex, fontBoldButton, fontItalicButton);
				}
			});
			
			fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					onFontSelected(position, fontBoldButton, fontItalicButton);
				}
			});
			
			fontsPopupView.findViewById(ViewIds.font_ready_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Closing the popup leads to onPopupClosed, which deselects the font tab.
					getPluginServices().closePopup();
				}
			});
			
			fontsPopupView.findViewById(ViewIds.font_more_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The activity's result comes back through onActivityResult.
					Intent intent = new DynamicFontPickerActivity.IntentBuilder(getContext()).getIntent();
					getPluginServices().startActivity(intent);
				}
			});
		}

		openPopup(fontsPopupView, fontTab);
	}

	/**
	 * Must follow recalcTextRect, since both handles copy its current corners.
	 */
	private void recalcHandlePositions() {
		handles[0].setCenter(textRect.getBottomRight());
		handles[1].setCenter(textRect.getTopLeft());
	}

	/**
	 * Rebuilds the on-screen quad from the bitmap size, scaled by textScale and textScaleY,
	 * rotated and moved to textCenter, in the same order as the drawing matrix. It then rebuilds
	 * the remove button from a copy enlarged by 0.6 button widths before rotation, so the button
	 * rides just outside the rotated top-right corner. Finally it refreshes the text's anchor on
	 * the image; every geometry change should end up here.
	 */
	private void recalcTextRect() {
		float scaledHeight = textBitmap.getHeight() * textScaleY;
		textRect.setRect(0, 0, textBitmap.getWidth(), scaledHeight);
		textRect.scale(textScale);
		textRect.rotate(textRotation);
		textRect.translate(textCenter.x - textBitmap.getWidth()/2,
				textCenter.y - scaledHeight/2);

		// While previewing, the selection outline is removed; otherwise it follows the new quad.
		if (previewPressed) {
			setSelectionPath(null);
		} else {
			setSelectionRect(new SelectionRect(textRect));
		}

		removeButtonRect.setRect(0, 0, textBitmap.getWidth(), scaledHeight);
		removeButtonRect.scale(textScale);
		removeButtonRect.inflate(removeButtonBitmap.getWidth() * 0.6f,
				removeButtonBitmap.getWidth() * 0.6f);
		removeButtonRect.rotate(textRotation);
		removeButtonRect.translate(textCenter.x - textBitmap.getWidth()/2,
				textCenter.y - scaledHeight/2);
		removeButtonX = (int) (removeButtonRect.getTopRight().x - removeButtonBitmap.getWidth() / 2);
		removeButtonY = (int) (removeButtonRect.getTopRight().y - removeButtonBitmap.getHeight() / 2);

		syncTextPositionOnBitmap();
	}
	
	/**
	 * The caller passes the scale handle's center as the "previous" point and the finger as the
	 * "current" one. The local distance names are swapped relative to the parameters: scaleRatio
	 * is the distance of (previousX, previousY) from the center divided by that of (currentX,
	 * currentY). Example: 100 px over 50 px gives 2, doubling textScale, capped at 10.
	 */
	private void recalcTextScaleForHandle(float previousX, float previousY, float currentX, float currentY) {
		float previousDistance = (float) Math.sqrt((currentX - textCenter.x) * (currentX - textCenter.x) + 
				(currentY - textCenter.y) * (currentY - textCenter.y));

		float currentDistance = (float) Math.sqrt((previousX - textCenter.x) * (previousX - textCenter.x) + 
				(previousY - textCenter.y) * (previousY - textCenter.y));

		float scaleRatio = currentDistance  / previousDistance;
		float newScaleFactor = FloatMath.smallerOf(textScale * scaleRatio, 10f);

		// The size check uses the scale from before this step, so one step can end below
		// minTextSize; after that only growing steps (ratio above 1) are applied.
		if ((textBitmap.getWidth() * textScale >= minTextSize &&
				textBitmap.getHeight() * textScale * textScaleY >= minTextSize) ||
				scaleRatio > 1) { //allow "inflating" beyond min size
			textScale = newScaleFactor;
		}

		// compute relative rotation and set it.

		PointD w0 = new PointD(textCenter.x + textBitmap.getWidth() * textScale / 2, textCenter.y);
		PointD h0 = new PointD(textCenter.x + textBitmap.getWidth() * textScale / 2, textCenter.y + textBitmap.getHeight() * textScaleY * textScale / 2);
		PointD c1 = new PointD(previousX, previousY);

		float angle0 = findAngle(w0, h0, textCenter);
		float angle1 = findAngle(w0, c1, textCenter);

		if (previousY < textCenter.y) {
			angle1 = -angle1;
		}

		rotationDelta = angle1 - angle0 - rotationAtHandleDown;
		textRotation = TransformGestureDetector.computeRotation(rotationAtHandleDown, rotationDelta);
	}

	/**
	 * Drags corner 0 by the offset while keeping the bottom-right corner fixed. The box is clamped
	 * to at least minTextSize in the unrotated frame, then textScale comes from the new width and
	 * textScaleY from the change in aspect ratio. Example: a 200×100 bitmap in a 400-wide box with
	 * getDiagonal() 400 gives textScale 2 and textScaleY (200/100)/(400/400) = 2, so the drawn
	 * height is 100 × 2 × 2 = 400.
	 */
	private void recalcTextYRatio(float offsetX, float offsetY) {
		if (textBitmap == null) {
			return;
		}
		
		tempRect.copyFrom(textRect);
		tempRect.rotate(-textRotation);
		// Bottom-right corner in the unrotated frame; the dragged corner may not come within
		// minTextSize of it.
		PointD fixedCorner = new PointD(tempRect.getBottomRight());
		
		tempRect.copyFrom(textRect);
		tempRect.dragCorner(0, offsetX, offsetY);
		tempRect.rotate(-textRotation);
		
		float dX = 0, dY = 0;
		if (tempRect.getWidth() < minTextSize ||
				(tempRect.getTopLeft().x + minTextSize) > fixedCorner.x) {
			// Moves the dragged corner back so the width ends at minTextSize, taking the sign from
			// whether the drag has flipped the box.
			dX = tempRect.getTopLeft().x > tempRect.getTopRight().x ? - tempRect.getWidth() : tempRect.getWidth();
			dX -= minTextSize;
		}

		if (tempRect.getDiagonal() < minTextSize ||
				(tempRect.getTopLeft().y + minTextSize) > fixedCorner.y) {
			dY = tempRect.getTopLeft().y > tempRect.getBottomLeft().y ? - tempRect.getDiagonal() : tempRect.getDiagonal();
			dY -= minTextSize;
		}

		if (dX != 0 || dY != 0) {
			tempRect.dragCorner(0, dX, dY);
		}
		
		// After the clamp, the box is rotated back and shifted so its bottom-right corner lands
		// exactly where the original one was.
		tempRect.rotate(textRotation);
		tempRect.translate(textRect.getBottomRight().x - tempRect.getBottomRight().x,
				textRect.getBottomRight().y - tempRect.getBottomRight().y);
		
		textScaleY = (float) textBitmap.getWidth() / textBitmap.getHeight() / (tempRect.getWidth() / tempRect.getDiagonal());
		textScale = tempRect.getWidth() / textBitmap.getWidth();
		textCenter.copyFrom(tempRect.getCenter());
	}
	
	/**
	 * Starts the 200 ms shrink-to-button animation that onDraw runs, disables both handles and
	 * marks the plugin as having nothing to apply.
	 */
	private void removeText() {
		AnalyticsHolder.getInstance().logEvent("pluginTextRemove");
		
		removeStartTime = System.currentTimeMillis();
		removeStartScale = textScale;
		removeStartCenter.copyFrom(textCenter);
		handles[0].setEnabled(false);
		handles[1].setEnabled(false);
		setChanged(false);
		invalidate();
	}
	
	/**
	 * Renders the text no wider than 60% of the screen. If the scaled height would exceed the
	 * screen, the scale is cut to 90% of the screen height. Example: a screen 1000 px tall and a
	 * bitmap 800 px tall at scale 1.5 gives 1200 > 1000, so the scale becomes 900/800 = 1.125. It
	 * then refreshes all derived geometry and redraws.
	 */
	private void renderTextBitmap() {
		int maxWidth = (int) (getScreenWidth()*0.6f);
		textBitmap = textRenderer.renderWithContext(getContext(), maxWidth);
		
		if (textScale * textBitmap.getHeight() > getScreenHeight()) {
			textScale = getScreenHeight() * 0.9f / textBitmap.getHeight();
		}
		
		recalcTextRect();
		recalcHandlePositions();
		setHandleVisibility();
		invalidate();
	}

	/**
	 * Writes the picked color into the field the open tool edits. Outline colors also update
	 * textColorPicker, because text and outline share one swatch on the text panel, and the text
	 * color goes through setTextColor so the opacity is reapplied.
	 */
	private void selectColor(int color) {
		switch (selectedTool) {
		case TOOL_TEXT:
			setTextColor(color);
			textColorPicker.setColor(color);
			break;
		case TOOL_STROKE:
			textSpec.setStrokeColor(color);
			textColorPicker.setColor(color);
			break;
		case TOOL_BUBBLE:
			if (bubbleColorTarget == ColorTarget.FILL) {
				textSpec.setBubbleColor(color);
				fillColorPicker.setColor(color);
			} else {
				textSpec.setBubbleStrokeColor(color);
				strokeColorPicker.setColor(color);
			}
			break;
		default:
			break;
		}
		
		renderTextBitmap();
	}
	
	/**
	 * Takes 0, 1 or 2 from the left, center and right buttons, re-renders, and closes the align
	 * panel.
	 */
	private void setAlign(int align) {
		textSpec.setTextAlign(align);
		renderTextBitmap();

		selectedTool = SELECTED_TOOL_NONE;
		updateToolbars();
		invalidate();
	}
	
	/**
	 * Handles are shown only when there is rendered text and the preview is not pressed.
	 */
	private void setHandleVisibility() {
		if (textBitmap == null || previewPressed) {
			handles[0].setEnabled(false);
			handles[1].setEnabled(false);
		} else {
			handles[0].setEnabled(true);
			handles[1].setEnabled(true);
		}
	}
	
	private void setTextColor(int color) {
		textSpec.setTextColor(color);
		setTextOpacity();
	}
	
	/**
	 * Replaces the alpha byte of the text color with textOpacity percent; the multiplication comes
	 * before the integer division. Example: 50 gives 50 × 255 / 100 = 127, so the color becomes
	 * 0x7F in its top byte with the same RGB.
	 */
	private void setTextOpacity() {
		int colorWithoutAlpha = textSpec.getTextColor() & 0x00ffffff;
		int alpha = MathUtil.clampInt(textOpacity * 255/100, 0, 255);
		int color = colorWithoutAlpha | (alpha << 24);
		textSpec.setTextColor(color);
	}
	
	/**
	 * Maps textCenter into image-bitmap coordinates and records the image scale, so
	 * onImageMatrixChanged can put the text back on the same spot of the photo after the image is
	 * panned or zoomed.
	 */
	private void syncTextPositionOnBitmap() {
		touchPoints[0] = textCenter.x;
		touchPoints[1] = textCenter.y;
		getPluginServices().getScreenToBitmapMapping().mapPoints(touchPoints);
		
		imageScaleAtSync = getImageScale();
	}
	
	/**
	 * Places the preview button 16 dp above the bottom edge, raised further by verticalOffset,
	 * which callers set to the height of the open panel (0 when closed).
	 */
	private void updatePreviewButtonPosition(int verticalOffset) {
		previewButtonY = getScreenHeight() - previewButtonBitmap.getHeight() - DensityUtils.dpToPx(getContext(), 16) - verticalOffset;
	}
	
	/**
	 * Sets the preview flag, then refreshes the quad, which drops or restores the selection, and
	 * the handles.
	 */
	private void updatePreviewState(PreviewState newState) {
		previewPressed = newState == PreviewState.PRESSED;
		recalcTextRect();
		setHandleVisibility();
		invalidate();
	}
	
	/**
	 * Syncs tabs and panels with selectedTool. While a tool is selected, tabs that are not checked
	 * are dimmed; with none selected, all are undimmed.
	 */
	private void updateToolbars() {
		colorTab.setChecked(selectedTool == TOOL_TEXT);
		strokeTab.setChecked(selectedTool == TOOL_STROKE);
		alignTab.setChecked(selectedTool == TOOL_ALIGN);
		fontTab.setChecked(selectedTool == TOOL_FONT);
		bubbleTab.setChecked(selectedTool == TOOL_BUBBLE);
		
		boolean dimWhenNotChecked = selectedTool != SELECTED_TOOL_NONE;
		textTab.setDimmedWhenNotChecked(dimWhenNotChecked);
		colorTab.setDimmedWhenNotChecked(dimWhenNotChecked);
		strokeTab.setDimmedWhenNotChecked(dimWhenNotChecked);
		alignTab.setDimmedWhenNotChecked(dimWhenNotChecked);
		bubbleTab.setDimmedWhenNotChecked(dimWhenNotChecked);
		fontTab.setDimmedWhenNotChecked(dimWhenNotChecked);
		
		if (selectedTool == SELECTED_TOOL_NONE) {
			textTab.setDimmed(false);
			colorTab.setDimmed(false);
			strokeTab.setDimmed(false);
			alignTab.setDimmed(false);
			bubbleTab.setDimmed(false);
			fontTab.setDimmed(false);
		}
		
		switch (selectedTool) {
		case TOOL_STROKE:
		case TOOL_TEXT:
			textPanel.setVisibility(View.VISIBLE);
			// The text and align panels use the same height, so switching between them only slides
			// the palettes, while switching to or from the taller bubble panel re-shows the
			// toolbar. Switching between text and stroke keeps textPanel visible, so neither
			// branch animates and only its contents change.
			int switchTextPanelTranslation = getContext().getResources().getDimensionPixelSize(DimenIds.plugin_text_align_height);
			if (isSecondaryToolbarVisible()) {
				if (alignPanel.getVisibility() == View.VISIBLE) {
					animateSecondaryPaletteSwitch(alignPanel, textPanel);
				} else if (bubblePanel.getVisibility() == View.VISIBLE) {
					animateSecondaryPaletteSwitch(switchTextPanelTranslation);
				}
			} else {
				showSecondaryToolbar(secondaryToolbar, switchTextPanelTranslation);		
			}
			updatePreviewButtonPosition(switchTextPanelTranslation);
			alignPanel.setVisibility(View.GONE);
			bubblePanel.setVisibility(View.GONE);

			// The text panel's swatch and seek bar show text color and opacity for TEXT, or
			// outline color and width for STROKE.
			if (selectedTool == TOOL_TEXT) {
				paletteLabel.setText(StringIds.text);
				textColorPicker.setColor(textSpec.getTextColor());
				opacitySeekBar.setProgress(textOpacity);
			} else  {
				textColorPicker.setColor(textSpec.getStrokeColor());
				opacitySeekBar.setProgress(strokeWidthPercent);
				paletteLabel.setText(StringIds.outline);
			}
			
			break;
		case TOOL_ALIGN:
			alignPanel.setVisibility(View.VISIBLE);
			int switchAlignPanelTranslation = getContext().getResources().getDimensionPixelSize(DimenIds.plugin_text_align_height);
			if (isSecondaryToolbarVisible()) {
				if (textPanel.getVisibility() == View.VISIBLE) {
					animateSecondaryPaletteSwitch(textPanel, alignPanel);
				} else if (bubblePanel.getVisibility() == View.VISIBLE) {
					animateSecondaryPaletteSwitch(switchAlignPanelTranslation);
				}
			} else {
				showSecondaryToolbar(secondaryToolbar, switchAlignPanelTranslation);		
			}
			updatePreviewButtonPosition(switchAlignPanelTranslation);
			textPanel.setVisibility(View.GONE);
			bubblePanel.setVisibility(View.GONE);
			break;
		case TOOL_BUBBLE:
			bubblePanel.setVisibility(View.VISIBLE);
			int switchBubblePanelTranslation = getContext().getResources().getDimensionPixelSize(DimenIds.plugin_text_full_controls_height);
			if (isSecondaryToolbarVisible()) {
				if (alignPanel.getVisibility() == View.VISIBLE) {
					animateSecondaryPaletteSwitch(switchBubblePanelTranslation);
				} else if (textPanel.getVisibility() == View.VISIBLE) {
					animateSecondaryPaletteSwitch(switchBubblePanelTranslation);
				}
			} else {
				showSecondaryToolbar(secondaryToolbar, switchBubblePanelTranslation);		
			}
			updatePreviewButtonPosition(switchBubblePanelTranslation);
			alignPanel.setVisibility(View.GONE);
			textPanel.setVisibility(View.GONE);
			
			fillColorPicker.setColor(textSpec.getBubbleColor());
			strokeColorPicker.setColor(textSpec.getBubbleStrokeColor());
			bubbleWidthSeekBar.setProgress(bubbleWidthPercent);
			break;
		// The font tool uses its own popup, so, like NONE, it only closes the secondary toolbar.
		case TOOL_FONT:
		case SELECTED_TOOL_NONE:
			if (isSecondaryToolbarVisible()) {
				hideSecondaryToolbar();
				updatePreviewButtonPosition(0);
			}
			
			break;
		}
	}
	
	/**
	 * Burns the text into the image bitmap: the screen matrix from drawText is followed by the
	 * screen-to-bitmap mapping, so the text lands where it appears on screen, at the image's
	 * resolution. The canvas draws straight into getImageBitmap(), which must be mutable, and
	 * textBitmap must be set.
	 */
	public void applyChanges() {
		Bitmap bitmap = getImageBitmap();
		Canvas c = new Canvas(bitmap);
		textMatrix.reset();
		// We center the bitmap around matrix origin 
		textMatrix.postTranslate(-textBitmap.getWidth()/2, -textBitmap.getHeight()/2);
		textMatrix.postScale(textScale, textScale * textScaleY);
		textMatrix.postRotate(textRotation);
		// and then translate to textCenter
		textMatrix.postTranslate(textCenter.x, textCenter.y);
		
		Matrix screenToBitmap = getPluginServices().getScreenToBitmapMapping();
		textMatrix.postConcat(screenToBitmap);
		c.drawBitmap(textBitmap, textMatrix, null);
	}

	@Override
	public View createToolbar() {
		// The spec and slider values are created only the first time, so a recreated toolbar keeps
		// the current style. The stroke percent starts at 0.03 / 0.15 × 100 = 20, and the bubble
		// percent is the seek-bar position for width factor 1 on the 0–3 range.
		if (textSpec == null) {
			textSpec = getDefaultTextSpec();
			strokeWidthPercent = (int) (textSpec.getRelativeStrokeWidth() / MAX_STROKE_WIDTH * 100f);
			textOpacity = 100;
			bubbleWidthPercent = (int) MathUtil.remap(0, 3, 1, 0, 100);
		}
		
		toolbar = getLayoutInflater().inflate(LayoutIds.text_toolbar, null);
		
		textTab = (ToolbarTabButton) toolbar.findViewById(ViewIds.text_text_button);
		textTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openEditTextDialog();
			}
		});
		colorTab = (ToolbarTabButton) toolbar.findViewById(ViewIds.text_text_color_button);
		colorTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each panel tab toggles: a second tap on the selected tab deselects it.
				if (selectedTool != TOOL_TEXT) {
					selectedTool = TOOL_TEXT;
				} else {
					selectedTool = SELECTED_TOOL_NONE;
				}
					
				updateToolbars();
			}
		});
		strokeTab = (ToolbarTabButton) toolbar.findViewById(ViewIds.text_stroke_button);
		strokeTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedTool != TOOL_STROKE) {
					selectedTool = TOOL_STROKE;
				} else {
					selectedTool = SELECTED_TOOL_NONE;
				}

				updateToolbars();
			}
		});
		alignTab = (ToolbarTabButton) toolbar.findViewById(ViewIds.text_align_button);
		alignTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedTool != TOOL_ALIGN) {
					selectedTool = TOOL_ALIGN;
				} else {
					selectedTool = SELECTED_TOOL_NONE;
				}

				updateToolbars();
			}
		});
		fontTab = (ToolbarTabButton) toolbar.findViewById(ViewIds.text_font_button);
		fontTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The font tab always selects and opens the popup rather than toggling.
				selectedTool = TOOL_FONT;
				updateToolbars();
				openFontsPopup();
			}
		});
		
		bubbleTab = (ToolbarTabButton) toolbar.findViewById(ViewIds.text_bubble_button);
		bubbleTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedTool != TOOL_BUBBLE) {
					selectedTool = TOOL_BUBBLE;
				} else {
					selectedTool = SELECTED_TOOL_NONE;
				}

				updateToolbars();
				// The first time the bubble tool is opened without a bubble, the bubble picker
				// opens at once.
				if (selectedTool == TOOL_BUBBLE && textSpec.getBubbleId() == 0) {
					openBubblesDialog();
				}
			}
		});
		
		
		secondaryToolbar = getLayoutInflater().inflate(LayoutIds.text_options_layout, null);
		alignPanel = secondaryToolbar.findViewById(ViewIds.text_align_panel);
		textPanel = secondaryToolbar.findViewById(ViewIds.text_panel);
		bubblePanel = secondaryToolbar.findViewById(ViewIds.text_bubble_panel);

		// Both seek bars report to this class; onProgressChanged picks the target from
		// selectedTool, not from the seekBar argument.
		opacitySeekBar = (ToolSeekBar) textPanel.findViewById(ViewIds.text_opacity_seekbar);
		paletteLabel = (TextView) textPanel.findViewById(ViewIds.text_palette_label);
		opacitySeekBar.setMax(100);
		opacitySeekBar.setOnSeekBarChangeListener(this);
		textColorPicker = (ColorPickerImageView) textPanel.findViewById(ViewIds.text_text_color_button);
		textColorPicker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openColorPicker();
			}
		});
		
		alignPanel.findViewById(ViewIds.text_align_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setAlign(0);
			}
		});
		alignPanel.findViewById(ViewIds.text_align_center).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setAlign(1);
			}
		});
		alignPanel.findViewById(ViewIds.text_align_right).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setAlign(2);
			}
		});
		
		bubblePanel.findViewById(ViewIds.model_bubble_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openBubblesDialog();
			}
		});

		bubblePanel.findViewById(ViewIds.flip_bubble_button).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				textSpec.setBubbleMirror(!textSpec.isBubbleMirror());
				renderTextBitmap();
			}
		});
		
		fillColorPicker = (ColorPickerImageView) bubblePanel.findViewById(ViewIds.fill_bubble_button);
		fillColorPicker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bubbleColorTarget = ColorTarget.FILL;
				openColorPicker();
			}
		});

		strokeColorPicker = (ColorPickerImageView) bubblePanel.findViewById(ViewIds.outline_bubble_button);
		strokeColorPicker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bubbleColorTarget = ColorTarget.STROKE;
				openColorPicker();
			}
		});

		bubbleWidthSeekBar = (ToolSeekBar) bubblePanel.findViewById(ViewIds.bubble_width_seekbar);
		bubbleWidthSeekBar.setMax(100);
		bubbleWidthSeekBar.setOnSeekBarChangeListener(this);

		return toolbar;
	}
	
	@Override
	public UndoState getAppliedUndoState() {
		// The undo state snapshots the current image bitmap of the current frame, taken after
		// applyChanges has drawn into it.
		return getPluginServices().getUndoManager().createPluginImageUndoState(getPluginServices().getFrameId(),
		    getImageBitmap(), false);
	}
	
	@Override
	public boolean handleBackPress() {
		// Back first closes an open panel and only then goes to the base plugin's handling.
		if (isSecondaryToolbarVisible()) {
			selectedTool = SELECTED_TOOL_NONE;
			updateToolbars();
			return true;
		}
		
		return super.handleBackPress();
	}
	
	/**
	 * The font picker returns the chosen name in the intent extra. The spec is updated directly,
	 * and when the popup exists its list and style toggles are synced through onFontSelected,
	 * which needs the name to be in getFontNames().
	 */
	@Override
	public void onActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			String fontName = data.getStringExtra("esfn");
			textSpec.setFontName(fontName);
			
			if (fontsPopupView != null) {
				final ImageButton fontBoldButton = (ImageButton) fontsPopupView.findViewById(ViewIds.font_bold_button);
				final ImageButton fontItalicButton = (ImageButton) fontsPopupView.findViewById(ViewIds.font_italic_button);
				int fontIndex = fontLibrary.getFontNames().indexOf(fontName);
				onFontSelected(fontIndex, fontBoldButton, fontItalicButton);
			}
		}
	}

	/**
	 * Converts the touch slop (16 dp), hit padding (48 dp) and minimum text size (24 dp) to
	 * pixels. The handle labels set here are what onHandleDown and onHandleMove compare against,
	 * and alpha 192 of 255 sets how dark the area outside the image becomes.
	 */
	@Override
	public void onCreate() {
		Context context = getContext();
		touchSlop = DensityUtils.dpToPx(context, 16);
		textBoxPadding = (int) DensityUtils.dpToPx(context, 48);
		minTextSize = DensityUtils.dpToPx(context, 24);
		fontLibrary = TypefaceCache.getInstance();
		handles[0] = createHandle().setLabel("scale");
		handles[1] = createHandle(Handle.HandleSize.SMALL).setLabel("ratio");
		removeButtonBitmap = BitmapFactory.decodeResource(context.getResources(), Drawables.text_remove_button);
		previewButtonBitmap = BitmapFactory.decodeResource(context.getResources(), Drawables.undo);
		backgroundPaint.setColor(ContextCompat.getColor(getContext(), ColorIds.plugin_text_dim_background));
		backgroundPaint.setAlpha(192);

		dragGestureDetector = new TransformGestureDetector(context, this);
		dragGestureDetector.setEnabled(true);
		
		setHideFrameOnStart(false);
	}
	
	/**
	 * Every listener is removed behind a null check, because the views exist only after
	 * createToolbar has run.
	 */
	@Override
	public void onDestroy() {
		if (textTab != null) {
			textTab.setOnClickListener(null);
		}
		if (colorTab != null) {
			colorTab.setOnClickListener(null);
		}
		if (strokeTab != null) {
			strokeTab.setOnClickListener(null);
		}
		if (alignTab != null) {
			alignTab.setOnClickListener(null);
		}
		if (bubbleTab != null) {
			bubbleTab.setOnClickListener(null);
		}
		if (fontTab != null) {
			fontTab.setOnClickListener(null);
		}
		if (opacitySeekBar != null) {
			opacitySeekBar.setOnSeekBarChangeListener(null);
		}
		if (textColorPicker != null) {
			textColorPicker.setOnClickListener(null);
		}
		if (fillColorPicker != null) {
			fillColorPicker.setOnClickListener(null);
		}
		if (strokeColorPicker != null) {
			strokeColorPicker.setOnClickListener(null);
		}
		if (bubbleWidthSeekBar != null) {
			bubbleWidthSeekBar.setOnSeekBarChangeListener(null);
		}
		
		if (alignPanel != null) {
			alignPanel.findViewById(ViewIds.text_align_left).setOnClickListener(null);
			alignPanel.findViewById(ViewIds.text_align_center).setOnClickListener(null);
			alignPanel.findViewById(ViewIds.text_align_right).setOnClickListener(null);
		}
		
		if (bubblePanel != null) {
			bubblePanel.findViewById(ViewIds.model_bubble_button).setOnClickListener(null);
			bubblePanel.findViewById(ViewIds.flip_bubble_button).setOnClickListener(null);
		}
		super.onDestroy();
	}
	
	/**
	 * Until the summed movement reaches touchSlop, deltas are only counted and the text stays
	 * still; the counted part is never applied. Example: with a 32 px slop, moves of 10, 10, 10
	 * are held, and the fourth reaches 40, so the text moves by just 10.
	 */
	@Override
	public void onDrag(TransformGestureDetector detector, float dx, float dy) {
		if (!dragged) {
			dragTotalX += dx;
			dragTotalY += dy;
			if (dragTotalX * dragTotalX + dragTotalY * dragTotalY < touchSlop * touchSlop) {
				return;
			}
			
			dragged = true;
		}

		moveText(dx, dy);

		recalcTextRect();
		recalcHandlePositions();
		
		onTextMoved();
		invalidate();
	}
	
	/**
	 * Drag and pinch state is reset in onTouchEvent on ACTION_DOWN and in onScaleStart, so the
	 * start and end callbacks do nothing.
	 */
	@Override
	public void onDragEnd(TransformGestureDetector detector) {}

	@Override
	public void onDragStart(TransformGestureDetector detector, float x, float y) {}

	/**
	 * While the remove animation runs, scale shrinks linearly from its start value to 0 over 200
	 * ms, and the center slides toward the remove button's top-left point. Each frame calls
	 * invalidate to get the next. After 200 ms the frame is shown again and the timer is cleared.
	 */
	@Override
	public void onDraw(Canvas c) {
		if (removeStartTime > 0) {
			int deltaT = (int) (System.currentTimeMillis() - removeStartTime);

			if (deltaT < 200) {
				textScale = MathUtil.remap(0f, 200f, deltaT, removeStartScale, 0f);
				float textPosX = MathUtil.remap(0f, 200f, deltaT, removeStartCenter.x, removeButtonX);
				float textPosY = MathUtil.remap(0f, 200f, deltaT,  removeStartCenter.y, removeButtonY);
				textCenter.set(textPosX, textPosY);
				recalcTextRect();

				invalidate();
			} else {
				getPluginServices().setFrameVisible(true, false);
				removeStartTime = 0;
			}
		}
		
		if (textBitmap != null) {
			// In preview the text is clipped to the visible image and the remove button is hidden,
			// showing roughly what applyChanges will produce; the preview button is always drawn.
			if (previewPressed) {
				c.save();
				getPluginServices().getVisibleRect(visibleRect);
				c.clipRect(visibleRect);
			}

			drawText(c);
			
			if (previewPressed) {
				c.restore();
			}
			
			if (!previewPressed) {
				c.drawBitmap(removeButtonBitmap, removeButtonX, removeButtonY, null);
			}
			
			c.drawBitmap(previewButtonBitmap, previewButtonX, previewButtonY, null);
		}
	}

	@Override
	public void onHandleDown(Handle h) {
		// Only the scale handle rotates, so only it records the rotation it starts from.
		if (h.getLabel().equals("scale")) {
			rotationAtHandleDown = textRotation;
			rotationDelta = 0;
		}
	}

	@Override
	public void onHandleMove(Handle h, float previousX, float previousY,
			float currentX, float currentY) {

		// The handle's center is passed as the "previous" point; for the ratio handle, the offset
		// is from the finger to that center.
		float hCornerX = h.getCenterX();
		float hCornerY = h.getCenterY();

		if (h.getLabel().equals("scale")) {
			recalcTextScaleForHandle(hCornerX, hCornerY, currentX, currentY);
		} else if (h.getLabel().equals("ratio")) {
			float dX = h.getCenterX()  - currentX; 
			float dY = h.getCenterY() - currentY;
			recalcTextYRatio(dX, dY);
		}

		recalcTextRect();
		recalcHandlePositions();
		onTextMoved();
	}

	@Override
	public void onHandleUp(Handle h) {		
		setHandleVisibility();
	}

	/**
	 * Puts the text back on its stored image point after the image moves, and scales it by how
	 * much the image zoom changed. Example: zooming from 1 to 2 doubles textScale. recalcTextRect
	 * then syncs again, which resets imageScaleAtSync, so each change is applied once.
	 */
	@Override
	public void onImageMatrixChanged() {
		float[] touchPointsOnScreen = new float[2];
		getPluginServices().getImageOnScreenMapping().mapPoints(touchPointsOnScreen, touchPoints);
		
		textCenter.x = touchPointsOnScreen[0];
		textCenter.y = touchPointsOnScreen[1];
		
		float newImageScale = getImageScale();
		float imageScaleDiff = newImageScale / imageScaleAtSync;
		textScale *= imageScaleDiff;
		
		recalcTextRect();
		recalcHandlePositions();
		invalidate();
	}
	
	@Override
	public void onPopupClosed() {
		// Closing the font popup deselects the font tab and closes any panel.
		selectedTool = SELECTED_TOOL_NONE;
		updateToolbars();
	}
	
	@Override
	public void onProgressChanged(ToolSeekBar seekBar, int progress,
			boolean fromUser) {
		// One callback serves both seek bars; the open tool decides what the progress means.
		// Example: with STROKE, 40 becomes a relative width of 0.06; with TEXT it becomes opacity;
		// with BUBBLE it becomes a width factor between 0 and 3.
		if (selectedTool == TOOL_STROKE) {
			strokeWidthPercent = progress;
			textSpec.setRelativeStrokeWidth(progress / 100f * MAX_STROKE_WIDTH);
			renderTextBitmap();
		} else if (selectedTool == TOOL_TEXT) {
			textOpacity = progress;
			setTextOpacity();
			this.renderTextBitmap();
		} else if (selectedTool == TOOL_BUBBLE) {
			bubbleWidthPercent = progress;
			textSpec.setBubbleWidthFactor(MathUtil.remap(0, 100, progress, 0, 3));
			renderTextBitmap();
		}
		
		invalidate();
	}

	@Override
	public void onScale(TransformGestureDetector detector, float scaleFactor, float focusX, float focusY, float degreesDiff) {
		// A pinch scales without the minimum or 10× limits used by the scale handle. It also sets
		// dragged, so lifting the fingers does not open the text editor.
		textScale *= scaleFactor;
		rotationDelta += degreesDiff;
		textRotation = TransformGestureDetector.computeRotation(rotationAtHandleDown, rotationDelta);
		dragged = true;
		recalcTextRect();
		recalcHandlePositions();
		setHandleVisibility();
		onTextMoved();
		invalidate();	
	}

	@Override
	public void onScaleEnd(TransformGestureDetector detector) {}

	@Override
	public void onScaleStart(TransformGestureDetector detector) {
		// Pinch rotation shares the fields used by the scale handle, starting from the current
		// angle.
		rotationAtHandleDown = textRotation;
		rotationDelta = 0;
	}

	@Override
	public boolean onSingleFingerTouchEvent(TransformGestureDetector detector, MotionEvent event) {
		// Single-finger events are not handled here; onTouchEvent deals with them before the
		// detector sees them.
		return false;
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The preview button is kept 16 dp from the right edge. Existing text is centered again
		// and its scale multiplied by oldw / w; for example, from 1080 to 1920 wide it becomes
		// 0.5625 of the previous scale.
		previewButtonX = getScreenWidth() - previewButtonBitmap.getWidth() - DensityUtils.dpToPx(getContext(), 16);
		updatePreviewButtonPosition(0);
		if (textBitmap != null) {
			textCenter.x = getScreenWidth() * 0.5f;
			textCenter.y = getScreenHeight() * 0.5f;
			textScale *= ((float) oldw)/w;
			recalcTextRect();
			recalcHandlePositions();
			setHandleVisibility();
		}
	}

	@Override
	public void onStart() {
		// Every start resets the transform, bubble and text to the hint string, so each session
		// begins with a centered placeholder. A new renderer is built for the spec, and textSpec
		// must already exist from createToolbar.
		super.onStart();

		getPluginServices().setHelpVideos(new int[]{LayoutIds.text_album_buttons}, null);
		
		setTouchCaptureMode(TouchCaptureMode.SINGLE_FINGER);
		
		textRotation = 0;
		textScale = 1f;
		textScaleY = 1f;
		textSpec.setBubbleWidthFactor(1);
		bubbleWidthPercent = (int) MathUtil.remap(0, 3, 1, 0, 100);
		textCenter.x = getScreenWidth() * 0.5f;
		textCenter.y = getScreenHeight() * 0.5f;
		
		textSpec.setBubbleId(0);
		textSpec.setText(getString(StringIds.text_hint));
		textRenderer = new TextRenderer(textSpec);

		renderTextBitmap();
		
		colorTab.setChecked(false);
		strokeTab.setChecked(false);
		alignTab.setChecked(false);
		bubbleTab.setChecked(false);
		
		// The align tab appears only once the text has a line break (see the edit dialog's OK
		// handler).
		alignTab.setVisibility(View.GONE); // no line breaks yet
		
		selectedTool = SELECTED_TOOL_NONE;
		previewButtonX = getScreenWidth() - previewButtonBitmap.getWidth() - DensityUtils.dpToPx(getContext(), 16);
		updatePreviewButtonPosition(0);
	}
	
	@Override
	public void onStartTrackingTouch(ToolSeekBar seekBar) {}
	
	@Override
	public void onStop() {
		// Open dialogs are closed and the rendered text dropped, so onDraw draws nothing until the
		// next onStart.
		if (colorPickerDialog != null) {
			colorPickerDialog.dismiss();
			colorPickerDialog = null;
		}
		
		textBitmap = null;
		
		if (textDialog != null && textDialog.isShowing()) {
			textDialog.dismiss();
		}

		super.onStop();
	}

	@Override
	public void onStopTrackingTouch(ToolSeekBar seekBar) { }

	/**
	 * Always consumes the event. On down, the touch is sorted with the preview button first, then
	 * the remove button, then the text box. shouldCallSuperClass actually decides whether the
	 * gesture detector is fed: it gets the event only while that flag is false and capture mode is
	 * ALL. ACTION_UP returns capture to SINGLE_FINGER after the detector has seen the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean shouldCallSuperClass = false;
		boolean shouldUnregisterListeners = false;
		
		final int action = event.getActionMasked();
		final float x = event.getX();
		final float y = event.getY();
		
		switch (action) {
        case MotionEvent.ACTION_DOWN:
        	dragged = false;
        	dragTotalX = 0;
    		dragTotalY = 0;
    		
        	if (isInsidePreviewButton(x, y)) {
        		updatePreviewState(PreviewState.PRESSED);
        	} else if (isInsideRemoveButton(x, y)) {
        		removeTouched = true;
        		textTouched = false;
        	} else if (insideTextBox(x, y)) {
        		textTouched = true;
        		removeTouched = false;
				// Capture switches to ALL before the detector check at the end of this method, so
				// the detector also receives this down event.
				setTouchCaptureMode(EditorPlugin.TouchCaptureMode.ALL);
        	}
        	touchDownPoint.x = x;
        	touchDownPoint.y = y;
            break;
        case MotionEvent.ACTION_MOVE:
        	// Moves during preview or on the remove button are kept from the detector; moves that
        	// did not start on the text pan the image by the step since the last point, stopping
        	// within 10 px of the screen edge.
        	if (previewPressed
        			|| removeTouched) {
        		// eat it.
        		shouldCallSuperClass = true;
        	} else if (!textTouched && isInScreen(x, y)) {
				getPluginServices().moveImageTo(getImageScreenCenterX() + (x - touchDownPoint.x),
						getImageScreenCenterY() + (y - touchDownPoint.y),
						getImageScale());
        		dragged = true;
        		touchDownPoint.x = x;
        		touchDownPoint.y = y;
        		invalidate();
        		shouldCallSuperClass = true;
        	}
        	break;
		
        case MotionEvent.ACTION_UP:
        	shouldUnregisterListeners = true;

        	// On lift, the first match wins: end preview, remove if the finger is still over the
        	// button, a tap on the text without dragging opens the editor, a text drag ends by
        	// passing the up event to the detector, and anything else clears the selection.
        	if (previewPressed) {
            	updatePreviewState(PreviewState.NOT_PRESSSED);
            	shouldCallSuperClass = true;
        	} else if (removeTouched && isInsideRemoveButton(x, y)) {
        		removeText();
        		shouldCallSuperClass = true;
			} else if (!dragged && insideTextBox(x, y)) {
				openEditTextDialog();
				shouldCallSuperClass = true;
			} else if (textTouched) {
				shouldCallSuperClass = false;
			} else {
				getPluginServices().clearSelection();
				shouldCallSuperClass = true;
			}
        	
        	removeTouched = false;
        	previewPressed = false;
        	textTouched = false;
        	break;
        default:
        	break;
		}
		
		if (shouldCallSuperClass == false
				&& getTouchCaptureMode() == EditorPlugin.TouchCaptureMode.ALL) {
			dragGestureDetector.onTouchEvent(event);
		}
		
		if (shouldUnregisterListeners) {
        	setTouchCaptureMode(EditorPlugin.TouchCaptureMode.SINGLE_FINGER);
		}
		
		return true;
	}
	
	@Override
	public boolean showBeforeImageButton() {
		return false;
	}
}
