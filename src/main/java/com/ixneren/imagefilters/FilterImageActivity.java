/*
 * Lets the user preview a set of image filters on a downsampled copy of a photo and, on
 * confirmation, reapplies the chosen filter to a larger decode and saves it as a JPEG. Launch
 * extras give the source path, the output path and an optional initial filter name; tapping an
 * icon re-renders the FilterImageView's filtered bitmap through applyFilter. Confirming either
 * returns at once for the no-filter entry or frees the preview bitmaps and runs ApplyFilterTask,
 * whose completion sets the result and finishes. The result stays RESULT_CANCELED unless the save
 * succeeds or no filter is chosen.
 */
package com.ixneren.imagefilters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.BitmapSource;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.WindowInsetsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FilterImageActivity extends AppCompatActivity {
	private static final String TAG = "FilterImageActivity";
	/**
	 * Shared and built once per class load; list positions double as icon positions in filterList
	 * and as selectedFilterIndex values.
	 */
	private static List<FilterItem> filterItems = new ArrayList<FilterItem>();

	static {
	    // Index 0 is treated as no filter by applyFilter and onDoneClicked, which is why NONE has
	    // to stay first.
	    ImageFilterFactory.FilterType[] filterTypes = new ImageFilterFactory.FilterType[]{
                // NONE must be first
                ImageFilterFactory.FilterType.NONE,

                ImageFilterFactory.FilterType.REDDISH,
                ImageFilterFactory.FilterType.B_W,

                ImageFilterFactory.FilterType.SHADOW,
                ImageFilterFactory.FilterType.YOLK,
                ImageFilterFactory.FilterType.WORN,
                ImageFilterFactory.FilterType.BLUISH,
                ImageFilterFactory.FilterType.PINHOLE,
                ImageFilterFactory.FilterType.COOL,
                ImageFilterFactory.FilterType.LOFI,
                ImageFilterFactory.FilterType.SEPIA,
                ImageFilterFactory.FilterType.DARKY,
                ImageFilterFactory.FilterType.TV_PRO,
                ImageFilterFactory.FilterType.GRINNISH,
                ImageFilterFactory.FilterType.VINTAGE,
                ImageFilterFactory.FilterType.LOMO,

                ImageFilterFactory.FilterType.B_W_1,
                ImageFilterFactory.FilterType.BINARY,
                ImageFilterFactory.FilterType.NEGATIVE,

                ImageFilterFactory.FilterType.BLOOM,
                ImageFilterFactory.FilterType.FRESH,
                ImageFilterFactory.FilterType.CHAMPAIGN,
        };


        for (ImageFilterFactory.FilterType filterType : filterTypes) {
            filterItems.add(new FilterItem(filterType));
        }
	}
	
	private String sourcePath;
	private String outputPath;
	
	private HorizontalIconListView filterList;
	private FilterImageView filterView;
	private View loadingView;
	
	/**
	 * Position in filterItems of the current choice; written on the UI thread and read by
	 * ApplyFilterTask in the background.
	 */
	private int selectedFilterIndex;

	private BannerManager adsController;
	

	/**
	 * Decodes the source again, larger than the preview, filters and saves it off the UI thread,
	 * then reports back in onPostExecute.
	 */
	private class ApplyFilterTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Set only once the bitmap decodes, so it is non-null whenever success is true.
		 */
		private FilterItem ft;
		private boolean success = false;

		
		@Override
		protected Void doInBackground(Void... params) {
			Point size = BitmapUtils.getImageSize(sourcePath);
			int longSide = Math.max(size.x, size.y);
			
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int screenSide = Math.max(display.getWidth(), display.getHeight());
			
			// Decodes with the long side near four screen lengths; e.g. an 8000-pixel photo on a
			// 1920 screen gives 8000 / 7680 rounded to 1, while a 16000-pixel one gives 2.
			int sampleSize = Math.max(1,  Math.round((float)longSide/(screenSide*4)));
			
			Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(new File(sourcePath), sampleSize, 4);
			
			// A failed decode skips filtering and saving, so success stays false and the user sees
			// the save-failed toast.
			if (bitmap!=null) {
				ft = filterItems.get(selectedFilterIndex);
				try {
					// Filters the decoded bitmap in place; this same bitmap is then compressed
					// below.
					runFilter(bitmap, ft);
				} catch (FilterException e1) {
					Logger2.logError(TAG, "Error applyting filter " + e1);
					success = false;
					return null;
				}
				try {
					OutputStream out = new FileOutputStream(outputPath);
					// success takes compress's return value, and an IOException from opening or
					// closing the stream leaves it false.
					boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					success = written;
					bitmap.recycle();
				} catch (IOException e) {
					Logger2.logError(TAG, "Error saving bitmap " + e);
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Runs on the UI thread; both branches end by finishing the activity.
			if (success) {
				Intent data = new Intent();
				// The saved file path goes back under RESULT_PATH, along with the filter's enum
				// name, the same form onCreate matches for INITIAL_FILTER_NAME.
				data.putExtra(FilterImageIntentBuilder.RESULT_PATH, outputPath);
				data.putExtra(FilterImageIntentBuilder.INITIAL_FILTER_NAME, ft.filterType.name());
				
				AnalyticsHolder.getInstance().logEvent("filterUsed", ft.filterType.name());
				

				setResult(RESULT_OK, data);
			}
			else {
				// No setResult here, so the caller receives the RESULT_CANCELED set in onCreate.
				Toast.makeText(FilterImageActivity.this, StringRes.filterSaveFailed, Toast.LENGTH_LONG).show();
				AnalyticsHolder.getInstance().logEvent("filterUsed", "error");
			}
			finish();
		}
		
	}
	
	/**
	 * The highlighted icon and selection change before the filter runs, so they stay updated even
	 * if it throws; the exception reaches the click or allocation listener, which shows an error
	 * dialog.
	 */
	private void applyFilter(int position) throws FilterException {
        ReporterHolder.getReporter().log("applyFilter->position=" + position);
		filterList.setSelectedIndex(position);
		selectedFilterIndex = position;
		// Position 0 only switches the view back to the source bitmap, leaving the filtered one
		// untouched.
		if (position==0) {
			filterView.setShowFiltered(false);
		}
		else {	
			FilterItem item = filterItems.get(position);
			applyFilterToBitmap(filterView.getSourceBitmap(), filterView.getFilteredBitmap(), item);
			filterView.setShowFiltered(true);
		}
	}
	
	/**
	 * Throws when the view's bitmaps are not allocated yet or were recycled. The target is cleared
	 * and the source drawn onto it at the origin, which lines up because FilterImageView creates
	 * both at the same size; the filter then runs on the copy, so the source stays unfiltered.
	 */
	private void applyFilterToBitmap(Bitmap source, Bitmap target, FilterItem item) throws FilterException {
		if (target==null) {
			throw new FilterException("filteredBitmap is null");
		}
		
		target.eraseColor(0);
		
		Canvas canvas = new Canvas(target);
		if (source!=null) {
			canvas.drawBitmap(source, 0, 0, null);
		}
		
		runFilter(target, item);
	}
	
	private void runFilter(Bitmap bitmap, FilterItem item)
			throws FilterException {
		// A new filter instance is created for every run and modifies bitmap in place.
		ImageFilterFactory.createFilter(item.filterType).apply(this, bitmap, null);
	}
	private void onDoneClicked() {
	
		// With no filter chosen there is nothing to save, so RESULT_OK goes back with an empty
		// intent and no result path.
		if (selectedFilterIndex==0) {
			setResult(RESULT_OK, new Intent());
			AnalyticsHolder.getInstance().logEvent("filterUsed", "none");
			finish();
		}
		else {
			loadingView.setVisibility(View.VISIBLE);
			// The preview bitmaps are recycled before the task decodes a larger copy, so from here
			// on the preview has nothing to draw; loadingView is shown while the task runs.
			filterView.recycleBitmaps();
			// THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
			// queueing on the serial default executor.
			new ApplyFilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void showErrorDialog() {
		AppInfo.showErrorDialog(this, StringRes.filterFailed);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		
		setContentView(ResourceIds.toolbarLayout);
		WindowInsetsHelper.applyInsets(this, findViewById(IdRes.root));
		filterView = (FilterImageView) findViewById(IdRes.filterImageView);
		loadingView = findViewById(IdRes.loadingView);
		filterList = (HorizontalIconListView) findViewById(IdRes.filterList);
		
		// Icons are added in filterItems order so an icon's position equals its filter index.
		List<HorizontalIconListView.IconItem> icons = new ArrayList<HorizontalIconListView.IconItem>(filterItems.size());
		for (FilterItem i : filterItems) {
			icons.add(i.icon);
		}
		filterList.setIcons(icons);
		selectedFilterIndex = 0;
		filterList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
			
			@Override
			public void onIconClick(int pos) {
				AnalyticsHolder.getInstance().logEvent("filterClick", String.valueOf(pos));
				try {
					applyFilter(pos);
				} catch (FilterException e) {
					showErrorDialog();
				}
			}
		});
		
		// Default result, so leaving through back or up navigation reports cancellation; only the
		// success paths replace it.
		setResult(RESULT_CANCELED);
		

		final BitmapSource bitmapSource = new BitmapSource(this);
		// Its click hides it and runs onDoneClicked, the only route to saving.
		bitmapSource.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bitmapSource.hide();
		    	onDoneClicked();
			}
		});
		bitmapSource.setTitle(TitleRes.filterTitle);
		
		bitmapSource.setAnchor(filterList, BitmapSource.HorizontalAlignment.INNER_RIGHT, -1000,
				BitmapSource.VerticalAlignment.OUTER_TOP, -1000);
		bitmapSource.show();
		
		
		Bundle extras = getIntent().getExtras();
		// The activity decodes from SOURCE_PATH and saves to OUTPUT_PATH, so the launching intent
		// must carry both.
		sourcePath = extras.getString(FilterImageIntentBuilder.SOURCE_PATH);
		outputPath = extras.getString(FilterImageIntentBuilder.OUTPUT_PATH);
		String initialFilter = extras.getString(FilterImageIntentBuilder.INITIAL_FILTER_NAME);
		
		filterView.setSourceBitmapPath(sourcePath);
		// The name is matched against enum names; an unknown or absent name keeps index 0.
		if (initialFilter!=null) {
			for (int i=0; i<filterItems.size(); ++i) {
				if (filterItems.get(i).filterType.name().equals(initialFilter)) {
					selectedFilterIndex = i;
					break;
				}
			}
		}
		// Only the icon is highlighted now; the filter itself is applied once the view's bitmaps
		// exist.
		filterList.setSelectedIndex(selectedFilterIndex);
		// Before the first layout the view has zero size, so bitmap loading waits for
		// onSizeChanged, by which time this listener is set; it then applies the current
		// selection, including the initial filter, and runs again on every reload.
		filterView.setOnBitmapsAllocatedListener(new FilterImageView.OnBitmapsAllocatedListener() {
			
			@Override
			public void onBitmapsAllocated() {
				try {
					applyFilter(selectedFilterIndex);
				} catch (FilterException e) {
					showErrorDialog();
				}
			}
		});
		
		// pause, resume and destroy in the lifecycle methods below forward to this controller.
		adsController = BannerManager.create(this);
	}

	@Override
	protected void onDestroy() {
		adsController.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Up navigation just finishes, leaving the RESULT_CANCELED result.
	    if (item.getItemId() == android.R.id.home) {
	        this.finish();
	        return true;
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onPause() {
		adsController.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adsController.resume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHolder.getInstance().onActivityStart(this);
	}

       
    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHolder.getInstance().onActivityStop(this);
    }
	
	/**
	 * Each with* method returns the same shared Intent, so several extras can be set by calling
	 * the builder repeatedly before getIntent().
	 */
	public static class FilterImageIntentBuilder {
		/**
		 * Extra keys shared by the builder and the activity: SOURCE_PATH and OUTPUT_PATH are read
		 * in onCreate, RESULT_PATH is written into the result intent, and INITIAL_FILTER_NAME is
		 * both read at launch and returned.
		 */
		private static final String SOURCE_PATH = "a";
		private static final String RESULT_PATH = "b";
		private static final String INITIAL_FILTER_NAME = "c";
		private static final String OUTPUT_PATH = "d";
		
		private Intent intent;

		public FilterImageIntentBuilder(Context context) {
			intent = new Intent(context, FilterImageActivity.class);
		}
		
		public Intent getIntent() {
			return intent;
		}
		
		public Intent withFilterName(String initialFilter) {
			intent.putExtra(INITIAL_FILTER_NAME, initialFilter);
			return intent;
		}
		
		public Intent withResultPath(String resultPath) {
			intent.putExtra(RESULT_PATH, resultPath);
			return intent;
		}
		
		public Intent withSourcePath(String sourcePath) {
			intent.putExtra(SOURCE_PATH, sourcePath);
			return intent;
		}

		public Intent withOutputPath(String outputPath) {
			intent.putExtra(OUTPUT_PATH, outputPath);
			return intent;
		}
	}
	
	
	/**
	 * Pairs a filter type with the list icon built from that type's label and icon resources.
	 */
	static class FilterItem {
		private HorizontalIconListView.IconItem icon;
		private ImageFilterFactory.FilterType filterType;
		
		public FilterItem(ImageFilterFactory.FilterType filterType2) {
			icon = new HorizontalIconListView.IconItem(filterType2.getLabelResId(), filterType2.getIconResId());
			filterType = filterType2;
		}
	}

}
