/*
 * Registers the collage layouts that the promo scenes fetch by id, once at class initialization;
 * each layout's hole count sets how many images a scene places.
 */
package com.ixneren.photosuite.drawer;

import collage.LayoutRegistry;

import com.ixneren.common.android.prinetro.model.Hole;
import com.ixneren.common.android.prinetro.model.Layout;

class CollageLayouts extends LayoutRegistry {
  static {
    // Layout with id "0" and no holes.
    Layout nl =new Layout("0", "", 0, false, new Hole[0]);
    addLayout(nl);

    // Three holes; rectCollageScene requests this id and passes three clip rectangles.
    Layout rect_3_unf = new Layout("rect_3_uub", "rect", 0, true, new Hole[] {
        Hole.newRectCenter(128, 128, 128, 128),
        Hole.newRectCenter(384, 128, 128, 128),
        Hole.newRectCenter(256, 384, 256, 128)});
    addLayout(rect_3_unf);
    // Registered as "rect_4_unevenv"; heartsCollageScene requests that id with four rectangles.
    Layout rect_8_unevenv = new Layout("rect_4_unevenv", "rect", 0, true, new Hole[] {
        Hole.newRectCenter(128, 160, 128, 160),
        Hole.newRectCenter(128, 416, 128, 96),
        Hole.newRectCenter(384, 96, 128, 96),
        Hole.newRectCenter(384, 352, 128, 160)});
    addLayout(rect_8_unevenv);

  }
}
