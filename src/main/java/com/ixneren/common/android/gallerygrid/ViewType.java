/*
 * Pairs the int view type that a GridRow reports to the RecyclerView with the factory that builds
 * holders for it.
 */
package com.ixneren.common.android.gallerygrid;

import app.gallery.ItemFactory;

public class ViewType {
    private final int type;
    private final ItemFactory factory;

    ViewType(int type, ItemFactory factory) {
        this.type = type;
        this.factory = factory;
    }

    /*package*/ int getType() {
        return type;
    }

    /*package */ItemFactory getFactory() {
        return factory;
    }
}
