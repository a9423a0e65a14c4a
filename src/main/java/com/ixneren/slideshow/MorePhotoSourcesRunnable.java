/*
 * Delayed step of a photo-source click: asks the fragment to start a new document using the
 * clicked entry's getCallback source.
 */
package com.ixneren.slideshow;

class MorePhotoSourcesRunnable implements Runnable {
                final MorePhotoSourcesListener listener;
                MorePhotoSourcesRunnable(MorePhotoSourcesListener listener) {
                    this.listener = listener;
                }
                @Override
                public void run() {
                    listener.fragment.onPhotoSourcePicked(listener.entry.getCallback());
                }
            }
