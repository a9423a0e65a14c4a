/*
 * An editor plugin that lets the user pick a decorative frame from a horizontal icon strip and
 * previews it over the image. createToolbar loads the frame list and builds the strip; onStart
 * reads that list and strip, so it depends on createToolbar having run first. onStart preselects
 * the frame matching the stored id and animates the image to fit; drawing starts only after the
 * animation ends. Each selection decodes the frame bitmap and gets source and destination grids
 * from FacePositionCalculator, which onDraw uses to paint nine stretched tiles. applyChanges
 * writes the chosen id back to the plugin services.
 */
package com.ixneren.photosuite.editor.plugin;

import com.ixneren.photosuite.editor.plugin.ColorIds;
import res.Drawables;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import app.content.ContentRepository;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.media.model.Frame;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.DocumentStorage;
import com.ixneren.photosuite.editor.FacePositionCalculator;
import com.ixneren.photosuite.editor.PluginServices;

import java.util.ArrayList;
import java.util.List;

public class PluginFrame extends EditorPlugin implements Proguard.KeepMethods {
	private List frames;
	private int selectedIndex;
	private Bitmap frameBitmap;
	private Paint paint;
	/**
	 * Four boundary pairs: entry i holds the x of column edge i at [i][0] and the y of row edge i
	 * at [i][1], so four edges give three cells per axis.
	 */
	private int[][] frameGrid = new int[4][2];
	private int[][] destGrid = new int[4][2];
	private HorizontalIconListView iconList;
	/**
	 * Starts true so onDraw paints nothing until onStart's image animation has finished.
	 */
	private boolean waitingForAnimation = true;
	private Rect sourceRect = new Rect();
	private Rect destRect = new Rect();

	public PluginFrame() {
		super();
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}
	
	private void prepareFrameRects() {
		Frame frame = (Frame) frames.get(selectedIndex);
		// For "no_frame" the previous bitmap and grids are left as they were.
		if (frame.getId().equals("no_frame")) {
			return;
		}
		

		// The frame image comes either from app resources or from a file path given by
		// DocumentStorage.
		if (frame.getImageUri().isFromResources()) {
			int frameId = frame.getImageUri().getResourceId(getContext());
			frameBitmap = BitmapFactory.decodeResource(getContext().getResources(), frameId);
		} else {
			frameBitmap = BitmapFactory.decodeFile(DocumentStorage.getFrameImagePath(getContext(), frame));
		}
		
		// Index 0 of the result is the grid in frame-bitmap pixels and index 1 is the matching
		// grid on screen, derived from the image's screen center, bitmap and scale.
		int[][][] grids = FacePositionCalculator.computePositions(frame, frameBitmap,getPluginServices().getImageScreenCenterX(), getPluginServices().getImageScreenCenterY(), getImageBitmap(), getImageScale());
		
		frameGrid = grids[0];
		destGrid = grids[1];
	}
	
	@Override
	public void applyChanges() {
		Frame frame = (Frame) frames.get(selectedIndex);
		if (!frame.getId().equals(getPluginServices().getFrameId())) {
			getPluginServices().setFrameId(frame.getId());
		}
	}

	@Override
	public View createToolbar() {
		View toolbar = getLayoutInflater().inflate(LayoutIds.frameToolbar, null);
		iconList = (HorizontalIconListView) toolbar.findViewById(ViewIds.iconList);
		
		frames = ContentRepository.getInstance(getContext()).getFrames();
		List<HorizontalIconListView.IconItem> icons = new ArrayList<HorizontalIconListView.IconItem>(frames.size());
		
		for (int i = 0; i < frames.size(); i++) {
			Frame frame = (Frame) frames.get(i);
			HorizontalIconListView.IconItem iconItem;
			// The first entry always gets the built-in no-frame icon and label, whatever icon its
			// own URI names.
			if (i == 0) {
				iconItem = new HorizontalIconListView.IconItem(Drawables.noFrameIcon, StringIds.noFrame);
				iconItem.setScaleType(HorizontalIconListView.IconScaleType.CENTER);
				icons.add(iconItem);
			} else {
				if (frame.getIconUri().isFromResources()) {
					iconItem = new HorizontalIconListView.IconItem(frame.getIconUri().getResourceId(getContext()));
				} else {
					iconItem = new HorizontalIconListView.IconItem(DocumentStorage.getFrameIconPath(getContext(), frame));
				}
				icons.add(iconItem);
			}
		}
		
		iconList.setSelectedColor(getContext().getResources().getColor(ColorIds.selectedIcon));
		iconList.setSelectionMarkType(HorizontalIconListView.SelectionMarkType.RECT);
		iconList.setIcons(icons);
		iconList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
			
			@Override
			public void onIconClick(int index) {
				AnalyticsHolder.getInstance().logEvent("frameClick", String.valueOf(index));
				iconList.setSelectedIndex(index);
				// Tapping the already selected icon does not decode the bitmap again.
				if (selectedIndex != index) {
					selectedIndex = index;
					prepareFrameRects();
					invalidate();
				}
			}
		});
		
		return toolbar;
	}

	@Override
	public UndoState getAppliedUndoState() {
		Frame frame = (Frame) frames.get(selectedIndex);
		return getPluginServices().getUndoManager().createPluginImageUndoState(frame.getId(), getImageBitmap(), false);
	}

	@Override
	public void onCreate() {
		setDrawImageBelow(true);
		setHideFrameOnStart(false);
	}

	@Override
	public void onDestroy() {
		if (iconList != null) {
			iconList.setOnIconClickListener(null);
		}
		super.onDestroy();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (waitingForAnimation) {
			return;
		}
		
		Frame frame = (Frame) frames.get(selectedIndex);
		// Unchanged when the ids match, and also when "no_frame" is selected while the stored id
		// is null; for example, stored null with "no_frame" selected gives false.
		setChanged((!frame.getId().equals(getPluginServices().getFrameId())) && (!(frame.getId().equals("no_frame") && getPluginServices().getFrameId() == null)));
		
		if (selectedIndex == 0) {
			return;
		}
		
		if (frameBitmap == null) {
			return;
		}
		
		// Draw the frame bitmap as a 3x3 grid of tiles mapped onto the destination grid
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++) {
				// For tile x=1, y=2 the source spans columns frameGrid[1][0] to frameGrid[2][0]
				// and rows frameGrid[2][1] to frameGrid[3][1].
				sourceRect.set(frameGrid[x][0], frameGrid[y][1], frameGrid[x + 1][0], frameGrid[y + 1][1]);
				destRect.set(destGrid[x][0], destGrid[y][1], destGrid[x + 1][0], destGrid[y + 1][1]);
				
				canvas.drawBitmap(frameBitmap, sourceRect, destRect, paint);
			}			
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The destination grid depends on the image's screen position, so it is recomputed
		// whenever the size changes.
		prepareFrameRects();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		setTouchCaptureMode(TouchCaptureMode.BLOCK);
		
		// Falls back to the first entry when no id matches; if several match, the last one wins.
		selectedIndex = 0;
		for (int i=0; i<frames.size(); i++) {
			if (((Frame)frames.get(i)).getId().equals(getPluginServices().getFrameId())) {
				selectedIndex = i;
			}
		}
		iconList.setSelectedIndex(selectedIndex);
		
		waitingForAnimation = true;
		
		float scaleFit = computeScaleFit(48);
		getPluginServices().animateImageTo(getScreenWidth() / 2, getScreenHeight() / 2, scaleFit, new PluginServices.OnAnimationEndListener() {
			
			@Override
			public void onAnimationEnd() {
				waitingForAnimation = false;
				// Hides the frame rendered by the plugin services while this plugin paints its own
				// preview; onStop shows it again.
				getPluginServices().setFrameVisible(false, false);
				prepareFrameRects();
				invalidate();
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		getPluginServices().setFrameVisible(true, false);
	}
	
	@Override
	public boolean shouldRestoreImagePositionOnExit() {
		return true;
	}
}
