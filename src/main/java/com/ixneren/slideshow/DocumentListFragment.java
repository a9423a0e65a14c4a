/*
 * Shows the user's slideshows as a scrolling grid of rows and rebuilds those rows whenever the
 * stored lists change. onCreateView loads the lists and inflates the grid, and the grid's first
 * layout triggers rebuildRows. Later, the update broadcast and onResume reload the lists and
 * rebuild only when something differs. rebuildRows lays out document thumbnails, letting
 * InlineAdController place ad cells through the pickPackage and addAdItem callbacks. It then
 * appends gallery, promo, photo-source, sale, extension, rating, ad, purchase and spacer rows.
 * Click handlers share selectedKeys, which drives the activity's action mode and the checked state
 * of every cell.
 */
package com.ixneren.slideshow;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AdTypeSwitches;
import billing.Capabilities;
import products.Sku;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.KpiAnalytics;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.gallerygrid.ContentGridView;
import com.ixneren.common.android.gallerygrid.GridRow;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.editor.PhotoPickerEntry;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.paywall.PurchaseManager;
import app.content.ContentPackInstaller;
import app.content.ContentPackRegistry;
import app.content.ContentPackUnlocker;
import app.gallery.ClickableItem;
import app.gallery.ConfirmDialogFragment;
import app.gallery.FeedbackDialogFragment;
import app.gallery.ImageRowItem;
import app.gallery.MinHeightItem;
import app.gallery.RatingItem;
import app.gallery.TextItem;
import app.gallery.ViewItem;
import houseads.InlineAdController;
import ids.DimenIds;
import app.ids.EffectResources;
import ids.LayoutIds;
import app.ids.ResourceIds;
import ids.ViewIds;
import image.loader.ImageDownloader;
import nativeads.AdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class DocumentListFragment extends Fragment implements InlineAdController.Listener {
  /**
   * Registered in onCreateView and unregistered in onDestroy; each broadcast reloads the lists and
   * rebuilds only on change.
   */
  private BroadcastReceiver refreshReceiver;
  private FrameLayout gridContainer;
  private ImageDownloader thumbnailLoader;
  private ContentGridView gridView;
  private GridRow emptyCard;
  private GridRow promoCard;
  private GridRow iapCard;
  private GridRow saleCard;
  private ViewItem gridHeaderItem;
  private TextItem morePhotoSourcesHeader;
  private ImageRowItem photoSourcesRow;
  /**
   * Raw lists of slideshow names, replaced wholesale by reloadDocumentLists and compared with
   * equals there to detect changes.
   */
  private List documentNames;
  private List photoshootNames;
  private PromoCollageRenderer promoCollageRenderer;
  /**
   * Keys of checked cells, either document names or prefixed ad keys; while non-empty, taps toggle
   * selection instead of opening a document.
   */
  private Set selectedKeys = new HashSet();
  /**
   * Desired cell width in pixels; it feeds computeColumns and the thumbnail cache size.
   */
  private int targetItemSize;
  private int smallSpacing;
  private int largeSpacing;
  /**
   * Comes from getNonPaidSlideshowCount rather than documentNames.size(); it decides where the
   * gallery card goes and what its badge shows.
   */
  private int documentCount;
  private AdManager adManager;
  private InlineAdController inlineAds;
  private GridRow bottomSpacer;
  private boolean firstAppInstalled;
  private boolean secondAppInstalled;
  /**
   * Runs delayed click actions here and in MorePhotoSourcesListener.
   */
  Handler handler = new Handler();
  /**
   * Keeps the extension packs in shuffled order so the row stays stable across rebuilds; onResume
   * replaces it with an empty list to force a new shuffle.
   */
  private List shuffledExtensions = new ArrayList();
  /**
   * Created lazily once and reused by every rebuild.
   */
  private ViewItem galleryViewItem = null;

  /**
   * Flips the key's membership and the cell's check mark together. Emptying the set ends action
   * mode; otherwise the title is refreshed with the new count, so with two selected, unchecking
   * one shows a count of 1.
   */
  private void toggleSelection(String selectionKey, ImageRowItem.ToggleCell toggleCell) {
    if (selectedKeys.contains(selectionKey)) {
      toggleCell.setChecked(false);
      selectedKeys.remove(selectionKey);
      if (selectedKeys.isEmpty()) {
        getMainActivity().dismissActionMode();
      } else {
        getMainActivity().startActionMode();
        getMainActivity().setActionModeTitle(getString(ResourceIds.selected_count, selectedKeys.size()));
      }
    } else {
      toggleCell.setChecked(true);
      selectedKeys.add(selectionKey);
      getMainActivity().startActionMode();
      getMainActivity().setActionModeTitle(getString(ResourceIds.selected_count, selectedKeys.size()));
    }
  }

  /**
   * With no selection, the document opens on the handler 150 ms later, so the activity is
   * rechecked inside the runnable in case it went away meanwhile; with a selection, the tap only
   * toggles.
   */
  private void onDocumentClick(View v, final String key, final ImageRowItem.ToggleCell toggleCell) {
    if (selectedKeys.isEmpty()) {
      final ImageView imageView = (ImageView) v.findViewById(ViewIds.thumbnail);
      AnalyticsHolder.getInstance().trackUserEvent("existingDocumentClick");
      handler.postDelayed(new Runnable() {
        public void run() {
          MainActivity mainActivity = getMainActivity();
          if (!AppInfo.isActivityGone(mainActivity)) {
            mainActivity.openDocument(key, imageView);
          }
        }
      }, 150);
    } else {
      toggleSelection(key, toggleCell);
    }
  }

  /**
   * Always gives haptic feedback and toggles selection. When nothing was selected and the 'd'
   * timestamp event already exists, the event is recorded again and saved in the background; that
   * event also gates the promo card in rebuildRows.
   */
  private void onDocumentLongClick(View v, final String key, final ImageRowItem.ToggleCell toggleCell) {
    if (selectedKeys.isEmpty()) {
      AppPreferences prefs = AppPreferences.getInstance(getActivity());
      if (prefs.hasTimestampEvent('d')) {
        prefs.addTimestampEvent('d');
        prefs.saveAsync();
      }
    }
    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    toggleSelection(key, toggleCell);
  }

  /**
   * Reached from MorePhotoSourcesRunnable after the click delay, so the activity may already be
   * gone.
   */
  void onPhotoSourcePicked(PhotoPickerActivity.IntentBuilder.Source source) {
    if (!AppInfo.isActivityGone(getMainActivity())) {
      getMainActivity().newDocumentWithPicker(null, source);
    }
  }

  /**
   * Builds the full row list from the cached lists and hands it to the grid. It returns early
   * until the grid has a size, because computeColumns divides the width; setupGridView's one-shot
   * layout listener calls it again once the grid is measured.
   */
  private void rebuildRows() {
    final MainActivity mainActivity = getMainActivity();
    if (gridView.getWidth() == 0 || gridView.getHeight() == 0
        || AppInfo.isActivityGone(mainActivity)
        || mainActivity.isFinishOnExit()) {
      return;
    }
    final MainActivity activity = mainActivity;

    inlineAds.init(getActivity());

    boolean showGalleryCard = false;
    // The gallery card exists only when photoshoot slideshows are present.
    final boolean hasGalleryFiles = !photoshootNames.isEmpty();
    if (hasGalleryFiles) {
      if (galleryViewItem == null) {
        galleryViewItem = new ViewItem(LayoutIds.gallery_card);
        galleryViewItem.setMargin(largeSpacing);
        // The row listener hands the row's view to bindGalleryCard, which fills in the badge and
        // thumbnail.
        galleryViewItem.setClickListener(new GridRow.OnRowClickListener() {
          @Override
          public void onClick(View rowView) {
            bindGalleryCard(rowView);
          }
        });

        galleryViewItem.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AnalyticsHolder.getInstance().trackUserEventWithParams("galleryItemClicked", "photoshoot_gallery_card");

            Intent galleryIntent = new Intent(activity, AutoGeneratedGalleryActivity.class);
            galleryIntent.putExtra("kfpnotif", "gallery_card");
            activity.startActivity(galleryIntent);
          }
        });
      }
      showGalleryCard = true;
    }


    List<GridRow> rows = new ArrayList<>();

    if (!documentNames.isEmpty()) {
      boolean showGalleryInList = false;

      // With documents listed and documentCount above zero, the gallery card goes above the
      // header; showGalleryInList records that, so the ad slot index below leaves it out.
      if (showGalleryCard) {
        if (documentCount > 0) {
          rows.add(galleryViewItem);
          showGalleryCard = false;
          showGalleryInList = true;
        }
      }

      TextItem headerItem = new TextItem(getResources().getString(ResourceIds.my_documents), false);
      rows.add(headerItem);

      // Inline native ads need more than two documents, no rating shown, the native ad type
      // switched on and the remote config flag.
      boolean nativeAdEnabled = documentNames.size() > 2
          && !AppPreferences.getInstance(getMainActivity()).isRatingShown()
          && AdTypeSwitches.isTypeEnabled(AdTypeSwitches.AdType.NATIVE);

      nativeAdEnabled = nativeAdEnabled && RemoteConfig.getInstance().getBoolean("native_ad_in_doc_list");

      int docCount = documentNames.size();
      int columns;

      // position counts grid cells, including the ones filled by ads
      for (int row = 0, docIx = 0, position = 0; docIx < docCount; row++) {
        // The first row gets one column fewer when more than two fit. Example: width 1080 and
        // target 300 give round(3.6) = 4 columns, so row 0 has 3.
        columns = computeColumns(targetItemSize, 2);
        if (columns > 2 && row == 0) {
          columns--;
        }

        ImageRowItem imageRowItem = new ImageRowItem(columns);
        imageRowItem.setSpacing(smallSpacing);
        // The first row has no top margin.
        imageRowItem.setMargin(row == 0 ? 0 : smallSpacing);

        int column;
        for (column = 0; column < columns && docIx < docCount; column++) {
          // Cell index counted across all rows so far; getDocumentNameAt turns it back into a
          // document index.
          int cellPosition = position + column;
          // Number of rows added so far, minus one when the gallery card sits above the header.
          int galleryIx = rows.size();
          if (showGalleryInList) {
            galleryIx--;
          }

          // When an ad fills this column, docIx is not advanced, so the document moves to the next
          // free cell.
          if (nativeAdEnabled
              && inlineAds.tryFillSlot(getActivity(), galleryIx, documentNames.size(), imageRowItem, columns, column, cellPosition)) {
            continue;
          }

          String key = getDocumentNameAt(cellPosition);

          String documentThumbnailPath = SlideshowFiles.getThumbPath(getActivity(), key);
          // The checked state comes from selectedKeys, so a selection survives a rebuild.
          ImageRowItem.ToggleCell toggleCell = new ImageRowItem.ToggleCell(thumbnailLoader, documentThumbnailPath, selectedKeys.contains(key));
          toggleCell.setBadge(EffectResources.document_badge);
          toggleCell.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                            onDocumentClick(v, key, toggleCell);
                                          }
                                        }
          );

          toggleCell.setOnLongClickListener(new View.OnLongClickListener() {
                                              @Override
                                              public boolean onLongClick(View v) {
                                                onDocumentLongClick(v, key, toggleCell);
                                                return true;
                                              }
                                            }
          );

          imageRowItem.setCell(column, toggleCell);
          // Only document cells advance docIx; the loop stops once all documents are placed, so
          // the last row may be partly empty.
          docIx++;
        }

        rows.add(imageRowItem);
        // Advances by the full column count even for a partly filled last row.
        position += columns;
      }
    }

    // With no documents, the empty card is shown, followed by the what's-new card when that
    // applies.
    if (documentNames.size() == 0) {
      ensureEmptyCards();
      rows.add(emptyCard);

      if (WhatsNewActivity.shouldShowWhatsNew(getMainActivity())) {
        rows.add(gridHeaderItem);
      }
    }

    AppPreferences appPreferences = AppPreferences.getInstance(getMainActivity());

    // Showing the sale card also suppresses the purchase card further down.
    boolean showSale = PurchasePlanActivity.isSalePeriod() && !appPreferences.shouldShowAds();

    // The promo card appears only once the 'd' timestamp event exists, which the long-press
    // handler writes.
    if (documentNames.size() > 0 && AppPreferences.getInstance(getActivity()).hasTimestampEvent('d')) {
      ensurePromoCard();
      rows.add(promoCard);
    }

    // Second placement for the gallery card, used when it was not placed above the header but
    // documentCount is above zero, for example when documentNames is empty.
    if (showGalleryCard) {
      if (documentCount > 0) {
        rows.add(galleryViewItem);
        showGalleryCard = false;
      }
    }

    addPhotoSourcesRow(rows);

    if (showSale) {
      addSaleCard(rows);
    }

    // Fallback placement when documentCount is zero: after the photo sources and the sale card.
    if (showGalleryCard) {
      rows.add(galleryViewItem);
    }

    if (documentNames.size() > 0) {
      addExtensionsRow(rows);
    }

    if (documentNames.size() >= 1) {
      addRatingCard(rows);
    }
    // adManager is null when the rating had already been shown at view creation, hence the check.
    if (documentNames.size() >= 1 && !AppPreferences.getInstance(getMainActivity()).isRatingShown()) {
      if (adManager != null) {
        adManager.addRows(rows);
      }
    }

    if (documentNames.size() > 0 && !showSale) {
      addIapCard(rows);
    }

    // The 128 dp spacer is created once and always ends the list.
    if (bottomSpacer == null) {
      int h = (int) DensityUtils.dpToPx(getActivity(), 128);
      bottomSpacer = new MinHeightItem(h);
    }

    rows.add(bottomSpacer);

    gridView.setRows(rows);

    // Zero documents counts as ready, so an ad is requested only when documents exist and neither
    // ad source is ready.
    boolean hasAdReady = isAdReady() || documentNames.size() <= 0;
    if (!hasAdReady) {
      activity.loadAdIfNeeded();
    }

  }

  /**
   * Reads both slideshow lists and the count, and always replaces the cached copies. It returns
   * true if any of the three differs; List.equals compares element by element, so a pure reorder
   * also counts as a change.
   */
  private boolean reloadDocumentLists() {
    List reloadedAlbumList;

    reloadedAlbumList = SlideshowFiles.listSlideshows(getActivity(), SlideshowFiles.SlideshowType.USER_GENERATED);
    List reloadedGalleryList = SlideshowFiles.listSlideshows(getActivity(), SlideshowFiles.SlideshowType.PHOTOSHOOT);

    int reloadedAlbumCount = AppPreferences.getInstance(getMainActivity()).getNonPaidSlideshowCount();

    boolean changes = reloadedAlbumCount != documentCount
        || !reloadedAlbumList.equals(documentNames)
        || !reloadedGalleryList.equals(photoshootNames);

    documentCount = reloadedAlbumCount;
    documentNames = reloadedAlbumList;
    photoshootNames = reloadedGalleryList;
    return changes;
  }

  /**
   * Built once and then reused on every rebuild.
   */
  private void addSaleCard(List rows) {
    if (saleCard == null) {
      ViewItem saleCardItem = new ViewItem(LayoutIds.sale_card);
      saleCardItem.setMargin(largeSpacing);
      saleCardItem.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsHolder.getInstance().trackUserEventWithParams("galleryItemClicked", "Sale2017Promotion");
          Intent intent = new Intent(getMainActivity(), PurchasePlanActivity.class);
          intent.putExtra("epp", Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getId());
          startActivity(intent);
        }
      });
      saleCard = saleCardItem;
    }
    rows.add(saleCard);
  }

  /**
   * Shows at most one row of catalog packs that are unlocked but not auto-installed, music-tagged,
   * hidden, preinstalled or already installed. If the catalog lookup throws NullPointerException,
   * the row is skipped.
   */
  private void addExtensionsRow(List rows) {
    final MainActivity activity = getMainActivity();

    Catalog catalog;
    try {
      catalog = CatalogProvider.getInstance(activity).getCatalog();
    } catch (NullPointerException e) {
      return;
    }
    ContentPackUnlocker unlocker = ContentPackRegistry.getInstance().getUnlocker();
    ContentPackInstaller installer = ContentPackRegistry.getInstance().getInstaller();

    List<ContentPack> packs = new ArrayList<ContentPack>();
    for (ContentPack p : catalog.getAllContentPacks()) {
      String id = p.getId();

      if (p.isInstallAutomatically() ||
          !unlocker.isUnlocked(p) ||
          p.hasTag("music") ||
          p.isHidden() ||
          p.isPreInstalled() ||
          installer.isInstalled(id)) {
        continue;
      }

      packs.add(p);
    }

    int packsCount = packs.size();
    if (packsCount == 0) {
      return;
    }

    // A reshuffle happens only when the eligible count differs from the cached list, so the order
    // holds steady between rebuilds.
    if (packsCount != shuffledExtensions.size()) {
      Collections.shuffle(packs, new Random());
      shuffledExtensions.clear();
      shuffledExtensions.addAll(packs);
    }

    int columns = computeColumns(targetItemSize, 2);
    // The header becomes a link only when more packs exist than fit in the row. Example: 3 columns
    // and 5 packs make it clickable.
    boolean enableHeaderClick = columns < packsCount;
    TextItem headerItem = new TextItem(getResources().getString(ResourceIds.more_extensions), enableHeaderClick);
    headerItem.setMargin(largeSpacing);
    if (enableHeaderClick) {
      headerItem.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsHolder.getInstance().trackUserEventWithParams("galleryItemClicked", "open_extensions_header");
          activity.openExtensions();
        }
      });
    }
    ImageRowItem imageRowItem = new ImageRowItem(columns);
    imageRowItem.setSpacing(smallSpacing);

    int itemWidth = ImageRowItem.computeItemWidth(gridView.getContext(), gridView.getWidth(), columns, smallSpacing);
    int textViewHeight = (int) DensityUtils.dpToPx(gridView.getContext(), 48);
    // Row height is the square cell width plus 48 dp for the label.
    imageRowItem.setRowHeight(itemWidth + textViewHeight);

    int column = 0;
    // Packs without an icon are skipped without using a column, so at most `columns` cells are
    // filled.
    for (int i = 0; i < packsCount && column < columns; i++) {
      final ContentPack pack = (ContentPack) shuffledExtensions.get(i);
      final String name = pack.getDescription(activity);
      if (pack.getIconUri() == null) {
        continue;
      }
      pack.getIconUri().isFromResources();
      int icon = pack.getIconUri().getResourceId(activity);
      ImageRowItem.Cell toggleCell = new ImageRowItem.TextCell(icon, name);
      imageRowItem.setCell(column++, toggleCell);
      toggleCell.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsHolder.getInstance().trackUserEventWithParams("galleryItemClicked", "extension_" + pack.getId());
          activity.openPacks(pack.getId());
        }
      });
    }

    // Header and row are added only if at least one cell was filled.
    if (column > 0) {
      rows.add(headerItem);
      rows.add(imageRowItem);
    }
  }

  /**
   * The card is skipped once isPremiumPurchased is set. Both dialogs run onFeedbackSent, which
   * sets that flag, so after feedback or confirmation the card disappears on later rebuilds.
   */
  private void addRatingCard(List rows) {
    final MainActivity activity = getMainActivity();

    AppPreferences prefs = AppPreferences.getInstance(activity);

    if (prefs.isPremiumPurchased()) {
      return;
    }

    RatingItem ratingItem = new RatingItem();
    ratingItem.setMargin(largeSpacing);
    rows.add(ratingItem);

    ratingItem.setListener(new RatingItem.RatingListener() {
      @Override
      public void onRated(RatingItem.RatingListener.Rating rating) {
        AnalyticsHolder.getInstance().trackUserEventWithParams("galleryItemClicked", "rate", rating.name());

        Runnable onFeedbackSent = new Runnable() {
          @Override
          public void run() {
            AppPreferences.getInstance(activity)
                .setPremiumPurchased(true)
                .saveAsync();
          }
        };

        // The rating's enum ordinal is logged as its numeric value.
        KpiAnalytics.getLogger().logRating(getMainActivity(), rating.ordinal(), "card");
        switch (rating) {
          case BAD:
          case NEUTRAL:
            FeedbackDialogFragment dialog = new FeedbackDialogFragment();
            dialog.setOnSent(onFeedbackSent);
            dialog.show(activity.getSupportFragmentManager(), null);
            break;

          case GOOD:
            ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
            confirmDialog.setOnConfirm(onFeedbackSent);
            confirmDialog.show(activity.getSupportFragmentManager(), null);
            break;
        }
      }
    });
  }

  /**
   * Skipped when the rating was shown or video export is enabled; the card is created once and
   * reused.
   */
  private void addIapCard(List rows) {
    final MainActivity activity = getMainActivity();
    AppPreferences prefs = AppPreferences.getInstance(activity);
    if (prefs.isRatingShown() || PurchaseManager.isVideoExportEnabled()) {
      return;
    }

    if (iapCard == null) {
      ClickableItem clickableItem = new ClickableItem();
      clickableItem.setMargin(largeSpacing);
      clickableItem.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsHolder.getInstance().trackUserEventWithParams("galleryItemClicked", "IapPromotion");
          activity.openSettings(true);
        }
      });
      iapCard = clickableItem;
    }

    rows.add(iapCard);
  }

  /**
   * Shows the first photoshoot's thumbnail and a badge with documentCount; the badge is hidden at
   * zero.
   */
  private void bindGalleryCard(View view) {
    if (photoshootNames.isEmpty()) {
      return;
    }

    String fname = (String)photoshootNames.get(0);
    TextView badge = (TextView)(view.findViewById(ViewIds.count_badge));
    if (documentCount == 0) {
      badge.setVisibility(View.GONE);
    } else {
      badge.setVisibility(View.VISIBLE);
      badge.setText(String.format(Locale.getDefault(), "%d", documentCount));
    }
    ImageView thumbnailView = (ImageView)view.findViewById(ViewIds.thumbnail);
    String thumbnailFilename = SlideshowFiles.getThumbPath(getMainActivity(), fname);
    thumbnailLoader.loadFile(thumbnailFilename, thumbnailView);
  }

  /**
   * Replaces any previous grid with a fresh one. The layout listener removes itself first, so
   * rebuildRows runs once, after the first layout, when the width is known.
   */
  private void setupGridView() {
    gridContainer.removeAllViews();
    gridView = (ContentGridView)getActivity().
      getLayoutInflater().
      inflate(LayoutIds.content_grid, null);
    gridContainer.addView(gridView);
    gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        rebuildRows();
      }
    });
  }


  private void ensurePromoCard() {
    if (promoCard == null) {
      promoCard = new ViewItem(LayoutIds.promo_card);
      promoCard.setMargin(largeSpacing);
    }
  }

  private void ensureEmptyCards() {
    if (emptyCard == null) {
      emptyCard = new ViewItem(LayoutIds.empty_card);
      emptyCard.setMargin(smallSpacing);
    }

    if (gridHeaderItem == null) {
      gridHeaderItem = new ViewItem(LayoutIds.whats_new_card);
      gridHeaderItem.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          WhatsNewActivity.launch(getMainActivity());
        }
      });
    }
  }

  /**
   * Subtracts the ad offset reported by inlineAds for this cell. Example: cell 5 with an offset of
   * 1 maps to documentNames index 4.
   */
  private String getDocumentNameAt(int position) {
    int adOffset = inlineAds.getAdOffset(position);
    int actualPos = position - adOffset;
    return (String) documentNames.get(actualPos);
  }

  /**
   * Rounds width over target size and never goes below defaultValue. Example: width 500 and target
   * 300 give round(1.67) = 2; width 400 gives round(1.33) = 1, raised to 2.
   */
  private int computeColumns(int targetItemSize, int defaultValue) {
    int totalWidth = gridView.getWidth();
    int columns = Math.round(totalWidth / (float) targetItemSize);
    columns = Math.max(defaultValue, columns);
    return columns;
  }

  boolean hasDocuments() {
    return documentNames != null && documentNames.size() > 0;
  }

  /**
   * True when either the AdManager or the inline ad controller has an ad loaded.
   */
  public boolean isAdReady() {
    return (adManager != null && adManager.isReady()) ||
           (inlineAds != null && inlineAds.isLoaded());

  }

  /**
   * reloadDocumentLists comes first in the condition, so it always runs and refreshes the cache
   * even when the flags already force a rebuild.
   */
  void refreshRows(boolean resetThumbnailsFirst, boolean forceRefreshRows) {
    if (resetThumbnailsFirst) {
      thumbnailLoader.clearAll();
    }

    boolean refresh = reloadDocumentLists() || resetThumbnailsFirst || forceRefreshRows;

    if (refresh) {
      rebuildRows();
    }
  }

  @Override
  public boolean addAdItem(String pkg, ImageRowItem docRow, int columnIx) {
    ImageRowItem.ToggleCell toggleCell;
    String key;
    boolean isCollage = pkg.equals(IxnerenAppInfo.COLLAGE_MAKER.getPackageName());
    boolean isFaceEditor = pkg.equals(IxnerenAppInfo.FACE_EDITOR.getPackageName());
    boolean isFaceChanger = pkg.equals(IxnerenAppInfo.FACE_CHANGER2.getPackageName());
    if (isCollage || isFaceChanger || isFaceEditor) {
      key = InlineAdController.getKeyPrefix(pkg) + (String) documentNames.get(0);
    } else {
      key = InlineAdController.getKeyPrefix(pkg) + pkg;
    }
    boolean checked = selectedKeys.contains(key);

    if (isCollage) {
      // The collage promo is rendered from the first document's slideshow at target item size.
      Slideshow slideshow = SlideshowFiles.loadSlideshow(getMainActivity(), (String) documentNames.get(0));
      if (slideshow == null) {
        return false;
      }
      Bitmap bitmap = promoCollageRenderer.renderPromoCollage(getMainActivity(), slideshow, targetItemSize);
      toggleCell = new ImageRowItem.ToggleCell(bitmap, checked);
    } else if (isFaceChanger) {
      toggleCell = new ImageRowItem.ToggleCell(EffectResources.face_changer_promo, checked);
    } else if (isFaceEditor) {
      String imagePath = SlideshowFiles.getThumbPath(getMainActivity(), (String)documentNames.get(0));
      if (imagePath == null) {
        return false;
      }
      toggleCell = new ImageRowItem.ToggleCell(thumbnailLoader, imagePath, checked);
    } else {
      toggleCell = InlineAdController.createAdCell(thumbnailLoader, pkg, checked);
      if (toggleCell == null) {
        return false;
      }
    }

    // Only the face-editor cell gets a badge; 0 clears it for every other cell.
    if (isFaceEditor) {
      toggleCell.setBadge(EffectResources.face_editor_badge);
    } else {
      toggleCell.setBadge(0);
    }

    final String promoKey = key;
    final ImageRowItem.ToggleCell promoToggleCell = toggleCell;
    // Ad cells reuse the document click handlers, so they open and join selection just like
    // documents.
    toggleCell.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onDocumentClick(v, promoKey, promoToggleCell);
      }
    });

    toggleCell.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        onDocumentLongClick(v, promoKey, promoToggleCell);
        return true;
      }
    });

    docRow.setCell(columnIx, toggleCell);
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(LayoutIds.fragment_document_list, container, false);
    targetItemSize = (int)getResources().getDimension(DimenIds.gallery_item_size);
    // Small and large spacings are 2 dp and 16 dp converted to pixels.
    smallSpacing = (int) DensityUtils.dpToPx(container.getContext(), 2);
    largeSpacing = (int) DensityUtils.dpToPx(container.getContext(), 16);
    gridContainer = (FrameLayout)view.findViewById(ViewIds.grid_container);
    // The thumbnail cache holds the grid's rows plus 2 times its columns plus 3. Example: dims {3,
    // 5} give (5+2)*(3+3) = 42 entries.
    int[] dims = AppInfo.getGridSize(getActivity(), targetItemSize);
    int maxRows = dims[1] + 2;
    int maxCols = dims[0] + 3;
    int thumbnailCacheSize = maxRows * maxCols;
    thumbnailLoader = new ImageDownloader(getActivity(), "smgallery", thumbnailCacheSize);
    // Loads the lists before the grid's first layout calls rebuildRows, which reads them.
    reloadDocumentLists();

    // The AdManager is created only while the rating has not been shown; otherwise it stays null
    // for the fragment's life.
    if (!AppPreferences.getInstance(getMainActivity()).isRatingShown()) {
      adManager = new AdManager(getMainActivity(), "YOUR_PLACEMENT_ID", 0, new AdManager.Listener() {
      });
    }
    promoCollageRenderer = new PromoCollageRenderer();

    setupGridView();

    refreshReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (reloadDocumentLists()) {
          rebuildRows();
        }
      }
    };

    // From API 33 the registration passes RECEIVER_NOT_EXPORTED, so only broadcasts from this app
    // reach the receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getMainActivity().registerReceiver(refreshReceiver, new IntentFilter(SlideshowFiles.ACTION_SLIDESHOWS_UPDATED), Context.RECEIVER_NOT_EXPORTED);
    } else {
      getActivity().registerReceiver(refreshReceiver, new IntentFilter(SlideshowFiles.ACTION_SLIDESHOWS_UPDATED));
    }

    // rebuildRows dereferences inlineAds; it runs from the layout callback, after this method has
    // returned.
    inlineAds = new InlineAdController(getActivity(), 1, 4, EffectResources.ad_badge, new InlineAdController.Callback(){}, this);

    return view;
  }

  @Override
  public void onDestroy() {
    // Matches the registration in onCreateView and must come before super.onDestroy while the
    // activity is still reachable.
    getActivity().unregisterReceiver(refreshReceiver);
    refreshReceiver = null;

    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();
    AppPreferences appPreferences = AppPreferences.getInstance(getMainActivity());
    // Once the promoted apps are installed, their flags are cleared so pickPackage stops offering
    // them: face editor pairs with the after-export flag and face changer with the after-create
    // flag.
    firstAppInstalled = AppInfo.isPackageInstalled(getMainActivity(), Application.faceEditorPackage);
    secondAppInstalled = AppInfo.isPackageInstalled(getMainActivity(), Application.faceChanger2Package);

    if (secondAppInstalled && appPreferences.canShowFullScreenAfterCreate()) {
      appPreferences.setFullScreenAdAfterCreate(false);
    }

    if (firstAppInstalled && appPreferences.canShowFullScreenAfterExport()) {
      appPreferences.setFullScreenAdAfterExport(false);
    }

    // Clears the movie-play flag that pickPackage checks for the collage-maker candidate.
    appPreferences.setShowMoviePlayAd(false);

    // An empty cache forces addExtensionsRow to reshuffle on the next rebuild.
    shuffledExtensions = new ArrayList<>();


    if (reloadDocumentLists()) {
      rebuildRows();
    }
  }

  /**
   * Rebuilds so every check mark disappears, then ends action mode; nothing happens if nothing was
   * selected.
   */
  void clearSelection() {
    if (!selectedKeys.isEmpty()) {
      selectedKeys.clear();
      rebuildRows();
      getMainActivity().dismissActionMode();
    }
  }

  void releaseAdapter() {
    inlineAds.release();
  }

  MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  int getSelectedCount() {
    return selectedKeys.size();
  }

  /**
   * Returns a copy, so callers cannot change the selection; the order follows the HashSet and is
   * not fixed.
   */
  List getSelectedList() {
    List selected = new ArrayList();
    selected.addAll(selectedKeys);
    return selected;
  }

  @Override
  public String pickPackage(List candidates) {
    AppPreferences prefs = AppPreferences.getInstance(getMainActivity());
    if (prefs.isRatingShown()) {
      return null;
    }

    List<String> allowedCandidates = new ArrayList<>();

    for (int i = 0; i < candidates.size(); i++) {
      String c = (String) candidates.get(i);
      if (c.equals(IxnerenAppInfo.COLLAGE_MAKER.getPackageName())) {
        if (prefs.canShowMoviePlayAd()) {
          allowedCandidates.add(c);
        }
      } else if (c.equals(IxnerenAppInfo.FACE_CHANGER2.getPackageName())) {
        if (prefs.canShowFullScreenAfterCreate()) {
          allowedCandidates.add(c);
        }
      } else if (c.equals(IxnerenAppInfo.FACE_EDITOR.getPackageName())) {
        if (prefs.canShowFullScreenAfterExport()) {
          allowedCandidates.add(c);
        }
      } else {
        allowedCandidates.add(c);
      }
    }

    if (allowedCandidates.isEmpty()) {
      return null;
    } else {
      Random random = new Random();
      return allowedCandidates.get(random.nextInt(allowedCandidates.size()));
    }
  }

  /**
   * Header and row are built once and then appended on every call. Gallery and search are always
   * present, the two social sources only when their apps are installed, and one also needs
   * Capabilities; the cell count equals the entries.
   */
  public void addPhotoSourcesRow(List rows) {
    if (photoSourcesRow == null) {
      morePhotoSourcesHeader = new TextItem(getResources().getString(ResourceIds.more_photo_sources), false);
      morePhotoSourcesHeader.setMargin(largeSpacing);

      final MainActivity activity = getMainActivity();
      List<PhotoPickerEntry> entries = new ArrayList<>();
      entries.add(new PhotoPickerEntry(PhotoPickerActivity.IntentBuilder.Source.GALLERY, 0xFF0054A6, EffectResources.ic_gallery, ResourceIds.photo_source_gallery));
      if (AppInfo.isPackageInstalled(activity, "com.facebook.katana")) {
        entries.add(new PhotoPickerEntry(PhotoPickerActivity.IntentBuilder.Source.FACEBOOK, 0xFF3B5998, EffectResources.ic_facebook, ResourceIds.photo_source_facebook));
      }
      if (Capabilities.isAvailable() && AppInfo.isPackageInstalled(activity, "com.instagram.android")) {
        entries.add(new PhotoPickerEntry(PhotoPickerActivity.IntentBuilder.Source.INSTAGRAM, 0xFF517FA4, EffectResources.ic_instagram, ResourceIds.photo_source_instagram));
      }

      entries.add(new PhotoPickerEntry(PhotoPickerActivity.IntentBuilder.Source.SEARCH, 0xFF55ADED, EffectResources.ic_search, ResourceIds.photo_source_search));

      photoSourcesRow = new ImageRowItem(entries.size());
      photoSourcesRow.setSpacing(smallSpacing);
      photoSourcesRow.setRowHeight((int) DensityUtils.dpToPx(activity, 72));

      for (int i = 0; i < entries.size(); i++) {
        PhotoPickerEntry entry = entries.get(i);
        ImageRowItem.LabelCell labelCell = new ImageRowItem.LabelCell(entry.getHeight(), getResources().getString(entry.getPosition()));
        labelCell.setBackgroundColor(entry.getWidth());
        photoSourcesRow.setCell(i, labelCell);
        // The index tags the analytics events for this cell.
        labelCell.setOnClickListener(new MorePhotoSourcesListener(this, i, entry));
      }
    }

    rows.add(morePhotoSourcesHeader);
    rows.add(photoSourcesRow);
  }
}
