/*
 * Registers two named background textures, "denim" and "hearts2", once at class initialization,
 * for the promo scenes to fetch by name.
 */
package com.ixneren.photosuite.drawer;

import res.Drawables;

import collage.BackgroundRegistry;

import collagestyle.BackgroundTexture;

class CollageBackgrounds extends BackgroundRegistry {
  static {
    BackgroundTexture bg1 = new BackgroundTexture("denim", Drawables.denimTexture, 0.0f);
    addTexture(bg1);
    BackgroundTexture bg6 = new BackgroundTexture("hearts2", Drawables.heartsTexture, 0.25f);
    addTexture(bg6);
  }
}
