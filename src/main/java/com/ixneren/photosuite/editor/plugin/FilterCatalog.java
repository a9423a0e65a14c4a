package com.ixneren.photosuite.editor.plugin;

import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.imagefilters.ImageFilterFactory;

/**
 * The filters the filter tool offers: one icon per filter type, NONE first.
 */
abstract class FilterCatalog {

  abstract static class Entries {
    static void load() {
      for (ImageFilterFactory.FilterType type : ImageFilterFactory.FilterType.values()) {
        PluginFilter.FilterItem item = new PluginFilter.FilterItem() {
        };
        item.filterSpec = type;
        // The label id holds the thumbnail drawable and the icon id the label text.
        item.icon = new HorizontalIconListView.IconItem(type.getLabelResId(), type.getIconResId());
        PluginFilter.filterItems.add(item);
      }
    }
  }
}
