/*
 * Creates holders for the grouped-row view type by inflating grid_group_row without attaching it
 * to the parent and wrapping its root, which must be a ViewGroup, in a ViewGroupHolder.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.gallery.ItemHolder;
import app.gallery.ItemFactory;
import app.gallery.ViewGroupHolder;
import res.R;

class AltCellFactory extends ItemFactory {

	@Override
	public ItemHolder createHolder(ViewGroup parent) {
		View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_group_row, parent, false);
		return new ViewGroupHolder((ViewGroup) view);
	}
}
