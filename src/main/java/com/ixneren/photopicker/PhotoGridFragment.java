/*
 * Base fragment that keeps a list of PickerItems and serves as adapter and click listener for a
 * SectionedImageGridView. Subclasses change the list with addItem, addItems or clearItems and then
 * call refreshGrid to hand it to the grid. getImageView binds each cell: it shows the selection
 * mark, offers an edit button for local media and loads the thumbnail according to the item's
 * source. Options, selection and the image loader all come from the host, which must be a
 * PhotoPickerActivity. gridView exists only after onViewCreated, so refreshGrid must not run
 * earlier.
 */
package com.ixneren.photopicker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.ViewTracker;
import com.ixneren.common.android.SectionedImageGridView;

import image.loader.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for showing grids of PickerItems.
 */
public class PhotoGridFragment extends Fragment implements SectionedImageGridView.ViewAdapter, SectionedImageGridView.OnImageClickListener {
	private SectionedImageGridView gridView;
	/**
	 * The same list object is passed to the grid and returned by getItems, so its changes appear
	 * once refreshGrid runs.
	 */
	private List<PickerItem> items = new ArrayList<>();
	private View headerView;

	/**
	 * Pixel padding, applied to the grid's parent whenever a new cell is inflated.
	 */
	private int padding;

	/**
	 * Returns quietly when there is no view or the layout has no progress bar, so any subclass may
	 * call show or hide.
	 */
	private void setProgressVisible(boolean visible) {
		if (getView() == null) {
			return;
		}
		ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progressbar);
		if (progress == null) {
			return;
		}
		progress.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Attached here means only that getActivity() is non-null.
	 */
	boolean isAttached() {
		return getActivity() != null;
	}
	
	protected boolean hasItems() {
		return !items.isEmpty();
	}
	
	void hideProgress() {
		setProgressVisible(false);
	}
	
	/**
	 * Hooks for subclasses; the base versions do nothing.
	 */
	void onPickerShown() {
		
	}
	
	void onPickerHidden() {
		
	}
	
	void refreshGrid() {
		gridView.setImages(items);
	}
	
	void showProgress() {
		setProgressVisible(true);
	}
	
	@Override
	public View getImageView(final int position,
			View convertView, View parent) {
		
		// Recycled cells are reused. Only newly inflated cells set the parent's padding.
		if (convertView == null) {
			parent.setPadding(padding, padding, padding, padding);
			convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_item, null);
		}
		final GridImageView imageView = (GridImageView) (convertView.findViewById(R.id.image));
		ViewTracker.getInstance().trackView(imageView, "photopicker_grid");
		final View checkView = convertView.findViewById(R.id.selected_mark);
		final PickerItem item = items.get(position);
		
		imageView.setRotateAngle(item.getNaturalOrientation());

		// The mark shows when the activity's selected list contains this item, so it depends on
		// how PickerItem equality works.
		checkView.setVisibility(getSelectedItems().contains(item)?View.VISIBLE:View.GONE);
		
		View editButton = convertView.findViewById(R.id.edit_button);
		
		// Only the gallery, video and face sources get an edit button, which opens a preview of
		// the item at this position.
		if (item.getSource() == PhotoSource.GALLERY || item.getSource() == PhotoSource.VIDEOS || item.getSource() == PhotoSource.FACES) {
			editButton.setVisibility(View.VISIBLE);
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getPickerActivity().getIntentBuilder().showPreview(item, imageView, position);	
				}
			});
		} else {
			editButton.setVisibility(View.GONE);
		}
		
		convertView.findViewById(R.id.video_marker).setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
		
		String imguri = item.getThumbnailUri();
		
		ImageDownloader loader = getImageLoader();

		// For local sources without a thumbnail URI, a video loads from its full URI and a photo
		// loads by content-resolver id. When a thumbnail URI exists, it is loaded as a file. Other
		// sources load their thumbnail URL and load nothing when it is null.
		switch (item.getSource()) {
			case FACES:
			case GALLERY:
			case VIDEOS:
				if (imguri == null) {
					if (item.isVideo()) {
						loader.loadVideo(item.getFullMediaUri(), imageView);	
					} else {
						loader.loadMediaById(item.getContentResolverImageId(),
								imageView);
					}	
				} else {
					loader.loadFile(imguri,
							imageView);
				}
			break;
			default:
				if (imguri != null) {
					loader.load(imguri, imageView);	
				}
			break;
		}
		
		return convertView;
	}

	@Override
	public View getGridHeaderView(View convertView) {
		// Always the same blank View created in onViewCreated.
		return headerView;
	}
	
	protected List<PickerItem> getItems() {
		return items;
	}

	/**
	 * The view holding this tab's content: the fragment's own view.
	 */
	public View getContentView(View parent) {
		return getView();
	}

	/**
	 * The cast throws if the host activity is not a PhotoPickerActivity.
	 */
	PhotoPickerActivity getPickerActivity() {
		return ((PhotoPickerActivity) getActivity());
	}
	
	PhotoPickerActivity.PickerOptions getPickerState() {
		return getPickerActivity().getOptions();
	}
	List<PickerItem> getSelectedItems() {
		return getPickerActivity().getSelectedImages();
	}
	
	ImageDownloader getImageLoader() {
		return getPickerActivity().getBitmapCache();
	}
	
	@Override
	public void onSectionHeaderClick(final SectionedImageGridView.SectionItem section) {
		final List<String> names = gridView.getSectionNames();
		// The section chooser opens only with two or more sections, matching the drop-menu
		// indicator in getSectionHeaderView. An index of -1, for an unknown name, leaves no entry
		// checked.
		if (names.size() > 1) {
			final String[] nameArray = new String[names.size()];
			names.toArray(nameArray);
			
			final int nameIdx = names.indexOf(section.getSectionName());
			
			new AlertDialog.Builder(getActivity())
			.setNegativeButton(android.R.string.cancel, null)
			.setSingleChoiceItems(nameArray, nameIdx, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = nameArray[which];
					gridView.scrollToSection(name);
					AnalyticsHolder.getInstance().logEvent("photopicker_sectionSelected", new String[]{name});
					dialog.dismiss();
				}
			}).show();
		}
	}
	
	@Override
	public void onImageClick(SectionedImageGridView.SectionItem sectionItem, View imageView) {
		PickerItem item = (PickerItem) sectionItem;
		ImageView picker = (ImageView) imageView.findViewById(R.id.image);
		// Clicks are ignored until the thumbnail has loaded as a BitmapDrawable. The grid is then
		// redrawn so the selection marks follow the activity's updated selection.
		if (picker == null || !(picker.getDrawable() instanceof BitmapDrawable)) {
			return;
		}
		Bitmap bitmap = ((BitmapDrawable)picker.getDrawable()).getBitmap();
		getPickerActivity().onImageSelected(bitmap, item, imageView);
		
		refreshGrid();
	}
	
	@Override
	public View getSectionHeaderView(int position, View convertView) {
		if (convertView == null) {
			convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_header, null);
		}
		
		PickerItem item = (PickerItem)gridView.getSectionItem(position);
		TextView textView = (TextView) convertView.findViewById(R.id.header_text);
		textView.setText(item.getSectionName());
		
		// Shows the drop indicator only when the section chooser in onSectionHeaderClick can open.
		int visibility = gridView.getNumberOfSections() >=2 ? View.VISIBLE : View.GONE;
		convertView.findViewById(R.id.header_drop_menu).setVisibility(visibility);
		
		return convertView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		gridView = (SectionedImageGridView)view.findViewById(R.id.gridview);
		gridView.setViewAdapter(this);
		gridView.setOnImageClickListener(this);

		// getDimension gives pixels as a float, truncated here.
		int size = (int) getResources().getDimension(R.dimen.grid_thumbnail_size);
		this.gridView.setPreferredImageSize(size);
		
		padding = getResources().getDimensionPixelOffset(R.dimen.grid_padding);

		headerView = new View(getActivity(), null);
	}


	void addItems(List<PickerItem> newItems) {
		items.addAll(newItems);
	}
	
	void addItem(PickerItem item) {
		items.add(item);
	}
	
	void clearItems() {
		items.clear();
	}

	
}
