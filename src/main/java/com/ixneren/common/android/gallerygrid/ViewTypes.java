/*
 * Static registry from int view type to ViewType, seeded with types 0 to 5 and 8; GridRow and
 * ContentGridView both look types up here.
 */
package com.ixneren.common.android.gallerygrid;

import app.gallery.BitmapItemFactory;
import app.gallery.EmptyFactory;
import app.gallery.ItemFactory;
import app.gallery.RatingFactory;
import app.gallery.RowFactory;
import app.gallery.TextItemFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class ViewTypes {

    private static Map<Integer, ViewType> viewTypes = new HashMap<>();

    static {
        viewTypes.put(0, new ViewType(0, new TextItemFactory()));
        viewTypes.put(1, new ViewType(1, new RowFactory()));
        viewTypes.put(2, new ViewType(2, new RatingFactory()));
        viewTypes.put(3, new ViewType(3, new SimpleCellFactory()));
        viewTypes.put(4, new ViewType(4, new AltCellFactory()));
        viewTypes.put(5, new ViewType(5, new BitmapItemFactory()));
        viewTypes.put(8, new ViewType(8, new EmptyFactory()));
    }

    public static ViewType getViewType(int type) {
        // Returns null for a type that was never registered.
        return viewTypes.get(type);
    }

    public static void registerViewType(int type, ItemFactory itemFactory) {
        // Registering a number that already exists replaces its factory, including a built-in one.
        viewTypes.put(type, new ViewType(type, itemFactory));
    }

}
