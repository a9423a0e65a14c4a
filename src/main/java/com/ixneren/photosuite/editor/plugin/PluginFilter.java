/*
 * Adds a filter tool to the editor: a strip of icons built from the static filterItems list, plus
 * an opacity seek bar shown for every icon except index 0. A click runs ApplyFilterTask, which
 * copies the image off the UI thread, applies the chosen filter and passes the result to
 * showResult, which keeps a copy in filteredBitmap. onDraw paints that bitmap over the image at
 * the seek bar's alpha, and applyChanges blends it into the image bitmap the same way.
 * createToolbar must run before onStart, since onStart uses the icon list and seek bar it creates.
 */
package com.ixneren.photosuite.editor.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.Logger2;
import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterFactory;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;

import java.util.ArrayList;
import java.util.List;

public class PluginFilter extends EditorPlugin implements Proguard.KeepMethods, ToolSeekBar.SeekBarChangeListener {

    /**
     * Filled once by the static initializer; list order fixes the icon indexes, and index 0 is
     * treated as the unfiltered entry.
     */
    static List<FilterItem> filterItems = new ArrayList<FilterItem>();
    private HorizontalIconListView iconList;
    private View seekBarView;
    private Matrix imageMatrix = new Matrix();
    private Bitmap filteredBitmap;
    private boolean showOriginal = true;
    /**
     * Opacity of the filtered overlay, 0 to 255, used directly as the Paint alpha.
     */
    private int alpha;
    private ToolSeekBar seekBar;

    /**
     * Draws filteredBitmap onto the image bitmap itself at the origin with the current alpha, so
     * the blend the user saw on screen is written into the image; nothing happens while
     * filteredBitmap is null.
     */
    public void applyChanges() {
        if (filteredBitmap != null) {
            Bitmap originalBitmap = getImageBitmap();
            Canvas canvas = new Canvas(originalBitmap) ;
            paint.setAlpha(alpha);
            canvas.drawBitmap(filteredBitmap, 0, 0, paint);
        }
    }

    @Override
    public View createToolbar() {
        View filterToolbar =  getLayoutInflater().inflate(R.layout.toolbar_filter, null);

        seekBarView = getLayoutInflater().inflate(R.layout.toolbar_seekbar, null);
        seekBar = (ToolSeekBar) seekBarView.findViewById(R.id.level_seekbar);
        // A maximum of 255 lets seek bar progress be used as alpha with no scaling.
        seekBar.setMax(255);
        seekBar.setProgress(alpha);
        seekBar.setOnSeekBarChangeListener(this);
        iconList = (HorizontalIconListView) filterToolbar.findViewById(R.id.filter_icon_list);
        iconList.setSelectedColor(getContext().getResources().getColor(R.color.selection_color));
        iconList.setSelectionMarkType(HorizontalIconListView.SelectionMarkType.RECT);

        List<HorizontalIconListView.IconItem> filterIcons = new ArrayList<HorizontalIconListView.IconItem>(filterItems.size());

        for (FilterItem filterItem : filterItems) {
            filterIcons.add(filterItem.icon);
        }

        iconList.setIcons(filterIcons);

        iconList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {

            @Override
            public void onIconClick(int index) {
                AnalyticsHolder.getInstance().logEvent("filterClick", String.valueOf(index));

                // From now on onDraw paints the filtered overlay instead of only the image below.
                showOriginal = false;

                iconList.setSelectedIndex(index);
                if (index==0) {
                    hideSecondaryToolbar();
                } else {
                    showSecondaryToolbar(seekBarView, getContext().getResources().getDimensionPixelSize(R.dimen.toolbar_height));
                }
                // Each newly picked filter starts at full opacity, and the seek bar is moved to
                // match.
                alpha = 255;
                seekBar.setProgress(alpha);
                getPluginServices().showProgress();
                new ApplyFilterTask().execute(index);
            }
        });

        return filterToolbar;
    }

    @Override
    public void onDestroy() {
        filteredBitmap = null;
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
        }
        if (iconList != null) {
            iconList.setOnIconClickListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!showOriginal && filteredBitmap != null) {
            // The matrix is recomputed on every draw so the overlay follows the current zoom and
            // pan of the image.
            setImageToScreenMatrix(imageMatrix);
            paint.setAlpha(alpha);
            canvas.drawBitmap(filteredBitmap, imageMatrix, paint);
        }
    }

    public class ApplyFilterTask extends AsyncTask<Integer, View, ImageFilter.CanvasTarget> {

        @Override
        protected void onPreExecute() {
            if (isStarted()) {
                // Reserves twice the image's memory, covering the working copy and the filter
                // output.
                pluginServices.reserveMemory(2 * BitmapUtils.getRam(getImageBitmap()));
            }
        }

        @Override
        protected void onPostExecute(ImageFilter.CanvasTarget target) {
            showResult(target);
        }

        @Override
        protected ImageFilter.CanvasTarget doInBackground(Integer... params) {
            return applyFilter(params);
        }

        protected ImageFilter.CanvasTarget applyFilter(Integer... params) {
            int selectedIndex = params[0];

            // Picking the index already applied skips filtering and returns null, so showResult
            // keeps the current filteredBitmap. The field is updated here on the background
            // thread, before the filter runs.
            if (selectedIndex != PluginFilter.this.selectedIndex) {
                PluginFilter.this.selectedIndex = selectedIndex;
                ImageFilter filter = ImageFilterFactory.createFilter(filterItems.get(selectedIndex).filterSpec);
                if (isStarted()) {
                    // A mutable copy keeps the shown image untouched; isStarted is checked again
                    // because the plugin may stop during the copy. A FilterException is logged and
                    // ends in a null result.
                    Bitmap originalBitmap = getImageBitmap().copy(getImageBitmap().getConfig(), true);
                    if (isStarted()) {
                        try {
                            return filter.apply(getContext(), originalBitmap, null);
                        } catch (FilterException e) {
                            Logger2.error("ApplyFilterTask", "Error appying filter:", e);
                        }
                    }
                }
            }
            return null;
        }

        protected void showResult(ImageFilter.CanvasTarget target) {
            // Null services mean the plugin is gone, so even the progress indicator is left alone.
            if (getPluginServices()==null) {
                return;
            }
            getPluginServices().hideProgress();
            if (!isStarted()) {
                return;
            }
            if (target != null) {
                Bitmap bitmap = target.getBitmap();
                if (bitmap != null) {
                    // Keeps an immutable copy of the target's bitmap; a null target or bitmap
                    // leaves the previous overlay in place.
                    filteredBitmap = bitmap.copy(bitmap.getConfig(), false);
                    // Returning to index 0 marks the image as unchanged.
                    setChanged(selectedIndex != 0);
                    invalidate();
                }
            }
        }
    }

    private int selectedIndex;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
        alpha = progress;
        if (fromUser) {
            // Integer division gives a whole percent, e.g. progress 128 gives 12800 / 255 = 50.
            setSeekBarTip(seekBar, formatPercent((progress*100)/255));
        }
        invalidate();
    }

    @Override
    public void onStartTrackingTouch(ToolSeekBar seekBar) {
        setSeekBarTip(seekBar, formatPercent((alpha*100)/255));
    }

    @Override
    public void onStopTrackingTouch(ToolSeekBar seekBar) {
        setTip(null);
    }

    static {
        // Loads the filter catalog into filterItems when the class is first used, before any
        // toolbar is built.
        FilterCatalog.Entries.load();
    }

    abstract static class FilterItem {
        ImageFilterFactory.FilterType filterSpec;
        HorizontalIconListView.IconItem icon;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTouchCaptureMode(TouchCaptureMode.BLOCK);

        // Resets to the unfiltered entry and seeds filteredBitmap with a copy of the image, so
        // applyChanges before any click draws the image onto itself.
        selectedIndex = 0;
        iconList.setSelectedIndex(0);
        filteredBitmap = getImageBitmap().copy(getImageBitmap().getConfig(), true);
        alpha = 255;
        seekBar.setProgress(alpha);
        showOriginal = true;
        setDrawImageBelow(true);
        float min = 48;
        float fitZoom = computeScaleFit((int)min);
        // Zooms around the screen centre to the fit scale computed for this tool.
        getPluginServices().zoomTo(getScreenWidth()/2, getScreenHeight()/2, fitZoom);
        // Moves the overlay buttons up by 36 dp, converted to pixels for this screen.
        moveOverlayButtonsAbove((int) DensityUtils.dpToPx(getContext(), 36));
    }

    @Override
    public boolean shouldRestoreImagePositionOnExit() {
        return true;
    }
}
