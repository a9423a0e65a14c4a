/*
 * Lets the user edit one styled text item (its text, font, bold/italic, colors, stroke width,
 * bubble and alignment) against a live rendered preview, and hands the resulting TextSpec back to
 * the caller. onCreate restores state from the saved bundle or the launch extras, or falls back to
 * a default spec, then wires up the panels and listeners. Each click on the bottom icon strip goes
 * through onIconClick to one of these: the text dialog, the font panel, the style panel, the
 * bubble picker or an alignment change. Every tool mutates the shared textSpec and then calls
 * refreshPreview. The font panel and the style panel are never open together. Which icon set the
 * strip shows depends on panel visibility and on the text. The done button returns the spec
 * through returnResult.
 */
package com.ixneren.textpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.common.android.BitmapSource;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TextRenderer;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.textrendering.TypefaceCache;

import java.util.List;

/**
 * The three listener interfaces let the icon strip, the picker dialog fragment and the font panel
 * call back into this activity.
 */
public class TextPickerActivity extends AppCompatActivity implements HorizontalIconListView.OnIconClickListener,
		FontPickerDialogFragment.FontDialogListener, FontPickerPanel.FontSelectionListener {
	/**
	 * These keys serve both the saved instance state and the intent extras; KEET and KTI also
	 * appear in the result intent that returnResult builds.
	 */
	private static final String KTSP = "KTSP";
	private static final String KEET = "KEET";
	private static final String KFT = "KFT";
	private static final String KTI = "KTI";
	private static final String OET = "OET";

	/**
	 * Passed to FontPickerPanel and matched in onActivityResult to recognise the font-manager
	 * result.
	 */
	private static final int INTENT_MANAGE_FONTS = 10;
	
	/**
	 * onIconClick dispatches on the drawable id rather than the position, so the order here only
	 * decides the layout of the strip.
	 */
	private static final int MULTI_LINE_ICONS[] = new int[] {
		R.drawable.ic_tool_edit,
		R.drawable.ic_tool_font,
		R.drawable.ic_tool_style,
		R.drawable.ic_tool_bubble,
		R.drawable.ic_align_left,
		R.drawable.ic_align_center,
		R.drawable.ic_align_right,
	};
	
	/**
	 * Shown when the text is a single line and has no bubble, so the alignment buttons are left
	 * out.
	 */
	private static final int SIMPLE_ICONS[] = new int[] {
			R.drawable.ic_tool_edit,
			R.drawable.ic_tool_font,
			R.drawable.ic_tool_style,
			R.drawable.ic_tool_bubble,
	};

	/**
	 * Bold and italic must stay at indexes 2 and 3, because updateFontStyleIcons addresses them by
	 * position, while computeFontModifier finds them by drawable id.
	 */
	private static final int FONT_PANEL_ICONS[] = new int[] {
		R.drawable.ic_tool_edit,
		R.drawable.ic_tool_font,
		R.drawable.ic_bold,
		R.drawable.ic_italic,
	};

	/**
	 * The activity's fragment manager, used only to show the bubble picker.
	 */
	private FragmentManager fragmentManager = getSupportFragmentManager();
	
	/**
	 * fontName and fontModifier mirror the current selection; onCreate copies them from textSpec
	 * and onFontSelected writes them back.
	 */
	private String fontName;
	private FontModifier fontModifier;
	
	private TextSpec textSpec;
	private ImageView previewImage;
	private View stylePanel;
	private FontPickerPanel fontPanel;
	HorizontalIconListView iconList;
	private TextRenderer renderer;
	private ViewGroup fontPanelContainer;
	/**
	 * Stays true until the first OK in the text dialog; a cancel while it is true closes the
	 * picker for new text.
	 */
	private boolean isFirstEdit = true;
	/**
	 * Set only when the launch spec already had text; it decides whether KEET and KTI go into the
	 * result.
	 */
	private boolean editingExistingText;
	/**
	 * Forces the text dialog on start and makes it select all the text instead of placing the
	 * cursor at the end.
	 */
	private boolean openEditor = false;
	private ColorPickerDialog colorDialog;
	private AlertDialog textDialog;
	private EditText textInput;
	/**
	 * -1 means no index was given.
	 */
	private int textIndex = -1;
	/**
	 * onIconClick maps a clicked position to a drawable id through this array; updateIconSet
	 * compares it by reference.
	 */
	private int[] currentIcons;
	private BitmapSource bottomBar;
	private int bottomBarMarginPx;
	/**
	 * 0 means not yet measured; refreshPreview fills it in on first use.
	 */
	private int previewSize = 0;

	/**
	 * Starts with white text, a black stroke at 3% relative width, center alignment (1, the same
	 * value the center button sets) and bubble 0, which means no bubble.
	 */
	private TextSpec createDefaultTextSpec() {
		TextSpec textSpec = new TextSpec();
		textSpec.setStrokeColor(Color.BLACK);
		textSpec.setRelativeStrokeWidth(0.03f);
		textSpec.setTextColor(Color.WHITE);
		textSpec.setHint(getString(R.string.text_hint));
		textSpec.setFontName(TypefaceCache.getInstance().getDefaultFontName());
		textSpec.setFontModifier(FontModifier.REGULAR);
		textSpec.setTextAlign(1);
		textSpec.setPadding(10);
		textSpec.setBubbleId(0);
		return textSpec;
	}

	/**
	 * The flags reuse an existing instance of the activity on top of the task instead of stacking
	 * a new one.
	 */
	public static class IntentBuilder {
		private Intent intent;
		
		public IntentBuilder(Context context) {
			intent = new Intent(context, TextPickerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		
		public Intent build() {
			return intent;
		}

		public void setOpenEditor() {
			intent.putExtra(OET, true);
		}

		/**
		 * Uses the same extra key as the result intent, so a returned spec can be fed straight
		 * back in for editing.
		 */
		public void setTextSpec(TextSpec textSpec) {
			intent.putExtra("ixneren_textpicker_text_result", textSpec);
			intent.putExtra(KEET, true);
		}

		public void setTextIndex(int textIndex) {
			intent.putExtra(KTI, textIndex);
			
		}
	}
	
	/**
	 * Selected marks follow the modifier, while the checked state shows whether the font offers
	 * that style; a style the font lacks is also deselected.
	 */
	private void updateFontStyleIcons() {
		// mark bold and italic as selected according to the current modifier
		iconList.setIconSelected(2, fontModifier.isBold());
		iconList.setIconSelected(3, fontModifier.isItalic());
		
		
		// disable the bold/italic buttons the font doesn't support
		if (TypefaceCache.getInstance().hasTypefaceModifier(fontName, FontModifier.BOLD)) {
			iconList.setIconChecked(2, true);
		} else {
			iconList.setIconChecked(2, false);
			iconList.setIconSelected(2, false);
		}			
		if (TypefaceCache.getInstance().hasTypefaceModifier(fontName, FontModifier.ITALIC)) {
			iconList.setIconChecked(3, true);
		} else {
			iconList.setIconChecked(3, false);
			iconList.setIconSelected(3, false);
		}	
	}

	/**
	 * Reads the strip's selection. A -1 entry means nothing is selected and returns REGULAR at
	 * once. With indexes {1, 2} selected, index 1 (the font tool) is ignored and index 2 sets
	 * bold, giving getFontModifier(true, false).
	 */
	private FontModifier computeFontModifier() {
		boolean isBold = false;
		boolean isItalic = false;
		List<Integer> selectedIndices = iconList.getSelectedIndices();
		int size = selectedIndices.size();
		for (int i : selectedIndices) {
			if (i == -1) {
				size--;
				return FontModifier.REGULAR;
			}
			if (FONT_PANEL_ICONS[i] == R.drawable.ic_bold) {
				isBold = true;
			} else if (FONT_PANEL_ICONS[i] == R.drawable.ic_italic) {
				isItalic = true;
			} 
		}
		return FontModifier.getFontModifier(isBold, isItalic);
	}

	/**
	 * For the caller reading the result; gives -1 when no index was stored.
	 */
	public static int getTextIndex(Intent intent) {
		return intent.getIntExtra(KTI, -1);
	}

	/**
	 * True only when the result marks an edit of existing text.
	 */
	public static boolean hasEditTextExtra(Intent intent) {
		return intent.hasExtra(KEET);
	}

	/**
	 * Both panels are hidden without moving the done button, and the button is then lowered once.
	 */
	private void hideAllPanels() {
				hideFontPanel(false);
				hideStylePanel(false);
				hideBottomBar();
	}

	/**
	 * With reanimate set, the done button is lowered too; false leaves it in place for callers
	 * that are about to show another panel.
	 */
	private void hideFontPanel(boolean reanimate) {
		animateHide(fontPanelContainer);
		if (reanimate) {
			hideBottomBar();
		}
	}

	/**
	 * Needs textInput, so it only works after showTextInputDialog has built the dialog.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
	}
	
	private void hideStylePanel(boolean reanimate) {
		animateHide(stylePanel);
		if (reanimate) {
			hideBottomBar();
		}
	}
	
	/**
	 * Slides the panel down by its own height over 150 ms. Visibility becomes INVISIBLE only when
	 * the animation ends, so isVisible stays true while it runs. INVISIBLE keeps the height that
	 * showPanel later animates from.
	 */
	private void animateHide(final View panel) {
		if (isVisible(panel)) {
			Animation animation = new TranslateAnimation(0, 0, 0, panel.getHeight());
			animation.setDuration(150);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Once the panel is gone, the strip may switch back from the font icons. The
					// selection is cleared, and the bold/italic marks are reapplied if the font
					// panel is still open (the case where the style panel closed).
					panel.setVisibility(View.INVISIBLE);
					updateIconSet();
					iconList.setSelectedIndex(-1);
					if (isFontPanelVisible()) {
						updateFontStyleIcons();
					}
				}
			});
			panel.startAnimation(animation);
		}
	}
	
	private boolean isFontPanelVisible() {
		return isVisible(fontPanelContainer);
	}

	private boolean isStylePanelVisible() {
		return isVisible(stylePanel);
	}
	
	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
	 */
	private static boolean isVisible(View v) {
		return v.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Gives the spacer view the bottom system-bar inset as its height and passes the insets on
	 * unchanged.
	 */
	private static WindowInsetsCompat applyBottomInset(View bar, WindowInsetsCompat insets) {
		Insets bottomInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		ViewGroup.LayoutParams lp = bar.getLayoutParams();
		lp.height = bottomInsets.bottom;
		return insets;		
	}
	
	private void hideBottomBar() {
		// The shifted flag stops repeated repositioning. Unshifted, the button sits the full
		// done_button_offset from the bottom; showBottomBar uses half of it.
		if (bottomBar.isShifted()) {
			bottomBar.setPosition(null, BitmapSource.HorizontalAnchor.INNER_LEFT, bottomBarMarginPx, BitmapSource.VerticalAnchor.CENTER_ON_BOTTOM, getResources().getDimensionPixelOffset(R.dimen.done_button_offset));
			bottomBar.setShifted(false);
		}
	}

	/**
	 * If bubble style is changing text color need to be changed as well 
	 * @param bubbleId
	 */
	private void updateTextColorForBubble(int bubbleId) {
		// Acts only when a bubble is added to text that had none, so it must run before
		// setBubbleId. If the bubble and the text are both white and the stroke is invisible
		// (width 0 or white), the text would vanish, so it turns dark gray.
		if (bubbleId != 0 && textSpec.getBubbleId() == 0) {
			if (textSpec.getBubbleColor() == Color.WHITE &&
					textSpec.getTextColor() == Color.WHITE &&
					((textSpec.getRelativeStrokeWidth() == 0.0f) || textSpec.getStrokeColor() == Color.WHITE)) { 
				textSpec.setTextColor(Color.DKGRAY);
			}
		}
	}

	private void showBottomBar() {
		if (!bottomBar.isShifted()) {
			bottomBar.setPosition(null, BitmapSource.HorizontalAnchor.INNER_LEFT, bottomBarMarginPx, BitmapSource.VerticalAnchor.CENTER_ON_BOTTOM, getResources().getDimensionPixelOffset(R.dimen.done_button_offset)/2);
			bottomBar.setShifted(true);
		}
	}
	/**
	 * position indexes ColorPresets.presets; target 7 is the text, 8 the stroke and 9 the bubble.
	 */
	private void applyPresetColor(int position, int target) {
		applyColorToTarget(ColorPresets.presets[position].color, target);
	}
	
	/**
	 * The spec is always included; KEET is added only when editing existing text, and KTI only
	 * when an index is also known.
	 */
	private void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("ixneren_textpicker_text_result", textSpec);
		if (editingExistingText) {
			intent.putExtra(KEET, true);
			if (textIndex != -1) {
				intent.putExtra(KTI, textIndex);
			}
		}				
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Target 7 starts from the text color, 8 from the stroke color, and anything else from the
	 * bubble color. The dialog is kept in colorDialog so onStop can dismiss it. Each selected
	 * color is applied right away.
	 */
	private void showColorDialog(final int target) {
		int initialColor;
		switch(target) {
		case 7:
			initialColor = textSpec.getTextColor();
			break;
		case 8:
			initialColor = textSpec.getStrokeColor();
			break;
		default:
			initialColor = textSpec.getBubbleColor();
			break;
		}
		
		colorDialog = new ColorPickerDialog(this, initialColor, new ColorPickerDialog.OnColorSelectedListener() {
			
			@Override
			public void onColorSelected(int selectedColor) {
				applyColorToTarget(selectedColor, target);
			}
		});
		
		colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				colorDialog = null;				
			}
		});
		
		colorDialog.show();
	}

	/**
	 * Builds a new dialog on every call, replacing textInput and textDialog.
	 */
	private void showTextInputDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_text_input, null);
		
		builder.setView(layout);		
		textInput = (EditText) layout.findViewById(R.id.text_input);
		
		String text = textSpec.getText();
		if (text != null) {
			textInput.setText(text);
			if (openEditor) {
				textInput.selectAll();
			} else {
				textInput.setSelection(text.length());
			}
		}
		String hint = textSpec.getHint();
		if (hint != null) {
			textInput.setHint(hint);
		}
		
		
		// Asked for before the dialog is shown; showKeyboard retries after 50 ms.
		showKeyboard();
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is trimmed before storing. The watcher below checks the untrimmed
				// length, so input of only spaces enables OK and is stored as an empty string.
				String text = textInput.getText().toString().trim();
				textSpec.setText(text);
				
				refreshPreview();
				updateIconSet();
				isFirstEdit = false;
				openEditor = false;
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Cancelling new text that was never confirmed closes the whole picker without a
				// result.
				if (isFirstEdit && !editingExistingText) {
					finish();
				}
			}
		});
		textDialog = builder.create();
		textDialog.show();
		
		// OK starts disabled when the spec's text is null or empty, so new text needs at least one
		// character first.
		boolean enableOkButton = text != null && text.length() > 0;
		textDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(enableOkButton);
		
		textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard();
				}
			}
		});
		textInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					textDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					textDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
	}

	/**
	 * Any other target changes nothing but still refreshes the preview.
	 */
	private void applyColorToTarget(int selectedColor, final int target) {
		switch (target) {
		case 7:
			textSpec.setTextColor(selectedColor);
			break;
		case 8:
			textSpec.setStrokeColor(selectedColor);
			break;
		case 9:
			textSpec.setBubbleColor(selectedColor);
			break;
		}
		refreshPreview();
	}

	/**
	 * Order of priority: an open font panel shows the font icons; otherwise text with a newline or
	 * a bubble gets the alignment buttons; otherwise, including null text, the simple set. The
	 * null check on fontPanelContainer is needed because onCreate calls this before assigning it.
	 */
	private void updateIconSet() {
		int [] newIcons = null;
		if (fontPanelContainer != null && isVisible(fontPanelContainer)) {
			newIcons = FONT_PANEL_ICONS;
		} else if (textSpec.getText() != null && (textSpec.getText().indexOf('\n') >= 0 || textSpec.getBubbleId() != 0)) {
			newIcons = MULTI_LINE_ICONS;
		} else {
			newIcons = SIMPLE_ICONS;
		}
		// Comparing by reference leaves the strip and its selection alone when the set has not
		// changed.
		if (newIcons != currentIcons) {
			currentIcons = newIcons;
			iconList.setIcons(newIcons);
		} 
	}
	/**
	 * Clears the selection when the icon is not in the current set.
	 */
	private void selectMatchingIcon(int iconLabelId) {
		for (int i = 0; i < currentIcons.length; i++) {
			if (currentIcons[i] == iconLabelId) {
				iconList.setSelectedIndex(i);
				return;
			}
		}
		iconList.setSelectedIndex(-1);
	}

	private void showBubblesDialog() {
		FontPickerDialogFragment picker = new FontPickerDialogFragment();
		picker.setListener(this);
		picker.show(fragmentManager, "BubblesDialog");
	}

	/**
	 * showPanel makes the panel VISIBLE at once, so updateIconSet already sees it open and
	 * switches to FONT_PANEL_ICONS; the bold/italic marks are then applied to that set.
	 */
	private void showFontPanel() {
		hideStylePanel(false);
		showPanel(fontPanelContainer, R.drawable.ic_tool_font);
		
		// Normale Icons ausblenden
		updateIconSet();
		// Font-spezifische Icons anzeigen
		updateFontStyleIcons();
		fontPanel.show(fontName, fontPanelContainer.getHeight(), true);
		showBottomBar();
	}

	/**
	 * Requests the keyboard immediately and again after 50 ms.
	 */
	private void showKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
		textInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);				
			}
		}, 50);
	}
	
	private void showStylePanel() {
		hideFontPanel(false);
		showPanel(stylePanel, R.drawable.ic_tool_style);
	}
	
	/**
	 * Does nothing when the panel is already visible. Otherwise it slides the panel up from its
	 * height, selects the matching icon (except for the font tool) and raises the done button.
	 */
	private void showPanel(View panel, int iconId) {
		if (!isVisible(panel)) {

			Animation animation = new TranslateAnimation(0, 0, panel.getHeight(), 0);
			animation.setDuration(150);
			panel.startAnimation(animation);
			panel.setVisibility(View.VISIBLE);
			
			if (iconId != R.drawable.ic_tool_font) {
				selectMatchingIcon(iconId);
			}
			
			showBottomBar();
		}
	}
	
	/**
	 * The bubble color row is GONE when bubble id is 0.
	 */
	private void updateBubbleButton() {
		findViewById(R.id.bubble_color_row).setVisibility(textSpec.getBubbleId() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * The render size is the longer display side in pixels; on a 1080×2400 display previewSize is
	 * 2400.
	 */
	private void refreshPreview() {
		updateBubbleButton();
		if (previewSize == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			previewSize = Math.max(metrics.widthPixels, metrics.heightPixels);		
		}
		Bitmap bitmap = renderer.renderWithContext(this, previewSize);
		previewImage.setImageBitmap(bitmap);
	}
	
	/**
	 * Here index is the bubble id, and 0 means no bubble. A transparent bubble color is replaced
	 * with light gray so a newly added bubble shows.
	 */
	@Override
	public void onFontIndexSelected(int index) {
		// Runs before setBubbleId because it compares against the old id.
		updateTextColorForBubble(index);
		textSpec.setBubbleId(index);
		if (textSpec.getBubbleColor() == Color.TRANSPARENT) {
			textSpec.setBubbleColor(0xffe0e0e0);
		}
		updateIconSet();
		refreshPreview();
	}
	
	/**
	 * The done button sits 16 dp from the left edge and returns the result when clicked.
	 */
	private void initViews() {
		WindowInsetsHelper.apply(this, findViewById(R.id.content_root));

		View bottomPanel = findViewById(R.id.bottom_inset);
		ViewCompat.setOnApplyWindowInsetsListener(bottomPanel, (v, insets) -> {
			return applyBottomInset(v, insets);
		});
		
		iconList = (HorizontalIconListView) findViewById(R.id.tool_icons);
		
		iconList.setScaleType(HorizontalIconListView.IconScaleType.CENTER);
		iconList.setSelectionMarkType(HorizontalIconListView.SelectionMarkType.INNER_RECT);
		iconList.setOnIconClickListener(this);
		
		bottomBar = new BitmapSource(this, (FrameLayout)findViewById(R.id.done_button_container));
		bottomBar.setIconResource(R.drawable.ic_done);
		bottomBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		
		bottomBarMarginPx = (int) (DensityUtils.dpToPx(this, 16f));
		bottomBar.setPosition(null, BitmapSource.HorizontalAnchor.INNER_LEFT, bottomBarMarginPx, BitmapSource.VerticalAnchor.CENTER_ON_BOTTOM, getResources().getDimensionPixelOffset(R.dimen.done_button_offset));
		
		
		bottomBar.show();
		
		
	}

	/**
	 * Every id in the icon arrays is handled here except bold and italic, and those two reach the
	 * final branch.
	 */
	@Override
	public void onIconClick(int position) {
		int labelId = currentIcons[position];
		boolean isFontPanelVisible = isVisible(fontPanelContainer);
		if (labelId == R.drawable.ic_tool_edit) {
			showTextInputDialog();
		} else if (labelId == R.drawable.ic_tool_font) {
			if (isFontPanelVisible()) {
				hideFontPanel(true);
			} else {
				showFontPanel();
			}
		} else if (labelId == R.drawable.ic_tool_style) {
			if (isStylePanelVisible()) {
				hideStylePanel(true);
			} else {
				showStylePanel();
			}
		} else if (labelId == R.drawable.ic_tool_bubble) {
				hideAllPanels();
				showBubblesDialog();
		} else if (labelId == R.drawable.ic_align_left) {
				hideAllPanels();
				textSpec.setTextAlign(0);
				refreshPreview();
		} else if (labelId == R.drawable.ic_align_center) {
				hideAllPanels();
				textSpec.setTextAlign(1);
				refreshPreview();
		} else if (labelId == R.drawable.ic_align_right) {
				hideAllPanels();
				textSpec.setTextAlign(2);
				refreshPreview();
		} else {
			// Toggling bold or italic recomputes the modifier from the selection and reapplies the
			// current font with it.
			iconList.toggleSelection(position);
			fontModifier = computeFontModifier();
			
			if (fontPanel.isShowing()) {
				fontPanel.refresh();
			}
			
			onFontSelected(fontName);
		}
	}


	/**
	 * Called from the font panel, from the bold/italic toggles and from onActivityResult. It
	 * always writes the current modifier along with the name.
	 */
	@Override
	public void onFontSelected(String fontName) {
		this.fontName = fontName;
		textSpec.setFontName(fontName);
		textSpec.setFontModifier(fontModifier);
		updateFontStyleIcons();
		refreshPreview();
	}


	@Override
	public void onCancelled() {
		
	}


	@Override
	public FontModifier getFontModifier() {
		return fontModifier;
	}

	/**
	 * The font manager returns the chosen font in the "esfn" extra; it is applied and the panel
	 * reloaded. A null intent is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode,  int resultCode,  Intent data) {
		if (requestCode == INTENT_MANAGE_FONTS && resultCode == RESULT_OK) {
			if (data != null) {
				String fontSelected = data.getStringExtra("esfn");
				onFontSelected(fontSelected);
				fontPanel.reload(fontSelected);
			}
		}
	}
	

	
	/**
	 * The first back press closes any open panel; only a press with no panel open leaves the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if (isFontPanelVisible() || isStylePanelVisible()) {
			hideAllPanels();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// EdgeToEdge is enabled before super.onCreate.
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_picker);
		
		
		// Must come before updateIconSet, which uses iconList.
		initViews();
		
		
	
		Bundle extras = getIntent().getExtras();
		// Saved state takes precedence over the launch extras. With extras, editing mode depends
		// on whether the spec has text, not on the KEET flag.
		if (savedInstanceState != null) {
			textSpec = savedInstanceState.getParcelable(KTSP);
			isFirstEdit  = savedInstanceState.getBoolean(KFT);
			textIndex = savedInstanceState.getInt(KTI);
			editingExistingText = savedInstanceState.getBoolean(KEET);
			openEditor  = savedInstanceState.getBoolean(OET);
		} else if (extras != null) {
			textSpec = extras.getParcelable("ixneren_textpicker_text_result");
			if (textSpec != null && textSpec.getText() != null) {
    			editingExistingText = true;
				textIndex = (int) extras.getInt(KTI, -1);
			}
			openEditor = extras.getBoolean(OET, false);
		}
		if (textSpec == null) {
			textSpec = createDefaultTextSpec();
			editingExistingText = false;
		} 

		// The dialog opens before the renderer and panels exist; its callbacks fire only later,
		// once onCreate has finished.
		if (textSpec.getText() == null || openEditor) {
			showTextInputDialog();
		} 
		
		updateIconSet();
		
		renderer = new TextRenderer(textSpec);
		
		fontPanelContainer = (ViewGroup) findViewById(R.id.font_panel);
		fontPanel = new FontPickerPanel(this, fontPanelContainer, INTENT_MANAGE_FONTS);
		fontPanel.setListener(this);
		fontName = textSpec.getFontName();
		fontModifier = textSpec.getFontModifier();
		
		// The name "default bold" becomes the default font with the BOLD modifier; the spec keeps
		// the old name until onFontSelected runs.
		if (fontName.equals("default bold")) {
			fontName = TypefaceCache.getInstance().getDefaultFontName();
			fontModifier = FontModifier.BOLD;
		}
		
		stylePanel = (View) findViewById(R.id.style_panel);
		HorizontalIconListView textColor = (HorizontalIconListView) findViewById(R.id.text_color_presets);
		textColor.setPressedColor(getResources().getColor(R.color.icon_pressed));
		textColor.setIcons(ColorPresets.getLabelIds());
		textColor.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
			@Override
			public void onIconClick(final int position) {
				applyPresetColor(position, 7);
			}
		});
		findViewById(R.id.text_color_custom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorDialog(7);
			}
		});

		HorizontalIconListView strokeColor = (HorizontalIconListView) findViewById(R.id.stroke_color_presets);
		strokeColor.setPressedColor(getResources().getColor(R.color.icon_pressed));
		strokeColor.setIcons(ColorPresets.getLabelIds());
		strokeColor.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
			@Override
			public void onIconClick(final int position) {
				applyPresetColor(position, 8);
			}
		});
		findViewById(R.id.stroke_color_custom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorDialog(8);
			}
		});

		HorizontalIconListView bubbleColor = (HorizontalIconListView) findViewById(R.id.bubble_color_presets);
		bubbleColor.setPressedColor(getResources().getColor(R.color.icon_pressed));
		bubbleColor.setIcons(ColorPresets.getLabelIds());
		bubbleColor.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
			@Override
			public void onIconClick(final int position) {
				applyPresetColor(position, 9);
			}
		});
		findViewById(R.id.bubble_color_custom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorDialog(9);
			}
		});
		
		// Progress 0–15 maps to relative stroke width 0.00–0.15, so the default 0.03 shows as 3.
		// setProgress runs before the listener is attached, so it does not trigger a render.
		SeekBar strokeWidthSeekbar = (SeekBar) findViewById(R.id.stroke_width);
		strokeWidthSeekbar.setMax(15);
		strokeWidthSeekbar.setProgress((int) (textSpec.getRelativeStrokeWidth() * 100));
		strokeWidthSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
							}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				textSpec.setRelativeStrokeWidth(progress/100.0f);
				refreshPreview();
			}
		});
				
		previewImage = (ImageView) findViewById(R.id.preview);
		previewImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTextInputDialog();
			}
		});
		// The listener is never removed, so the preview is rendered again after every layout pass,
		// including the first.
		previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				TextPickerActivity.this.refreshPreview();
			}
		});

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button finishes without setting a result.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the same keys that onCreate reads back when restoring.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KTSP, textSpec);
		outState.putBoolean(KEET, editingExistingText);
		outState.putBoolean(KFT, isFirstEdit);
		outState.putInt(KTI, textIndex);
		outState.putBoolean(OET, openEditor);		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Both dialogs are dismissed when the activity stops. colorDialog is cleared, but
		// textDialog keeps its reference.
		if (colorDialog != null) {
			colorDialog.dismiss();
			colorDialog = null;
		}
		
		if (textDialog != null && textDialog.isShowing()) {
			textDialog.dismiss();
		}
	}
	



}
