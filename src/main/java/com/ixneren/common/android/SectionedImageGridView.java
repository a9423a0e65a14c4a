/*
 * The item list is flattened into rows: one grid header, then section headers and image rows of up
 * to columns items each. RowAdapter serves these rows to the ListView one to one. buildRows runs
 * on setImages and whenever updateColumns finds a new column count, which it works out from the
 * width and the preferred size. Each image row is a LinearLayout of FrameLayout cells; the
 * ViewAdapter fills the cells. Click handlers look items up by position. Until setViewAdapter is
 * called, the list has no rows to show.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scrolling grid of square image cells in rows, about the preferred size wide each. A grid header
 * comes first; each run of items with the same (non-null) section name starts with a section
 * header row. The cells and headers come from the ViewAdapter and are reused while scrolling.
 */
public class SectionedImageGridView extends ListView {

  public interface SectionItem {
    String getSectionName();
  }

  public interface ViewAdapter {
    /** The cell of item position; parent is the cell's square frame. */
    View getImageView(int position, View convertView, View parent);

    View getGridHeaderView(View convertView);

    /** The header of the section that starts at item position. */
    View getSectionHeaderView(int position, View convertView);
  }

  public interface OnImageClickListener {
    void onImageClick(SectionItem item, View imageView);

    void onSectionHeaderClick(SectionItem item);
  }

  private static final int ROW_GRID_HEADER = 0;
  private static final int ROW_SECTION_HEADER = 1;
  private static final int ROW_IMAGES = 2;

  private ViewAdapter viewAdapter;
  private OnImageClickListener clickListener;
  /**
   * Starts empty, so buildRows and the row lookups work before setImages is called.
   */
  private List<? extends SectionItem> images = Collections.emptyList();
  private int preferredImageSize;
  /**
   * Never below 1, because updateColumns clamps it. The cell size in bindImageRow divides by it.
   */
  private int columns = 1;
  /** Each row: {type, first item index, item count}. */
  private final List<int[]> rows = new ArrayList<>();
  private final RowAdapter rowAdapter = new RowAdapter();

  public SectionedImageGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // No divider, so rows touch and image cells form an even grid.
    setDivider(null);
    setDividerHeight(0);
    setNestedScrollingEnabled(true);
    setAdapter(rowAdapter);
  }

  public void setViewAdapter(ViewAdapter viewAdapter) {
    this.viewAdapter = viewAdapter;
    // Rows built earlier were hidden while there was no view adapter, since getCount was 0;
    // notifying shows them now.
    rowAdapter.notifyDataSetChanged();
  }

  public void setOnImageClickListener(OnImageClickListener listener) {
    this.clickListener = listener;
  }

  public void setPreferredImageSize(int px) {
    preferredImageSize = px;
    // Before the first layout the width is 0, which keeps one column until onSizeChanged supplies
    // a real width.
    updateColumns(getWidth());
  }

  /** Shows the items; call again after the list changed. */
  public void setImages(List<? extends SectionItem> images) {
    this.images = images != null ? images : Collections.<SectionItem>emptyList();
    buildRows();
  }

  public List<String> getSectionNames() {
    List<String> names = new ArrayList<>();
    for (int[] row : rows) {
      if (row[0] == ROW_SECTION_HEADER) {
        names.add(images.get(row[1]).getSectionName());
      }
    }
    return names;
  }

  public int getNumberOfSections() {
    return getSectionNames().size();
  }

  public SectionItem getSectionItem(int position) {
    return images.get(position);
  }

  /**
   * name must not be null. The first matching header wins, and its row index is also its list
   * position, because rows map one to one to adapter positions.
   */
  public void scrollToSection(String name) {
    for (int i = 0; i < rows.size(); i++) {
      int[] row = rows.get(i);
      if (row[0] == ROW_SECTION_HEADER && name.equals(images.get(row[1]).getSectionName())) {
        setSelection(i);
        return;
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateColumns(w);
  }

  private void updateColumns(int width) {
    int n = 1;
    if (width > 0 && preferredImageSize > 0) {
      // For example, width 1080 and preferred 300 give 3.6, which rounds to 4 columns. Width 400
      // and preferred 1000 round to 0, which max lifts to 1.
      n = Math.max(1, Math.round(width / (float) preferredImageSize));
    }
    // Rows depend on the column count, so they are rebuilt only when it actually changes.
    if (n != columns) {
      columns = n;
      buildRows();
    }
  }

  private void buildRows() {
    rows.clear();
    // The grid header is always row 0, even with no items.
    rows.add(new int[] {ROW_GRID_HEADER, 0, 0});
    int[] imageRow = null;
    String previous = null;
    for (int i = 0; i < images.size(); i++) {
      String name = images.get(i).getSectionName();
      // With four columns, the items A, A, null, B give: the grid header, header A, one row
      // holding items 0 to 2, header B, and a row holding item 3. A null name adds no header and
      // joins the current row. A name that returns after a null or another name gets a new header,
      // so getSectionNames can repeat a name.
      if (name != null && (i == 0 || !name.equals(previous))) {
        rows.add(new int[] {ROW_SECTION_HEADER, i, 0});
        // Forces the section's first item to start a new row.
        imageRow = null;
      }
      previous = name;
      // A row is full at columns items, and the next item opens a new one.
      if (imageRow == null || imageRow[2] == columns) {
        imageRow = new int[] {ROW_IMAGES, i, 0};
        rows.add(imageRow);
      }
      imageRow[2]++;
    }
    rowAdapter.notifyDataSetChanged();
  }

  private View bindImageRow(int[] row, View convertView, ViewGroup parent) {
    LinearLayout rowLayout = (LinearLayout) convertView;
    // For example, a 1080 px wide parent with 4 columns gives 270 px square cells. The view's own
    // width is the fallback before the parent is measured. max keeps the height at 1 or more.
    int cellSize = Math.max(1, (parent.getWidth() > 0 ? parent.getWidth() : getWidth()) / columns);
    // A recycled row is reused only if it has as many cells as there are columns. After the column
    // count changes, old rows are rebuilt.
    if (rowLayout == null || rowLayout.getChildCount() != columns) {
      rowLayout = new LinearLayout(getContext());
      rowLayout.setOrientation(LinearLayout.HORIZONTAL);
      for (int c = 0; c < columns; c++) {
        rowLayout.addView(new FrameLayout(getContext()), new LinearLayout.LayoutParams(0, cellSize, 1));
      }
    }
    for (int c = 0; c < columns; c++) {
      FrameLayout cell = (FrameLayout) rowLayout.getChildAt(c);
      // The height is set again on every bind, because the width, and with it the cell size, may
      // have changed since the row was built.
      cell.getLayoutParams().height = cellSize;
      // The last row of a section may be short. Unused cells are made invisible, not gone, so they
      // still take their share of the width and the filled cells stay square.
      if (c >= row[2]) {
        cell.setVisibility(View.INVISIBLE);
        continue;
      }
      cell.setVisibility(View.VISIBLE);
      final int position = row[1] + c;
      View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
      // The cell's current child is offered as the view to reuse. If the adapter returns a
      // different view, it replaces the old one.
      final View view = viewAdapter.getImageView(position, old, cell);
      if (view != old) {
        cell.removeAllViews();
        cell.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      }
      // The listener is set again on every bind, because a recycled row now shows other positions.
      // The size check skips a click that comes after the list has shrunk.
      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (clickListener != null && position < images.size()) {
            clickListener.onImageClick(images.get(position), view);
          }
        }
      });
    }
    return rowLayout;
  }

  private class RowAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      // Zero rows without a view adapter, so getView never calls a null adapter.
      return viewAdapter == null ? 0 : rows.size();
    }

    @Override
    public Object getItem(int position) {
      return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getViewTypeCount() {
      // There are three types, one for each ROW_ constant (0 to 2), and getItemViewType returns
      // the row type directly. The ListView then only hands back a recycled view of the same kind.
      return 3;
    }

    @Override
    public int getItemViewType(int position) {
      return rows.get(position)[0];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final int[] row = rows.get(position);
      View view;
      if (row[0] == ROW_IMAGES) {
        view = bindImageRow(row, convertView, parent);
      } else if (row[0] == ROW_SECTION_HEADER) {
        // row[1] is the index of the section's first item; the click handler below passes that
        // same item.
        view = viewAdapter.getSectionHeaderView(row[1], convertView);
        view.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            if (clickListener != null && row[1] < images.size()) {
              clickListener.onSectionHeaderClick(images.get(row[1]));
            }
          }
        });
      } else {
        view = viewAdapter.getGridHeaderView(convertView);
        // The grid header may be null; an empty View then fills row 0.
        if (view == null) {
          view = new View(getContext());
        }
      }
      // ListView needs AbsListView.LayoutParams on its children. Height is wrap-content, so an
      // image row takes its height from its cells.
      if (!(view.getLayoutParams() instanceof AbsListView.LayoutParams)) {
        view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
      return view;
    }
  }
}
