/*
 * Shows a grid of sounds where the user can pick one, import a file, delete an imported sound, or
 * join two sounds into one merged track. In the default mode the grid starts with three fixed
 * tiles (mute, import, join). These are followed by imported sounds from the content repository,
 * then by unlocked catalog sound items. The two join modes drop the tiles and list only sounds.
 * The host must call setListener and setSelection before the user can interact: setSelection does
 * the first list load, and the listener receives each choice made in the default mode. Results
 * from the file picker and the sound editor come back through onPickFileResult and
 * onEditSoundResult, which start background imports that end in selectSound. The mode,
 * firstSoundId and secondSoundId fields carry the join flow across clicks.
 */
package com.ixneren.common.android.soundpicker;

import app.util.FileUtils;
import app.util.TimeUtils;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.SoundMetadata;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;

import app.content.ContentPackInstaller;
import app.content.ContentPackRegistry;
import app.content.ContentPackUnlocker;
import app.content.ContentRepository;
import app.imaging.SoundFileInfo;
import image.loader.ImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import picker.Dimens;
import picker.Drawables;
import picker.Ids;
import picker.Layouts;
import picker.SoundPreviewDialog;
import picker.Strings;

/**
 * This is a UI widget for picking a sound.
 */
public class SoundPickerWidget {
    private static final String TAG = "a";
    private RecyclerView soundList;
    private View addButton;
    private Activity activity;
    private int requestCode;
    /**
     * Replaced by a new instance on every loadSounds call, and null until loadSounds first runs.
     */
    private SoundsAdapter adapter;
    /**
     * Snaps its target item to the top edge of the grid; updateUi uses it to bring the selected
     * sound into view.
     */
    private RecyclerView.SmoothScroller smoothScroller;
    /**
     * Either the freshly inflated layout or the view with the widget id inside the parent passed
     * to the constructor. isContainerVisible and updateUi read from it.
     */
    private View container;
    /**
     * Non-null only while a preview is open: the dismiss listener and dismissPreview clear it, and
     * the confirm callback checks it.
     */
    private SoundPreviewDialog previewDialog;
    private ProgressDialog progressDialog;
    /**
     * Sorted by loadSounds so the mute item comes first; the grid never shows index 0 as a regular
     * card, because the mute tile stands in for it.
     */
    private List<ContentItem> contentItems;
    /**
     * May contain merged sounds, which are the entries whose getExtraTracks is non-null.
     */
    private List<Sound> importedSounds;
    private SoundSelectedListener listener;
    private ImportPolicy importPolicy;
    /**
     * When set, activities are started through the fragment, so their results are delivered to the
     * fragment rather than to the activity.
     */
    private Fragment fragment = null;
    private final Typeface typeface;

    private ImageDownloader imageLoader;
    private ContentRepository soundStore;

    private ContentPackInstaller newPackTracker;
    private ContentPackUnlocker contentViewTracker;

    /**
     * Controls both the grid layout and what selectSound does with a picked sound.
     */
    private PickerMode mode = PickerMode.NONE;
    /**
     * Set by selectSound on the first join pick. startSelectFirst, resetMode and setSelection
     * clear it.
     */
    private String firstSoundId = null;
    private String secondSoundId = null;

    /**
     * Drives the highlighted card and cannot be deleted. findSelectedPosition and the long-press
     * handler call equals on it, so setSelection must supply it first.
     */
    private String selectedSoundId;
    private SoundSource soundSource;
    /**
     * Holders keyed by the value of position at the end of onBindViewHolder.
     */
    private SparseArray boundViews = new SparseArray();

    /**
     * Handed unchanged to each preview dialog.
     */
    private String pickerId;

    /**
     * NONE is ordinary picking. The other two are the two steps of joining sounds, entered in
     * declaration order.
     */
    private enum PickerMode {
        NONE,
        SELECT_FIRST_SOUND,
        SELECT_SECOND_SOUNND,
    }

    /**
     * Read only in updateUi, to decide whether the help view and the join-step title can appear.
     */
    public enum ImportPolicy {
        ALLOW_IMPORT_AND_MERGE,
        DONT_ALLOW_IMPORT
    }

    /**
     * Called from selectSound only when mode is NONE. This includes a freshly merged sound,
     * because the merge resets the mode before selecting it.
     */
    public interface SoundSelectedListener {
        void onSoundSelected(Sound sound);
    }

    public enum SoundSource {
        DEVICE, IXNEREN
    }

    /**
     * Delegates to the activity constructor, then keeps the fragment for openSoundPicker and
     * onPickFileResult. fragment.getActivity() must already be non-null here.
     */
    public SoundPickerWidget(Fragment fragment, ViewGroup container, final int requestCode, String pickerId, ImportPolicy importPolicy) {
        this(fragment.getActivity(), container, requestCode, pickerId, importPolicy);
        this.fragment = fragment;
    }

    public SoundPickerWidget(Activity activity, ViewGroup container, final int requestCode, String pickerId, ImportPolicy importPolicy) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.pickerId = pickerId;
        this.importPolicy = importPolicy;
        // SNAP_TO_START makes a smooth scroll stop with the target card aligned to the top of the
        // grid instead of just barely visible.
        this.smoothScroller = new LinearSmoothScroller(activity) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        this.soundStore = ContentRepository.getInstance(activity);

        newPackTracker = ContentPackRegistry.getInstance().getInstaller();
        contentViewTracker = ContentPackRegistry.getInstance().getUnlocker();

        imageLoader = new ImageDownloader(activity, "soundpicker_cards", 20);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null container the layout is attached to it and inflate returns the container
        // itself, so v is always a root from which child views can be found. With a null container
        // the new layout is returned and becomes this.container.
        View v = layoutInflater.inflate(Layouts.sound_picker_widget, container);

        if (container == null) {
            this.container = v;
        } else {
            this.container = container.findViewById(Ids.color_picker_widget);
        }

        soundList = (RecyclerView) v.findViewById(Ids.sound_list);
        soundList.setHasFixedSize(true);

        // The width comes from the activity content view. Before the first layout pass it is 0,
        // which getColumnCount turns into a single column.
        final int columnCount = getColumnCount();
        GridLayoutManager layoutManager = new GridLayoutManager(activity, columnCount);
        soundList.setLayoutManager(layoutManager);

        addButton = v.findViewById(Ids.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHolder.getInstance().logEvent("EditorSoundClick", "ADD");
                startSelectFirst();
            }
        });

        // Leaves any join in progress before opening the external picker.
        v.findViewById(Ids.plus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHolder.getInstance().logEvent("EditorSoundClick", "PLUS");
                resetMode();
                openSoundPicker();
            }
        });

        // Goes through selectSound, so during a join the mute id is stored as the first or second
        // pick, and mergeSelectedSounds then declines to merge.
        v.findViewById(Ids.mute_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHolder.getInstance().logEvent("EditorSoundClick", "MUTE");
                Sound sound = loadSound(activity, "sound_mute.m4a");
                selectSound(sound);
            }
        });


        typeface = Typeface.createFromAsset(activity.getAssets(),
                "montserrat-eb.ttf");
    }

    /**
     * Returns a list of sound files that together form the sound with the given id.
     * Most of the time there'll be just one returned sound file. If this sound is a concatenation
     * of several sound files, all are returned.
     *
     * @param soundId id of the sound
     * @return the files. The returned files will be local files, even if they're installed as application resources.
     */
    public static List getSoundFiles(Context context, String soundId) throws IOException {
        // For a merged sound the files come from its extra track ids, in order, and the merged
        // sound's own uri is not used. A plain sound maps to exactly one file. For example, a
        // merged sound with tracks [a, b] yields [file of a, file of b].
        Sound sound = loadSound(context, soundId);

        if (sound == null) {
            throw new IOException("Failed to load sound with id: " + soundId);
        }

        List<Sound> soundInfos;

        List<String> extraTracks = sound.getExtraTracks();
        if (extraTracks != null) {
            soundInfos = new ArrayList<>();
            for (String extraTrackSoundId : extraTracks) {
                soundInfos.add(loadSound(context, extraTrackSoundId));
            }
        } else {
            soundInfos = Collections.singletonList(sound);
        }

        List<File> files = new ArrayList<>(soundInfos.size());

        for (Sound soundInfo : soundInfos) {
            AssetUri assetUri = soundInfo.getUri();
            // Resource-backed sounds are copied out to a local .m4a file, so callers always
            // receive a filesystem path. Other sounds resolve to the file AppStoragePaths keeps
            // for them.
            if (assetUri.isFromResources()) {
                int resourceId = assetUri.getResourceId(context);
                String fileName = assetUri.getName();
                String file = AppStoragePaths.copySoundFromResources(context, resourceId, fileName, ".m4a", false);
                files.add(new File(file));
            } else {

                String soundDir = AppStoragePaths.getSoundFileForItem(context, soundInfo);
                files.add(new File(soundDir));
            }
        }

        return files;
    }

    /**
     * Runs after the second pick of a join. It builds or reuses a merged sound and passes it to
     * selectSound in NONE mode. Each guard below returns with mode and both ids unchanged, so
     * nothing is selected and the widget stays in the second step.
     */
    private void mergeSelectedSounds() {
        if (mode != PickerMode.SELECT_SECOND_SOUNND) {
            return;
        }
        if (firstSoundId == null || firstSoundId.equals("sound_mute.m4a")) {
            return;
        }
        if (secondSoundId == null || secondSoundId.equals("sound_mute.m4a")) {
            return;
        }

        StringBuilder builder = new StringBuilder();

        builder.append("Creating new track, from ").append(firstSoundId).append(" and ").append(secondSoundId);

        // The id depends on the ordered pair, so joining the same two ids in the same order again
        // finds the stored sound instead of creating another. Swapping the order gives a different
        // string to hash. hashCode can be negative, giving ids such as merged_-42.m4a.
        String newSoundId = "merged_" + (firstSoundId + secondSoundId).hashCode() + ".m4a";

        Sound sound = loadSound(activity, newSoundId);

        if (sound == null) {
            // A merged input contributes its own track ids rather than its id, so the new track
            // list stays flat. For example, merging a merged sound [a, b] with a plain sound c
            // gives [a, b, c].
            List trackIds = new ArrayList(10);
            Sound firstSound = loadSound(activity, firstSoundId);
            List firstExtraTracks = firstSound.getExtraTracks();
            if (firstExtraTracks != null) {
                trackIds.addAll(firstExtraTracks);
            } else {
                trackIds.add(firstSound.getId());
            }

            Sound secondSound = loadSound(activity, secondSoundId);
            List secondExtraTracks = secondSound.getExtraTracks();
            if (secondExtraTracks != null) {
                trackIds.addAll(secondExtraTracks);
            } else {
                trackIds.add(secondSound.getId());
            }

            // The merged duration is the plain sum, for example 3000 + 4500 = 7500 ms.
            int duration = firstSound.getDurationMillis() + secondSound.getDurationMillis();
            String title = buildMergedTitle(firstSound, secondSound);

            // Create a new sound as part of the ContentRepository.
            sound = soundStore.addImportedSound(activity, newSoundId, title, duration, null, true, (String[]) trackIds.toArray(new String[0]));
        }

        // The mode must be NONE before selectSound, or the merged sound would be treated as
        // another join pick instead of going to the listener.
        resetMode();
        selectSound(sound);
    }

    /**
     * Drops a leading "Sound-" from each title, so "Sound-Rain" and "Bell" become "Rain + Bell".
     * Both titles must be non-null.
     */
    private String buildMergedTitle(Sound sound1, Sound sound2) {
        String title1 = sound1.getTitle();
        String title2 = sound2.getTitle();

        final String soundPrefix = "Sound-";
        if (title1.startsWith(soundPrefix)) {
            title1 = title1.substring(soundPrefix.length());
        }

        if (title2.startsWith(soundPrefix)) {
            title2 = title2.substring(soundPrefix.length());
        }

        return title1 + " + " + title2;
    }

    /**
     * Maps selectedSoundId to an adapter position in the NONE layout. Tiles sit at 0 to 2,
     * importedSounds[i] at 3 + i, and contentItems[i] (i ≥ 1) at n + i + 2, where n is the
     * imported count. With n = 2, content index 1 is at position 5. In join modes the result is
     * always 0.
     */
    private int findSelectedPosition() {
        if (mode != PickerMode.NONE) {
            return 0;
        }

        int size = importedSounds.size();
        for (int i = 0; i < size; i++) {
            Sound s = importedSounds.get(i);
            if (selectedSoundId.equals(s.getId())) {
                return 3 + i;
            }
        }

        int sizeWithContent = contentItems.size();
        // Starts at 1 because index 0 is shown as the mute tile. A selected mute id therefore
        // falls through to the warning and returns 0, which is the mute tile's position.
        for (int i = 1; i < sizeWithContent; i++) {
            ContentItem item = contentItems.get(i);
            if (selectedSoundId.equals(item.getId())) {
                return size + i + 2;
            }
        }

        //if we get here, we couldn't find the selected id in the list

        String message = "can't find sound. Selected sound id:" + selectedSoundId;
        Logger2.warn(TAG, message);

        return 0;
    }

    /**
     * Looks the id up in the shared repository; the callers here treat a null result as an unknown
     * sound.
     */
    private static Sound loadSound(Context context, String id) {
        return ContentRepository.getInstance(context).getSound(id);
    }

    /**
     * Turns a missing sounds directory into an IOException, so import and delete fall into their
     * I/O error handling.
     */
    private static String getExternalDir(Context context) throws IOException {
        String currentDir = AppStoragePaths.getSoundsDir(context);
        if (currentDir == null) {
            throw new IOException("SD not mounted");
        }
        return currentDir;
    }

    /**
     * Copies the file into the sounds directory under its own file name and registers it with that
     * name as id. Only then does it delete the source path. importFromPath first points that path
     * at its own cache copy, so the file it was given stays in place. If the copy throws, nothing
     * is registered or deleted.
     */
    private Sound importSound(SoundFileInfo soundFileInfo) throws IOException {
        String filePath = soundFileInfo.getFullPath();
        String title = soundFileInfo.getTitle();

        String fileName = FileUtils.getFileName(filePath);

        int durationMillis = soundFileInfo.getDuration();

        String dirName = getExternalDir(activity);
        FileUtils.createDirectory(dirName, true);

        String fullTargetFileName = FileUtils.joinPaths(dirName, fileName);
        FileUtils.copyFileByPath(filePath, fullTargetFileName);
        Sound sound = soundStore.addImportedSound(activity, fileName, title, durationMillis, null, true, null);

        FileUtils.deleteFile(filePath);
        return sound;
    }

    /**
     * Runs with a single sound id. A null result means the deletion went ahead or the id was
     * unknown; a non-empty list names merged sounds that use the id and block deletion.
     */
    private class DeleteSoundTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected List<String> doInBackground(String... strings) {
            String playlistItemId = strings[0];

            Sound sound = loadSound(activity, playlistItemId);

            if (sound == null) {
                ReporterHolder.getReporter().logException(new IllegalArgumentException("Invalid sound to delete. Id: " + playlistItemId));
                return null;
            }

            // Only plain sounds are checked for use and have a file removed. Merged sounds skip
            // this block and lose only their repository entry, so their track files remain.
            if (sound.getExtraTracks() == null) {
                sound.isImported();
                //If the value in the extra tracks is not null then this is a merged sound.
                new StringBuilder().append("Attempting to delete non imported sound. Id: ").append(playlistItemId);

                // a sound that is part of a merged sound can't be deleted
                List<String> mergedTrackIds = new ArrayList<>();
                // Scans importedSounds as it was loaded at the last refresh.
                for (Sound trackToCheck : importedSounds) {
                    List extraTrackIds = trackToCheck.getExtraTracks();
                    if (extraTrackIds != null && extraTrackIds.contains(playlistItemId)) {
                        mergedTrackIds.add(trackToCheck.getId());
                    }
                }

                if (!mergedTrackIds.isEmpty()) {
                    return mergedTrackIds;
                }

                try {
                    // The file lives in the same directory importSound copied into, under the
                    // uri's name.
                    String filePath = FileUtils.joinPaths(getExternalDir(activity), sound.getUri().getName());
                    new StringBuilder().append("deleting imported sound: ").append(sound.getTitle()).append(" file: ").append(filePath);

                    File file = new File(filePath);
                    boolean b = file.delete();
                    if (!b) {
                        Logger2.warn(TAG, "Uninstalled imported sound but failed deleting file " + filePath);
                    }
                } catch (IOException e) {
                    Logger2.warn(TAG, "Uninstalled imported sound but failed deleting the file");
                    ReporterHolder.getReporter().logException(e);
                }
            }

            // Reached for every known sound that is not blocked, whether plain or merged.
            soundStore.removeGeneratedPack(activity, playlistItemId);
            return null;
        }

        @Override
        protected void onPostExecute(List<String> trackIds) {
            if (AppInfo.isActivityFinishing(activity)) return;

            // When blocked, the dialog lists the titles of the merged sounds using this one and
            // nothing changes. Otherwise the lists are reloaded, which also happens for an unknown
            // id.
            if (trackIds != null && !trackIds.isEmpty()) {
                Resources res = activity.getResources();
                String soundsMessage = res.getString(Strings.sound_used_in_merged);
                for (Object trackIdObject : trackIds) {
                    String trackId = (String) trackIdObject;
                    soundsMessage += "\n" + loadSound(activity, trackId).getTitle();
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(res.getString(Strings.cant_delete_sound_title));
                dialog.setPositiveButton(android.R.string.ok, null);
                dialog.setMessage(soundsMessage);
                dialog.show();

            } else {
                loadSounds();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps adapter positions onto the fixed tiles, importedSounds and contentItems according to
     * the current mode.
     */
    private class SoundsAdapter extends RecyclerView.Adapter<SoundViewHolder> {
        /**
         * Copied when the adapter is created in loadSounds, so it matches the contentItems list
         * that loadSounds just built.
         */
        List<ContentItem> sounds = new ArrayList<>(contentItems);

        @Override
        public SoundViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View v = activity.getLayoutInflater().inflate(Layouts.sound_picker_item, viewGroup, false);
            final SoundViewHolder holder = new SoundViewHolder(v);

            // Forwards the holder's current adapter position, not the one it was created for.
            holder.clickTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundPickerWidget.this.onItemClicked(holder.getAdapterPosition());
                }
            });

            holder.clickTarget.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = holder.getAdapterPosition();

                    // Acts only on imported cards in the NONE layout, positions 3 through n + 2.
                    // With n = 2, positions 3 and 4 map to importedSounds[0] and [1]. In join
                    // modes a long press does nothing.
                    if (position >= 3 && position - 2 <= importedSounds.size()) {
                        if (mode == PickerMode.NONE) {
                            final Sound sound = (Sound) importedSounds.get(holder.getAdapterPosition() - 3);

                            sound.isImported();
                            if (selectedSoundId.equals(sound.getId())) {
                                AppInfo.showToast(activity, Strings.cant_delete_selected_sound_alert);
                                return true;
                            }

                            AlertDialog.Builder deleteAlertBuilder = new AlertDialog.Builder(activity);
                            deleteAlertBuilder.setMessage(activity.getString(Strings.delete_sound_confirm, sound.getTitle()));
                            deleteAlertBuilder.setNegativeButton(activity.getString(android.R.string.no), null);
                            deleteAlertBuilder.setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion runs on the thread pool only after the user
                                    // confirms.
                                    new DeleteSoundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sound.getId());
                                }
                            });
                            deleteAlertBuilder.show();

                        }
                    }
                    // Returning true consumes the long press, so the same touch does not also
                    // count as a click.
                    return true;
                }
            });

            return holder;
        }

        private boolean isContentPosition(int position) {
            return !isImportedPosition(position);
        }

        /**
         * Expects the position as adjusted by onItemClicked, not the raw adapter position. In NONE
         * mode imported entries are 1 to n; in join modes they are 0 to n − 1.
         */
        private boolean isImportedPosition(int position) {
            if (mode != PickerMode.NONE) {
                return position < importedSounds.size();
            }

            return position > 0 && position <= importedSounds.size();
        }

        @Override
        public int getItemCount() {
            // In NONE mode the count is c + n + 2, because three tiles take the place of content
            // index 0. In join modes it is c + n − 1, because there are no tiles and index 0 stays
            // hidden. With c = 5 and n = 2 that is 9 or 6.
            int size = sounds.size();
            size += importedSounds.size();

            if (mode != PickerMode.NONE) {
                size--;
            } else {
                size = size + 2; // the import and join action buttons
            }

            return size;
        }

        @Override
        public void onBindViewHolder(SoundViewHolder holder, int position) {
            holder.titleText.setTypeface(typeface);

            String soundId;

            // The tile ids "import_sound" and "join_sounds" are not sounds; they only stop the
            // selection check below from matching.
            if (position == 0 && mode == PickerMode.NONE) {
                holder.durationText.setText("");

                holder.titleText.setText(activity.getResources().getString(Strings.mute));
                imageLoader.loadResource(Drawables.ic_sound_mute, holder.icon);
                holder.badge.setVisibility(View.GONE);

                soundId = "sound_mute.m4a";
            } else if (position == 1 && mode == PickerMode.NONE) {
                holder.durationText.setText("");
                holder.titleText.setText(activity.getResources().getString(Strings.import_sound));
                imageLoader.loadResource(Drawables.ic_sound_import, holder.icon);
                holder.badge.setVisibility(View.GONE);

                soundId = "import_sound";
            } else if (position == 2 && mode == PickerMode.NONE) {
                holder.durationText.setText("");
                holder.titleText.setText(activity.getResources().getString(Strings.join_sounds));
                imageLoader.loadResource(Drawables.ic_sound_join, holder.icon);
                holder.badge.setVisibility(View.GONE);

                soundId = "join_sounds";
            } else if ((mode == PickerMode.NONE && position - 3 < importedSounds.size())
                    || (mode != PickerMode.NONE && position < importedSounds.size())) {

                Sound sound = null;
                if (mode == PickerMode.NONE) {
                    sound = (Sound) importedSounds.get(position - 3);
                } else {
                    sound = (Sound) importedSounds.get(position);
                }
                holder.titleText.setText(sound.getTitle());

                int duration = sound.getDurationMillis();
                String durationText = "";
                // A zero or negative duration leaves the duration text empty.
                if (duration > 0) {
                    durationText = "  (" + TimeUtils.formatDuration(Locale.getDefault(), duration, TimeUtils.TimeFormat.MM_SS) + ")";
                }
                holder.durationText.setText(durationText);

                soundId = sound.getId();

                // Picks card art from the id hash. The remainder lies in −2 to 2, abs gives 0 to
                // 2, and adding 1 gives 1 to 3. For hash −7: −7 % 3 = −1, abs gives 1, plus 1
                // gives 2, so sound_card_2. The same id always gets the same art.
                int type = Math.abs(soundId.hashCode() % 3) + 1;
                int imageRes = 0;
                if (type == 1) {
                    imageRes = Drawables.sound_card_1;
                } else if (type == 2) {
                    imageRes = Drawables.sound_card_2;
                } else if (type == 3) {
                    imageRes = Drawables.sound_card_3;
                }

                imageLoader.loadResource(imageRes, holder.icon);

                holder.badge.setVisibility(View.GONE);
            } else {
                // The remaining positions are catalog items, shifted so the first content card
                // reads index 1. In NONE mode the index is p − 2 − n; in join modes it is p + 1 −
                // n. With n = 2 in NONE mode, position 5 becomes 3, then index 1.
                position = (mode == PickerMode.NONE ? position - 2 : position + 1);
                ContentItem item = (ContentItem) sounds.get(position - importedSounds.size());
                String packId = item.getContentPackId();
                ContentPack pack = CatalogProvider.getInstance(activity).getCatalog().getPackById(packId);

                // Shows the badge when the pack is unlocked within the last week but not
                // installed, or when the pack was added within 3888000000 ms before now.
                boolean showNewCard = !newPackTracker.isInstalled(packId) && contentViewTracker.isRecentlyUnlocked(packId, DateUtils.WEEK_IN_MILLIS);

                holder.badge.setVisibility(showNewCard || pack.addedAfter(System.currentTimeMillis() - 3888000000L) ? View.VISIBLE : View.GONE);

                holder.titleText.setText(item.getDescription());

                // A missing duration attribute reads as −1, which leaves the duration text empty.
                int duration = item.getAttributes().getInt("duration", -1);
                String durationText = "";
                if (duration != -1) {
                    durationText = "  (" + TimeUtils.formatDuration(Locale.getDefault(), duration, TimeUtils.TimeFormat.MM_SS) + ")";
                }
                holder.durationText.setText(durationText);

                // Resource icons load by id and other icons by name; items without an icon get the
                // default card art.
                if (item.getIconUri() != null) {
                    if (item.getIconUri().isFromResources()) {
                        imageLoader.loadResource(item.getIconUri().getResourceId(activity), holder.icon);
                    } else {
                        imageLoader.loadImage(item.getIconUri().getName(), holder.icon);
                    }
                } else {
                    imageLoader.loadResource(Drawables.sound_card_default, holder.icon);
                }

                soundId = item.getId();
            }

            // The highlight appears only in NONE mode, so no card looks selected during a join.
            if ((mode == PickerMode.NONE) && soundId.equals(selectedSoundId)) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }

            // In the catalog branch position was rewritten above, so the key there is the shifted
            // value rather than the adapter position.
            boundViews.put(position, holder);
        }
    }

    /**
     * Caches the child views of one card; onCreateViewHolder attaches the click listeners to
     * clickTarget.
     */
    private class SoundViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private ImageView badge;
        private View clickTarget;
        private TextView titleText;
        private TextView durationText;

        SoundViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(Ids.icon);
            badge = (ImageView) itemView.findViewById(Ids.badge);
            clickTarget = itemView.findViewById(Ids.click_target);
            titleText = (TextView) itemView.findViewById(Ids.title);
            durationText = (TextView) itemView.findViewById(Ids.duration);
        }
    }

    /**
     * In NONE mode tiles 1 and 2 act at once. Position 0 is kept as is, and every other position
     * loses 2, so imported i becomes i + 1 and content index k becomes n + k. With n = 2, adapter
     * 3 becomes 1, which is imported, and then importedSounds[0]. Adapter 5 becomes 3, which is
     * content, and then contentItems[1].
     */
    private void onItemClicked(int position) {
        if (mode == PickerMode.NONE) {
            if (position == 1) {
                //This is the add new button on top
                AnalyticsHolder.getInstance().logEvent("EditorSoundClick", "PLUS");
                resetMode();
                openSoundPicker();
                return;
            } else if (position == 2) {
                AnalyticsHolder.getInstance().logEvent("EditorSoundClick", "ADD");
                startSelectFirst();
                return;
            } else if (position != 0) {
                position = position - 2;
            }
        }

        List sounds = null;

        MessageLogger reporter = ReporterHolder.getReporter();
        SoundsAdapter soundsAdapter = adapter;
        // Position 0 here is only reachable through the mute tile in NONE mode and reads
        // contentItems[0] directly.
        if (soundsAdapter.isContentPosition(position)) {
            if (position == 0) {
                sounds = contentItems;
            } else {
                sounds = contentItems;
                position -= importedSounds.size();
            }

            // Join modes have no mute tile, so the +1 skips index 0: position n maps to
            // contentItems[1].
            if (mode != PickerMode.NONE) {
                position++;
            }

            // An index outside the list is reported with the mode and a list size attached, and
            // the user sees a load error instead of a crash.
            if (position >= sounds.size() || position < 0) {
                reporter.setValue("importedSounds size", String.valueOf(importedSounds.size()));
                reporter.setValue("merge mode", mode.name());
                reporter.logException(new ArrayIndexOutOfBoundsException("Position: " + position + " is outside array size of " + sounds.size()));
                AppInfo.showToast(activity, Strings.sound_load_error);
                return;
            }

            ContentItem previewObj = (ContentItem) sounds.get(position);

            // A sound already in the repository is previewed, except mute, which is chosen at
            // once. Otherwise only the catalog item is passed to the preview.
            Sound sound = loadSound(activity, previewObj.getId());

            if (sound != null) {
                if (sound.getId().equals("sound_mute.m4a")) {
                    selectSound(sound);
                } else {
                    showPreviewDialog(sound, null);
                }
            } else {
                showPreviewDialog(null, previewObj);
            }

        } else {
            soundsAdapter.isImportedPosition(position);

            sounds = importedSounds;

            // Undoes the +1 that the NONE adjustment left on imported entries.
            if (mode == PickerMode.NONE) {
                position--;
            }

            if (position >= sounds.size() || position < 0) {
                reporter.setValue("sounds size", String.valueOf(contentItems.size()));
                reporter.setValue("merge mode", mode.name());
                reporter.logException(new ArrayIndexOutOfBoundsException("Position: " + position + " is outside array size of " + sounds.size()));
                AppInfo.showToast(activity, Strings.sound_load_error);
                return;
            }

            Sound sound = (Sound) sounds.get(position);

            if (sound != null) {
                showPreviewDialog(sound, null);
            } else {
                AppInfo.showToast(activity, Strings.sound_load_error);
                reporter.logException(new IllegalStateException("Failed to get sound object for imported sound at position: " + position));
            }
        }
    }

    /**
     * Launches SoundPickerActivity with this widget's request code, through the fragment when one
     * is set.
     */
    private void openSoundPicker() {
        if (fragment != null) {
            SoundPickerActivity.startFromFragment(fragment, requestCode, true);
        } else {
            SoundPickerActivity.startFromActivity(activity, requestCode, true);
        }
    }

    /**
     * Rebuilds both lists and creates a fresh adapter. Anything that reads positions depends on
     * this having run first.
     */
    private void loadSounds() {
        ContentPackRegistry packUnlocker = ContentPackRegistry.getInstance();
        contentItems = packUnlocker.getUnlocker().getItemsOfType(ContentItem.ContentItemType.SOUND);

        // Mute sorts first and the rest sort case-insensitively by description, which keeps the
        // hidden index 0 on mute. For example, "rain", "Bell" and mute become mute, "Bell",
        // "rain".
        Collections.sort(contentItems, new Comparator<ContentItem>() {
            @Override
            public int compare(ContentItem sound1, ContentItem sound2) {
                if (sound1.getId().equals("sound_mute.m4a")) {
                    return -1;
                }
                if (sound2.getId().equals("sound_mute.m4a")) {
                    return 1;
                }

                return String.CASE_INSENSITIVE_ORDER.compare(sound1.getDescription(), sound2.getDescription());

            }
        });

        importedSounds = soundStore.getImportedSounds();

        adapter = new SoundsAdapter();
        soundList.setAdapter(adapter);
    }

    /**
     * Direct import used when the editor reports it could not read the file. The duration is read
     * on the calling thread, and a failure ends in an error dialog. The file is then copied off
     * the UI thread to a new cache path with the same extension, and that path replaces the
     * original in info before ImportSoundTask runs.
     */
    private void importFromPath(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }

        int duration = 0;
        try {
            duration = SoundMetadata.readDuration(activity, path);
        } catch (IOException e) {
            String errorMessage = "error reading meta data of file: " + path;
            ReporterHolder.getReporter().log(errorMessage);
            ReporterHolder.getReporter().logException(e);
            AppInfo.showErrorDialog(activity, Strings.import_error_title, Strings.import_error_title);
            return;
        }

        String title = EditSoundActivity.getTitleFromFileName(FileUtils.getFileName(path));

        final SoundFileInfo info = new SoundFileInfo(duration, path, title);
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                String editedFile = null;
                try {
                    editedFile = EditSoundActivity.generateFilePath(activity.getExternalCacheDir().getAbsolutePath(), "." + FileUtils.getExtension(path));
                    FileUtils.copyFileByPath(path, editedFile);
                    info.setFullPath(editedFile);
                    return null;
                } catch (Exception e) {
                    String errorMessage = "error copying file: " + path + " to: " + editedFile + " reason: " + e.getLocalizedMessage();
                    ReporterHolder.getReporter().log(errorMessage);
                    ReporterHolder.getReporter().logException(e);
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception exception) {
                if (AppInfo.isActivityFinishing(activity)) return;

                if (exception == null) {
                    new ImportSoundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
                } else {
                    AppInfo.showErrorDialog(activity, Strings.import_error_title, Strings.import_error_title);
                }
            }
        }.execute();
    }

    /**
     * errorMessageId is set in doInBackground and read in onPostExecute, only when the result is
     * null. UnsupportedEncodingException is a subclass of IOException, so it has to be caught
     * first to get its own message.
     */
    private class ImportSoundTask extends AsyncTask<SoundFileInfo, Void, Sound> {

        private int errorMessageId;

        @Override
        protected Sound doInBackground(SoundFileInfo... params) {
            SoundFileInfo soundFileInfo = params[0];
            try {
                Sound sound = importSound(soundFileInfo);
                AnalyticsHolder.getInstance().logEvent("importSoundResult", "OK");

                return sound;
            } catch (UnsupportedEncodingException e) {
                String filePath = soundFileInfo.getFullPath();
                errorMessageId = Strings.unsupported_file_type;
                ReporterHolder.getReporter().logException(e);
                Logger2.error(TAG, "Unsupported file type: " + filePath, e);
                AnalyticsHolder.getInstance().logEvent("importSoundResult", "ERROR_unsupported");
            } catch (IOException e) {
                errorMessageId = Strings.import_io_error;
                ReporterHolder.getReporter().logException(e);
                AnalyticsHolder.getInstance().logEvent("importSoundResult", "ERROR_IOException");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Sound sound) {
            if (AppInfo.isActivityFinishing(activity)) return;

            // Success goes through selectSound, so a sound imported during a join becomes that
            // step's pick.
            if (sound != null) {
                selectSound(sound);
            } else {
                AppInfo.showErrorDialog(activity, Strings.import_error_title, errorMessageId);
            }
        }
    }

    /**
     * Dispatches by mode. NONE goes to the listener, which must be set. The first step stores the
     * id and moves to the second step; the second step stores the id and tries the merge.
     */
    private void selectSound(Sound sound) {
        if (mode == PickerMode.NONE) {
            listener.onSoundSelected(sound);
        } else if (mode == PickerMode.SELECT_FIRST_SOUND) {
            firstSoundId = sound.getId();
            startSelectSecond();
        } else {
            secondSoundId = sound.getId();
            mergeSelectedSounds();
        }

    }

    /**
     * loadSounds must come before the notify and the scroll, so the target position is computed
     * against the new lists. In join modes the target is 0.
     */
    private void updateUi() {
        loadSounds();

        adapter.notifyDataSetChanged();

        smoothScroller.setTargetPosition(findSelectedPosition());
        soundList.getLayoutManager().startSmoothScroll(smoothScroller);

        View imagePickerHelp = container.findViewById(Ids.picker_help);
        TextView imagePickerTitle = (TextView) container.findViewById(Ids.picker_title);

        // The help view shows only in NONE mode; the title names the current join step.
        if (importPolicy == ImportPolicy.ALLOW_IMPORT_AND_MERGE) {
            imagePickerHelp.setVisibility(mode == PickerMode.NONE ? View.VISIBLE : View.GONE);

            if (mode == PickerMode.NONE) {
                imagePickerTitle.setVisibility(View.GONE);

            } else if (mode == PickerMode.SELECT_FIRST_SOUND) {
                imagePickerTitle.setVisibility(View.VISIBLE);
                imagePickerTitle.setText(Strings.select_first_sound);
            } else {
                imagePickerTitle.setVisibility(View.VISIBLE);
                imagePickerTitle.setText(Strings.select_second_sound);
            }

            if (mode == PickerMode.NONE) {
                container.findViewById(Ids.ok_button);
            }

        } else {
            imagePickerHelp.setVisibility(View.GONE);
            imagePickerTitle.setVisibility(View.GONE);
        }

    }

    /**
     * Callers pass exactly one of sound or item. On confirm, a missing sound is loaded by the item
     * id at that moment. Once previewDialog has been cleared by dismissal, the callback does
     * nothing.
     */
    private void showPreviewDialog(final Sound sound, final ContentItem item) {
        previewDialog = new SoundPreviewDialog(activity, sound, item, pickerId, new Runnable() {

            @Override
            public void run() {
                if (previewDialog != null) {
                    Sound finalSound = sound == null ? loadSound(activity, item.getId()) : sound;
                    selectSound(finalSound);
                }
            }
        });
        previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                previewDialog = null;
            }
        });
        previewDialog.show();
    }

    /**
     * Clears both ids so picks from an earlier join cannot carry over.
     */
    private void startSelectFirst() {
        mode = PickerMode.SELECT_FIRST_SOUND;
        firstSoundId = null;
        secondSoundId = null;
        updateUi();
    }

    /**
     * Keeps firstSoundId, rebuilds the list for the second step, then slides it in from the right
     * over 250 ms.
     */
    private void startSelectSecond() {
        mode = PickerMode.SELECT_SECOND_SOUNND;
        secondSoundId = null;
        updateUi();

        final TranslateAnimation in = new TranslateAnimation(Animation.ABSOLUTE, this.soundList.getWidth(), Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f);
        in.setDuration(250);
        this.soundList.startAnimation(in);
    }

    /**
     * Divides the content width by the minimum card width, so 1080 / 300 gives 3 columns and a
     * width of 0 gives 1. The dimension must be at least one pixel.
     */
    private int getColumnCount() {
        final int width = this.activity.findViewById(android.R.id.content).getWidth();
        final int minColumnWidth = (int) (this.activity.getResources().getDimension(Dimens.sound_card_min_width));
        return Math.max(width / minColumnWidth, 1);
    }

    /**
     * resetMode clears the first pick, then the mode is forced back to the first step. The list
     * slides out to the right over 250 ms and is rebuilt only when the animation ends.
     */
    private void animateBackToFirst() {
        resetMode();
        mode = PickerMode.SELECT_FIRST_SOUND;
        TranslateAnimation out = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, this.soundList.getWidth(), Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f);
        out.setDuration(250);
        out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                updateUi();
            }
        });
        this.soundList.startAnimation(out);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns true when it consumed the back press. From the first step it returns to normal
     * picking, and from the second it goes back to the first. In NONE mode, or when hidden, it
     * returns false so the host handles the press.
     */
    public boolean handleBack() {
        if (!isContainerVisible()) {
            return false;
        }

        if (mode == PickerMode.SELECT_FIRST_SOUND) {
            resetMode();
            updateUi();
            return true;

        } else if (mode == PickerMode.SELECT_SECOND_SOUNND) {
            animateBackToFirst();
            return true;

        }

        return false;
    }

    public boolean isContainerVisible() {
        return container.getVisibility() == View.VISIBLE;
    }

    /**
     * Clearing the field also disables the pending confirm callback of that dialog.
     */
    public void dismissPreview() {
        if (previewDialog != null) {
            previewDialog.dismiss();
            previewDialog = null;
        }
    }

    /**
     * RESULT_OK imports the editor's output. A cancel with the flag extra set is reported and
     * falls back to importing the path from the extra directly.
     */
    public void onEditSoundResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            SoundFileInfo soundFileInfo = SoundFileInfo.fromIntent(data);
            SoundFileInfo[] soundInfos = {soundFileInfo};
            new ImportSoundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, soundInfos);
        } else if (resultCode == Activity.RESULT_CANCELED && data != null && data.getBooleanExtra("eoeo", false)) {
            String soundPath = data.getStringExtra("a");
            ReporterHolder.getReporter().logException(new IllegalStateException("EditSound could not read [" + soundPath + "], directly importing."));
            importFromPath(soundPath);
        }
    }

    /**
     * Accepts mp3 or m4a, or any MIME type that is known but has no mapped extension; that last
     * case is reported and still continues. For example "audio/mpeg" maps to "mp3" and proceeds,
     * while a null MIME type leaves type null and shows the unsupported-type dialog. Accepted
     * files go to the editor with REQUEST_EDIT_SOUND, started through the fragment when one is
     * set.
     */
    public void onPickFileResult(int resultCode, Intent data, int REQUEST_EDIT_SOUND) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();

            if (uri != null) {
                ContentResolver cr = activity.getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String uriType = cr.getType(uri);
                String type = mime.getExtensionFromMimeType(uriType);

                if ((uriType != null && type == null) || "mp3".equals(type) || "m4a".equals(type)) {
                    if (type == null) {
                        ReporterHolder.getReporter().logException(new IllegalStateException("Proceeding with import although couldn't get extension from sound uri [" + uri + "]. Mime type [" + uriType + "]"));
                    }

                    EditSoundActivity.IntentBuilder builder = new EditSoundActivity.IntentBuilder(activity);
                    builder.setSourceUri(uri).setOutputDir(activity.getExternalCacheDir().getAbsolutePath()).setMaxDuration(1200).setDefaultDuration(600).setReturnErrors(true);
                    Intent intent = builder.build();
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, REQUEST_EDIT_SOUND);
                    } else {
                        activity.startActivityForResult(intent, REQUEST_EDIT_SOUND);
                    }
                } else {
                    AppInfo.showErrorDialog(activity, Strings.import_error_title, Strings.unsupported_file_type);
                }
            }
        }
    }

    /**
     * Does not refresh the grid; callers follow with updateUi or selectSound.
     */
    public void resetMode() {
        mode = PickerMode.NONE;
        firstSoundId = null;
        secondSoundId = null;
    }

    public void setListener(SoundSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Main entry point for the host. It returns to normal picking, reloads the lists and scrolls
     * the selected sound into view.
     */
    public void setSelection(String selectedId, SoundSource selectedSoundSource) {
        this.selectedSoundId = selectedId;
        soundSource = selectedSoundSource;
        mode = PickerMode.NONE;
        firstSoundId = null;
        secondSoundId = null;

        updateUi();
    }

}
