/*
 * Registers the "rect2" and "rrect2" shapes at class initialization, the second with round
 * corners.
 */
package com.ixneren.photosuite.drawer;

import collage.ShapeRegistry;

class ShapeStyles extends ShapeRegistry {
    static {
        ShapeRegistry.addShape("rect2", 1, 500F);
        ShapeRegistry.addShape("rrect2", 1, 480F).setCorners(ShapeRegistry.createRoundCorners(0.09375f));
    }
}
