/*
 * Shows a post-share screen as a vertical grid of rows: an optional title, a native ad, a
 * remove-ads card, a row of content packs the user has not installed yet, one randomly picked app
 * promotion, and a bottom spacer. A caller first loads ads through the static loadNativeAds, then
 * launches the screen with an Intent made by IntentBuilder, whose extras onCreate reads back into
 * fields. The grid is inflated in setupGrid, and rows are built only once a layout pass gives it a
 * size, because the column count and cell widths depend on the grid's width. Each row item is
 * created once, cached in a field and reused on later refreshes.
 */
package com.ixneren.photosuite.ads;

import AppResources.DimenIds;
import AppResources.LayoutIds;
import AppResources.StringIds;
import AppResources.ViewIds;

import promo.AdPlacements;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.ixneren.ads.lib.AdsManager;
import com.ixneren.ads.lib.Offer;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.gallerygrid.ContentGridView;
import com.ixneren.common.android.gallerygrid.GridRow;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentPack;

import app.content.ContentPackInstaller;
import app.content.ContentPackRegistry;
import app.content.ContentPackUnlocker;
import app.gallery.BitmapItem;
import app.gallery.ClickableItem;
import app.gallery.ImageRowItem;
import app.gallery.MinHeightItem;
import app.gallery.NativeAdItem;
import app.gallery.TextItem;
import app.gallery.ViewItem;
import image.loader.ImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nativeads.NativeAdsLoader;

public class PostShareWallActivity extends AppCompatActivity {
	/**
	 * Extra keys shared by IntentBuilder, which writes them, and onCreate, which reads them;
	 * renaming one side alone loses the value.
	 */
	private static final String TITLE_RESID_KEY = "kmri";

	private static final String EXTENSIONS_INTENT_KEY = "koei";
	private static final String EXTENSIONS_INTENT_REQUEST_CODE_KEY = "koeid";

	private static final String REMOVE_ADS_INTENT_KEY = "korai";
	private static final String REMOVE_ADS_INTENT_REQUEST_CODE_KEY = "koraid";

	private static final String logTag = PostShareWallActivity.class.getSimpleName();

	private ContentGridView grid;
	private int gridItemSize;

	private Intent extensionsIntent;
	private int extensionsRequestCode;
	private ImageDownloader eventLogger;
	private int itemSpacing;
	private int bottomSpacing;
	private int padding;
	private FrameLayout container;
	private Intent removeAdsIntent;
	private int removeAdsRequestCode;
	private int titleResId;
	private Toolbar toolbar;

	private ViewItem titleItem;
	/**
	 * Static so the ad loaded by loadNativeAds before launch is still reachable from the new
	 * activity instance; every instance reads the same loader.
	 */
	private static NativeAdsLoader nativeAdsLoader;
	private NativeAdItem nativeAdItem;
	private TextItem adsHeader;

	private TextItem extensionsHeader;
	private ImageRowItem extensionsRow;
	private ClickableItem removeAdsItem;
	private MinHeightItem spacer;

	/**
	 * Clicking the card starts removeAdsIntent for a result, using the request code taken from the
	 * launch extras.
	 */
	private void addRemoveAdsItem(final List<GridRow> results) {
		if (removeAdsItem == null) {
			removeAdsItem = new ClickableItem();
			removeAdsItem.setMargin(padding);

			removeAdsItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					AnalyticsHolder.getInstance().logEvent("postShareWallClick", "remove_ads");

					startActivityForResult(removeAdsIntent, removeAdsRequestCode);
				}
			});
		}
		results.add(removeAdsItem);
	}

	/**
	 * Picks one offer at random from at most the first four; with seven offers the pick is among
	 * indices 0 to 3, and with one offer it is always that one. The image URL is decoded as a
	 * local file path, and if decoding throws or yields null, no card is added and the rest of the
	 * grid is unaffected. Clicking appends tracking parameters for the post-share placement to the
	 * click URL and opens it with an ACTION_VIEW intent.
	 */
	private void addAppPromotion(final List<GridRow> result) {
		List<Offer> offers = IxnerenAds.get().getOffers();
		if (offers == null || offers.size() == 0) {
			return;
		}

		final List<Offer> selectOffers = offers.subList(0, Math.min(4, offers.size()));

		final Offer offer = selectOffers.get(new Random().nextInt(selectOffers.size()));
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(offer.getImageUrl());
		} catch (Exception e) {
			Logger2.logException(logTag, "Could not load bitmap for offer: " + offer.getId(), e);
			return;
		}

		if (bitmap == null) {
			Logger2.logError(logTag, "Could not load bitmap for offer: " + offer.getId());
			return;
		}

		final BitmapItem item = new BitmapItem(bitmap, offer.getTitle(), offer.getDescription());
		item.setMargin(padding);

		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				AnalyticsHolder.getInstance().logEvent("postShareWallClick", "AppPromotion");
				String trackParams = AdsManager.buildTrackingParams(AdPlacement.POST_SHARE_WALL_CARD, AppInfo.getAppId(PostShareWallActivity.this), null);

				String url = offer.getClickUrl() + trackParams;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});
		result.add(item);
	}

	/**
	 * Replaces any previous grid in the container. The global layout listener removes itself
	 * before calling refreshRows, so rows are built once, after the grid first has a width.
	 */
	private void setupGrid() {
		container.removeAllViews();
		final ContentGridView v = (ContentGridView) getLayoutInflater().inflate(
				LayoutIds.content_grid, null);
		container.addView(v);
		grid = v;

		grid.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						refreshRows();
					}
				});
	}

	/**
	 * Rounds the grid width divided by the target item width to the nearest column count, never
	 * going below minColumns. Example: width 1080 and target 360 give 3; width 500 and target 360
	 * round to 1 and are raised to 2. An unmeasured grid of width 0 always yields minColumns.
	 */
	private int computeColumns(final int targetWidth, final int minColumns) {
		return Math.max(minColumns, Math.round(grid.getWidth() / (float) targetWidth));
	}

	/**
	 * Lets callers check before launching whether the shared loader exists and reports a loaded
	 * ad.
	 */
	public static boolean isNativeAdReady() {
		return nativeAdsLoader != null && nativeAdsLoader.isLoaded();
	}

	/**
	 * Replaces any earlier loader with a new one for the post-share placement and starts loading.
	 * The listener ignores both outcomes, so readiness is known only by calling isNativeAdReady.
	 */
	public static void loadNativeAds(final Context context) {
		nativeAdsLoader = new NativeAdsLoader(context, AdPlacements.getAdUnitId(AdPlacements.Placement.FB_POST_SHARE_WALL), 1, new NativeAdsManager.Listener() {

			@Override
			public void onAdError(final AdError error) {
			}

			@Override
			public void onAdsLoaded() {
			}
		});

		nativeAdsLoader.load();
	}

	/**
	 * Builds the header and the pack row only on the first call and reuses them afterwards. If the
	 * catalog lookup throws NullPointerException or no pack passes the filters, nothing is added.
	 */
	private void addExtensionsSection(final List<GridRow> result) {
		if (extensionsRow == null) {
			Catalog catalog = null;

			try {
				catalog = CatalogProvider.getInstance(this).getCatalog();
			} catch (NullPointerException ex) {
				// Catalog is unavailable, just skip this part.
				return;
			}

			ContentPackUnlocker cpu = ContentPackRegistry.getInstance().getUnlocker();

			ContentPackInstaller cpi = ContentPackRegistry.getInstance().getInstaller();

			List<ContentPack> extensions = new ArrayList<>();
			for (ContentPack cp : catalog.getAllContentPacks()) {
				String id = cp.getId();

				// A pack is shown only if it is not auto-installed, is unlocked, is not tagged
				// "music", is not hidden, is not pre-installed and is not already installed.
				boolean display = !cp.isInstallAutomatically();
				display = display && cpu.isUnlocked(cp);
				display = display && !cp.hasTag("music");
				display = display && !cp.isHidden();
				display = display && !cp.isPreInstalled();
				display = display && !cpi.isInstalled(id);

				if (display) {
					extensions.add(cp);
				}
			}

			int numExtensions = extensions.size();
			if (numExtensions == 0) {
				return;
			}

			// Shuffling with a fresh Random means the row can show a different selection each time
			// the section is built.
			Collections.shuffle(extensions, new Random());

			// the header is clickable only if not all extensions fit on the first row
			int columns = computeColumns(gridItemSize, 2);
			String headerString = getResources().getString(StringIds.extensions_grid_more_title, getResources().getString(StringIds.app_name));
			// Example: five eligible packs and three columns make the header clickable; two packs
			// and three columns leave it as plain text.
			boolean needHeader = numExtensions > columns;
			extensionsHeader = new TextItem(headerString, false);
			extensionsHeader.setMargin(padding);
			if (needHeader) {
				extensionsHeader.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						AnalyticsHolder.getInstance().logEvent("postShareWallClick", "open_extensions_header");
						startActivityForResult(extensionsIntent, extensionsRequestCode);
					}
				});
			}

			extensionsRow = new ImageRowItem(columns);
			extensionsRow.setSpacing(itemSpacing);
			// Row height is the computed item width for this column count plus a fixed 48dp.
			extensionsRow
					.setRowHeight(ImageRowItem.computeItemWidth(grid.getContext(), grid.getWidth(), columns, itemSpacing)
							+ (int) DensityUtils.dpToPx(grid.getContext(), 48));

			int index = 0;

			// Fills at most `columns` cells. Packs without an icon are skipped without using a
			// slot, so a later pack can take their place. Example: with three columns and packs A
			// (no icon), B, C and D, the row holds B, C and D.
			for (int i = 0; i < numExtensions; i++) {
				if (index >= columns) {
					break;
				}

				final ContentPack contentPack = extensions.get(i);

				String title = contentPack.getDescription(this);

				if (contentPack.getIconUri() != null) {
					contentPack.getIconUri().isFromResources();
					ImageRowItem.Cell cell = new ImageRowItem.TextCell(contentPack.getIconUri().getResourceId(this), title);

					extensionsRow.setCell(index, cell);
					index++;
					cell.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							AnalyticsHolder.getInstance().logEvent("postShareWallClick", "extension_" + contentPack.getId());
							startActivityForResult(extensionsIntent, extensionsRequestCode);
						}
					});
				}
			}

			if (index == 0) {
				// this happens if none of the extensions has an icon
				return;
			}
		}

		result.add(extensionsHeader);
		result.add(extensionsRow);
	}

	/**
	 * Built once. A titleResId of 0, which is the default when the launch intent has no title
	 * extra, hides the title text, but the row is still added.
	 */
	private void addTitleItem(final List<GridRow> results) {
		if (titleItem == null) {
			ViewGroup v = (ViewGroup) getLayoutInflater().inflate(LayoutIds.post_share_title_item,
					null);
			TextView tv = (TextView) v.findViewById(ViewIds.titleText);
			if (titleResId == 0) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(getResources().getString(titleResId));
			}

			titleItem = new ViewItem(v);
			titleItem.setMargin(padding);
		}
		results.add(titleItem);
	}

	/**
	 * The header row is added only on the call that creates it. The ad item takes the next ad from
	 * the shared loader; if that returns null, the item stays unset, so a later refresh asks the
	 * loader again.
	 */
	private void addNativeAd(final List<GridRow> results) {
		if (adsHeader == null) {
			adsHeader = new TextItem(getResources().getString(StringIds.ads_header), false);
			adsHeader.setMargin(padding);
			results.add(adsHeader);
		}

		if (nativeAdItem == null) {
			NativeAd nativeAd = nativeAdsLoader.nextNativeAd();
			if (nativeAd == null) {
				Logger2.log(logTag, "null nativeAd returned");
				return;
			}
			nativeAdItem = new NativeAdItem(null);
			nativeAdItem.setMargin(padding);
			nativeAdItem.setAd(nativeAd);
		}

		results.add(nativeAdItem);
	}

	/**
	 * Returns without building anything if the grid has no size yet. Rows are collected in display
	 * order (title, ad, remove-ads, packs, promotion, then the spacer) and handed to the grid in
	 * one setRows call, so the order of these calls is the on-screen order.
	 */
	void refreshRows() {
		if (grid.getWidth() == 0 || grid.getHeight() == 0) {
			// not ready yet
			return;
		}

		List<GridRow> results = new ArrayList<GridRow>();
		addTitleItem(results);
		addNativeAd(results);
		addRemoveAdsItem(results);
		addExtensionsSection(results);
		addAppPromotion(results);

		if (spacer == null) {
			// Keeps at least 128dp (2 × 64dp) of space at the bottom of the grid.
			int h = (int) DensityUtils.dpToPx(this, 2 * 64);
			spacer = new MinHeightItem(h);
		}
		results.add(spacer);

		grid.setRows(results);
	}

	/**
	 * Takes a View so it can serve as a click handler; it only finishes the activity.
	 */
	public void backToEditorClicked(final View v) {
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.post_share_wall);
		toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		gridItemSize = (int) getResources().getDimension(DimenIds.material_item_size);

		itemSpacing = (int) DensityUtils.dpToPx(this, 2);
		bottomSpacing = (int) DensityUtils.dpToPx(this, 24);
		padding = (int) DensityUtils.dpToPx(this, 16);

		container = (FrameLayout) findViewById(ViewIds.postShareWallContainer);

		eventLogger = new ImageDownloader(this, "postsharewall", 1);

		extensionsIntent = getIntent().getParcelableExtra(EXTENSIONS_INTENT_KEY);
		extensionsRequestCode = getIntent().getIntExtra(EXTENSIONS_INTENT_REQUEST_CODE_KEY, 0);

		removeAdsIntent = getIntent().getParcelableExtra(REMOVE_ADS_INTENT_KEY);
		removeAdsRequestCode = getIntent().getIntExtra(REMOVE_ADS_INTENT_REQUEST_CODE_KEY, 0);

		titleResId = getIntent().getIntExtra(TITLE_RESID_KEY, 0);

		setupGrid();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onActivityStop in onStop, so the shared analytics holder sees this screen's
		// visible span.
		AnalyticsHolder.getInstance().onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHolder.getInstance().onActivityStop(this);
	}

	/**
	 * Builds the launch intent for this activity. Each with* method adds extras to the same Intent
	 * and returns it, so getIntent afterwards carries every extra set so far.
	 */
	public static class IntentBuilder {
		private Intent mIntent;

		public IntentBuilder(Context context) {
			mIntent = new Intent(context, PostShareWallActivity.class);
		}

		public Intent getIntent() {
			return mIntent;
		}

		/**
		 * Each with* method returns the Intent itself rather than the builder, so calls cannot be
		 * chained. Keep the builder and call getIntent once all extras are set.
		 */
		public Intent withTitleResId(int titleResId) {
			mIntent.putExtra(TITLE_RESID_KEY, titleResId);
			return mIntent;
		}

		/**
		 * If this is never called, onCreate reads request code 0 and a null extensions intent.
		 */
		public Intent withExtensionsIntent(Intent extensionsIntent, Integer extensionsIntentRequestCode) {
			mIntent.putExtra(EXTENSIONS_INTENT_KEY, extensionsIntent);
			mIntent.putExtra(EXTENSIONS_INTENT_REQUEST_CODE_KEY, extensionsIntentRequestCode);
			return mIntent;
		}

		public Intent withRemoveAdsIntent(Intent removeAdsIntent, Integer removeAdsIntentRequestCode) {
			mIntent.putExtra(REMOVE_ADS_INTENT_KEY, removeAdsIntent);
			mIntent.putExtra(REMOVE_ADS_INTENT_REQUEST_CODE_KEY, removeAdsIntentRequestCode);
			return mIntent;
		}
	}

}
