/*
 * An activity that lets the user pick images, and optionally videos, from a row of tabs (gallery,
 * faces, videos, custom, search, Facebook, Instagram) or from an external gallery, Google Photos
 * or the camera, and returns local file paths under the "images" extra. Callers fill an Intent
 * through IntentBuilder, and PickerOptions reads the same extra keys back in onCreate. Tab
 * fragments call onImageSelected, and external results go through onActivityResult and
 * addExternalUris; both routes add PickerItems to the shared selectedImages list and to
 * SelectedImagesView in the same order. finishWithResults then copies or downloads every item with
 * UrlCache, drops files that do not decode, and finishes. When face detection is requested, faces
 * are found on a one-thread executor guarded by faceDetectorLock and saved into FaceRectCache.
 */
package com.ixneren.photopicker;

import app.util.FileUtils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.BackgroundQueue;
import com.ixneren.common.android.BitmapSource;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.FaceRectCache;
import com.ixneren.common.android.ImageSizes;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MediaFiles;
import com.ixneren.common.android.MediaTypes;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.UrlCache;
import com.ixneren.common.android.WindowHelper;
import com.ixneren.common.android.ShrinkingHeaderLayout;
import com.ixneren.common.android.SlidingTabBar;
import com.ixneren.common.android.instagram.InstagramCredentials;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.facedetection.CreateFaceDbService;
import com.ixneren.facedetection.FaceDetector2;
import com.ixneren.facedetection.FaceDetectorFactory;
import facedetector.FaceDetectorSupport;
import image.loader.ImageDownloader;
import image.loader.MediaInfo;
import permissions.FacebookPermissions;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as the remove listener of the selected strip, the toolbar menu listener, the
 * tab bar listener and the pager listener, so tab bar and pager stay in step through onTabSelected
 * and onPageSelected.
 */
public class PhotoPickerActivity extends FragmentActivity implements SelectedImagesView.OnRemoveListener, Toolbar.OnMenuItemClickListener, SlidingTabBar.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    /**
     * Snapshot of the launch extras, built once in onCreate. With a null intent every field keeps
     * its Java default, so maxImages is 0 and initialSource is null rather than the defaults used
     * below.
     */
    static class PickerOptions {
        String faceFolder;
        boolean customEnabled = false;
        String title;
        int minImages;
        int maxImages;
        /**
         * Bundle whose "intent" parcelable is started with request code 13 by
         * showMaxImagesReached; null means a plain dialog is shown instead.
         */
        private Bundle maxImagesReachedBundle;
        boolean showFacebookWithoutApp;
        boolean searchEnabled;
        boolean instagramEnabled;
        boolean showInstagramWithoutApp;
        String instagramClientId;
        String instagramSecret;
        String instagramCallbackUrl;
        IntentBuilder.Source initialSource;
        /**
         * Raw list of file paths; addCachedImages casts it to strings and decodes each one before
         * the tabs are built.
         */
        ArrayList preselectedImages;
        String localBasePath;
        String[] facebookPermissions;
        boolean facesTabEnabled;
        boolean detectFaces;
        boolean videosTabEnabled;
        boolean videoEnabled;
        String customId;
        String customUrl;
        String customTabName;
        String[] mediaFilter;
        boolean addNavigationBarSpace;

        public PickerOptions(Intent intent) {
            if (intent == null) {
                return;
            }

            title = intent.getStringExtra("com.ixneren.photopicker.et");
            minImages = intent.getIntExtra("com.ixneren.photopicker.emni", 0);
            // Integer.MAX_VALUE is the default, so no upper limit applies unless setMaxImages or
            // setSingleImage wrote one.
            maxImages = intent.getIntExtra("com.ixneren.photopicker.exni", Integer.MAX_VALUE);
            maxImagesReachedBundle = intent.getBundleExtra("com.ixneren.photopicker.exnidd");
            // The Facebook tab is shown by default even when its app is missing, while the
            // Instagram equivalent below defaults to false.
            showFacebookWithoutApp = intent.getBooleanExtra("com.ixneren.photopicker.esfiianifb", true);
            searchEnabled = intent.getBooleanExtra("com.ixneren.photopicker.isa", false);
            instagramEnabled = intent.getBooleanExtra("com.ixneren.photopicker.eie0", false);
            showInstagramWithoutApp = intent.getBooleanExtra("com.ixneren.photopicker.esfiianins", false);

            instagramClientId = intent.getStringExtra("com.ixneren.photopicker.eicid1");
            instagramSecret = intent.getStringExtra("com.ixneren.photopicker.eisi2");
            instagramCallbackUrl = intent.getStringExtra("com.ixneren.photopicker.eicu3");
            // The stored value is an enum ordinal written by setInitialSource; a missing extra
            // gives 0 (NOT_SET), which selectInitialTab turns into the first tab, and a value
            // outside the enum range throws ArrayIndexOutOfBoundsException here.
            initialSource = IntentBuilder.Source.values()[intent.getIntExtra("com.ixneren.photopicker.eist", 0)];
            preselectedImages = intent.getStringArrayListExtra("com.ixneren.photopicker.epsi");
            localBasePath = intent.getStringExtra("com.ixneren.photopicker.elbpfsi");
            facebookPermissions = intent.getStringArrayExtra("com.ixneren.photopicker.efbp");
            // Defaults to true when the extra is absent; only IntentBuilder.setFacesTabEnabled
            // consults FaceDetectorSupport, so a caller that never calls it gets the faces tab
            // regardless of detector support.
            facesTabEnabled = intent.getBooleanExtra("com.ixneren.photopicker.fdbp", true);
            detectFaces = intent.getBooleanExtra("com.ixneren.photopicker.dfa", false);
            videosTabEnabled = intent.getBooleanExtra("com.ixneren.photopicker.svt", false);
            videoEnabled = intent.getBooleanExtra("com.ixneren.photopicker.ve", false);

            customId = intent.getStringExtra("com.ixneren.photopicker.eciid");
            // The custom id alone turns the custom tab on; url and tab name are read only in that
            // case and stay null otherwise.
            if (customId != null) {
                customEnabled = true;
                customUrl = intent.getStringExtra("com.ixneren.photopicker.ecibu");
                customTabName = intent.getStringExtra("com.ixneren.photopicker.ecitn");
            }

            // Optional filter handed unchanged to every GalleryFragment factory in
            // TabPagerAdapter.getItem.
            mediaFilter = intent.getStringArrayExtra("com.ixneren.photopicker.aif");
            addNavigationBarSpace = intent.getBooleanExtra("com.ixneren.photopicker.emrfnab", false);
        }
    }

    /**
     * Each setter writes one extra into a single Intent that targets this activity; the key
     * strings must match the ones PickerOptions reads, or the setting is silently lost.
     */
    public static class IntentBuilder {

        /**
         * Only the ordinal travels in the Intent, so reordering or inserting constants changes
         * what an existing stored value selects; NOT_SET must stay at ordinal 0 because that is
         * PickerOptions' default.
         */
        public enum Source {NOT_SET, GALLERY, FACEBOOK, SEARCH, INSTAGRAM, FACES, VIDEOS, CUSTOM};
        private Intent builtIntent;

        public IntentBuilder(Context context) {
            builtIntent = new Intent(context, PhotoPickerActivity.class);
        }

        /**
         * Returns the builder's own Intent instance, so setters called after build still change
         * the Intent already handed out.
         */
        public Intent build() {
            return builtIntent;
        }

        /**
         * Indicates minimal number of images the user must select
         * @param minNumImages
         */
        public void setMinImages(int minNumImages) {
            // Together with setMaxImages, this feeds the checks in finishWithResults; a value of 1
            // combined with a maximum of 1 switches onCreate into single image mode.
            builtIntent.putExtra("com.ixneren.photopicker.emni", minNumImages);
        }

        /**
         * Indicates max number of images the user can select
         * @param maxNumImages
         */
        public void setMaxImages(int maxNumImages) {
            builtIntent.putExtra("com.ixneren.photopicker.exni", maxNumImages);
        }

        /**
         * By default, when the user reaches the max allowed number of images, the picker
         * shows a message. If a bundle is set, the intent stored in it under "intent" is
         * started instead.
         * @param intentForStart bundle holding the intent to start
         */
        public void setMaxImagesReachedBundle(Bundle intentForStart) {
            builtIntent.putExtra("com.ixneren.photopicker.exnidd", intentForStart);
        }

        /**
         * Sets a title to the app bar.
         * @param title
         */
        public void setTitle(String title) {
            builtIntent.putExtra("com.ixneren.photopicker.et", title);
        }

        /**
         * Shows the Instagram tab only when the Instagram app is installed.
         */
        public void hideInstagramIfNotInstalled() {
            builtIntent.putExtra("com.ixneren.photopicker.esfiianins", false);
        }

        /**
         * Limits the selection to exactly one image.
         */
        public void setSingleImage() {
            // Writing 1 for both bounds is exactly what onCreate tests to enable single image
            // mode, which hides the selected strip and finishes on the first pick.
            builtIntent.putExtra("com.ixneren.photopicker.emni", 1);
            builtIntent.putExtra("com.ixneren.photopicker.exni", 1);
        }

        /**
         * Adds the image search tab.
         */
        public void enableSearch() {
            builtIntent.putExtra("com.ixneren.photopicker.isa", true);
        }

        /**
         * Images that are already selected when the picker opens.
         */
        public void setPreselectedImages(ArrayList ids) {
            builtIntent.putStringArrayListExtra("com.ixneren.photopicker.epsi", ids);
        }

        /**
         * Sets the tab that is selected when the picker opens.
         * @param source
         */
        public void setInitialSource(Source source) {
            // Stored as the ordinal so PickerOptions can map it back through Source.values().
            builtIntent.putExtra("com.ixneren.photopicker.eist", source.ordinal());
        }

        /**
         * Enables the Instagram tab with the given credentials.
         * @param instagramCredentials the credentials
         */
        public void setInstagramCredentials(InstagramCredentials instagramCredentials) {
            // Also writes the enable flag, so supplying credentials is the only builder route that
            // shows the Instagram tab.
            builtIntent.putExtra("com.ixneren.photopicker.eie0", true);
            builtIntent.putExtra("com.ixneren.photopicker.eicid1", instagramCredentials.getClientId());
            builtIntent.putExtra("com.ixneren.photopicker.eisi2", instagramCredentials.getClientSecret());
            builtIntent.putExtra("com.ixneren.photopicker.eicu3", instagramCredentials.getCallbackUrl());
        }

        /**
         * Sets the base path for downloaded external images.
         * @param basePath
         */
        public void setLocalBasePath(String basePath) {
            builtIntent.putExtra("com.ixneren.photopicker.elbpfsi", basePath);
        }

        /**
         * Sets the permissions requested by the Facebook tab.
         * @param permissions
         */
        public void setFacebookPermissions(FacebookPermissions permissions) {
            builtIntent.putExtra("com.ixneren.photopicker.efbp", permissions.getPermissions());
        }

        /**
         * Shows the faces tab. It stays hidden when face detection is not available.
         * @param enable
         */
        public void setFacesTabEnabled(boolean enable) {
            if (enable) {
                // Availability is checked in the calling process at build time; a requested tab is
                // written as false when the detector support reports it unavailable.
                enable = FaceDetectorSupport.getInstance().isAvailable();
            }

            builtIntent.putExtra("com.ixneren.photopicker.fdbp", enable);
        }

        /**
         * Detects faces in the selected images.
         * @param detectFaces
         */
        public void setDetectFaces(boolean detectFaces) {
            builtIntent.putExtra("com.ixneren.photopicker.dfa", detectFaces);
        }

        /**
         * Adds the videos tab.
         */
        public void showVideosTab() {
            builtIntent.putExtra("com.ixneren.photopicker.svt", true);
        }

        /**
         * Adds a custom tab with the given id.
         */
        public void setCustomId(String id) {
            // Any non-null id makes PickerOptions set customEnabled and read the url and tab name.
            builtIntent.putExtra("com.ixneren.photopicker.eciid", id);
        }

        /**
         * Sets the url passed to the custom tab.
         * @param url
         */
        public void setCustomUrl(String url) {
            builtIntent.putExtra("com.ixneren.photopicker.ecibu", url);
        }

        /**
         * Sets the name of the custom tab.
         * @param name
         */
        public void setCustomTabName(String name) {
            builtIntent.putExtra("com.ixneren.photopicker.ecitn", name);
        }

        /**
         * Allows videos to be selected as well as images.
         */
        public void enableVideo() {
            builtIntent.putExtra("com.ixneren.photopicker.ve", true);
        }
    }

    private static final String TAG = "PhotoPickerActivity";
    private PickerOptions options;
    /**
     * Preview helper; onBackPressed and the delayed hint in configureLayout consult its
     * isPreviewVisible state, and fragments reach it through getIntentBuilder.
     */
    private PhotoPreview intentBuilder;
    private ImageDownloader bitmapCache;
    private SelectedImagesView selectedImagesView;
    private ShrinkingHeaderLayout headerLayout;
    private ImageView flyingImageView;
    private BannerManager adManager;
    private View progressView;
    private ViewPager viewPager;
    private CallbackManager callbackManager;
    private SlidingTabBar tabBar;
    private TabPagerAdapter pagerAdapter;
    private Toolbar toolbar;

    /**
     * One interpolator instance shared by every fly-to-strip animation.
     */
    private static Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * Scratch buffer reused by animateToSelected for two successive getLocationInWindow calls.
     */
    private int location[] = new int[2];

    /**
     * Ordered PickerItems chosen so far; its indexes must line up with SelectedImagesView because
     * onRemove deletes by the view's position. It is changed only on the UI thread, including the
     * background loader's onPostExecute.
     */
    private List selectedImages = new ArrayList();

    /**
     * Tab entries in display order; an index here is the same index used by the tab bar and the
     * view pager.
     */
    private List tabs = new ArrayList();

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();

    private BitmapSource hintHelper;

    private boolean isSingleImageMode = false;
    private FaceDetector2 faceDetector = null;
    /**
     * A single worker serializes face detection so only one decode and detect runs at a time;
     * onDestroy shuts it down.
     */
    private Executor executor = Executors.newFixedThreadPool(1);
    /**
     * Guards faceDetector between detection on the executor and release in onDestroy.
     */
    private final Object faceDetectorLock = new Object();
    /**
     * Set just before a camera or video capture starts and consumed, then cleared, by
     * onCameraResult.
     */
    private File pendingCameraFile;

    /**
     * Builds the tab list in a fixed order (gallery first, then each optional source) and hands
     * the labels to the tab bar; the pager adapter later creates fragments by the same indexes.
     */
    private void setupTabs() {
        tabs.clear();

        // Add pictures from library tab
        Tab gallery = new Tab(IntentBuilder.Source.GALLERY, getString(R.string.gallery));
        tabs.add(gallery);

        // Add faces from library
        if (options.facesTabEnabled) {
            Tab faces = new Tab(IntentBuilder.Source.FACES, getString(R.string.faces));
            tabs.add(faces);
        }

        // Add videos tab
        if (options.videosTabEnabled) {
            Tab videos = new Tab(IntentBuilder.Source.VIDEOS, getString(R.string.videos));
            tabs.add(videos);
        }

        // Add custom
        if(options.customEnabled) {
            Tab custom = new Tab(IntentBuilder.Source.CUSTOM, options.customTabName);
            tabs.add(custom);
        }

        // search tab
        if (options.searchEnabled) {
            Tab search = new Tab(IntentBuilder.Source.SEARCH, getString(R.string.search));
            tabs.add(search);
        }

        // Facebook tab
        if ((options.showFacebookWithoutApp || AppInfo.isAppInstalled(this, "com.facebook.katana")) && FacebookSdk.isInitialized()) {
            Tab facebook = new Tab(IntentBuilder.Source.FACEBOOK, getString(R.string.facebook));
            tabs.add(facebook);
        }

        // Instagram
        if (options.instagramEnabled && isInstagramAvailable()) {
            Tab inst = new Tab(IntentBuilder.Source.INSTAGRAM, getString(R.string.instagram));
            tabs.add(inst);
        }

        // Labels are passed in list order so tab bar position i names tabs.get(i).
        List<String> tabNames = new ArrayList<String>();
        for (Tab t : (List<Tab>) tabs) {tabNames.add(t.label);}
        tabBar.setOptions(tabNames);

        // With a single tab the bar is hidden and the header stops shrinking, since there is
        // nothing to switch to.
        if (tabs.size() <= 1) {
            tabBar.setVisibility(View.GONE);
            headerLayout.setEnabled(false);
        }
    }

    /**
     * True only when the option is on and either the tab may show without the app or the Instagram
     * package is installed.
     */
    private boolean isInstagramAvailable() {
        return options.instagramEnabled && (options.showInstagramWithoutApp || AppInfo.isAppInstalled(this, "com.instagram.android"));
    }

    /**
     * Tells the fragment at the pager's current item that it is leaving view; fragments not yet
     * created by the adapter are skipped.
     */
    private void pauseCurrentTab() {
        PhotoGridFragment fragment = ((Tab) tabs.get(viewPager.getCurrentItem())).fragment;
        if (fragment != null) {
            fragment.onPickerHidden();
        }
    }

    /**
     * Reads the item at a grid position of the current tab's fragment, not from selectedImages; it
     * returns null when the fragment does not exist yet or the position is outside 0 to size minus
     * one.
     */
    PickerItem getSelectedImageAt(int position) {
        Tab tab = getCurrentTab();
        if (tab == null || tab.fragment == null) {
            return null;
        }

        List images = getCurrentTab().fragment.getItems();
        if (position >= images.size() || position < 0) {
            return null;
        }

        return (PickerItem) images.get(position);
    }

    /**
     * Uses the tab bar's active index, which onPageSelected updates 100 ms after a swipe, so
     * during that gap this can still return the previous tab.
     */
    private Tab getCurrentTab() {
        int i = tabBar.getActiveTab();
        return (Tab) tabs.get(i);
    }

    /**
     * Pairs a source with its label and the lazily created fragment that TabPagerAdapter.getItem
     * stores here.
     */
    private static class Tab {
        private IntentBuilder.Source source;
        private String label;
        private PhotoGridFragment fragment;

        Tab(IntentBuilder.Source source, String label) {
            this.source = source;
            this.label = label;
        }
    }

    /**
     * Pauses the outgoing tab before moving the pager, then notifies the incoming fragment; the
     * analytics event fires only when that fragment already exists.
     */
    @Override
    public void onTabSelected(SlidingTabBar slidingTabBar, int newTabPosition) {
        pauseCurrentTab();
        viewPager.setCurrentItem(newTabPosition);
        Tab tab = (Tab) tabs.get(newTabPosition);
        if (tab.fragment != null) {
            AnalyticsHolder.getInstance().logEvent("photopicker_tabClicked", tab.source.name());
            tab.fragment.onPickerShown();
        }
    }

    /**
     * Creates each tab's fragment on first request and caches it in the Tab, so later getItem
     * calls and direct fragment access return the same instance.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            Tab tab = (Tab) tabs.get(i);
            if (tab.fragment == null) {
                switch(tab.source) {
                    case GALLERY:
                        tab.fragment = GalleryFragment.newFragment(options.videoEnabled, options.mediaFilter);
                        break;
                    case FACES:
                        tab.fragment = GalleryFragment.newFacesFragment(options.faceFolder, options.mediaFilter);
                        break;
                    case VIDEOS:
                        tab.fragment = GalleryFragment.newVideosFragment(options.mediaFilter);
                        break;
                    case FACEBOOK:
                        tab.fragment = new FacebookLoginFragment();
                        // The Facebook fragment gets its permission array as an argument; it may
                        // be null when setFacebookPermissions was never called.
                        Bundle args = new Bundle(1);
                        args.putStringArray("permissions", options.facebookPermissions);
                        tab.fragment.setArguments(args);
                        break;
                    case INSTAGRAM:
                        tab.fragment = new InstagramFragment();
                        break;
                    case SEARCH:
                        tab.fragment = new ImageSearchFragment();
                        break;
                    case CUSTOM:
                        tab.fragment = CustomImagesFragment.newInstance(options.customUrl, options.customId);
                        break;
                }
            }

            return tab.fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Tab tab = (Tab) tabs.get(position);
            return tab.label;
        }
    }

    SelectedImagesView getSelectedImagesView() {
        return selectedImagesView;
    }

    ImageDownloader getBitmapCache() {
        return bitmapCache;
    }

    PickerOptions getOptions() {
        return options;
    }

    PhotoPreview getIntentBuilder() {
        return intentBuilder;
    }

    List getSelectedImages() {
        return selectedImages;
    }

    /**
     * In multi mode a ClipData carries several picked items and every URI is added; otherwise, or
     * when reading the ClipData throws, the single getData URI is used. Nothing happens unless the
     * result is RESULT_OK with data.
     */
    protected void handleGalleryResult(int resultCode, Intent data, String source) {
        if (resultCode == RESULT_OK && null != data) {
            AnalyticsHolder.getInstance().logEvent("photopicker_selectedImageFromSource", source);

            if (!isSingleImageMode()) {
                try {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        int c = clipData.getItemCount();
                        Uri[] uris = new Uri[c];
                        for (int i=0; i<c; i++) {
                            uris[i] = clipData.getItemAt(i).getUri();
                        }
                        addExternalUris(Arrays.asList(uris));
                    } else {
                        addExternalUri(data.getData());
                    }
                } catch (Throwable t) {
                    ReporterHolder.getReporter().reportException(t);
                    if (data.getData() != null) {
                        addExternalUri(data.getData());
                    } else {
                        Logger2.error(TAG, "Couldn't get image from gallery ", t);
                    }
                }
            } else {
                addExternalUri(data.getData());
            }
        }
    }

    void hideHint() {
        hintHelper.hide();
    }

    /**
     * Fixed in onCreate when min and max images are both 1.
     */
    boolean isSingleImageMode() {
        return isSingleImageMode;
    }

    /**
     * In single image mode the picker finishes right away.
     * @param bitmap selected image bitmap
     * @param itemView used for animation.
     */
    void onImageSelected(final Bitmap bitmap, final PickerItem pickerItem, final View itemView) {
        // A null bitmap means the tab could not produce a thumbnail, so the pick is ignored
        // entirely, with no face detection and no analytics event.
        if (bitmap == null) return;

        // Detect faces if face detection policy is satisfied
        if (faceDetector != null) {
            // Grouping is (not video and from gallery) or from faces; for example a gallery video
            // skips detection while any faces-tab item is detected. A null bitmap is passed so
            // decoding happens on the executor.
            if (!pickerItem.isVideo() && pickerItem.getSource() == PhotoSource.GALLERY ||
                    pickerItem.getSource() == PhotoSource.FACES) {
                detectFacesForImage(pickerItem.getFullMediaUri(), null);
            }
        }

        if (isSingleImageMode) {
            selectedImages.add(pickerItem);
            finishWithResults();
        } else {
            int maxImagesAllowed = options.maxImages;

            // The limit is checked when the tap arrives, while the add runs 120 ms later;
            // finishWithResults checks again and refuses more than maxImages.
            if (selectedImages.size() >= maxImagesAllowed) {
                showMaxImagesReached(maxImagesAllowed, false);
            } else {
                // The short delay lets the tap feedback play before the thumbnail flies to the
                // strip; the add, grid refresh and hint all run together inside the posted
                // runnable.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateToSelected(bitmap, pickerItem, itemView);
                        selectedImages.add(pickerItem);
                        refreshCurrentTab();
                        showHint();
                    }
                }, 120);
            }
        }

        AnalyticsHolder.getInstance().logEvent("photopicker_selectedImageFromSource", pickerItem.getSource().name());
    }

    /**
     * Redraws the current grid so selection marks follow changes in selectedImages; a tab whose
     * fragment is not created yet is skipped.
     */
    void refreshCurrentTab() {
        Tab tab = getCurrentTab();
        if (tab == null || tab.fragment == null) {
            return;
        }

        getCurrentTab().fragment.refreshGrid();
    }

    /**
     * Enforces the count limits outside single mode, then copies or downloads every selected URI
     * into the local base path and returns the resulting paths; nothing is returned until the
     * asynchronous download completes.
     */
    void finishWithResults() {
        int maxImages = options.maxImages;
        int minImages = options.minImages;
        if (!isSingleImageMode()) {
            if (selectedImages.size() > maxImages) {
                showMaxImagesReached(maxImages, true);
                return;
            }

            if (selectedImages.size() < minImages) {
                AppInfo.showMessageDialog(this, getString(R.string.error), String.format(getString(R.string.min_images_required), minImages));
                return;
            }
        }

        // An empty selection finishes with the RESULT_CANCELED that onCreate set in advance.
        if (selectedImages.size() == 0) {
            finish();
            return;
        }

        String localBasePath = options.localBasePath;
        // Without a caller-supplied base path the app default directory is used; if that cannot be
        // resolved, the picker cancels with a storage toast.
        if (localBasePath == null) {
            Logger2.warning(TAG, "WARNING: Calling without setting local base path will save downloaded files to cache dir, which may be deleted by the OS in a later time.");
            try {
                localBasePath = AppInfo.getDefaultBaseDir(this).getAbsolutePath();
            } catch (IOException e) {
                showToast(R.string.storage_error);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }

        // Only the full media URI of each item is handed to UrlCache, in selection order.
        final List cacheableImages = new ArrayList(selectedImages.size());
        for (PickerItem pickerItem : (List<PickerItem>)selectedImages) {
            String uri = pickerItem.getFullMediaUri();
            cacheableImages.add(uri);
        }

        hintHelper.hide();
        setLoading(true);

        UrlCache urlCache = new UrlCache(getExternalCacheDir());
        // Up to 3 downloads run at once, and the per-minute byte figure is passed to UrlCache as
        // is.
        int concurrency = 3;
        long bytesPerMinute = 30000;
        urlCache.downloadAll(getApplicationContext(), cacheableImages, localBasePath,
                concurrency, bytesPerMinute,
                new UrlCache.DownloadListener() {
                    @Override
                    public void onComplete(boolean success, List downloadResults, List failedUrls) {
                        // If downloaded file is presumably an (image, not html), it's ok. Else remove item.
                        {
                            // Validates each result in place: a video must yield a micro
                            // thumbnail, an http download must decode (otherwise the file is
                            // deleted), and any other file needs a known image format. A failure
                            // is reported, removed through the iterator, and recorded by its local
                            // path in failedUrls.
                            for (final Iterator i = downloadResults.iterator(); i.hasNext(); ) {
                                final UrlCache.DownloadResult result = (UrlCache.DownloadResult) i.next();
                                final String localFile = result.getLocalPath();
                                final boolean isDownloaded = result.isHttp();

                                final boolean isVideo = MediaTypes.isVideo(localFile);
                                if (isVideo) {
                                    final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(localFile, MediaStore.Images.Thumbnails.MICRO_KIND);
                                    if(bitmap != null) {
                                        continue;
                                    }
                                } else if (isDownloaded) {
                                    final Bitmap bitmap = BitmapUtils.decodeFile(
                                            localFile, 16, 1);
                                    if(bitmap != null) {
                                        continue;
                                    } else {
                                        // Delete the invalid downloaded file.
                                        FileUtils.deleteFile(localFile);
                                    }
                                } else {
                                    if (!BitmapUtils.getFormat(localFile).equals(BitmapUtils.FORMAT_UNKNOWN)) {
                                        continue;
                                    }
                                }

                                final Throwable illegalStateException = new IllegalStateException(
                                        "Downloaded URL is not a legal " + (isVideo ? "video" : "image") + " file: " + localFile);
                                ReporterHolder.getReporter().reportException(illegalStateException);

                                i.remove();
                                failedUrls.add(localFile);
                                success = false;
                            }
                        }

                        // For example three items with one failing download give two paths under
                        // "images", a some_downloads_failed toast and RESULT_OK; if none survive,
                        // the result is RESULT_CANCELED with an error toast.
                        if (!downloadResults.isEmpty()) {
                            Intent intent = new Intent();
                            ArrayList<String> images = new ArrayList<String>(downloadResults.size());
                            for (UrlCache.DownloadResult result : (List<UrlCache.DownloadResult>) downloadResults) {
                                images.add(result.getLocalPath());
                            }
                            intent.putStringArrayListExtra("images", images);
                            if (!success) {
                                showToast(R.string.some_downloads_failed);
                            }
                            setResult(RESULT_OK, intent);
                        } else {
                            showToast(R.string.error_loading_image);
                            setResult(RESULT_CANCELED);
                        }

                        finish();
                    }
                }
        );
    }

    /**
     * Shows the done hint only when the selected strip is visible and holds at least one item, so
     * single image mode, where the strip is hidden, never shows it.
     */
    void showHint() {
        if (selectedImagesView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (selectedImages.size() == 0) {
            return;
        }

        hintHelper.show();
    }

    /**
     * Removes by the strip's position, which matches selectedImages because both are appended
     * together; the hint is hidden once the last item goes.
     */
    @Override
    public void onRemove(int position) {
        selectedImages.remove(position);
        if (selectedImages.size() == 0) {
            hideHint();
        }
        refreshCurrentTab();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook callback manager sees every result first, so a login started from the
        // Facebook tab completes however the switch below treats the code.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Request codes match the starters: 9 gallery, 10 photo and 12 video capture, 11 Google
        // Photos, 13 the max-images intent.
        switch (requestCode) {
            case 9:  // GET_CONTENT
            {
                 handleGalleryResult(resultCode, data, "device_gallery");
                 break;
            }
            case 10:
            case 12: {
                onCameraResult(resultCode, requestCode == 10 ? "camera" : "video_camera");
                break;
            }
            case 11: {
                handleGalleryResult(resultCode, data, "google_photos");
                break;
            }
            case 13: { // MORE_IMAGES_REQUEST
                if (resultCode == RESULT_OK) {
                    // A successful max-images flow lifts the limit for the rest of this session.
                    options.maxImages = Integer.MAX_VALUE;
                }
                break;
            }
        }
    }

    /**
     * Adds the captured file only on RESULT_OK and only when the camera app actually wrote it;
     * pendingCameraFile is cleared in every case so a stale file is never reused.
     */
    private void onCameraResult(int result, String source) {
        if (result == RESULT_OK && pendingCameraFile != null) {
            AnalyticsHolder.getInstance().logEvent("photopicker_selectedImageFromSource", source);

            if (pendingCameraFile.exists()) {
                addExternalUri(Uri.fromFile(pendingCameraFile));
            }
        }
        pendingCameraFile = null;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open preview and finishes the activity only when no preview is
        // showing.
        if (intentBuilder.isPreviewVisible()) {
            intentBuilder.zoomOutToThumbnail();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds the banner and hint placement for the new orientation; nothing else is recreated
     * here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        configureLayout(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge has to be enabled before super.onCreate and setContentView; the inset
        // listeners below then size the spacer views.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Options must exist before any step below, since tab setup, menu, title and face
        // detection all read them.
        options = new PickerOptions(getIntent());

        // The faces tab reads the face database, which is built in the background.
        if (options.facesTabEnabled) {
            // KEEP leaves an already queued or running build of the face database in place instead
            // of starting another.
            WorkManager.getInstance(this).enqueueUniqueWork("CreateFaceDbService", ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(CreateFaceDbService.class).build());
        }

        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_photo_picker);

        if (options.videoEnabled) {
            setTitle(R.string.select_photos_and_videos);
        }

        addNavigationBarSpace();

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.status_bar_space), (v, windowInsets) -> applyTopInset(v, windowInsets));

        WindowHelper.setupSystemBars(getWindow());

        headerLayout = (ShrinkingHeaderLayout) findViewById(R.id.header_layout);
        // The bottom bar is padded by the system bar bottom inset so its content clears the
        // navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bottom_bar), (v, windowInsets) -> applyBottomPadding(v, windowInsets));

        tabBar = (SlidingTabBar) findViewById(R.id.tab_bar);
        headerLayout.setMinimalHeaderHeight(tabBar);

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        CharSequence title = options.title;
        if (title == null) title = getTitle();
        toolbar.setTitle(title);
        toolbar.inflateMenu(R.menu.photo_picker);
        // Must follow inflateMenu, because updateMenu looks up items from the inflated menu.
        updateMenu();
        toolbar.setOnMenuItemClickListener(this);

        // progress bar
        progressView = findViewById(R.id.progress);
        progressView.setVisibility(View.GONE);

        selectedImagesView = (SelectedImagesView) findViewById(R.id.selected_images);
        flyingImageView = (ImageView) findViewById(R.id.flying_image);

        selectedImagesView.setOnRemoveListener(this);

        // Preselected images go in before the tabs are built so the strip and selectedImages start
        // in step.
        addCachedImages();
        setupTabs();
        if (tabs.size() == 0) {
            finish();
            return;
        }

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabBar.setOnTabSelectedListener(this);
        viewPager.setOnPageChangeListener(this);

        // bitmap cache
        float dpi = getResources().getDimension(R.dimen.thumbnail_size);
        // The thumbnail dimension is truncated to whole pixels before dividing.
        float imageSize = (int)dpi;
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // Roughly ten screens of thumbnails: for a 100 px thumbnail on 1080 by 1920,
        // round(10.8)=11 times round(19.2)=19 gives 209, times 10 gives a cache size of 2090.
        int cacheSize = (int)(Math.round(width / imageSize) * Math.round(height / imageSize)) * 10;
        bitmapCache = new ImageDownloader(this, "pp", cacheSize);

        // Any exit before finishWithResults succeeds, including back and the toolbar arrow,
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        if (options.minImages == 1 && options.maxImages == 1) {
            isSingleImageMode = true;
            selectedImagesView.setVisibility(View.GONE);
        }

        intentBuilder = new PhotoPreview(this);

        // The created detector is kept only when face detection was requested and it supports
        // rectangle-only detection; otherwise it is released at once and faceDetector stays null,
        // which turns off all face work below.
        FaceDetector2 possibleFaceDetector = FaceDetectorFactory.create(this);
        if (options.detectFaces && possibleFaceDetector != null &&
                possibleFaceDetector.supportsFeature(FaceDetector2.FaceDetectorFeature.FACE_RECTS_ONLY)) {
            faceDetector = possibleFaceDetector;
        } else if (possibleFaceDetector != null) {
            possibleFaceDetector.release();
        }

        // The hint is a floating done button; tapping it runs the same path as finishing normally.
        hintHelper = new BitmapSource(this);
        hintHelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        hintHelper.setIcon(R.drawable.ic_done);

        // A square display counts as portrait here.
        configureLayout(height >= width);

        // Runs last because it needs the tabs, the tab bar and the view pager in place.
        selectInitialTab();
    }

    @Override
    protected void onDestroy() {
        adManager.destroy();

        // Releasing under the lock means a storeFaces call already inside detectFaces finishes
        // first, and later ones see null and return.
        synchronized (faceDetectorLock) {
            if (faceDetector != null) {
                faceDetector.release();
                faceDetector = null;
            }
        }
        ((ExecutorService) executor).shutdown();

        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // Each action has a grouped and a standalone menu id because updateMenu shows one or the
        // other, so both ids must stay handled here.
        if (itemId == R.id.menu_gallery ||
            itemId == R.id.menu_gallery_standalone) {
                AnalyticsHolder.getInstance().logEvent("photopicker_menuClicked", "externalGallery");
                startExternalGallery();
                return true;
        } else if (itemId == R.id.menu_google_photos) {
            AnalyticsHolder.getInstance().logEvent("photopicker_google_photos_button_clicked");
            startGooglePhotos();
            return true;
        } else if (itemId == R.id.menu_take_photo ||
                    itemId == R.id.menu_take_photo_standalone) {
            AnalyticsHolder.getInstance().logEvent("photopicker_menuClicked", "takePhoto");
            startCameraCapture();
            return true;
        } else if (itemId == R.id.menu_take_video) {
            startVideoCapture();
            return true;
        }
        // Unhandled items fall back to the standard options handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        // Notifies the fragment at the pager's current item, then moves the tab bar 100 ms later,
        // after the swipe has settled.
        pauseCurrentTab();
        tabBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabBar.setActiveTab(position);
            }
        }, 100);

        Tab tab = (Tab) tabs.get(position);
        if (tab.fragment != null) {
            tab.fragment.onPickerShown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        adManager.pause();

        // The shared background queue runs only while the picker is not in the foreground: paused
        // in onResume, resumed here.
        BackgroundQueue.getInstance().resume();
    }

    @Override
    protected void onResume() {
        super.onResume();

        adManager.resume();

        // Storage is rechecked on every resume because picked files are read from and written to
        // it.
        if (!AppInfo.isStorageAvailable(this)) {
            AppInfo.showToast(this, R.string.storage_error);
            finish();
        }

        BackgroundQueue.getInstance().pause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHolder.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHolder.getInstance().activityStop(this);
    }

    /**
     * Posts to the UI thread so it can be called from the download callback as well as from UI
     * code.
     */
    void showToast(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PhotoPickerActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /// Setup during onCreate

    private void configureLayout(boolean isPortrait) {
        // Banner only on big screen in portrait, not on search
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // A screen counts as big when its smaller side is at least 640 pixels, so 720 by 1280 in
        // portrait shows the banner unless the picker opened on the search tab.
        boolean isBigScreen = Math.min(width, height) >= 640;
        if (isBigScreen && options.initialSource == IntentBuilder.Source.SEARCH) {
            isBigScreen = false;
        }

        boolean shouldShowAds = isPortrait && isBigScreen;

        // Banner
        if (adManager != null) {
            adManager.destroy();
        }
        // A fresh banner manager is made on every layout pass after destroying the old one, so
        // only one is ever live.
        adManager = BannerManager.create(this);
        if (!shouldShowAds) {
            adManager.hideBanner(this);
        }

        // The hint is hidden, then attached to the strip again 250 ms later once the new layout
        // exists, and shown only if no preview covers the screen.
        hideHint();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hintHelper.attach(selectedImagesView, BitmapSource.HorizontalPosition.INNER_RIGHT, -1000, BitmapSource.VerticalPosition.CENTER_ON_TOP, 0);
                if (!intentBuilder.isPreviewVisible()) {
                    showHint();
                }
            }
        }, 250);

        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleText);
    }

    /**
     * Paths that fail to decode are skipped without a message; each accepted path becomes an
     * UNKNOWN-source item using the path as both URIs and is added to the strip with no animation.
     */
    private void addCachedImages() {
        if (options.preselectedImages != null && options.preselectedImages.size() > 0) {
            for (String imageUrl : (ArrayList<String>) options.preselectedImages) {
                Bitmap bitmap = BitmapUtils.decodeFile(imageUrl, 8, 3);
                if (bitmap != null) {
                    selectedImages.add(new PickerItem(PhotoSource.UNKNOWN, imageUrl, imageUrl));
                    int orientation = BitmapUtils.getExifOrientation(imageUrl);
                    selectedImagesView.addImageImmediately(bitmap, "", orientation, MediaTypes.isVideo(imageUrl));
                }
            }
        }
    }

    /**
     * Makes the status bar spacer exactly as tall as the top system bar inset and returns the
     * insets unconsumed so other views still receive them.
     */
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat windowInsets) {
        final Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.getLayoutParams().height = systemBars.top;
        return windowInsets;
    }

    private static WindowInsetsCompat applyBottomPadding(View view, WindowInsetsCompat windowInsets) {
        final Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), systemBars.bottom);

        return windowInsets;
    }

    /**
     * Only when requested: devices with both hardware back and home keys get nothing, and a
     * missing or zero navigation_bar_height resource also leaves the spacer hidden.
     */
    private void addNavigationBarSpace() {
        if (options.addNavigationBarSpace) {
            final boolean hasNavigationKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            final boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

            if (hasNavigationKey && hasHomeKey) {
                return; // Hardware navigation keys - nothing to do here.
            }

            final int navHeightResId = this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            final int navBarHeight = navHeightResId > 0 ? this.getResources().getDimensionPixelSize(navHeightResId) : 0;
            if (navBarHeight <= 0) {
                return;
            }

            // Reserve space for the navigation bar.
            final View navBar = this.findViewById(R.id.navigation_bar_space);
            // The spacer is given a full-width LinearLayout height equal to the system navigation
            // bar height.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navBarHeight);
            navBar.setLayoutParams(params);
            navBar.setVisibility(View.VISIBLE);
        }
    }

    private void onDone() {
        finishWithResults();
    }

    /**
     * Starts GET_CONTENT with the shared type and multi-select extras and falls back to
     * ACTION_PICK when nothing handles it; both use request code 9, and a second failure
     * propagates.
     */
    private void startExternalGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        setCommonIntentExtras(photoPickerIntent);

        try {
            startActivityForResult(photoPickerIntent, 9);
        } catch (ActivityNotFoundException e) {
            ReporterHolder.getReporter().log("Can't satisfy GET_CONTENT, tyring PICK");
            photoPickerIntent = new Intent(Intent.ACTION_PICK);
            setCommonIntentExtras(photoPickerIntent);
            startActivityForResult(photoPickerIntent, 9);
        }
    }

    /**
     * Targets the Google Photos package directly; when no activity resolves, an error toast is
     * shown instead of starting anything.
     */
    private void startGooglePhotos() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType(options.videoEnabled ? "*/*" : "image/*");
        intent.setPackage("com.google.android.apps.photos");

        // Multiple selection is requested only outside single image mode, matching
        // handleGalleryResult's ClipData handling.
        if (!isSingleImageMode()){
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        if (intent.resolveActivity(getPackageManager()) != null &&
                intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 11);
        } else {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the video to a per-second timestamped .mp4 in the app external files dir through a
     * FileProvider URI. The authority, package name plus ".provider", must match a FileProvider
     * the app declares, and two captures within one second reuse the same name.
     */
    private void startVideoCapture() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (!AppInfo.canHandleIntent(this, intent)) {
            Toast.makeText(this, R.string.no_camera_app, Toast.LENGTH_LONG).show();
            return;
        }

        DateFormat formatter = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
        String filename = getExternalFilesDir(null) + "/camera_" + formatter.format(new Date()) + ".mp4";

        pendingCameraFile = new File(filename);

        final Uri contentUri = FileProvider.getUriForFile(PhotoPickerActivity.this, AppInfo.getAppPackageName(PhotoPickerActivity.this) + ".provider", pendingCameraFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        // Quality 1 selects the high quality setting of MediaStore.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, 12);
    }

    /**
     * Same flow as video capture with a .jpg file and request code 10; the file path is kept in
     * pendingCameraFile for onCameraResult.
     */
    private void startCameraCapture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!AppInfo.canHandleIntent(this, takePictureIntent)) {
            Toast.makeText(this, R.string.no_camera_app, Toast.LENGTH_LONG).show();
            return;
        }

        DateFormat formatter = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
        String filename = getExternalFilesDir(null) + "/camera_" + formatter.format(new Date()) + ".jpg";

        pendingCameraFile = new File(filename);

        final Uri contentUri = FileProvider.getUriForFile(PhotoPickerActivity.this, AppInfo.getAppPackageName(PhotoPickerActivity.this) + ".provider", pendingCameraFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(takePictureIntent, 10);
    }

    /**
     * With video enabled the type is any, narrowed by EXTRA_MIME_TYPES to images and videos;
     * otherwise only images.
     */
    private void setCommonIntentExtras(Intent intent) {
        String[] extraMimeTypes = new String[]{"image/*", "video/*"};
        String mimeType = options.videoEnabled ? "*/*" : "image/*";
        if (options.videoEnabled) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);
        }
        intent.setType(mimeType);

        if (!isSingleImageMode()){
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
    }

    /**
     * Picks an integer sample factor before decoding. With a detector the factor is the larger
     * side ratio to its preferred size, rounded and cut to a power of two, then doubled until both
     * sides fit its maximum; for example 4000 by 3000 with a preferred size of 1000 gives 4, while
     * a ratio of 3 becomes 2. Without a detector it is the width over 256, rounded, so 3000 wide
     * gives 12.
     */
    private Bitmap decodeSampledBitmap(String file) {
        Point size = ImageSizes.getImageSize(file);
        int scale = 1;
        if (faceDetector != null) {
            float width = (float) size.x / faceDetector.getPreferredImageSize();
            float height = (float) size.y / faceDetector.getPreferredImageSize();
            float factor = Math.max(width, height);

            // Round factor to power of 2
            scale = Math.max(1, Math.round(factor));
            scale = Integer.highestOneBit(scale);
            while (size.x/scale > faceDetector.getMaxImageSize() ||
                    size.y/scale > faceDetector.getMaxImageSize()) {
                scale = scale * 2;
            }
        } else {
            scale = Math.max(1, Math.round(size.x / 256.f));
        }

        // Actually decode with prepared scale
        Bitmap bitmap = BitmapUtils.decodeSampled(file, scale);
        return bitmap;
    }

    /**
     * Skips files already in FaceRectCache; without a bitmap it decodes and detects on the single
     * executor, and with one it detects on the caller's thread, which is the background loader in
     * addExternalUris.
     */
    private void detectFacesForImage(String file, Bitmap bitmap) {
        if (faceDetector == null) return;
        if (FaceRectCache.contains(file)) return;

        if (bitmap == null) {
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    Bitmap bitmap = decodeSampledBitmap(file);
                    if (bitmap != null) {
                        if (faceDetector != null) {
                            storeFaces(file, bitmap);
                        }
                    }

                    return null;
                }
            }.executeOnExecutor(executor);
        } else {
            storeFaces(file, bitmap);
        }
    }

    /**
     * Only detection runs under the lock, so release cannot happen mid-call; rectangles are stored
     * relative to the sampled bitmap's size so they stay valid at any resolution, and any failure
     * is reported rather than thrown.
     */
    private void storeFaces(String file, Bitmap bitmap) {
        try {
            List<ImageAreaOfInterest2> faces;
            synchronized (faceDetectorLock) {
                if (faceDetector == null) return;
                faces = faceDetector.detectFaces(bitmap, 1, FaceDetector2.FaceDetectorFeature.FACE_RECTS_ONLY);
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            faces = ImageAreaOfInterest2.toRelative(faces, width, height);

            FaceRectCache.save(file, faces);
        } catch (Throwable e) {
            ReporterHolder.getReporter().reportException(e);
        }
    }

    /**
     * Finds the first tab whose source matches the requested one; NOT_SET, or a source whose tab
     * was not added, falls back to index 0.
     */
    private void selectInitialTab() {
        IntentBuilder.Source source = options.initialSource;
        int initialTab = 0;

        for (int i=0; i<tabs.size(); ++i) {
            if (((Tab) tabs.get(i)).source == source) {
                initialTab = i;
                break;
            }
        }

        final int tabIndex = initialTab;
        // The tab bar and first fragment are updated 100 ms later, after the pager has had a
        // chance to create fragments; a fragment still missing then is not notified.
        tabBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabBar.setActiveTab(tabIndex);

                if (((Tab) tabs.get(tabIndex)).fragment != null) {
                    ((Tab) tabs.get(tabIndex)).fragment.onPickerShown();
                }
            }
        }, 100);
        viewPager.setCurrentItem(initialTab, true);
    }

    private void setLoading(boolean isLoading) {
        progressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the limit dialog unless a bundle was supplied, in which case its "intent" is started
     * with request code 13 so a successful result lifts the limit.
     */
    private void showMaxImagesReached(int maxImages, boolean canStartNewImages) {
        Bundle extras = options.maxImagesReachedBundle;
        if (extras == null) {
            AppInfo.showMessageDialog(this, getString(R.string.error), String.format(getString(R.string.max_images_reached), maxImages));
        } else {
            startActivityForResult((Intent) extras.getParcelable("intent"), 13);
        }
    }

    /**
     * A null URI is reported and shown as a load error instead of being passed to the loader.
     */
    private void addExternalUri(Uri uri) {
        if (uri != null) {
            addExternalUris(Arrays.asList(uri));
        } else {
            ReporterHolder.getReporter().reportException(new IllegalStateException("Shouldn't add null uri"));
            AppInfo.showToast(this, R.string.error_loading_image);
        }
    }

    /**
     * Resolves each URI to a local path off the UI thread, makes a thumbnail or sampled bitmap,
     * and starts face detection for images; items that fail are reported and skipped. The loaded
     * and bitmaps lists grow together, so index i in one matches index i in the other.
     */
    private void addExternalUris(Collection uris) {
        if (uris == null || uris.isEmpty()) {
            Logger2.warning(TAG, "addExternallySelectedImage got no uris");
            return;
        }

        setLoading(true);

        // Load images from URIs
        new AsyncTask<Void, Void, List<Bitmap>>(){
            List<PickerItem> loaded = new ArrayList<>(uris.size());

            @Override
            protected List<Bitmap> doInBackground (Void...paths){
                List<Bitmap> bitmaps = new ArrayList<>(uris.size());

                for (Uri uri : ((Collection<Uri>) uris)) {
                    try {
                        String path = MediaFiles.resolveLocalPath(PhotoPickerActivity.this, options.localBasePath, uri);

                        final boolean isVideo = MediaTypes.isVideo(path);
                        final Bitmap bitmap;

                        if (isVideo) {
                            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                        } else {
                            bitmap = decodeSampledBitmap(path);
                        }

                        if (bitmap != null) {
                            if (!isVideo) {
                                detectFacesForImage(path, bitmap);
                            }

                            // Added to selectedImages on the UI thread in onPostExecute, before
                            // it is shown.
                            PickerItem item = new PickerItem(PhotoSource.UNKNOWN, path, path, (isVideo) ?
                                    MediaInfo.MediaType.VIDEO : MediaInfo.MediaType.IMAGE);
                            item.setNaturalOrientation(BitmapUtils.getExifOrientation(path));
                            loaded.add(item);
                            bitmaps.add(bitmap);
                        }
                    } catch (Throwable e) {
                        ReporterHolder.getReporter().reportException(e);
                        Logger2.error(TAG, "error getting external image: " + (uri != null ? uri.toString() : "null"), e);
                    }
                }

                return bitmaps;
            }

            @Override
            protected void onPostExecute (List<Bitmap> bitmaps){
                // Items join selectedImages here on the UI thread, in the same order as the strip
                // additions below; in single image mode finishWithResults runs instead of showing
                // thumbnails, and an empty result shows a load error.
                selectedImages.addAll(loaded);
                for (int i = 0; i < bitmaps.size(); i++) {
                    Bitmap bitmap = bitmaps.get(i);
                    if (!isFinishing()) {
                        if (isSingleImageMode) {
                            finishWithResults();
                        } else {
                            PickerItem item = loaded.get(i);
                            selectedImagesView.addImage(bitmap, "", item.getNaturalOrientation(), item.isVideo(), 0);
                        }
                    }
                }

                showHint();
                setLoading(false);

                if (bitmaps.size() == 0) {
                    AppInfo.showToast(PhotoPickerActivity.this, R.string.error_loading_image);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * When Google Photos is missing its group is swapped for a standalone gallery item, and
     * without video the camera group becomes a standalone take-photo item; onMenuItemClick handles
     * both variants.
     */
    private void updateMenu() {
        Menu menu = toolbar.getMenu();
        if (!AppInfo.isAppInstalled(this, "com.google.android.apps.photos")) {
            menu.findItem(R.id.menu_google_photos_group).setVisible(false);
            menu.findItem(R.id.menu_gallery_standalone).setVisible(true);
        }
        if (!options.videoEnabled) {
            menu.findItem(R.id.menu_camera_group).setVisible(false);
            menu.findItem(R.id.menu_take_photo_standalone).setVisible(true);
        }
    }

    /**
     * Flies a copy of the thumbnail from the tapped cell to its new slot in the strip, with both
     * ends measured relative to flyingImageView's window position. For example a cell at (100,
     * 800), the flying view at (0, 0) and slot bounds with right 500 and top 1700 animate x from
     * 100 to 500 and y from 800 to 1700.
     */
    private void animateToSelected(Bitmap bitmap, PickerItem pickerItem, View itemView) {
        int animDuration = 300;

        itemView.getLocationInWindow(location);
        float fromX = location[0];
        float fromY = location[1];
        flyingImageView.getLocationInWindow(location);

        // The strip gets the image with the same 300 ms duration, so its own insertion and the
        // flight end together.
        SelectedImagesView.ItemBounds bounds = selectedImagesView.addImage(
                bitmap, "", pickerItem.getNaturalOrientation(), pickerItem.isVideo(), animDuration);
        flyingImageView.setImageBitmap(bounds.thumbnail);

        TranslateAnimation anim = new TranslateAnimation(
                fromX- location[0], bounds.right - location[0],
                fromY - location[1], bounds.top - location[1]);
        anim.setDuration(animDuration);
        anim.setInterpolator(interpolator);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                flyingImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flyingImageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        flyingImageView.startAnimation(anim);
    }
}
