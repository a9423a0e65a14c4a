/*
 * A grid row that lays out a fixed number of cells side by side in a RowHolder's container.
 * bindView clears the container, inflates each cell's layout (or a blank View for an empty slot),
 * and gives every view an equal width with spacing between them. It then lets each cell bind its
 * own content. Cell wires the listeners, and ImageCell picks one image source by a fixed priority
 * and shows an optional badge. ToggleCell, TextCell and LabelCell add a check mark, a caption, or
 * an icon with a label and a background.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.gallerygrid.GridRow;

import image.loader.ImageDownloader;

import java.io.File;
import java.net.URL;

import res.Drawables;
import res.Ids;
import res.Layouts;

public class ImageRowItem extends GridRow {

    /**
     * Describes one slot of the row: the layout to inflate and the listeners to attach. Subclasses
     * extend bind to fill the inflated view.
     */
    public abstract static class Cell {
        private int layoutResId;
        private View.OnClickListener clickListener = null;
        private View.OnLongClickListener longClickListener = null;

        public Cell(int layoutResId) {
            this.layoutResId = layoutResId;
        }

        protected void bind(View view) {
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            // Runs after setOnClickListener, which marks a view clickable when given a listener,
            // so the final clickable state depends on clickListener alone.
            view.setClickable(clickListener != null);
        }

        public void setOnClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }
    }

    /**
     * bind shows the first source that is set, in this order: an existing file, a media id, a
     * drawable resource, a bitmap, a URL, and otherwise the placeholder.
     */
    public abstract static class ImageCell extends Cell {
        private ImageDownloader imageLoader;
        private int imageRes;
        private Bitmap bitmap;
        private int badgeRes;
        private URL url;
        private File file;
        private long imageId;
        private int rotation;

        /**
         * Creates an image cell.
         *
         * @param layoutResId
         *            The layout resource of the content
         */
        protected ImageCell(int layoutResId, int imageRes) {
            super(layoutResId);
            this.imageRes = imageRes;
        }

        protected ImageCell(int layoutResId, Bitmap bitmap) {
            super(layoutResId);
            this.bitmap = bitmap;
        }

        /**
         * The file, media id and URL paths in bind call imageLoader, and only this constructor
         * sets it.
         */
        protected ImageCell(int layoutResId, ImageDownloader imageLoader,
                String filename) {
            super(layoutResId);
            this.imageLoader = imageLoader;
            file = new File(filename);
        }

        @Override
        protected void bind(View view) {
            super.bind(view);

            ImageView image = (ImageView) view.findViewById(Ids.image);
            // The file is checked on every bind. A file deleted after construction falls through
            // to the later sources, and to the placeholder if none of them is set.
            if (file != null && file.exists()) {
                imageLoader.clearAll();
                imageLoader.loadFile(file.getAbsolutePath(), image);
            } else if (imageId != 0) {
                imageLoader.loadMediaById(imageId, image);
            } else if (imageRes != 0) {
                image.setImageResource(imageRes);
            } else if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else if (url != null) {
                imageLoader.load(url.toExternalForm(), image);
            } else {
                image.setImageResource(Drawables.imagePlaceholder);
            }

            // Applied whichever source was used; at the default of 0 the image is not rotated.
            image.setRotation(rotation);

            ImageView badge = (ImageView) view.findViewById(Ids.badge);
            // The badge view is optional in the layout, and without it badgeRes is ignored.
            if (badge != null) {
                // 0 means no badge, so the view is hidden explicitly.
                if (badgeRes == 0) {
                    badge.setVisibility(View.GONE);
                } else {
                    badge.setVisibility(View.VISIBLE);
                    badge.setImageResource(badgeRes);
                }
            }
        }

        /**
         * Only stored; it is shown at the next bind. Pass 0 to hide the badge.
         */
        public void setBadge(int badgeRes) {
            this.badgeRes = badgeRes;
        }
    }

    /**
     * Image cell with a check mark that can be toggled.
     */
    public static class ToggleCell extends ImageCell {

        private boolean checked;
        /**
         * The check view from the most recent bind, kept so setChecked can update it at once. It
         * is null before the first bind, when setChecked only changes the flag.
         */
        private View checkView;

        public ToggleCell(ImageDownloader imageLoader, String filename, boolean checked) {
            super(Layouts.toggleCell, imageLoader, filename);
            this.checked = checked;
        }

        public ToggleCell(Bitmap bitmap, boolean checked) {
            super(Layouts.toggleCell, bitmap);
            this.checked = checked;
        }

        public ToggleCell(int imageRes, boolean checked) {
            super(Layouts.toggleCell, imageRes);
            this.checked = checked;
        }

        @Override
        protected void bind(View view) {
            super.bind(view);
            checkView = view.findViewById(Ids.check);

            // Requires the toggle layout to contain the check id, because findViewById returns
            // null otherwise.
            checkView.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
            if (checkView != null) {
                checkView.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        }
    }

    public static class TextCell extends ImageCell {

        private String text;

        public TextCell(int imageRes, String text) {
            super(Layouts.textCell, imageRes);
            this.text = text;
        }

        @Override
        protected void bind(View view) {
            super.bind(view);

            TextView t = (TextView) view.findViewById(Ids.text);
            // A null text hides the caption; any non-null text, even an empty one, is shown.
            if (text == null) {
                t.setVisibility(View.GONE);
            } else {
                t.setText(text);
                t.setVisibility(View.VISIBLE);
            }
        }
    }

    public static class LabelCell extends Cell {

        String label;
        int iconRes;
        Integer backgroundColor;

        public LabelCell(int iconRes, String label) {
            super(Layouts.labelCell);
            this.iconRes = iconRes;
            this.label = label;
        }

        @Override
        protected void bind(View view) {
            super.bind(view);

            ImageView icon = (ImageView) view.findViewById(Ids.icon);
            TextView labelView = (TextView) view.findViewById(Ids.label);
            View contentContainer = view.findViewById(Ids.contentContainer);

            // With iconRes 0 the icon is hidden. Otherwise only the image is set, and the view
            // keeps the visibility of the freshly inflated layout.
            if (iconRes == 0) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageResource(iconRes);
            }

            if (label == null) {
                labelView.setVisibility(View.GONE);
            } else {
                labelView.setText(label);
            }
            // Without an explicit color, the container takes the theme's accent color.
            if (backgroundColor != null) {
                contentContainer.setBackgroundColor(backgroundColor);
            } else {
                contentContainer.setBackgroundColor(ThemeUtils.getAccentColor(view.getContext()));
            }
        }

        /**
         * Stored in the boxed Integer field, so null means "use the accent color" until this is
         * called.
         */
        public void setBackgroundColor(int color) {
            backgroundColor = color;
        }
    }

    /**
     * Views from the last bindView, indexed like cells; a new array is made on each bind.
     */
    private View[] rowViews;
    private int count;

    private Cell[] cells;
    private int spacing = 0;
    /**
     * -1 makes cells square, with the height equal to the computed width.
     */
    private int rowHeight = -1;

    /**
     * count fixes the number of slots, so setCell positions run from 0 to count-1.
     */
    public ImageRowItem(int count) {
        super(1);
        this.count = count;
        cells = new Cell[count];
    }

    /**
     * Subtracts the side padding on both sides and the gaps between images, then divides evenly;
     * integer division drops the remainder. Example: row 1000, padding 16, 3 images, spacing 8
     * gives 1000 - 32 - 16 = 952, so each item is 317.
     */
    public static int computeItemWidth(Context ctx, int row_width, int imageCount, int spacing) {
        int w = row_width - 2 * ItemFactory.getSidePadding(ctx) - (imageCount-1) * spacing;
        return w / imageCount;
    }

    @Override
    public void bindView(ItemHolder holder) {
        RowHolder h = (RowHolder) holder;
        ViewGroup container = h.itemView;
        // Every bind inflates fresh views, so the previous bind's views are removed first.
        container.removeAllViews();
        rowViews = new View[count];
        // Splits the holder's width the same way, without a padding term. Example: width 900,
        // count 3, spacing 6 gives (900 - 12) / 3 = 296.
        int w = (h.getWidth() - (count - 1) * spacing) / count;

        for (int i = 0; i < count; i++) {
            Cell cell = cells[i];
            View v;
            if (cell == null) {
                // A blank View keeps the width of an empty slot, so the later cells stay in
                // position.
                v = new View(container.getContext());
            } else {
                int layoutResId = cell.layoutResId;
                LayoutInflater inflater = LayoutInflater.from(container.getContext());
                v = inflater.inflate(layoutResId, container, false);
            }
            rowViews[i] = v;
            container.addView(v);
            // Inflating with this container and then calling addView both give params generated by
            // the container, so this cast holds while the row layout's root is a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.width = w;
            if (rowHeight == -1) {
                lp.height = w;
            } else {
                lp.height = rowHeight;
            }
            // Only cells after the first get a left margin, so count cells have count-1 gaps,
            // which matches the width calculation.
            lp.setMargins(i == 0 ? 0 : spacing, 0, 0, 0);
        }

        // A second pass: cells bind only after every view has been added and sized.
        for (int i = 0; i < count; i++) {
            Cell cell = cells[i];
            if (cell == null) {
                continue;
            }
            cell.bind(rowViews[i]);
        }
    }

    /**
     * Only stored; it is used at the next bindView.
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * A position outside 0 to count-1 throws ArrayIndexOutOfBoundsException. A null leaves that
     * slot as a blank view.
     */
    public void setCell(int position, Cell c) {
        cells[position] = c;
    }

    /**
     * Pass -1 to return to square cells.
     */
    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }
}
