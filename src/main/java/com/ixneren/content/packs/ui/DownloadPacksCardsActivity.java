/*
 * Lists the catalog's unlocked content packs and installs them one at a time from a row button or
 * a preview dialog. onCreate reads tag filters and a preselected pack id from the intent and
 * starts LoadPacksTask. That task filters and orders packs in the background, fills the shared
 * list on the UI thread, then may request a native ad whose rows are inserted by position. Install
 * state lives in static sets keyed by pack id, and rows are tracked in two static maps. An
 * InstallPackTask that ends after the screen is rebuilt therefore still finds the row and redraws
 * the live adapter.
 */
package com.ixneren.content.packs.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ixneren.ads.lib.NativeAd;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.HttpUtils;
import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.common.android.LaunchInfo;
import com.ixneren.common.android.LifecycleHooks;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;

import app.content.ContentPackInstaller;
import app.content.ContentPackRegistry;
import app.content.ContentPackStore;
import app.content.ContentPackUnlocker;
import image.loader.ImageDownloader;
import promo.AdPlacements;
import promo.ReviewManager;
import res.Colors;
import res.Ids;
import res.Layouts;
import res.Strings;
import tracking.ScreenTracker;
import tracking.ScreenType;
import app.util.AdTypeSwitches;
import app.util.BitmapCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadPacksCardsActivity extends AppCompatActivity {
    public static final String TAG = DownloadPacksCardsActivity.class.getSimpleName();

    /**
     * Single-thread pool shared by every instance, so installs queue and run strictly one after
     * another, even across screen recreation.
     */
    private static ExecutorService installExecutor = Executors.newFixedThreadPool(1);
    /**
     * Set while a load runs and cleared in showPacks once the result is on screen.
     */
    private LoadPacksTask loadPacksTask;
    private ContentPackInstaller packInstaller;
    private ContentPackUnlocker packHistory;
    private View loadingView;
    /**
     * Rows drawn by PackAdapter in display order: ContentPack objects and, once an ad loads, the
     * nativeAdPack marker at several positions.
     */
    private ArrayList packs = new ArrayList();
    private PackAdapter packAdapter;
    private String[] excludeTags;
    private String[] includeTags;
    /**
     * Pack to sort first and to open a preview for at launch; read from the "b" extra.
     */
    private String preselectedPackId = null;
    private Catalog catalog;

    private boolean launchedStandalone;

    private boolean nativeAdAdded;
    private NativeAd nativeAd;

    /**
     * Ids queued or being installed; static so the state outlives the activity. startDownload adds
     * an id and onInstallFinished removes it.
     */
    private static final Set installingPackIds = new HashSet();
    /**
     * Ids whose last install failed; their rows show retry until a new download for that id
     * removes them.
     */
    private static final Set failedPackIds = new HashSet();
    /**
     * Pack id to the row view currently bound to it, used to draw install progress;
     * listItemPackIds holds the reverse mapping.
     */
    private static final Map listItemViews = new HashMap();
    /**
     * Row view to the pack id it was last bound to, so a recycled row can drop its stale entry in
     * listItemViews.
     */
    private static final Map listItemPackIds = new HashMap();
    /**
     * Adapter of the screen currently alive, so installs that finish after a recreate redraw it.
     */
    private static PackAdapter currentAdapter;
    /**
     * Marker entry placed in packs for ad rows; getView recognises it by its id and draws the ad
     * instead of a pack.
     */
    private static ContentPack nativeAdPack = new ContentPack("__nativeAd", new ContentItem[]{new ContentItem()});


    /**
     * Builds the pack list off the UI thread and publishes it on the UI thread; onPreExecute
     * empties packs first so a rerun does not duplicate rows.
     */
    private class LoadPacksTask extends AsyncTask {

        private boolean shouldSkip(ContentPack pack) {
            // A pack is left out when hidden, pre-installed, auto-installed and already installed,
            // carrying any excluded tag, or, when include tags are given, carrying none of them.
            // With includeTags {"a"}, a pack tagged {"b"} is skipped.
            return pack.isHidden()
                    || (pack.isInstallAutomatically() && packInstaller.isInstalled(pack.getId()))
                    || pack.isPreInstalled()
                    || (excludeTags != null && !Collections.disjoint(Arrays.asList(excludeTags), pack.getTags()))
                    || (includeTags != null && Collections.disjoint(Arrays.asList(includeTags), pack.getTags()));
        }

        // run the loading in the background thread
        protected List loadPacks(Void... voids) {
            List packs = new LinkedList<>();

            List<ContentPack> allPacks = catalog.getAllContentPacks();
            // start with the packs that are not installed, then add the installed ones
            for (ContentPack pack : allPacks) {
                if (shouldSkip(pack)) {
                    continue;
                }

                String packId = pack.getId();
                // Locked packs never appear, whatever their install state.
                if (packHistory.isUnlocked(pack) && !packInstaller.isInstalled(packId)) {
                    packs.add(pack);
                }
            }
            // Only the uninstalled group is sorted: the preselected pack first, then by unlock
            // time, newest first. For unlock times 100 and 200, the pack unlocked at 200 comes
            // first because lr1 < lr2 returns 1.
            Collections.sort(packs, new Comparator() {
                private int compareByPriority(ContentPack pack1, ContentPack pack2) {
                    if (preselectedPackId != null) {
                        if (pack1.getId().equals(preselectedPackId)) {
                            return -1;
                        } else if (pack2.getId().equals(preselectedPackId)) {
                            return 1;
                        }
                    }

                    long lr1 = packHistory.getUnlockTime(pack1.getId());
                    long lr2 = packHistory.getUnlockTime(pack2.getId());

                    if (lr1 == lr2) {
                        return 0;
                    }
                    if (lr1 < lr2) {
                        return 1;
                    } else {
                        return -1;
                    }
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByPriority((ContentPack) o1, (ContentPack) o2);
                }
            });

            // Appended after the sort, so installed packs keep catalog order and always sit below
            // the uninstalled ones.
            for (ContentPack pack : allPacks) {
                if (shouldSkip(pack)) {
                    continue;
                }
                String packId = pack.getId();
                if (packHistory.isUnlocked(pack) && packInstaller.isInstalled(packId)) {
                    packs.add(pack);
                }
            }
            return packs;
        }

        protected void showPacks(List newPacks) {
            // this is invoked with results of loadPacks
            packs.addAll(newPacks);
            // The adapter is notified after the add so the ListView draws the new rows before the
            // loading view is hidden.
            packAdapter.notifyDataSetChanged();
            hideLoading();
            loadPacksTask = null;
            // An ad is requested only when both the native ad type and this list's placement are
            // enabled. The request is made after the packs are in place, because onAdLoaded
            // inserts ad rows by index into packs.
            if (AdTypeSwitches.isTypeEnabled(AdTypeSwitches.AdType.NATIVE)) {
                AdPlacements.Placement adPlaceId = AdPlacements.Placement.FB_EXTENSIONS_LIST;
                if (AdPlacements.isEnabled(adPlaceId)) {
                    String nativeAdId = AdPlacements.getAdUnitId(adPlaceId);
                    loadNativeAd(nativeAdId);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            packs.clear();
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return loadPacks((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showPacks((List) o);
        }
    }

    /**
     * Ad rows have no progress bar, so they are left alone.
     */
    private static void hideListItemProgress(View listItemView) {
        if (isNativeAdView(listItemView)) {
            return;
        }
        listItemView.findViewById(Ids.progress).setVisibility(View.INVISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Installs one pack on installExecutor and mirrors its progress on the pack's row. The row is
     * looked up by id in listItemViews at each step, so one recycled or rebuilt in the meantime is
     * still found.
     */
    private class InstallPackTask extends AsyncTask {
        private String packId;

        public InstallPackTask(String packId) {
            this.packId = packId;
        }

        protected Boolean installPack(String... packIds) {
            this.packId = packIds[0];
            // The installer's callback delivers progress as an Integer; publishProgress hands it
            // to onProgressUpdate on the UI thread.
            boolean success = packInstaller.install(DownloadPacksCardsActivity.this, packId, new BitmapCallback() {
                @Override
                public void onResult(Object obj) {
                    reportProgress((Integer) obj);
                }

                public void reportProgress(Integer progress) {
                    publishProgress(new Integer[]{progress});
                }
            });
            if (success) {
                AnalyticsHolder.getInstance().logEvent("extensionInstalled", this.packId);
            }
            return success;
        }

        protected void onInstallFinished(Boolean success) {
            // The installing mark is cleared before the redraw so getView shows the final state:
            // installed on success, retry after a failure.
            installingPackIds.remove(this.packId);

            View listItemView = (View) listItemViews.get(this.packId);
            if (listItemView != null) {
                hideListItemProgress(listItemView);
            }

            if (success) {
                // The redraw goes through currentAdapter, not this activity's adapter, so a screen
                // created after the task began is updated. It is null once the last screen is
                // destroyed.
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(DownloadPacksCardsActivity.this, Strings.networkError, Toast.LENGTH_SHORT).show();
                failedPackIds.add(this.packId);
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            }
        }

        protected void showInstallProgress(Integer... progressInPercents) {
            View listItemView = (View) listItemViews.get(this.packId);
            if (listItemView != null) {
                Integer progress = progressInPercents[0];
                // A null or zero value makes the bar indeterminate; any other value, such as 40,
                // sets a determinate bar at 40.
                if (progress == null) {
                    progress = 0;
                }

                ProgressBar progressBar = (ProgressBar) listItemView.findViewById(Ids.progress);
                progressBar.setIndeterminate(progress == 0);
                progressBar.setProgress(progress);
            }
        }

        @Override
        protected void onPreExecute() {
            // With no row on screen nothing is drawn here; getView shows the installing state when
            // the row is bound.
            View listItemView = (View) listItemViews.get(this.packId);
            if (listItemView != null) {
                ProgressBar progressBar = (ProgressBar) listItemView.findViewById(Ids.progress);
                progressBar.setIndeterminate(true);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return installPack((String[]) objects);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            showInstallProgress((Integer[]) values);
        }

        @Override
        protected void onPostExecute(Object o) {
            onInstallFinished((Boolean) o);
        }
    }

    /**
     * Guards run in this order: network, already installed, already installing, locked without a
     * row. Only a pack that passes all of them is marked installing and handed to the executor.
     */
    private void startDownload(ContentPack pack) {
        String packId = pack.getId();

        if (!HttpUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, Strings.networkError, Toast.LENGTH_LONG).show();
            return;
        }

        if (packInstaller.isInstalled(packId)) {
            return;
        }

        if (installingPackIds.contains(packId)) {
            return;
        }

        // Progress is drawn on the pack's row when it is on screen. Otherwise the next redraw
        // shows the installing state. Rows are shown only for unlocked packs, so a pack without
        // one is installed only when it is unlocked.
        View listItemView = (View) listItemViews.get(packId);
        if (listItemView == null && !packHistory.isUnlocked(pack)) {
            ReporterHolder.getReporter().report(new IllegalStateException("No listItemView found for pack [" + packId + "]"));
            return;
        }
        // The visible row is updated at once instead of waiting for the next redraw.
        if (listItemView != null) {
            listItemView.playSoundEffect(SoundEffectConstants.CLICK);

            showListItemProgress(listItemView);
            bindActionButton(listItemView, Strings.installing, pack);
        }

        // The failed mark goes before the pack is marked installing, so a retried pack shows as
        // installing while its task runs.
        failedPackIds.remove(packId);
        installingPackIds.add(packId);
        // The id goes to the constructor for onPreExecute and as the argument that installPack
        // reads.
        new InstallPackTask(packId).executeOnExecutor(installExecutor, new String[]{packId});

        AnalyticsHolder.getInstance().logEvent("extensionClicked", packId);
    }

    private static boolean isNativeAdView(View v) {
        // A view is an ad row when it contains the ad container; null counts as not an ad row.
        return v != null && v.findViewById(Ids.nativeAdContainer) != null;
    }

    private void loadNativeAd(String adUnitId) {
        nativeAd = NativeAd.create(this, "downloadpacks");
        nativeAd.setListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // nativeAdAdded allows the insertion only once per screen. Ads go at index 2 and
                // then every fifth index counted after each insertion, so four packs sit between
                // ads. With 10 packs: an ad at 2 (size 11), one at 7 (size 12), then 12 is not
                // below 12 and the loop stops. With two or fewer packs no ad is inserted.
                if (!nativeAdAdded) {
                    nativeAdAdded = true;
                    for (int i = 2; i < packs.size(); i += 5) {
                        packs.add(i, nativeAdPack);
                    }
                    packAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdImpression() {
            }
        });
        nativeAd.loadAd();
    }


    /**
     * Shows a pack's preview image and description with install, cancel and close buttons. A pack
     * already installing or installed gets only the close button.
     */
    private class PackPreviewDialog extends Dialog {

        private ImageDownloader previewImageLoader;
        private View previewProgress;

        private PackPreviewDialog(Context context, final ContentPack pack) {
            super(context);
            previewImageLoader = new ImageDownloader(DownloadPacksCardsActivity.this, "pd", 100);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(Layouts.packPreviewDialog);

            previewProgress = findViewById(Ids.previewProgress);
            previewProgress.setVisibility(View.VISIBLE);

            ImageView previewImage = (ImageView) findViewById(Ids.previewImage);
            final String packId = pack.getId();
            String previewUri = ContentPackRegistry.getInstance().getInstaller().getPreviewPath(packId);
            // The spinner stays until the image loads. On error the user is told, the failure is
            // reported, and the dialog closes after a short delay, unless the activity is
            // finishing or the dialog is already gone.
            previewImageLoader.loadWithCallback(previewUri, previewImage, new ImageDownloader.ImageCallback() {
                @Override
                public void onError(ImageDownloader.ImageCallback.ErrorType type) {
                    Toast.makeText(DownloadPacksCardsActivity.this, getText(Strings.noConnection), Toast.LENGTH_SHORT).show();
                    ReporterHolder.getReporter().report(new IllegalStateException("Can't download preview for pack [" + packId + "] Got error of Type: " + type));
                    Handler uiHandler = new Handler();
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!AppInfo.isActivityFinishing(DownloadPacksCardsActivity.this)) {
                                if (isShowing()) {
                                    dismiss();
                                }
                            }
                        }
                    }, 50);
                }

                @Override
                public void onComplete() {
                    previewProgress.setVisibility(View.GONE);
                }
            });

            TextView previewTitle = (TextView) findViewById(Ids.previewTitle);
            previewTitle.setText(pack.getDescription(DownloadPacksCardsActivity.this));

            View cancelButton = findViewById(Ids.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            final View btn = findViewById(Ids.closeButton);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            final View installButton = findViewById(Ids.installButton);
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v4) {
                    // Installing goes through the same guards as a row button, and the dialog
                    // closes whatever the outcome.
                    requestDownload(pack);
                    dismiss();
                }
            });

            if (installingPackIds.contains(packId) || packInstaller.isInstalled(packId)) {
                btn.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                installButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Draws pack and ad rows from the shared packs list and keeps the row maps that install tasks
     * use to find rows.
     */
    private class PackAdapter extends BaseAdapter {

        private HashMap iconCache = new HashMap();

        public PackAdapter() {
        }


        public int getCount() {
            return packs.size();
        }

        public Object getItem(int position) {
            return null;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not selectable as a whole; the action and preview buttons inside a row take
            // the clicks.
            return false;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ContentPack pack = (ContentPack) packs.get(position);
            final String packId = pack.getId();
            final DownloadPacksCardsActivity activity = DownloadPacksCardsActivity.this;

            // Ad marker: the given view is reused only if it is already an ad row, otherwise the
            // ad layout is inflated. Ad rows are never recorded in the row maps.
            if (packId.equals("__nativeAd")) {
                View rl = view;
                if (!isNativeAdView(view)) {
                    rl = getLayoutInflater().inflate(Layouts.nativeAdListItem, null);
                }
                TextView textBody = (TextView) rl.findViewById(Ids.subtitle);
                TextView textTitle = (TextView) rl.findViewById(Ids.title);
                ImageView imageImage = (ImageView) rl.findViewById(Ids.icon);
                MediaView mediaView = rl.findViewById(Ids.mediaView);
                TextView callToActionBtn = rl.findViewById(Ids.actionButton);

                NativeAdView nativeAdView = rl.findViewById(Ids.nativeAdView);
                // The ad's views are registered with the NativeAdView so the ads SDK can attribute
                // clicks and impressions to them.
                nativeAdView.setNativeAd(nativeAd.getAd());
                nativeAdView.setHeadlineView(textTitle);
                nativeAdView.setBodyView(textBody);
                nativeAdView.setImageView(imageImage);
                nativeAdView.setMediaView(mediaView);
                nativeAdView.setCallToActionView(callToActionBtn);

                textTitle.setText(nativeAd.getTitle());
                textBody.setText(nativeAd.getBody());
                if (nativeAd.getImage() != null) {
                    imageImage.setImageDrawable(nativeAd.getImage().getDrawable());
                }
                mediaView.setMediaContent(nativeAd.getMediaContent());

                String actionText = nativeAd.getCallToAction();
                // The call-to-action button is hidden when the ad has no text for it.
                if (actionText != null) {
                    callToActionBtn.setVisibility(View.VISIBLE);
                    callToActionBtn.setText(actionText.toUpperCase(Locale.getDefault()));
                } else {
                    callToActionBtn.setVisibility(View.GONE);
                }


                return rl;
            } else if (view == null || isNativeAdView(view)) {
                view = getLayoutInflater().inflate(Layouts.packListItem, null);
            } else {
                // For a recycled pack row, the old pack's entry is dropped only if that pack still
                // points at this view, so a pack already bound to another row keeps it.
                String listItemPackId = (String) listItemPackIds.remove(view);
                if (listItemPackId != null && listItemViews.get(listItemPackId) == view) {
                    listItemViews.remove(listItemPackId);
                }
            }
            listItemViews.put(packId, view);
            listItemPackIds.put(view, packId);

            // Progress is hidden first because a recycled row may still show another pack's bar.
            // The checks below run in priority order: installing, failed, installed, install.
            hideListItemProgress(view);
            if (installingPackIds.contains(packId)) {
                bindActionButton(view, Strings.installing, pack);
                showListItemProgress(view);
            } else if (failedPackIds.contains(packId)) {
                bindActionButton(view, Strings.retry, pack);
            } else if (packInstaller.isInstalled(packId)) {
                bindActionButton(view, Strings.installed, pack);
            } else {
                bindActionButton(view, Strings.install, pack);
            }

            TextView nameTV = (TextView) view.findViewById(Ids.title);
            nameTV.setText(pack.getDescription(activity));

            // The new badge marks an uninstalled pack unlocked within the last week.
            boolean isNewPack = !packInstaller.isInstalled(packId) && packHistory.isRecentlyUnlocked(packId, DateUtils.WEEK_IN_MILLIS);

            view.findViewById(Ids.newBadge).setVisibility(isNewPack ? View.VISIBLE : View.GONE);

            ImageView imageView = (ImageView) view.findViewById(Ids.icon);

            AssetUri imageUri = pack.getIconUri();
            if (imageUri != null) {
                imageUri.isFromResources();

                try {
                    // A missing icon resource is logged and reported; the row still shows, keeping
                    // whatever image the view already held.
                    imageView.setImageResource(imageUri.getResourceId(activity));
                } catch (Exception e) {
                    Logger2.log(TAG, "No icon for [" + imageUri + "]", e);
                    ReporterHolder.getReporter().report(e);
                }
            } else {
                ReporterHolder.getReporter().report(new IOException("missingPackImageUri " + pack.getId()));

            }

            view.findViewById(Ids.previewButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preview needs the network; without it only a toast appears.
                    if (!HttpUtils.isNetworkAvailable(DownloadPacksCardsActivity.this)) {
                        Toast.makeText(DownloadPacksCardsActivity.this, getText(Strings.noConnection), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    PackPreviewDialog previewDialog = new PackPreviewDialog(DownloadPacksCardsActivity.this, pack);
                    previewDialog.show();
                }
            });


            return view;
        }
    }

    /**
     * Shared entry point for the row button and the preview dialog's install button.
     */
    private void requestDownload(final ContentPack pack) {
        startDownload(pack);
    }

    /**
     * Sets a row's action button for one state, with the text id also choosing the look. Installed
     * disables and greys the button, and only the install state shows the hint line. In every
     * state a click calls requestDownload, whose guards ignore packs already installing or
     * installed.
     */
    private void bindActionButton(View parent, int buttonTextId, final ContentPack pack) {
        TextView btn = (TextView) parent.findViewById(Ids.actionButton);

        // The label is upper-cased in the default locale.
        CharSequence buttonText = parent.getResources().getText(buttonTextId).toString().toUpperCase(Locale.getDefault());

        if (buttonTextId == Strings.installed) {
            btn.setTextColor(parent.getResources().getColor(Colors.disabledButtonText));
            btn.setEnabled(false);
        } else {
            btn.setTextColor(parent.getResources().getColor(Colors.buttonText));
            btn.setEnabled(true);
        }

        TextView hintTV = (TextView) parent.findViewById(Ids.subtitle);
        if (buttonTextId == Strings.install) {
            hintTV.setText(Strings.installHint);
            hintTV.setVisibility(View.VISIBLE);
        } else {
            hintTV.setVisibility(View.GONE);
        }

        btn.setText(buttonText);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDownload(pack);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, and the insets helper pads the root view
        // once the layout is set.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        LifecycleHooks.getHook().attach(this);

        setContentView(Layouts.activityDownloadPacks);
        WindowInsetsHelper.apply(this, findViewById(Ids.root));


        ListView packListView = (ListView) findViewById(Ids.packList);
        packAdapter = new PackAdapter();
        // Published so that install tasks started by any instance redraw this screen.
        currentAdapter = packAdapter;
        packListView.setAdapter(packAdapter);
        loadingView = findViewById(Ids.loading);

        packInstaller = ContentPackRegistry.getInstance().getInstaller();
        packHistory = ContentPackRegistry.getInstance().getUnlocker();

        Intent intent = getIntent();
        LaunchInfo launchInfo = new LaunchInfo(intent);
        launchInfo.trackLaunch("");
        // A notification launch counts as standalone. It shows the notification opt-out checkbox
        // and leaves the home button to default handling.
        launchedStandalone = launchInfo.isFromNotification();

        if (launchedStandalone) {
            final ContentPackStore store = ContentPackStore.getInstance(this);
            CheckBox showNotifyCheckbox = (CheckBox) findViewById(Ids.notifyCheckbox);
            showNotifyCheckbox.setVisibility(View.VISIBLE);
            showNotifyCheckbox.setChecked(store.isShowNotifications());

            showNotifyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Each toggle is saved at once in the background.
                    store.setShowNotifications(isChecked);
                    store.saveAsync(DownloadPacksCardsActivity.this);
                }
            });

        }

        // These keys must match the ones written by DownloadPacksIntentBuilder.
        excludeTags = intent.getStringArrayExtra("f");
        includeTags = intent.getStringArrayExtra("e");
        preselectedPackId = intent.getStringExtra("b");
        catalog = CatalogProvider.getInstance(this).getCatalog();

        // The filters and catalog are set before the load starts because shouldSkip and the
        // comparator read them on the background thread.
        if (loadPacksTask == null) {
            showLoading();
            loadPacksTask = new LoadPacksTask();
            loadPacksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        if (ReviewManager.isEnabled()) {
            ReviewManager.getInstance().maybeShow(this);
        }

        // A preselected pack also opens its preview right away, but only when the network is up.
        if (preselectedPackId != null) {
            if (HttpUtils.isNetworkAvailable(this)) {
                ContentPack preSelectedPack = catalog.getPackById(preselectedPackId);
                new PackPreviewDialog(this, preSelectedPack).show();
            }
        }


    }

    @Override
    protected void onDestroy() {
        // The row maps hold this screen's views, so they are emptied on destroy. The adapter
        // reference is cleared only if it still points at this screen's adapter, leaving any newer
        // screen's adapter in place.
        listItemViews.clear();
        listItemPackIds.clear();
        if (currentAdapter == packAdapter) {
            currentAdapter = null;
        }
        super.onDestroy();
    }

    private static void showListItemProgress(View listItemView) {
        if (isNativeAdView(listItemView)) {
            return;
        }
        listItemView.findViewById(Ids.progress).setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the screen only when it was not launched from a notification;
                // otherwise the event falls through to default handling.
                if (!launchedStandalone) {
                    finish();
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is tracked on every resume, not only when it is created.
        ScreenTracker.getInstance().trackScreen(this, ScreenType.TYPE_CONTENT);
    }

    @Override
    protected void onStart() {
        AnalyticsHolder.getInstance().onActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AnalyticsHolder.getInstance().onActivityStop(this);
        super.onStop();
    }

    /**
     * Builds the launch intent. Each put method writes one extra and returns the Intent itself,
     * not the builder, so calls are made on the builder one at a time and build returns that same
     * Intent.
     */
    public static class DownloadPacksIntentBuilder {
        private Intent i;

        public DownloadPacksIntentBuilder(Context context) {
            i = new Intent(context, DownloadPacksCardsActivity.class);
        }

        public Intent putExcludeTags(String[] tags) {
            i.putExtra("f", tags);
            return i;
        }

        public Intent build() {
            return i;
        }

        public Intent putIncludeTags(String[] tags) {
            i.putExtra("e", tags);
            return i;
        }

        /**
         * Marks the intent as a notification launch, which onCreate reads as standalone.
         */
        public Intent setStandalone() {
            LaunchInfo.markAsNotification(i);
            return i;
        }

        public Intent putPreselectedPack(String packId) {
            i.putExtra("b", packId);
            return i;
        }
    }
}
