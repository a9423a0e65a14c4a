/*
 * Runs the slideshow editor. onCreateView loads or creates the slideshow, wraps it in
 * SlideshowEditorState together with the slide strip, and wires the panels, pickers, movie player,
 * title and transition editor and voice-over recorder. Edits from the strip, the panels and
 * activity results change slideshowState and then call onSlidesChanged, which refreshes the strip,
 * the duration bar and the preview. Export checks the paywall limits and needs the rendering
 * service, which onStart binds; a request made earlier waits in exportPending. It then shares an
 * up-to-date video or submits a render job whose events renderListener picks out by the document
 * id. Edits are saved on every pause, and onStop and onDestroy release the service, the player and
 * the panels.
 */
package com.ixneren.slideshow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.SaveButton;
import com.ixneren.common.android.SlidingPanel;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.common.android.soundpicker.SoundPickerWidget;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.common.android.video.MoviePlayerController;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.paywall.PaywallLimits;
import com.ixneren.slideshow.paywall.PurchaseManager;
import com.ixneren.slideshow.paywall.RestrictionDialog;
import com.ixneren.textpicker.FontPickerPanel;
import com.ixneren.video.rendering.MuxRequest;
import com.ixneren.video.rendering.RenderingManager;
import com.ixneren.video.rendering.VideoProfile;
import com.ixneren.video.rendering.VideoRenderingService;

import app.content.ContentRepository;
import app.imaging.TimelinePlayer;
import app.slideshow.effects.Effect;
import app.slideshow.effects.Transitions;
import geometry.Point2;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The slideshow editor, shown in MainActivity: a preview, the slideshow's length, the strip of
 * slides (open one in the slide editor, reorder, duplicate, remove, its title and its entry
 * transition through TransitionTitleEditor), and panels for adding photos, the theme, the
 * slideshow's transition, music and voice-over. Export renders the video through the rendering
 * service and then offers to share it. The edits are saved when the editor pauses.
 */
public class SlideshowEditorFragment extends Fragment implements SlideListView.Listener {
    static final String TAG = "SlideshowEditorFragment";
    static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Which layout the editor shows. The export menu item is visible only in SLIDESHOW, and
     * refreshPreview picks the movie to reload by this mode.
     */
    enum EditorMode {
        SLIDESHOW,
        ANIMATION_PREVIEW,
        VOICE_OVER
    }

    /**
     * Argument keys. startRender puts extras under the same "did" and "ssi" strings on the
     * notification's intent to MainActivity.
     */
    private static final String ARG_DOCUMENT_ID = "did";
    private static final String ARG_NEW_IMAGES = "images";
    private static final String ARG_SHARE_ON_START = "ssi";

    /**
     * Panel ids registered with MainActivity's panel switcher. PANEL_TOOLS is the home panel that
     * back, picks and most other actions return to.
     */
    static final int PANEL_TOOLS = 112;
    static final int PANEL_THEME = 113;
    static final int PANEL_TRANSITION = 114;
    static final int PANEL_MUSIC = 115;
    static final int PANEL_VOICE_OVER = 116;

    /**
     * Request codes that onActivityResult dispatches on; font, sound and share results are handled
     * whatever their result code.
     */
    private static final int REQUEST_ADD_SLIDES = 21;
    private static final int REQUEST_EDIT_SLIDE = 22;
    private static final int REQUEST_FONT = 23;
    private static final int REQUEST_SOUND = 24;
    private static final int REQUEST_EDIT_SOUND = 25;
    private static final int REQUEST_CUSTOM_BACKGROUND = 26;
    private static final int REQUEST_SHARE = 12;

    /**
     * Id of the slideshow, its directory and its render job. renderListener ignores events of
     * other job ids.
     */
    String documentId;
    SlideshowEditorState slideshowState;
    ContentRepository mediaLibrary;
    /**
     * Video share targets as a list of ResolveInfo, assigned by queryThread once its lookup
     * returns.
     */
    List shareTargets;
    Thread queryThread;
    SlidingPanel renderDialog;
    TextView statusText;
    SaveButton saveButton;

    private SlideListView slideList;
    private DurationSeekBar durationBar;
    private ImageView previewImage;
    private View previewArea;
    private View titleInputRow;
    private View bubbleTip;
    private GlMoviePlayerView moviePlayer;
    private MoviePlayerController playerController;
    private TransitionTitleEditor transitionTitleEditor;
    private VoiceOverRecorder voiceOverRecorder;
    private RecordButton recordButton;
    private SoundPickerWidget soundPicker;
    private SharedSlideshowExporter exporter;
    private final RenderingManager renderingManager = new RenderingManager();
    private EditorMode editorMode = EditorMode.SLIDESHOW;
    /**
     * Set when export is asked for before the rendering service is bound, or by the share-on-start
     * argument. The bind callback in onStart clears it and exports once.
     */
    private boolean exportPending;
    private ProgressBar renderProgress;

    private final VideoRenderingService.RenderListener renderListener = new VideoRenderingService.RenderListener() {
        @Override
        public void onFinished(String jobId) {
            // A finished job is ignored when the fragment is detached, since ShareIntentTask needs
            // the activity.
            if (!jobId.equals(documentId) || getActivity() == null) {
                return;
            }
            // The listener unregisters itself after its job ends, so a later job of the same
            // document is not reported twice.
            removeRenderListener();
            new ShareIntentTask(SlideshowEditorFragment.this, getActivity()).execute();
        }

        @Override
        public void onError(String jobId, Throwable err) {
            if (!jobId.equals(documentId)) {
                return;
            }
            removeRenderListener();
            // The dialog shows the failure only while it is still open; the progress bar is hidden
            // and the panel stays for the user to close.
            if (statusText != null && renderDialog != null && renderDialog.isShowing()) {
                statusText.setText(R.string.render_failed);
                renderProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgress(String jobId, int progress, long elapsedTime) {
            if (jobId.equals(documentId) && renderProgress != null) {
                renderProgress.setProgress(progress);
            }
        }

        @Override
        public void onCancelled(String jobId) {
            // A cancelled job closes the render dialog; dismissRenderDialog does nothing when it
            // is already closed.
            if (jobId.equals(documentId)) {
                removeRenderListener();
                dismissRenderDialog();
            }
        }
    };

    /**
     * @param documentId the slideshow to edit, or null for a new one made of newImages
     * @param shareOnStart renders and offers to share the slideshow as soon as it is shown
     */
    static SlideshowEditorFragment newInstance(String documentId, ArrayList<String> newImages, boolean shareOnStart) {
        SlideshowEditorFragment fragment = new SlideshowEditorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DOCUMENT_ID, documentId);
        args.putStringArrayList(ARG_NEW_IMAGES, newImages);
        args.putBoolean(ARG_SHARE_ON_START, shareOnStart);
        fragment.setArguments(args);
        return fragment;
    }

    MainActivity getMainActivity() {
        // The cast holds only while the fragment is hosted by MainActivity.
        return (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run and add the export item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_slideshow_editor, container, false);
        mediaLibrary = ContentRepository.getInstance(activity);

        Bundle args = getArguments();
        documentId = args.getString(ARG_DOCUMENT_ID);
        // A null id in the arguments means a new slideshow built from the picked images.
        boolean newSlideshow = documentId == null;
        Slideshow slideshow;
        if (newSlideshow) {
            // The id and its directory exist before the first save below writes into them.
            documentId = SlideshowFiles.generateSlideshowId(activity, SlideshowFiles.SlideshowType.USER_GENERATED);
            SlideshowFiles.ensureSlideshowDir(activity, documentId);
            // Kept, so that a recreated editor opens the same slideshow instead of making another.
            args.putString(ARG_DOCUMENT_ID, documentId);
            slideshow = createNewSlideshow();
        } else {
            // When loading gives no slideshow, an empty one is edited under the same id.
            slideshow = SlideshowFiles.loadSlideshow(activity, documentId);
            if (slideshow == null) {
                slideshow = Slideshow.createSlideshow();
            }
        }

        slideList = (SlideListView) view.findViewById(R.id.slide_list);
        slideList.setListener(this);
        slideshowState = new SlideshowEditorState(slideList, slideshow, documentId, newSlideshow);
        if (newSlideshow) {
            List<String> images = args.getStringArrayList(ARG_NEW_IMAGES);
            // A null image list becomes empty, so a new slideshow may start with no slides.
            slideshowState.appendSlides(createSlides(images == null ? new ArrayList<String>() : images));
            // Saved at once, so that the document list shows the new slideshow.
            saveSlideshow();
        }
        // The exporter shares the state and the rendering manager with this fragment; startRender
        // takes its render callback from it.
        exporter = new SharedSlideshowExporter(documentId, slideshowState, renderingManager);

        previewArea = view.findViewById(R.id.preview_area);
        previewImage = (ImageView) view.findViewById(R.id.preview_image);
        titleInputRow = view.findViewById(R.id.title_input_row);
        bubbleTip = view.findViewById(R.id.bubble_tip);

        moviePlayer = (GlMoviePlayerView) view.findViewById(R.id.movie_player);
        // Preview playback is driven by the editor's own play button, so the player's buttons are
        // hidden.
        moviePlayer.setShowPlayButton(false);
        moviePlayer.setShowShareButton(false);
        // The controller pairs the GL view with a timeline player. It is released in onDestroy.
        playerController = new MoviePlayerController(moviePlayer, new TimelinePlayer(activity));

        FontPickerPanel fontPicker = new FontPickerPanel(this, (ViewGroup) view.findViewById(R.id.pickerContainer), REQUEST_FONT);
        transitionTitleEditor = new TransitionTitleEditor(this, slideList, view, moviePlayer, fontPicker);

        ViewGroup voiceOverPanel = (ViewGroup) view.findViewById(R.id.voice_over_panel);
        voiceOverRecorder = new VoiceOverRecorder(this, voiceOverPanel, moviePlayer, playerController);
        // Recording needs the microphone: the button asks for it first, and records once granted.
        recordButton = (RecordButton) voiceOverPanel.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist from API 23. The request uses
                // MainActivity.REQUEST_RECORD_AUDIO, and onRecordAudioPermissionResult handles a
                // granted or denied answer.
                if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MainActivity.REQUEST_RECORD_AUDIO);
                } else {
                    // With the permission held, or below API 23, the click goes on to the button's
                    // own handler.
                    recordButton.onClick(v);
                }
            }
        });

        ViewGroup musicPanel = (ViewGroup) view.findViewById(R.id.music_panel);
        soundPicker = new SoundPickerWidget(this, musicPanel, REQUEST_SOUND, "slideshow",
                SoundPickerWidget.ImportPolicy.ALLOW_IMPORT_AND_MERGE);
        soundPicker.setListener(new SoundPickerWidget.SoundSelectedListener() {
            @Override
            public void onSoundSelected(Sound sound) {
                AnalyticsHolder.getInstance().logEvent("slideshowMusicSelected", sound.getId());
                // The music length goes to the duration bar as a mark beside the slideshow length,
                // and the editor returns to the tools panel.
                slideshowState.setSoundId(sound.getId(), false);
                durationBar.setMusicDurationMs(sound.getDurationMillis());
                showPanel(PANEL_TOOLS);
            }
        });

        setUpDurationBar(view);
        setUpThemePanel((ListView) view.findViewById(R.id.theme_panel));
        setUpTransitionPanel((ListView) view.findViewById(R.id.transition_panel));

        ImageTrack panels = getMainActivity().getPanelSwitcher();
        // Cleared first so panels of an earlier editor are not left in the switcher; all five are
        // then registered and tools shown.
        panels.clearPanels();
        panels.addPanel(PANEL_TOOLS, view.findViewById(R.id.tools_panel));
        panels.addPanel(PANEL_THEME, view.findViewById(R.id.theme_panel));
        panels.addPanel(PANEL_TRANSITION, view.findViewById(R.id.transition_panel));
        panels.addPanel(PANEL_MUSIC, musicPanel);
        panels.addPanel(PANEL_VOICE_OVER, voiceOverPanel);
        panels.switchTo(PANEL_TOOLS, null);

        view.findViewById(R.id.add_slides_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSlides();
            }
        });
        view.findViewById(R.id.theme_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(PANEL_THEME);
            }
        });
        view.findViewById(R.id.transition_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(PANEL_TRANSITION);
            }
        });
        view.findViewById(R.id.music_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMusicPanel();
            }
        });
        view.findViewById(R.id.voice_over_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceOver();
            }
        });
        view.findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPreview();
            }
        });

        activity.setTitle(R.string.editor_title);
        updatePreviewImage();

        if (args.getBoolean(ARG_SHARE_ON_START)) {
            // Cleared in the arguments so a recreated editor does not export again. The export
            // itself waits for the service bind in onStart.
            args.putBoolean(ARG_SHARE_ON_START, false);
            exportPending = true;
        }
        return view;
    }

    private void setUpDurationBar(View view) {
        durationBar = (DurationSeekBar) view.findViewById(R.id.slideshow_duration);
        // The bar marks where the free slideshow length ends; 0 (no mark) when it does not.
        int maxFreeDurationMs = PaywallLimits.getMaxFreeDurationMs(getActivity());
        durationBar.setPaywallDurationMs(maxFreeDurationMs == Integer.MAX_VALUE ? 0 : maxFreeDurationMs);
        updateDurationBar();
        String soundId = slideshowState.getSoundId();
        Sound sound = soundId == null ? null : mediaLibrary.getSound(soundId);
        if (sound != null) {
            durationBar.setMusicDurationMs(sound.getDurationMillis());
        }
        // Only the end of a drag changes the slides; the start and intermediate values are
        // ignored.
        durationBar.setOnSeekBarChangeListener(new DurationSeekBar.SeekListener() {
            @Override
            public void onSeekStart(DurationSeekBar durationSeekBar) {
            }

            @Override
            public void onDurationChanged(int ms, boolean userMovedIt) {
            }

            @Override
            public void onSeekEnd(DurationSeekBar durationSeekBar) {
                int durationMs = durationSeekBar.getDurationMs();
                // Past the free length, the restriction is shown and the chosen length is cut to
                // the free maximum before the slides are fitted to it.
                if (!PaywallLimits.isWithinFreeDuration(getActivity(), durationMs)) {
                    PurchaseManager.getInstance().showRestriction(getActivity(), RestrictionDialog.Restriction.UNLIMITED_LENGTH);
                    durationMs = PaywallLimits.getMaxFreeDurationMs(getActivity());
                }
                // The slides' durations are refit to the chosen total, and onSlidesChanged redraws
                // the strip and resets the bar to the new total.
                slideshowState.autoFitDurations(durationMs);
                onSlidesChanged();
            }
        });
    }

    private void updateDurationBar() {
        int count = slideshowState.getSlideCount();
        int total = SlideRenderer.getTotalDurationMs(slideshowState.getSlideshow());
        // The shortest length is the minimum photo duration times the slide count, at least one
        // slide. The longest is two minutes or the current total if longer: a total of 90000 ms
        // gives 120000, one of 150000 gives 150000.
        durationBar.setRange(Math.max(1, count) * Slideshow.MIN_PHOTO_SLIDE_DURATION_MS, Math.max(2 * 60 * 1000, total));
        durationBar.setDurationMs(total);
    }

    private void setUpThemePanel(ListView list) {
        // Labels are added in the order of the entries, so a list position is also the index of
        // the entry it shows.
        final List entries = ThemeBackgrounds.getBackgrounds();
        List<String> labels = new ArrayList<>();
        for (Object entry : entries) {
            labels.add(getString(((ThemeBackgrounds.BackgroundEntry) entry).getLabelResId()));
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                applyTheme(((ThemeBackgrounds.BackgroundEntry) entries.get(position)).getName());
            }
        });
    }

    private void setUpTransitionPanel(ListView list) {
        // Built the same way as the theme list, so a position picks the matching transition entry.
        final List entries = TransitionRegistry.getTransitions();
        List<String> labels = new ArrayList<>();
        for (Object entry : entries) {
            labels.add(getString(((TransitionRegistry.TransitionEntry) entry).getLabelResId()));
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = ((TransitionRegistry.TransitionEntry) entries.get(position)).getName();
                AnalyticsHolder.getInstance().logEvent("slideshowTransitionSelected", name);
                // Sets the transition of the whole slideshow, not of a single slide.
                slideshowState.setAnimationId(name);
                onSlidesChanged();
                showPanel(PANEL_TOOLS);
            }
        });
    }

    /**
     * A theme is the slideshow's decorator effect; the custom one takes a picked photo and the
     * solid one a picked colour as the background.
     */
    private void applyTheme(String name) {
        // The decorator is stored before any picker opens. The custom photo arrives later through
        // REQUEST_CUSTOM_BACKGROUND and the solid colour through the dialog callback, each
        // refreshing again, while onSlidesChanged below runs at once.
        AnalyticsHolder.getInstance().logEvent("slideshowThemeSelected", name);
        slideshowState.setDecoratorId(name);
        if (Effect.EffectType.CUSTOM.name().equals(name)) {
            PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(getActivity());
            builder.setSingleImage();
            startActivityForResult(builder.build(), REQUEST_CUSTOM_BACKGROUND);
        } else if (Effect.EffectType.SOLID_COLOR.name().equals(name)) {
            new ColorPickerDialog(getActivity(), slideshowState.getSlideshow().getCustomBackgroundColor(), new ColorPickerDialog.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int selectedColor) {
                    slideshowState.setCustomBackgroundColor(selectedColor);
                    onSlidesChanged();
                }
            }).show();
        }
        onSlidesChanged();
        showPanel(PANEL_TOOLS);
    }

    /**
     * A new slideshow: shuffled transitions and no theme. The photoshoot slideshows start the same.
     */
    static Slideshow createNewSlideshow() {
        Slideshow slideshow = Slideshow.createSlideshow();
        slideshow.setAnimationId(Transitions.TransitionType.SHUFFLE.name());
        slideshow.setDecoratorId(Effect.EffectType.NONE.name());
        return slideshow;
    }

    /**
     * A slide of a picked photo or video, with the slideshow's automatic duration.
     */
    static Slide createSlide(Slideshow slideshow, String path, AspectRatio aspectRatio) {
        Slide slide = new Slide();
        slide.setBackground(SlideRenderer.createImageFromFile(path, aspectRatio));
        // The duration depends on the slide's type, as given by its background, so a photo and a
        // video can start with different durations.
        slide.setDurationMs(slideshow.getAutoPhotoSlideDurationMs(slide.getType()), false);
        return slide;
    }

    private List<Slide> createSlides(List<String> paths) {
        Slideshow slideshow = slideshowState.getSlideshow();
        // Every new slide takes the slideshow's current aspect ratio.
        AspectRatio aspectRatio = AspectRatio.fromId(slideshowState.getAspectRatioId());
        List<Slide> slides = new ArrayList<>();
        for (String path : paths) {
            slides.add(createSlide(slideshow, path, aspectRatio));
        }
        return slides;
    }

    /**
     * A free user adds photos only up to the free slide count.
     */
    private void addSlides() {
        // At the free count limit, the restriction dialog is shown in place of the picker.
        Activity activity = getActivity();
        int count = slideshowState.getSlideCount();
        if (!PaywallLimits.isWithinFreeCount(activity, count)) {
            PurchaseManager.getInstance().showRestriction(activity, RestrictionDialog.Restriction.UNLIMITED_NUMBER_OF_SLIDES);
            return;
        }
        PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(activity);
        // Integer.MAX_VALUE means no limit, and the picker is not capped. Otherwise it allows the
        // remaining number: a limit of 10 with 7 slides allows 3.
        int maxCount = PaywallLimits.getMaxFreeCount(activity);
        if (maxCount != Integer.MAX_VALUE) {
            builder.setMaxImages(maxCount - count);
        }
        builder.enableVideo();
        startActivityForResult(builder.build(), REQUEST_ADD_SLIDES);
    }

    private void onSlidesAdded(List<String> paths) {
        Activity activity = getActivity();
        // The picked list is checked again against the count at return. With a limit of 10, 8
        // slides and 4 picked, the first 2 are kept and the restriction is shown; a negative
        // allowance keeps none.
        int allowed = PaywallLimits.getMaxFreeCount(activity) - slideshowState.getSlideCount();
        if (paths.size() > allowed) {
            paths = paths.subList(0, Math.max(0, allowed));
            PurchaseManager.getInstance().showRestriction(activity, RestrictionDialog.Restriction.UNLIMITED_NUMBER_OF_SLIDES);
        }
        slideshowState.appendSlides(createSlides(paths));
        onSlidesChanged();
    }

    /** After any change of the slides: the strip, the length and the preview follow. */
    private void onSlidesChanged() {
        // The strip's width depends on the slide count, so it needs a new layout as well as a
        // redraw.
        slideList.requestLayout();
        slideList.invalidate();
        updateDurationBar();
        updatePreviewImage();
    }

    private void updatePreviewImage() {
        // With no slides the preview is cleared, not rendered.
        if (slideshowState.getSlideCount() == 0) {
            previewImage.setImageDrawable(null);
            return;
        }
        previewImage.setImageBitmap(SlideRenderer.createPreviewBitmap(getActivity(), slideshowState.getSlideshow(), documentId));
    }

    /**
     * The sound picker opens on the slideshow's sound, or on silence.
     */
    private void showMusicPanel() {
        String soundId = slideshowState.getSoundId();
        if (soundId == null) {
            // With no sound set, the picker opens on the mute sound id.
            soundId = "sound_mute.m4a";
        }
        Sound sound = mediaLibrary.getSound(soundId);
        // Imported sounds open on the device tab, the others on the bundled tab.
        soundPicker.setSelection(soundId, sound != null && sound.isImported()
                ? SoundPickerWidget.SoundSource.DEVICE : SoundPickerWidget.SoundSource.IXNEREN);
        showPanel(PANEL_MUSIC);
    }

    private void showPanel(int panelId) {
        getMainActivity().getPanelSwitcher().switchTo(panelId, null);
    }

    /**
     * Saves the slideshow when it changed; SlideshowFiles tells the document list.
     */
    private void saveSlideshow() {
        slideshowState.save(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The callback runs once the service is bound, which lets an export asked for earlier
        // proceed.
        renderingManager.bind(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (exportPending) {
                    exportPending = false;
                    export();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        voiceOverRecorder.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause stops recording, stops the player and saves, so leaving the screen keeps the
        // edits.
        voiceOverRecorder.onPause();
        voiceOverRecorder.cancelRecordButton();
        stopMoviePlayer();
        saveSlideshow();
    }

    @Override
    public void onStop() {
        // Removed before unbinding, while removeRenderListener can still reach the service through
        // the manager.
        removeRenderListener();
        renderingManager.unbind(getActivity());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        voiceOverRecorder.onDestroy();
        playerController.release();
        // Removes the panels this editor registered in onCreateView.
        getMainActivity().getPanelSwitcher().clearPanels();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.slideshow_editor, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem export = menu.findItem(R.id.menu_export);
        if (export != null) {
            // Hidden in the preview and voice-over modes. setEditorMode and
            // openTransitionTitleEditor invalidate the menu so this runs again.
            export.setVisible(editorMode == EditorMode.SLIDESHOW);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_export) {
            export();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back inside the editor: closes the font picker, the title and transition editor, the sound
     * picker or a panel. Returns false when the editor itself should close.
     */
    boolean onBackPressed() {
        // Checked from the innermost layer outwards: the font picker, the open title or transition
        // editor, the sound picker's own navigation, the voice-over panel, then any other panel.
        if (transitionTitleEditor.dismissPicker()) {
            return true;
        }
        if (transitionTitleEditor.isInteractive()) {
            transitionTitleEditor.confirmSelection();
            return true;
        }
        ImageTrack panels = getMainActivity().getPanelSwitcher();
        if (panels.getActivePanelId() == PANEL_MUSIC && soundPicker.handleBack()) {
            return true;
        }
        if (panels.getActivePanelId() == PANEL_VOICE_OVER) {
            hideVoiceOverPanel();
            return true;
        }
        if (panels.getActivePanelId() != PANEL_TOOLS) {
            showPanel(PANEL_TOOLS);
            return true;
        }
        return false;
    }

    // Slide strip

    @Override
    public void onSlideClicked(int index) {
        // The slide and its index go to the slide editor; REQUEST_EDIT_SLIDE puts the returned
        // slide back at the returned index.
        Intent intent = new SlideEditActivity.IntentBuilder(getActivity())
                .setSlide(index, slideshowState.getSlide(index))
                .setAspectRatioId(slideshowState.getAspectRatioId())
                .setDraftId(documentId)
                .build();
        startActivityForResult(intent, REQUEST_EDIT_SLIDE);
    }

    @Override
    public void onSlideLongClicked(final int index) {
        // Labels and actions are built in step, so the dialog's item position picks the matching
        // action. Move left is left out for the first slide, move right for the last, duplicate
        // past the free count and remove for the only slide, so this menu never empties the
        // slideshow.
        final int count = slideshowState.getSlideCount();
        final List<Runnable> actions = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (index > 0) {
            labels.add(getString(R.string.slide_move_left));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    slideshowState.swapSlides(index, index - 1);
                }
            });
        }
        if (index < count - 1) {
            labels.add(getString(R.string.slide_move_right));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    slideshowState.swapSlides(index, index + 1);
                }
            });
        }
        if (PaywallLimits.isWithinFreeCount(getActivity(), count)) {
            labels.add(getString(R.string.slide_duplicate));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    slideshowState.duplicateSlide(index);
                }
            });
        }
        if (count > 1) {
            labels.add(getString(R.string.slide_remove));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    slideshowState.removeSlide(index);
                }
            });
        }
        new AlertDialog.Builder(getActivity())
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        actions.get(which).run();
                        // Whichever action ran, the strip, duration bar and preview follow.
                        onSlidesChanged();
                    }
                })
                .show();
    }

    @Override
    public void onTitleButtonClicked(int index) {
        openTransitionTitleEditor(TransitionTitleEditor.Mode.TITLE, index);
    }

    @Override
    public void onTransitionButtonClicked(int index) {
        openTransitionTitleEditor(TransitionTitleEditor.Mode.TRANSITION, index);
    }

    private void openTransitionTitleEditor(TransitionTitleEditor.Mode mode, int index) {
        boolean title = mode == TransitionTitleEditor.Mode.TITLE;
        // The text input row and the icon list are shown only for titles.
        titleInputRow.setVisibility(title ? View.VISIBLE : View.GONE);
        transitionTitleEditor.getIconList().setVisibility(title ? View.VISIBLE : View.GONE);
        // The editor opens from the touched button's circle, its centre given in container
        // coordinates and its radius taken from the strip.
        Point2 center = title ? slideList.getTitleButtonCenter(index) : slideList.getCustomAnimationButtonCenter(index);
        float radius = title ? slideList.getTitleButtonRadius() : slideList.getCustomAnimationButtonRadius();
        transitionTitleEditor.open(mode, index, slideshowState.getSlide(index),
                AspectRatio.fromId(slideshowState.getAspectRatioId()),
                new TransitionTitleEditor.CircleOrigin(center.x, center.y, radius));
        // Lets onPrepareOptionsMenu recompute the export item for the new mode.
        getActivity().invalidateOptionsMenu();
    }

    // Called by TransitionTitleEditor

    void setEntryTransition(int slideIndex, int wheelPosition) {
        // The wheel position is looked up in the video transition registry, and its name is stored
        // as the slide's own entry transition.
        String name = app.video.transition.TransitionRegistry.getInstance().getAt(wheelPosition).getName();
        slideshowState.getSlide(slideIndex).setEntryTransitionId(name);
        // Marked dirty so the next pause saves it; the redraw fills the slide's transition button.
        slideshowState.markDirty(false);
        slideList.invalidate();
    }

    void setSlideTitle(int slideIndex, SlideTitle title) {
        slideshowState.setSlideTitle(slideIndex, title);
        // The bar's range and length are recomputed from the slideshow total after the title
        // changes.
        updateDurationBar();
    }

    void pickOverlayColor() {
        new ColorPickerDialog(getActivity(), transitionTitleEditor.getTitleColor(), new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int selectedColor) {
                transitionTitleEditor.onColorChanged(selectedColor);
            }
        }).show();
    }

    void showBubbleTip() {
        bubbleTip.setVisibility(View.VISIBLE);
    }

    void hideBubbleTip() {
        bubbleTip.setVisibility(View.GONE);
    }

    /**
     * The colour that the title and transition previews take as the video does: the theme colour.
     */
    int getCustomBackgroundColor() {
        return slideshowState.getThemeColor();
    }

    void playRenderedVideo(VideoTimeline timeline) {
        // The new timeline replaces whatever the controller held before playback starts.
        playerController.setMovie(timeline);
        playerController.play();
    }

    void clearPreviewMovie() {
        playerController.reset();
    }

    void stopMoviePlayer() {
        playerController.stop();
    }

    void setEditorMode(EditorMode mode) {
        editorMode = mode;
        // Invalidating the menu shows or hides the export item for the new mode.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Back to the slideshow layout: the player hidden and stopped, the editor's title.
     */
    void restoreEditorLayout() {
        stopMoviePlayer();
        // INVISIBLE keeps the player's layout. Its click listener is removed so a tap on the
        // hidden player does nothing.
        moviePlayer.setVisibility(View.INVISIBLE);
        moviePlayer.setOnClickListener(null);
        getActivity().setTitle(R.string.editor_title);
        setEditorMode(EditorMode.SLIDESHOW);
    }

    /**
     * The answer to the record button's microphone request: granted, the recording starts.
     */
    void onRecordAudioPermissionResult(boolean granted) {
        if (granted) {
            // The button itself is passed as the clicked view, as a real click would pass it.
            recordButton.onClick(recordButton);
        } else {
            Toast.makeText(getActivity(), R.string.microphone_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    void hideVoiceOverPanel() {
        // The recorder is deactivated before the tools panel returns.
        voiceOverRecorder.deactivate();
        showPanel(PANEL_TOOLS);
    }

    // Preview, voice-over

    /**
     * The slideshow's video without its voice-over, which the voice-over panel plays while it
     * records.
     */
    private VideoTimeline createVoiceOverMovie() {
        Slideshow slideshow = slideshowState.getSlideshow();
        // Uses the slideshow's own transition and its single decorator. valueOf throws
        // IllegalArgumentException when the decorator id names no EffectType.
        return SlideRenderer.createSlideVideo(getActivity(), slideshow,
                AspectRatio.fromId(slideshowState.getAspectRatioId()).getRatio(),
                slideshow.getAnimationId(), documentId,
                EnumSet.of(Effect.EffectType.valueOf(slideshow.getDecoratorId())), false);
    }

    private void startVoiceOver() {
        // Voice-over needs a movie, so nothing starts without slides.
        if (slideshowState.getSlideCount() == 0) {
            return;
        }
        playerController.setMovie(createVoiceOverMovie());
        // Each saved recording or volume change is written to the slideshow and marked dirty, so
        // it is saved on pause.
        voiceOverRecorder.setProject(documentId, slideshowState.getSlideshow(), new VoiceOverRecorder.VoiceOverListener() {
            @Override
            public void onVoiceOverSaved(String filename) {
                slideshowState.getSlideshow().setVoiceOverFileName(filename);
                slideshowState.markDirty(false);
            }

            @Override
            public void onVolumeChanged(float volume) {
                slideshowState.getSlideshow().setVoiceOverVolume(volume);
                slideshowState.markDirty(false);
            }
        });
    }

    /**
     * Plays the whole slideshow over the preview area.
     */
    private void playPreview() {
        if (slideshowState.getSlideCount() == 0) {
            return;
        }
        // The player is laid over the preview area by copying its size and its position as
        // margins; this relies on the player being in a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moviePlayer.getLayoutParams();
        lp.width = previewArea.getWidth();
        lp.height = previewArea.getHeight();
        lp.leftMargin = previewArea.getLeft();
        lp.rightMargin = 0;
        lp.topMargin = previewArea.getTop();
        moviePlayer.setLayoutParams(lp);
        moviePlayer.setMovieAspectRatio(AspectRatio.fromId(slideshowState.getAspectRatioId()).getRatio());
        moviePlayer.setVisibility(View.VISIBLE);
        // A tap on the playing preview ends it and restores the layout.
        moviePlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreEditorLayout();
            }
        });
        AdHelper.InterstitialTracker.incrementPlayCount();
        playRenderedVideo(SlideRenderer.createSlideshowVideo(getActivity(), slideshowState.getSlideshow(), documentId));
    }

    /**
     * After the voice-over changed: the preview plays the new version.
     */
    void refreshPreview() {
        updatePreviewImage();
        // In voice-over mode the movie without the voice-over is reloaded. In slideshow mode the
        // full movie is reloaded only while the player is showing.
        if (editorMode == EditorMode.VOICE_OVER) {
            playerController.setMovie(createVoiceOverMovie());
        } else if (editorMode == EditorMode.SLIDESHOW && moviePlayer.getVisibility() == View.VISIBLE) {
            playerController.setMovie(SlideRenderer.createSlideshowVideo(getActivity(), slideshowState.getSlideshow(), documentId));
        }
    }

    // Export and share

    /**
     * Renders the slideshow's video and offers to share it. The paywall limits the slide count and
     * the length, and a free user's video is rendered below Full HD; the watermark and trailer
     * come from the slideshow's effects as long as the settings keep them on.
     */
    void export() {
        // Checks run in order: no slides, the free count, the free length, the bound service, a
        // render in progress. Only past all of them does it save, show the render dialog and look
        // up share targets.
        Activity activity = getActivity();
        int count = slideshowState.getSlideCount();
        if (count == 0) {
            return;
        }
        if (count > PaywallLimits.getMaxFreeCount(activity)) {
            PurchaseManager.getInstance().showRestriction(activity, RestrictionDialog.Restriction.UNLIMITED_NUMBER_OF_SLIDES);
            return;
        }
        if (!PaywallLimits.isWithinFreeDuration(activity, SlideRenderer.getTotalDurationMs(slideshowState.getSlideshow()))) {
            PurchaseManager.getInstance().showRestriction(activity, RestrictionDialog.Restriction.UNLIMITED_LENGTH);
            return;
        }
        VideoRenderingService service = renderingManager.getRenderer();
        if (service == null) {
            // Started once the rendering service is bound.
            exportPending = true;
            return;
        }
        if (service.isRendering()) {
            Toast.makeText(activity, R.string.rendering_in_progress_message, Toast.LENGTH_LONG).show();
            return;
        }
        AnalyticsHolder.getInstance().logEvent("slideshowExport");
        saveSlideshow();
        showRenderDialog();
        queryShareTargets();

        // A video that is up to date and still on disk is shared without rendering again.
        if (exporter.isRenderUpToDate(activity) && SlideshowFiles.videoExists(activity, documentId)) {
            new ShareIntentTask(this, activity).execute();
            return;
        }

        VideoQuality quality = AppPreferences.getInstance(activity).getVideoQuality();
        // Without the right to the chosen quality, the render falls back to standard quality.
        if (!PaywallLimits.allowsQuality(activity, quality)) {
            quality = VideoQuality.STANDARD_QUALITY;
        }
        // The video profile follows from the slideshow's aspect ratio and the quality.
        VideoProfile profile = AspectRatio.fromId(slideshowState.getAspectRatioId()).getProfile(quality);
        VideoTimeline timeline = SlideRenderer.createSlideshowVideo(activity, slideshowState.getSlideshow(), documentId);
        startRender(service, timeline, profile);
    }

    /**
     * The host boundary: the rendering service renders the timeline into the slideshow's rendered
     * video file, and SharedSlideshowExporter's callbacks copy it to the slideshow's video.
     */
    private void startRender(VideoRenderingService service, VideoTimeline timeline, VideoProfile profile) {
        Context appContext = getActivity().getApplicationContext();
        // The callbacks and listener are in place before the job is submitted, so no event of this
        // job is missed.
        service.setCallbacks(exporter.createRenderCallback(appContext));
        service.addListener(renderListener);
        // The job id is the document id, which renderListener compares against.
        service.submitJob(appContext, new MuxRequest(documentId, timeline, profile,
                AppStoragePaths.createTempPath(appContext), SlideshowFiles.getRenderedVideoPath(appContext, documentId)));

        // Tapping the notification opens MainActivity with the document id and the share flag
        // under the keys newInstance's arguments use.
        Intent open = new Intent(appContext, MainActivity.class);
        open.putExtra("did", documentId);
        open.putExtra("ssi", true);
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        service.showForegroundNotification(appContext, documentId, android.R.drawable.stat_sys_upload, null, null, contentIntent);
    }

    private void removeRenderListener() {
        // Does nothing while the service is not bound.
        VideoRenderingService service = renderingManager.getRenderer();
        if (service != null) {
            service.removeListener(renderListener);
        }
    }

    /**
     * The apps that take a video, looked up in the background; the share panel waits for them.
     */
    private void queryShareTargets() {
        final Context context = getActivity().getApplicationContext();
        // Each export starts a new lookup. shareTargets is assigned from this thread only when the
        // query returns, so it is complete once queryThread has ended.
        queryThread = new Thread("shareTargetQuery") {
            @Override
            public void run() {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/mp4");
                List<ResolveInfo> targets = context.getPackageManager().queryIntentActivities(share, 0);
                shareTargets = targets;
            }
        };
        queryThread.start();
    }

    private void showRenderDialog() {
        // Each dialog inflates its own panel, replacing renderProgress and statusText, which the
        // listener then updates.
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.render_panel, null);
        renderProgress = (ProgressBar) content.findViewById(R.id.render_progress);
        statusText = (TextView) content.findViewById(R.id.render_status_text);
        content.findViewById(R.id.render_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel asks the service to stop and closes the dialog at once; the onCancelled
                // callback then finds it already closed.
                VideoRenderingService service = renderingManager.getRenderer();
                if (service != null) {
                    service.requestCancel();
                }
                dismissRenderDialog();
            }
        });
        SlidingPanel.Builder builder = new SlidingPanel.Builder(getActivity());
        // Back does not close the panel. A background tap closes it without cancelling the render.
        builder.setCancelable(false);
        builder.setCustomView(content);
        builder.setListener(new SlidingPanel.OnBackgroundTapListener() {
            @Override
            public void onBackgroundTap(SlidingPanel dialog) {
                dismissRenderDialog();
            }
        });
        renderDialog = builder.show();
    }

    void dismissRenderDialog() {
        if (renderDialog != null) {
            renderDialog.dismiss();
            // Nulling the field makes repeated dismissals do nothing.
            renderDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These results go to their handlers whatever the result code; the share result needs no
        // handling.
        switch (requestCode) {
            case REQUEST_FONT:
                transitionTitleEditor.handleFontResult(resultCode, data);
                return;
            case REQUEST_SOUND:
                soundPicker.onPickFileResult(resultCode, data, REQUEST_EDIT_SOUND);
                return;
            case REQUEST_EDIT_SOUND:
                soundPicker.onEditSoundResult(resultCode, data);
                return;
            case REQUEST_SHARE:
                return;
        }
        // The remaining requests act only on RESULT_OK with data.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_ADD_SLIDES: {
                // The photo picker returns its paths in the "images" extra.
                ArrayList<String> images = data.getStringArrayListExtra("images");
                if (images != null) {
                    onSlidesAdded(images);
                }
                break;
            }
            case REQUEST_EDIT_SLIDE:
                // The slide editor returns the index together with the edited slide, so the right
                // slide is replaced.
                slideshowState.replaceSlide(getActivity(), SlideEditActivity.getSlideIndexFromResult(data),
                        SlideEditActivity.getSlideFromResult(data));
                onSlidesChanged();
                break;
            case REQUEST_CUSTOM_BACKGROUND: {
                ArrayList<String> images = data.getStringArrayListExtra("images");
                // Only the first picked image becomes the custom background.
                if (images != null && !images.isEmpty()) {
                    slideshowState.setCustomBackgroundImage(SlideRenderer.createImageFromFile(images.get(0),
                            AspectRatio.fromId(slideshowState.getAspectRatioId())));
                    onSlidesChanged();
                }
                break;
            }
        }
    }
}
