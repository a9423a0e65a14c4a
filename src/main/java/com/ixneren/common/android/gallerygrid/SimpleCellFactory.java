/*
 * Creates holders for the container-row view type by inflating grid_container_row without
 * attaching it to the parent and wrapping its root, which must be a ViewGroup, in a
 * ContainerHolder.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.gallery.ContainerHolder;
import app.gallery.ItemHolder;
import app.gallery.ItemFactory;
import res.R;

class SimpleCellFactory extends ItemFactory {

	@Override
	public ItemHolder createHolder(ViewGroup parent) {
		View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_container_row,parent, false);
		return new ContainerHolder((ViewGroup) view);
	}
}
