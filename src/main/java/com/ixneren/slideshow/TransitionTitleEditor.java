/*
 * Drives the slideshow editor overlay that picks either a slide's entry transition or its title
 * style, text, color and font, on a rotating icon wheel with a looping video preview. open()
 * records the mode and slide, sets up the wheel and title fields, then posts an animation from the
 * caller's circle into the wheel, sizes the movie player inside the wheel's inner circle and
 * starts the preview. Wheel moves, text edits, toolbar toggles, font picks and color changes feed
 * renderPreview(), which builds a VideoTimeline and hands it to the fragment. Title changes are
 * written to the slide as they happen, while transitions are written when the wheel settles.
 * confirmSelection() reverses the open animation, and the busy flag and a null mode block further
 * input until it ends.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TypefaceCache;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.AppResources.EffectResources;
import com.ixneren.slideshow.AppResources.ResourceIds;
import com.ixneren.slideshow.AppResources.ViewIds;
import app.textanimation.EffectContext;
import app.textanimation.SlideEffect;
import app.textanimation.TitleStyles;
import app.video.transition.Transition;
import app.video.transition.TransitionRegistry;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.textpicker.FontPickerPanel;

import geometry.FloatMath;
import geometry.Point2;

import java.util.List;
import java.util.Random;

/**
 * Manages the transition picker, title picker + editor UI.
 */
class TransitionTitleEditor implements FontPickerPanel.FontSelectionListener {

    /**
     * Selects which registry fills the wheel and which preview renderPreview builds; null means
     * the editor is closed or closing.
     */
    public enum Mode {
        TRANSITION,
        TITLE
    }

    /**
     * Toolbar entries in fixed order; code elsewhere addresses bold and italic by the literal
     * indices 2 and 3, so reordering this array breaks updateStyleMarks and open.
     */
    private static final HorizontalIconListView.IconItem[] ICON_ITEMS = new HorizontalIconListView.IconItem[]{
            new HorizontalIconListView.IconItem(EffectResources.colorIcon, ResourceIds.colorLabel),
            new HorizontalIconListView.IconItem(EffectResources.fontIcon, ResourceIds.fontLabel),
            new HorizontalIconListView.IconItem(EffectResources.boldIcon, ResourceIds.boldLabel),
            new HorizontalIconListView.IconItem(EffectResources.italicIcon, ResourceIds.italicLabel)
    };

    private View container;
    private IconWheelView wheel;
    private ImageView wheelPreview;
    private EditText titleInput;
    private View titleHint;
    private View titleHelp;
    private View clearButton;
    private ImageView clearIcon;
    private Mode mode;
    private int slideIndex;
    private final ViewGroup pickerContainer;
    private SlideListView slideList;
    private AspectRatio videoHolder;
    private GlMoviePlayerView moviePlayer;
    private SlideshowEditorFragment listener;
    private HorizontalIconListView iconList;
    private Bitmap previousBitmap;
    private Bitmap slideBitmap;
    /**
     * Shared by every open animation so each one eases out the same way.
     */
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * True from the start of the close animation until it ends; while set, wheel changes, previews
     * and the runnables posted by open are ignored.
     */
    private boolean busy = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * editor; both debounce delays go through it.
     */
    private Handler handler = new Handler();
    private FontPickerPanel textPicker;
    private String fontName;
    private FontModifier fontModifier;
    private int titleColor;
    private String titleText;
    /**
     * One debounce target for text edits (800 ms) and wheel drags (300 ms); callers remove it
     * before reposting so only the latest request renders.
     */
    private Runnable autoApplyTask = new Runnable() {
        public void run() {
            renderPreview();
        }
    };


    /**
     * Looks up the editor views under appContainer and wires their listeners; nothing is shown
     * until open() is called.
     */
    TransitionTitleEditor(SlideshowEditorFragment listener,
                          SlideListView slideList,
                          View appContainer,
                          GlMoviePlayerView moviePlayer,
                          FontPickerPanel fontPicker) {
        this.listener = listener;
        this.slideList = slideList;
        this.moviePlayer = moviePlayer;
        this.textPicker = fontPicker;

        container = appContainer.findViewById(ViewIds.editorContainer);
        // Returning false leaves the touch to the container's other handlers; the listener only
        // dismisses the soft keyboard.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        wheel = (IconWheelView) container.findViewById(ViewIds.iconWheel);
        wheel.setOnChangeListener(new IconWheelView.OnChangeListener() {
            @Override
            public void onTouchDown() {
                hideKeyboard();
            }

            @Override
            public void onDismissRequested() {
                hidePicker();
            }

            @Override
            public void onChange(final int selectedPosition, boolean finishedChange, final IconWheelView.ChangeType changeType) {
                // All wheel events go through onWheelChanged, which drops them while busy or with
                // no mode.
                onWheelChanged(selectedPosition, finishedChange, changeType);
            }
        });

        wheelPreview = (ImageView) container.findViewById(ViewIds.wheelPreview);

        titleHint = container.findViewById(ViewIds.titleHint);
        titleHelp = container.findViewById(ViewIds.titleHelp);
        titleInput = (EditText) container.findViewById(ViewIds.titleInput);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onTitleTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown on any edit and hidden again by hideKeyboard; it only
                // hides the keyboard, not the text.
                if (clearIcon != null) {
                    clearIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        clearButton = container.findViewById(ViewIds.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the TextWatcher, so onTitleTextChanged stores the empty
                // title and schedules a preview.
                titleInput.setText("");
                clearButton.setVisibility(View.INVISIBLE);

            }
        });
        clearIcon = (ImageView) container.findViewById(ViewIds.clearIcon);
        if (clearIcon != null) {
            // mutate() gives this drawable its own state, so the SRC_IN theme tint does not change
            // other users of the same resource.
            Drawable d = (BitmapDrawable) container.getResources().getDrawable(EffectResources.clearIconDrawable).mutate();
            d.setColorFilter(ThemeUtils.getThemeColor(container.getContext()), PorterDuff.Mode.SRC_IN);
            clearIcon.setImageDrawable(d);
            clearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                }
            });
        }

        pickerContainer = (ViewGroup) container.findViewById(ViewIds.pickerContainer);

        // Registering as listener lets the font picker call onFontSelected and read the
        // bold/italic state through getFontModifier.
        textPicker.setListener(this);

        iconList = (HorizontalIconListView) appContainer.findViewById(ViewIds.iconList);
        iconList.setSelectionMarkType(HorizontalIconListView.SelectionMarkType.INNER_RECT);
        iconList.setIcons(ICON_ITEMS);

        // Color and font items open their own UIs; any other item (bold or italic) toggles its
        // selection and re-applies the current font with the new modifier.
        iconList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
            @Override
            public void onIconClick(int iconIndex) {
                int resourceId = ICON_ITEMS[iconIndex].getResourceId();
                if (resourceId == EffectResources.colorIcon) {
                    AnalyticsHolder.getInstance().logEventWithParams("titleToolbarClick", "color");
                    listener.pickOverlayColor();
                } else if (resourceId == EffectResources.fontIcon) {
                    AnalyticsHolder.getInstance().logEventWithParams("titleToolbarClick", "font");
                    togglePicker();
                } else {
                    iconList.toggleSelection(iconIndex);

                    // Recomputed before the picker refreshes so its previews use the new
                    // bold/italic state.
                    fontModifier = computeFontModifier();
                    if (textPicker.isShowing()) {
                        textPicker.refresh();
                    }

                    // Passing the current or style-default font makes onFontSelected store it,
                    // apply the title to the slide and re-render the preview.
                    onFontSelected(getFontNameOrDefault());
                }
            }
        });
    }

    /**
     * Marks bold and italic only when TypefaceCache has that variant of the active font, and also
     * deselects an item whose variant is missing, so computeFontModifier cannot ask for it.
     */
    private void updateStyleMarks() {
        String font = fontName == null ? getFontNameOrDefault() : fontName;
        if (TypefaceCache.getInstance().hasTypefaceModifier(font, FontModifier.BOLD)) {
            iconList.setIconItemChecked(ICON_ITEMS[2], true);
        } else {
            iconList.setIconItemChecked(ICON_ITEMS[2], false);
            iconList.setIconSelected(2, false);
        }
        if (TypefaceCache.getInstance().hasTypefaceModifier(font, FontModifier.ITALIC)) {
            iconList.setIconItemChecked(ICON_ITEMS[3], true);
        } else {
            iconList.setIconItemChecked(ICON_ITEMS[3], false);
            iconList.setIconSelected(3, false);
        }
    }

    /**
     * Resetting the icons after hiding the picker restores the toolbar items.
     */
    private void hidePicker() {
        textPicker.hide(pickerContainer);
        iconList.setIcons(ICON_ITEMS);
        listener.hideBubbleTip();
    }

    /**
     * With no font chosen, the title style under the wheel supplies the font, so the result
     * changes as the wheel turns.
     */
    private String getFontNameOrDefault() {
        return fontName == null ?
                TitleStyles.getInstance().getAt(wheel.getSelectedPosition()).getDefaultFontName() :
                fontName;
    }

    /**
     * Builds the modifier from the toolbar selection; an index of -1 in the list means REGULAR at
     * once, whatever else is selected, and only bold and italic entries set flags.
     */
    private FontModifier computeFontModifier() {
        List<Integer> selectedIndices = iconList.getSelectedIndices();

        boolean bold = false;
        boolean italic = false;
        for (int iconIndex : selectedIndices) {
            if (iconIndex == -1) {
                selectedIndices.size();
                return FontModifier.REGULAR;
            }

            if (ICON_ITEMS[iconIndex].getResourceId() == EffectResources.boldIcon) {
                bold = true;
            } else if (ICON_ITEMS[iconIndex].getResourceId() == EffectResources.italicIcon) {
                italic = true;
            } else {
                new StringBuilder().append(iconIndex).append(" should not be in selected list");
            }
        }

        return FontModifier.getFontModifier(bold, italic);
    }

    /**
     * Keeps the first digit and masks the rest for analytics, e.g. 7 gives "7" and 123 gives
     * "1xx"; the mask string has 20 characters, enough for any int's digits.
     */
    private static String maskNumber(int i) {
        String maybeNumber = String.valueOf(i);
        return maybeNumber.charAt(0) + "xxxxxxxxxxxxxxxxxxxx".substring(0, maybeNumber.length() - 1);
    }

    /**
     * Uses titleText, so it must be non-null, which open sets in TITLE mode.
     */
    private String getTitleText() {
        String text = titleText.trim();

        // A blank title previews with the input's hint text.
        if (text.length() == 0) {
            text = titleInput.getHint().toString();
        } else {
            // Each line is trimmed and cut to 32 characters, and lines are added until the joined
            // text passes 32 characters; for example, three 20-character lines stop after the
            // second, at 41 characters.
            String[] lines = text.split("\\n");
            text = "";
            for (String line : lines) {
                line = line.trim();
                if (line.length() > 32) {
                    line = line.substring(0, 32);
                }
                if (text.length() > 0) {
                    text = text + "\n";
                }
                text = text + line;

                if (text.length() > 32) {
                    break;
                }
            }
        }

        return text;
    }

    /**
     * Fires on every edit but only acts when the trimmed text really changed, so whitespace-only
     * edits and the setText in open with the same text do not re-render.
     */
    private void onTitleTextChanged() {
        String text = titleInput.getText().toString().trim();

        if (text.equals(titleText)) {
            return;
        }

        titleText = text;
        clearButton.setVisibility(text.length() == 0 ? View.INVISIBLE : View.VISIBLE);

        // Restarting the 800 ms delay renders once the user pauses typing instead of on every
        // keystroke.
        handler.removeCallbacks(autoApplyTask);
        handler.postDelayed(autoApplyTask, 800L);
    }

    /**
     * Reveals the real wheel in place of the animated circle and, in TITLE mode, the hint and help
     * views.
     */
    private void showWheel() {
        wheel.setVisibility(View.VISIBLE);
        wheelPreview.setVisibility(View.GONE);
        if (mode == Mode.TITLE) {
            if (titleHint != null) {
                titleHint.setVisibility(View.VISIBLE);
            }
            titleHelp.setVisibility(View.VISIBLE);
            if (titleHint != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleHelp.getLayoutParams();
                // Bottom edge of the wheel's outer circle: its vertical center plus the outer
                // radius.
                int wheelBottom = wheel.getTop() + wheel.getHeight() / 2 + wheel.getOuterCircleRadius();
                int containerBottom = container.getHeight();
                // Space left for the help view's bottom margin below the wheel, the title input
                // and an 8 dp gap; e.g. container 1000, wheel bottom 700, input 100 and 8 dp at 3x
                // density (24) give 176.
                int maxHelperBottom = containerBottom - wheelBottom - titleInput.getHeight() - ((int) DensityUtils.dpToPx(container.getContext(), 8.0F));
                // The margin never drops under 4 dp, even when the space above comes out negative.
                lp.bottomMargin = Math.max(((int) DensityUtils.dpToPx(container.getContext(), 4.0F)), maxHelperBottom);
            }
        }
    }

    /**
     * Only a finished change commits anything; in-between positions only update the preview.
     */
    private void onWheelChanged(final int selectedPosition, boolean finishedChange, final IconWheelView.ChangeType changeType) {
        if (busy) {
            return;
        }

        if (mode == null) {
            return;
        }

        boolean dragging = changeType == IconWheelView.ChangeType.DRAG;

        if (finishedChange) {
            switch (mode) {
                case TRANSITION:
                    // A transition choice is saved to the slide as soon as the wheel settles;
                    // title styles are saved later by applyTitle.
                    listener.setEntryTransition(slideIndex, selectedPosition);
                    break;
                case TITLE:
                    // Without an explicit font the style's default font applies, so the
                    // bold/italic availability marks must follow the new style.
                    if (fontName == null) {
                        updateStyleMarks();
                    }
                    break;
            }
        }

        // While dragging, the old preview is cleared and rendering waits 300 ms after the last
        // move; taps and flings render at once.
        if (dragging) {
            listener.clearPreviewMovie();
            handler.removeCallbacks(autoApplyTask);
            handler.postDelayed(autoApplyTask, 300L);
        } else {
            renderPreview();
        }
    }

    /**
     * Returns early when already visible, so a repeated call (e.g. the delayed one from
     * handleFontResult) does not reopen or resize it.
     */
    private void showPicker(boolean animate) {
        if (pickerContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        // space left below the video inside the picker container
        int[] pickerLocation = new int[2];
        pickerContainer.getLocationInWindow(pickerLocation);
        int[] playerLocation = new int[2];
        moviePlayer.getLocationInWindow(playerLocation);
        // minTop is the movie player's bottom edge in the picker container's coordinates, from the
        // window positions of both views.
        int minTop = playerLocation[1] - pickerLocation[1] + moviePlayer.getHeight();
        // Picker height is what is left under the player minus 4 dp; e.g. container 1200, minTop
        // 500 and 4 dp at 2x give 692.
        int pickerHeight = pickerContainer.getHeight() - minTop - ((int) DensityUtils.dpToPx(listener.getMainActivity(), 4.0F));

        // Made visible before show() is called on the picker.
        pickerContainer.setVisibility(View.VISIBLE);
        textPicker.show(getFontNameOrDefault(), pickerHeight, animate);
        listener.showBubbleTip();
    }

    /**
     * SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which hideKeyboard does.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) listener.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(titleInput, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Needs both thumbnails from open; after confirmSelection clears them, a late call does
     * nothing.
     */
    private void renderTransitionVideo() {
        if (previousBitmap == null || slideBitmap == null) {
            return;
        }

        Transition transition = TransitionRegistry.getInstance().getAt(wheel.getSelectedPosition());
        // Fixed durations in ms: each loop lasts 3000 + 400 = 3400, so the two loops make about
        // 6.8 s of preview.
        int transitionDuration = 3000;
        int preludeDuration = transition.getPreludeDuration(transitionDuration);
        int totalSlideDuration = transitionDuration + 400;
        VideoTimeline timeline = new VideoTimeline(videoHolder.getRatio());
        timeline.removeTextClips();
        int fadeDuration = 200;
        final int loops = 2;

        int startTime = 0;
        int backgroundColor = listener.getCustomBackgroundColor();

        for (int i = 0; i < loops; i++) {
            // The previous slide runs from startTime for its prelude plus two 200 ms fades; with a
            // 600 ms prelude that is 1000 ms.
            TimelineLayer prevClip = timeline.addBitmapClip(previousBitmap, startTime, preludeDuration + fadeDuration + fadeDuration);
            prevClip.setScaleX(1f);
            // The alpha range with animateAlpha fades the previous slide in over the first 200 ms
            // of each loop.
            prevClip.setAlphaRange(0f, 1f);
            prevClip.animateAlpha(startTime + fadeDuration, 1f);
            // The current slide starts 400 ms into the loop and lasts the full transition time;
            // transition.apply then animates between the two layers.
            TimelineLayer currentClip = timeline.addBitmapClip(slideBitmap, startTime + fadeDuration + fadeDuration, transitionDuration);
            currentClip.setScaleX(1f);

            Random r = new Random();
            transition.apply(container.getContext(), timeline, prevClip, currentClip, transitionDuration, backgroundColor, r);

            // The next loop starts 3400 ms later, e.g. at 0 and 3400.
            startTime += totalSlideDuration;
        }

        listener.playRenderedVideo(timeline);
    }

    /**
     * Dispatches on mode, so it must come after the isInteractive check; both preview builders
     * rebuild the whole timeline on each call.
     */
    private void renderPreview() {
        // Skipped while closing or while the container is hidden, which also makes late debounced
        // runs harmless.
        if (!isInteractive()) {
            return;
        }
        switch (mode) {
            case TRANSITION:
                renderTransitionVideo();
                break;
            case TITLE:
                renderTitleVideo();
                break;
        }
    }

    private void renderTitleVideo() {
        if (slideBitmap == null) {
            return;
        }

        // Style, text, color and font are read on each call, so the preview always shows the
        // latest edits.
        SlideEffect effect = TitleStyles.getInstance().getAt(wheel.getSelectedPosition());
        VideoTimeline timeline = new VideoTimeline(videoHolder.getRatio());
        timeline.removeTextClips();
        int startTime = 0;
        // Each of the 10 loops is a 4500 ms clip with the title from 500 ms to 3900 ms into it, 45
        // s in all.
        final int titleDuration = 3400;
        final int clipDuration = 4500;
        final int loops = 10;
        final int fadeDuration = 500;

        for (int i = 0; i < loops; i++) {
            TimelineLayer currentClip = timeline.addBitmapClip(slideBitmap, startTime, clipDuration);
            currentClip.setScaleX(1f);
            // The slide fades in over the first 500 ms, the same time the title layer starts.
            currentClip.setAlphaRange(0f, 1f);
            currentClip.animateAlpha(startTime + fadeDuration, 1f);

            // The text is rebuilt in each loop; getTitleText trims it, limits its lines and uses
            // the hint when it is blank.
            String text = getTitleText();

            SlideTitle title = new SlideTitle(text, effect.getName());

            title.setColor(titleColor);
            title.setFont(fontName, fontModifier);

            int backgroundColor = listener.getCustomBackgroundColor();

            EffectContext context = new EffectContext(title, backgroundColor, new Random());

            Context playerContext = container.getContext();
            effect.addAnimatedLayer(playerContext, timeline, startTime + fadeDuration, titleDuration, context);

            startTime += clipDuration;
        }

        listener.playRenderedVideo(timeline);
    }

    /**
     * Opens the picker with animation or closes it, by the container's current visibility.
     */
    private void togglePicker() {
        if (pickerContainer.getVisibility() == View.VISIBLE) {
            hidePicker();
        } else {
            showPicker(true);
        }
    }

    /**
     * Writes the current title to the slide at once; called on font and color changes and when the
     * editor closes.
     */
    private void applyTitle() {
        SlideTitle title;

        // Blank text stores null, which takes the title off the slide, and then the style is not
        // marked as used.
        if (titleText.trim().length() > 0) {
            TitleStyles titleStyles = TitleStyles.getInstance();
            SlideEffect effect = titleStyles.getAt(wheel.getSelectedPosition());
            String effectName = effect.getName();
            title = new SlideTitle(titleText, effectName);
            title.setColor(titleColor);
            title.setFont(fontName, fontModifier);
            // The style is marked used only when a non-empty title is saved with it.
            titleStyles.markUsed(effect);
        } else {
            title = null;
        }

        listener.setSlideTitle(slideIndex, title);
    }

    /**
     * Puts the wheel's empty-circle bitmap in the preview image, sized to match, for the open and
     * close animations to move and scale.
     */
    private void updateWheelPreview() {
        Bitmap emptyCircle = wheel.getEmptyCircleBitmap();
        wheelPreview.setImageBitmap(emptyCircle);
        wheelPreview.getLayoutParams().width = emptyCircle.getWidth();
        wheelPreview.getLayoutParams().height = emptyCircle.getHeight();
    }

    /**
     * Closes the editor with an animation back to the button that opened it; onEditorClosing runs
     * first, even when the editor is not interactive.
     */
    void confirmSelection() {
        listener.getMainActivity().onEditorClosing();

        // A second call during the close animation returns here because busy is already set.
        if (!isInteractive()) {
            return;
        }

        // this makes sure that when the editor is closed, the video is stopped.
        listener.stopMoviePlayer();

        // The title is saved before mode is cleared below, and the player click listener from open
        // is removed.
        if (mode == Mode.TITLE) {
            applyTitle();
            moviePlayer.setOnClickListener(null);
        }
        hideKeyboard();

        Point2 callerViewCenter = null;
        float callerViewRadius = 0;

        switch (mode) {
            case TITLE:
                titleHelp.setVisibility(View.GONE);
                callerViewCenter = slideList.getTitleButtonCenter(slideIndex);
                callerViewRadius = slideList.getTitleButtonRadius();
                break;
            case TRANSITION:
                callerViewCenter = slideList.getCustomAnimationButtonCenter(slideIndex);
                callerViewRadius = slideList.getCustomAnimationButtonRadius();
                break;
        }

        // Analytics only when the wheel selection changed; line and word counts are masked by
        // maskNumber.
        switch (mode) {
            case TITLE:
                if (wheel.isSelectionChanged()) {
                    AnalyticsHolder.getInstance().logEventWithParams("titleStyleChange", TitleStyles.getInstance().getAt(wheel.getSelectedPosition()).getName());
                    if (titleText != null) {
                        String trimmedText = titleText.trim();
                        // Splits on any line-break style, so "a\r\nb" counts 2 lines; an empty
                        // title counts 0 rather than 1.
                        int numberOfLines = trimmedText.isEmpty() ? 0 : trimmedText.split("\r\n|\r|\n").length;
                        String[] params = new String[]{maskNumber(numberOfLines)};
                        AnalyticsHolder.getInstance().logEventWithParams("titleStyleLines", params);
                        int numberOfWords = trimmedText.isEmpty() ? 0 : trimmedText.split("\\s+").length;
                        params = new String[]{maskNumber(numberOfWords)};
                        AnalyticsHolder.getInstance().logEventWithParams("titleStyleWords", params);
                    }
                }
                break;
            case TRANSITION:
                if (wheel.isSelectionChanged()) {
                    AnalyticsHolder.getInstance().logEventWithParams("customTransitionSelect", TransitionRegistry.getInstance().getAt(wheel.getSelectedPosition()).getName());
                }
                break;
        }

        // busy and a null mode make wheel events, previews and the runnables posted by open ignore
        // input during the 220 ms close animation.
        busy = true;
        mode = null;
        updateWheelPreview();
        // The width is halved in integer arithmetic before becoming a float; an odd width loses
        // half a pixel.
        float bitmapHalfSize = wheel.getEmptyCircleBitmap().getWidth() / 2;
        AnimationSet as = new AnimationSet(true);
        as.setDuration(220);
        as.setInterpolator(accelerateDecelerateInterpolator);

        // Shrinks the circle to the caller's size, e.g. radius 30 over half size 150 gives 0.2.
        float callerViewScale = callerViewRadius / bitmapHalfSize;
        // The pivot is the view's top-left corner, which is why the translation below moves
        // top-left corners (center minus radius).
        as.addAnimation(new ScaleAnimation(1, callerViewScale, 1, callerViewScale, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0));

        int[] wheelLocation = new int[2];
        wheel.getLocationInWindow(wheelLocation);

        int[] appLocation = new int[2];
        container.getLocationInWindow(appLocation);

        // Wheel center in container coordinates, from window positions, in the same space as the
        // caller button's center.
        float wheelCenterX = wheelLocation[0] + wheel.getWidth() / 2 - appLocation[0];
        float wheelCenterY = wheelLocation[1] + wheel.getHeight() / 2 - appLocation[1];

        TranslateAnimation translateAnimation = new TranslateAnimation(
                wheelCenterX - bitmapHalfSize,
                callerViewCenter.x - callerViewRadius,
                wheelCenterY - bitmapHalfSize,
                callerViewCenter.y - callerViewRadius
        );

        as.addAnimation(translateAnimation);

        // Fades the circle out while it shrinks and moves to the button.
        AlphaAnimation aa = new AlphaAnimation(1, 0);
        as.addAnimation(aa);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Only when the animation ends is the container hidden and busy cleared, so open()
            // called sooner still sees the closing state.
            @Override
            public void onAnimationEnd(Animation animation) {
                wheelPreview.setVisibility(View.GONE);
                container.setVisibility(View.INVISIBLE);
                busy = false;
            }
        });

        // clearAnimation drops any open animation still running before the close animation starts.
        wheelPreview.setVisibility(View.VISIBLE);
        wheelPreview.clearAnimation();
        wheelPreview.startAnimation(as);

        // The wheel is hidden at once; the animated circle in wheelPreview stands for it while the
        // background transition runs backwards.
        wheel.setVisibility(View.INVISIBLE);
        ((TransitionDrawable) container.getBackground()).reverseTransition(220);

        moviePlayer.setVisibility(View.INVISIBLE);

        // The editor mode is switched right away, before the animation ends.
        listener.setEditorMode(SlideshowEditorFragment.EditorMode.SLIDESHOW);
        // Dropping the thumbnails makes any late preview call return early.
        previousBitmap = null;
        slideBitmap = null;
    }

    /**
     * Also hides the clear icon, which every edit shows again.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) listener.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        if (clearIcon != null) {
            clearIcon.setVisibility(View.INVISIBLE);
        }
    }

    View getIconList() {
        return iconList;
    }

    Mode getMode() {
        return mode;
    }

    int getTitleColor() {
        return titleColor;
    }

    /**
     * Returns true when a visible picker was closed, false when none was showing.
     */
    boolean dismissPicker() {
        if (pickerContainer.getVisibility() == View.VISIBLE) {
            hidePicker();
            return true;
        }
        return false;
    }

    /**
     * Called from the font picker, the bold/italic toolbar items and handleFontResult; the font
     * becomes explicit, so the wheel no longer chooses it.
     */
    @Override
    public void onFontSelected(String fn) {
        fontName = fn;
        // The modifier always comes from the toolbar selection, not from the picked font.
        fontModifier = computeFontModifier();

        if (textPicker.isShowing()) {
            textPicker.reload(fn);
        }
        // Bold/italic marks follow the variants the new font has.
        updateStyleMarks();
        // The font change is saved to the slide before the preview renders.
        applyTitle();

        // Calls renderTitleVideo directly, skipping renderPreview's mode and interactive checks.
        renderTitleVideo();
    }

    /**
     * Open means visible and not closing; the container stays visible during the close animation,
     * which is why busy is needed too.
     */
    boolean isInteractive() {
        return !busy && container.getVisibility() == View.VISIBLE;
    }

    /**
     * The picker asks for the toolbar's current bold/italic state through this.
     */
    @Override
    public FontModifier getFontModifier() {
        return computeFontModifier();
    }

    /**
     * Applies a font returned from another activity in the "esfn" extra, then reopens the picker.
     */
    void handleFontResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            onFontSelected(data.getStringExtra("esfn"));
        }
        // The picker reopens 500 ms later without animation, unless the main activity is destroyed
        // by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppInfo.isActivityDestroyed(listener.getMainActivity())) {
                    return;
                }
                showPicker(false);
            }
        }, 500);
    }

    /**
     * Call on an editor that is not open; each mode fills in the fields the previews and
     * applyTitle read.
     */
    void open(Mode mode, int slideIndex, final Slide slide, final AspectRatio aspectRatio, final CircleOrigin origin) {
        this.mode = mode;
        this.slideIndex = slideIndex;
        this.videoHolder = aspectRatio;
        // Clears busy in case a close animation is still running, so it cannot hide the editor
        // opened now.
        busy = false;

        switch (mode) {
            case TRANSITION:
                TransitionRegistry registry = TransitionRegistry.getInstance();
                String transitionName = slide.getEntryTransitionId();
                // A slide with no entry transition starts on the registry's first transition.
                if (transitionName == null) {
                    transitionName = registry.getFirst().getName();
                }

                // The wheel options must be set before the selected position, which indexes them.
                wheel.setOptions(registry.getIds());
                wheel.setSelectedPosition(registry.indexOfName(transitionName));
                listener.getActivity().setTitle(ResourceIds.customTransitionTitle);

                AnalyticsHolder.getInstance().logEvent("customTransitionOpen");
                break;

            case TITLE:
                TitleStyles titleStyles = TitleStyles.getInstance();

                String styleName = null;

                // Uses the slide's title style, or the default style when there is no title or no
                // style id.
                if (slide.getTitle() != null) {
                    styleName = slide.getTitle().getStyleId();
                }

                if (styleName == null) {
                    styleName = titleStyles.getDefault().getName();
                }

                wheel.setOptions(titleStyles.getOptions());
                wheel.setSelectedPosition(titleStyles.indexOf(styleName));
                // Tapping the preview focuses the title input and shows the keyboard, except while
                // the font picker is open.
                moviePlayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (textPicker != null && textPicker.isShowing()) {
                            return;
                        }
                        AnalyticsHolder.getInstance().logEvent("clickTitlePreview");

                        titleInput.requestFocus();
                        showKeyboard();
                    }
                });
                listener.getActivity().setTitle(ResourceIds.titleEditorTitle);
                AnalyticsHolder.getInstance().logEvent("selectTitleOpen");
                break;
        }

        // The wheel stays hidden until the posted animation or showWheel reveals it.
        wheel.setVisibility(View.INVISIBLE);

        switch (mode) {
            case TRANSITION:
                titleHelp.setVisibility(View.GONE);
                if (titleHint != null) {
                    titleHint.setVisibility(View.GONE);
                }
                // Both modes use a background that the posted runnable casts to TransitionDrawable
                // and fades in.
                container.setBackgroundResource(EffectResources.transitionBackground);
                break;
            case TITLE:
                if (titleHint != null) {
                    titleHint.setVisibility(View.VISIBLE);
                }
                titleHelp.setVisibility(View.INVISIBLE);
                container.setBackgroundResource(EffectResources.titleBackground);
                // A new title starts empty, with color 0 and no font, so the style's default font
                // and modifier are used.
                SlideTitle slideTitle = slide.getTitle();
                if (slideTitle == null) {
                    titleText = "";
                    titleColor = 0;
                    fontName = null;
                    fontModifier = null;
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    titleText = slideTitle.getText();
                    titleColor = slideTitle.getColor();
                    fontName = slideTitle.getFontName();
                    fontModifier = slideTitle.getFontModifier();

                    // A stored font name of "default bold" becomes the default font with the BOLD
                    // modifier.
                    if ("default bold".equals(fontName)) {
                        fontName = TypefaceCache.getInstance().getDefaultFontName();
                        fontModifier = FontModifier.BOLD;
                    }

                    clearButton.setVisibility(View.VISIBLE);
                }

                // The toolbar's bold/italic selection starts from the title's modifier or, when no
                // font is set, from the style's default modifier.
                FontModifier fmi = fontModifier;
                if (fontName == null) {
                    // no selection yet for new title, use the one from style
                    fmi = TitleStyles.getInstance().getAt(wheel.getSelectedPosition()).getDefaultFontModifier();
                }
                // Indices 2 and 3 are the bold and italic items in ICON_ITEMS.
                iconList.setIconSelected(2, fmi.isBold());
                iconList.setIconSelected(3, fmi.isItalic());
                updateStyleMarks();

                // Sets the input from the stored text; onTitleTextChanged ignores it when it
                // equals titleText.
                titleInput.setText(titleText);
                if (clearIcon != null) {
                    clearIcon.setVisibility(View.INVISIBLE);
                }
                break;
        }

        // Made visible before the post so isInteractive turns true and the layout can measure the
        // wheel.
        container.setVisibility(View.VISIBLE);

        // The slide's thumbnail is taken from the list; renderTitleVideo needs only this one.
        slideBitmap = slideList.getThumbnailBitmap(slideIndex);

        if (mode == Mode.TRANSITION) {
            if (slideIndex == 0) {
                // The first slide has no predecessor, so its transition previews from an opaque
                // black bitmap of the same size.
                previousBitmap = Bitmap.createBitmap(slideBitmap.getWidth(), slideBitmap.getHeight(), Bitmap.Config.RGB_565);
                previousBitmap.eraseColor(0XFF000000);
            } else {
                previousBitmap = slideList.getThumbnailBitmap(slideIndex - 1);
            }
        }

        // Posted so the positions and sizes it reads come after the views are laid out; it does
        // nothing if the editor started closing first.
        container.post(new Runnable() {
            @Override
            public void run() {
                if (busy) {
                    return;
                }
                updateWheelPreview();

                float bitmapHalfSize = wheel.getEmptyCircleBitmap().getWidth() / 2;

                int[] wheelLocation = new int[2];
                wheel.getLocationInWindow(wheelLocation);

                // With an origin circle the empty circle grows from the caller's spot into the
                // wheel; without one the wheel is shown at once.
                if (origin != null) {
                    AnimationSet as = new AnimationSet(true);
                    as.setDuration(260);
                    as.setInterpolator(decelerateInterpolator);

                    // Starts at the caller's size, e.g. radius 30 over half size 150 is 0.2, and
                    // grows to 1 around the top-left pivot.
                    float callerViewScale = origin.radius / bitmapHalfSize;
                    as.addAnimation(new ScaleAnimation(callerViewScale, 1, callerViewScale, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0));

                    int[] appLocation = new int[2];
                    container.getLocationInWindow(appLocation);

                    float wheelCenterX = wheelLocation[0] + wheel.getWidth() / 2 - appLocation[0];
                    float wheelCenterY = wheelLocation[1] + wheel.getHeight() / 2 - appLocation[1];

                    // The origin coordinates must be in the same space as the wheel center from
                    // the container, since both ends feed one translation.
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            origin.centerX - origin.radius,
                            wheelCenterX - bitmapHalfSize,
                            origin.centerY - origin.radius,
                            wheelCenterY - bitmapHalfSize
                    );

                    as.addAnimation(translateAnimation);
                    as.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        // The real wheel replaces the circle only when the grow animation ends.
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            showWheel();
                        }
                    });

                    wheelPreview.setVisibility(View.VISIBLE);
                    wheelPreview.startAnimation(as);
                } else {
                    showWheel();
                }

                ((TransitionDrawable) container.getBackground()).startTransition(260);

                // Sizes the movie player to fit inside the wheel's inner circle at the given
                // aspect ratio (width over height).
                float aspectRatioFloat = aspectRatio.getRatio();
                final int innerCircleRadius = wheel.getInnerCircleRadius();
                float rf = (float) innerCircleRadius;
                final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moviePlayer.getLayoutParams();
                // A w:h rectangle with w = a*h and half-diagonal r has half-height r / sqrt(a^2 +
                // 1); e.g. r 100 and a 1 give 70, so h 140 and w 140.
                int h = (int) Math.sqrt(rf * rf / (aspectRatioFloat * aspectRatioFloat + 1));
                h *= 2;
                // The doubled height goes through FloatMath.max with 64 before the width is taken
                // from it.
                h = FloatMath.max(h, 64);
                int w = (int) ((float) h * aspectRatioFloat);
                lp.width = w;
                lp.height = h;

                int[] containerLocation = new int[2];
                ((View) moviePlayer.getParent()).getLocationInWindow(containerLocation);

                // Margins center the player on the wheel's center, given in the player parent's
                // coordinates.
                lp.topMargin = (wheelLocation[1] + wheel.getHeight() / 2 - h / 2 - containerLocation[1]);
                int leftMargin = wheelLocation[0] + wheel.getWidth() / 2 - w / 2 - containerLocation[0];
                // With right-to-left layout the same offset goes into the right margin.
                if (moviePlayer.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    lp.rightMargin = leftMargin;
                } else {
                    lp.leftMargin = leftMargin;
                }

                listener.setEditorMode(SlideshowEditorFragment.EditorMode.ANIMATION_PREVIEW);
                // The player appears and the first preview renders after 260 ms, as the background
                // transition finishes, unless closing began by then.
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!busy) {
                            moviePlayer.setVisibility(View.VISIBLE);
                            renderPreview();
                        }
                    }
                }, 260);
            }
        });

        // The picker starts hidden on every open, so showPicker will lay it out again.
        pickerContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Saves a new color to the slide only when it differs, but always re-renders the preview.
     */
    void onColorChanged(int newColor) {
        if (newColor != getTitleColor()) {
            titleColor = newColor;
            applyTitle();
        }

        renderTitleVideo();
    }

    /**
     * Center and radius of the circle the open animation starts from, in the coordinates used with
     * the wheel center from the editor container.
     */
    static class CircleOrigin {
        private float centerX;
        private float centerY;
        private float radius;

        CircleOrigin(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }
    }
}
