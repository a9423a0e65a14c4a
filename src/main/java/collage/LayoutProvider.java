package collage;

import com.ixneren.common.android.prinetro.model.Layout;

/**
 * Gives collage layouts by id or by image count.
 */
public interface LayoutProvider {
  Layout getLayout(String id);

  Layout getLayoutForImageCount(int count);
}
