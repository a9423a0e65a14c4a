package com.ixneren.common.android.gallerygrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.gallery.ItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The content grid shows its rows, each in a holder made by the factory of its view type, with
 * the row's margin; a row's click listener is its bind hook: it gets the row's view when the row is bound.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentGridViewTest {

  /** A row of the given built-in type that puts a label into its container. */
  private static class LabelRow extends GridRow {
    private final String label;
    final List<ItemHolder> boundTo = new ArrayList<>();

    LabelRow(int type, String label) {
      super(type);
      this.label = label;
    }

    @Override
    public void bindView(ItemHolder holder) {
      boundTo.add(holder);
      holder.getContainer().removeAllViews();
      TextView text = new TextView(holder.getContainer().getContext());
      text.setText(label);
      holder.getContainer().addView(text);
    }
  }

  @Test
  public void rowsAreBoundByTypeAndHandTheirViewToTheRowListener() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ContentGridView grid = new ContentGridView(activity, null);
    activity.setContentView(grid, new ViewGroup.LayoutParams(480, 800));

    List<View> clicked = new ArrayList<>();
    LabelRow cell = new LabelRow(3, "cell");
    cell.setMargin(16);
    cell.setClickListener(clicked::add);
    LabelRow group = new LabelRow(4, "group");
    grid.setRows(Arrays.asList(cell, group));
    grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    grid.layout(0, 0, 480, 800);
    ShadowLooper.idleMainLooper();

    assertEquals(2, grid.getChildCount());
    assertEquals(app.gallery.ContainerHolder.class, cell.boundTo.get(0).getClass());
    assertEquals(app.gallery.ViewGroupHolder.class, group.boundTo.get(0).getClass());
    View cellView = grid.getChildAt(0);
    assertEquals("cell", ((TextView) ((ViewGroup) cellView).getChildAt(0)).getText().toString());
    assertEquals(16, ((ViewGroup.MarginLayoutParams) cellView.getLayoutParams()).topMargin);
    assertEquals("group", ((TextView) ((ViewGroup) grid.getChildAt(1)).getChildAt(0)).getText().toString());

    // The row listener is the row's bind hook: it gets the row's view when the row is bound.
    assertEquals(Arrays.asList(cellView), clicked);
  }
}
