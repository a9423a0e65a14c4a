/*
 * Click handler for one photo-source cell. It logs two analytics events tagged with the cell
 * index, then posts MorePhotoSourcesRunnable on the fragment's handler to run 150 ms later.
 */
package com.ixneren.slideshow;

import android.view.View;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.photosuite.editor.PhotoPickerEntry;

class MorePhotoSourcesListener implements View.OnClickListener {
            final DocumentListFragment fragment;
            final int index;
            final PhotoPickerEntry entry;

            MorePhotoSourcesListener(DocumentListFragment fragment, int i, PhotoPickerEntry entry) {
                this.fragment = fragment;
                this.index = i;
                this.entry = entry;
            }

            @Override
            public void onClick(View v) {
                AnalyticsHolder.getInstance().trackUserEventWithParams("galleryItemClicked", "morePhotoSources_" + this.index);
                AnalyticsHolder.getInstance().trackUserEventWithParams("newDocumentClicked", "morePhotoSources_" + this.index);
                fragment.handler.postDelayed(new MorePhotoSourcesRunnable(this), 150);
            }
        }
