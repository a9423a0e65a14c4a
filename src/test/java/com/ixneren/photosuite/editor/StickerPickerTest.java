/*
 * Tests the sticker picker on its own, hosted in a bare activity with the hearts pack installed.
 * It checks the All, Recent and per-pack tabs, that clicks reach the listener, and the Recent list
 * that a later picker reads back through ContentPackStore.
 */
package com.ixneren.photosuite.editor;

import static com.ixneren.photosuite.editor.EditorTestSupport.context;
import static com.ixneren.photosuite.editor.EditorTestSupport.idle;
import static com.ixneren.photosuite.editor.EditorTestSupport.installHearts;
import static com.ixneren.photosuite.editor.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.content.ContentPackStore;

import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.slideshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import sticker.StickerPicker;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerPickerTest {

  private static StickerPicker show(List<Sticker> picked) {
    StickerPicker picker = new StickerPicker(context(), null, false, StickerPicker.StickerFilter.STATIC_STICKERS);
    // Every sticker click the picker reports is added to picked, and filter clicks are ignored.
    picker.setListener(new StickerPicker.Listener() {
      @Override
      public void onStickerClick(Sticker sticker) {
        picked.add(sticker);
      }

      @Override
      public void onFilterClick(StickerPicker.StickerFilter filter) {
      }
    });
    // The picker is set as an activity's content so it is attached and laid out before the test
    // reads it.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    host.setContentView(picker.getView());
    idle(100);
    return picker;
  }

  private static int positionOf(ListAdapter adapter, String id) {
    for (int i = 0; i < adapter.getCount(); i++) {
      if (((Sticker) adapter.getItem(i)).getId().equals(id)) {
        return i;
      }
    }
    // Gives -1 when no sticker in the adapter has the id.
    return -1;
  }

  private static String title(View tab) {
    return ((TextView) tab.findViewById(R.id.tab_title)).getText().toString();
  }

  @Test
  public void tabsShowAllRecentAndEachPackAndAPickedStickerBecomesRecent() throws Exception {
    installHearts();
    List<Sticker> picked = new ArrayList<Sticker>();
    StickerPicker picker = show(picked);
    View root = picker.getView();
    ViewGroup tabs = root.findViewById(R.id.sticker_picker_tabs);
    // Three tabs: All, Recent and one for the hearts pack, the only pack installed.
    assertEquals(3, tabs.getChildCount());
    assertEquals(context().getString(R.string.tab_all), title(tabs.getChildAt(0)));
    assertEquals(context().getString(R.string.tab_recent), title(tabs.getChildAt(1)));

    ViewPager pager = root.findViewById(R.id.sticker_picker_pager);
    GridView all = pager.findViewWithTag("all");
    int position = positionOf(all.getAdapter(), "heart_pink");
    View cell = all.getAdapter().getView(position, null, all);
    // As in the editor tests, the click waits for the cell's tag.
    waitFor(() -> cell.getTag() != null);
    all.performItemClick(cell, position, position);
    assertEquals("heart_pink", picked.get(0).getId());

    // The pack's tab shows its page.
    tabs.getChildAt(2).performClick();
    // The third tab selects page 2 of the pager.
    assertEquals(2, pager.getCurrentItem());

    // A new picker, as the next time the tool opens, lists the sticker first under Recent.
    View again = show(new ArrayList<Sticker>()).getView();
    GridView recent = again.findViewById(R.id.sticker_picker_pager).findViewWithTag("recent");
    assertEquals("heart_pink", ((Sticker) recent.getAdapter().getItem(0)).getId());
  }

  @Test
  public void aRecentStickerWhosePackIsGoneIsLeftOutOfRecent() throws Exception {
    installHearts();
    // Used earlier: a pink heart, and a sticker of a pack that has since been removed.
    ContentPackStore.getInstance(context()).markRecentlyUsed("heart_pink");
    // The second id belongs to no installed pack.
    ContentPackStore.getInstance(context()).markRecentlyUsed("removed_pack_sticker");

    View root = show(new ArrayList<Sticker>()).getView();
    GridView recent = root.findViewById(R.id.sticker_picker_pager).findViewWithTag("recent");
    // Only the pink heart is left in Recent.
    assertEquals(1, recent.getAdapter().getCount());
    assertEquals("heart_pink", ((Sticker) recent.getAdapter().getItem(0)).getId());
  }
}
