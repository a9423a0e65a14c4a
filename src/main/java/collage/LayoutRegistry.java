package collage;

import com.ixneren.common.android.prinetro.model.Layout;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage layouts that subclasses register in their static initializers, in order.
 */
public class LayoutRegistry implements LayoutProvider {
  private static final List<Layout> layouts = new ArrayList<>();

  protected static void addLayout(Layout layout) {
    layouts.add(layout);
  }

  /**
   * Null for an unknown id.
   */
  @Override
  public Layout getLayout(String id) {
    for (Layout layout : layouts) {
      if (layout.getId().equals(id)) {
        return layout;
      }
    }
    return null;
  }

  /**
   * The first layout with that many holes, or null.
   */
  @Override
  public Layout getLayoutForImageCount(int count) {
    for (Layout layout : layouts) {
      if (layout.getHoles().size() == count) {
        return layout;
      }
    }
    return null;
  }
}
