/*
 * Maps named filter types to Android ColorMatrix transforms. applyFilter puts a matrix on a clip,
 * either as a fixed color filter or animated from a start matrix to identity with an interpolator,
 * while getFilterMatrix returns one static matrix per filter. Names must match a FilterType
 * constant exactly, since both entry points use valueOf.
 */
package com.ixneren.common.android.video;

import android.graphics.ColorMatrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public abstract class VideoFilters {
  
  
  public static enum FilterType {
    NONE, B_W, COLORIZE, COOL, LOFI, FLASH, GOLD, BLUISH, GREENISH, REDDISH, NEGATIVE
  }
  
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
  private static final Interpolator flashInterpolator = new DecelerateInterpolator(3.0f);
  

  
  public static void applyFilter(TrimmedClip clip, String filterName) {
    if (filterName == null) {
      return;
    }
    // valueOf throws IllegalArgumentException for a name that is not a FilterType constant; only
    // null is treated as no filter.
    FilterType filter = FilterType.valueOf(filterName);
    
    switch (filter) {
    case COLORIZE:
      // Animates from black and white back to full color, slowing toward the end.
      clip.animateColorRange(createBwMatrix(), createIdentityMatrix(), decelerateInterpolator);
      break;
    case B_W:
      clip.filterColor(createBwMatrix());
      break;
    case FLASH:
      // Fades from a strongly brightened matrix to identity with a steeper deceleration factor.
      clip.animateColorRange(createFlashOverlayMatrix(), createIdentityMatrix(), flashInterpolator);
      break;
    case LOFI:
      clip.filterColor(createLofiMatrix());
      break;
    case GOLD:
      clip.filterColor(createGoldMatrix());
      break;
      
    case BLUISH:
      clip.filterColor(createBluishMatrix());
      break;
    case GREENISH:
      clip.filterColor(createGreenishMatrix());
      break;
    case REDDISH:
      clip.filterColor(createReddishMatrix());
      break;
    case COOL:
      clip.filterColor(createCoolMatrix());
      break;
    case NEGATIVE:
      clip.filterColor(createNegativeMatrix());
      break;
    case NONE:
    default:
    }
  }

  // static color matrix for the filter, or null for none
  public static ColorMatrix getFilterMatrix(String filterName) {
    if (filterName == null) {
      return null;
    }
    FilterType filter = FilterType.valueOf(filterName);

    switch (filter) {
    case B_W:
    case COLORIZE:
      // COLORIZE has no animation here, so its static form is the black-and-white start matrix.
      return createBwMatrix();
    case COOL:
      return createCoolMatrix();
    case LOFI:
      return createLofiMatrix();
    case BLUISH:
      return createBluishMatrix();
    case GREENISH:
      return createGreenishMatrix();
    case REDDISH:
      return createReddishMatrix();
    case FLASH:
      // FLASH's static matrix is milder than the overlay used by applyFilter: saturation 0.5 and
      // brightness 0.5 against 0.9 and 0.80, with contrast 1.0 against 1.5.
      return createFlashMatrix();
    case GOLD:
      return createGoldMatrix();
    case NEGATIVE:
      return createNegativeMatrix();
    case NONE:
    default:
      return null;
    }
  }

  /**
   * Each row computes one output channel from R, G, B, A and a constant offset in 0-255 units,
   * with results clamped to 0-255; this one adds 10 to red and green and 60 to blue.
   */
  private static ColorMatrix createCoolMatrix() {
    float[] matrix = new float[] { 
        1, 0, 0, 0, 10, 
        0, 1, 0, 0, 10, 
        0, 0, 1, 0, 60, 
        0, 0, 0, 1, 0 
    };

    return new ColorMatrix(matrix);
  }
  /**
   * Adds 30 to red and 10 to green and takes 60 from blue.
   */
  private static ColorMatrix createGoldMatrix() {
    float[] matrix = new float[] { 
        1, 0, 0, 0, 30, 
        0, 1, 0, 0, 10, 
        0, 0, 1, 0, -60, 
        0, 0, 0, 1, 0 
    };

    return new ColorMatrix(matrix);
  }
  private static ColorMatrix createGreenishMatrix() {
    // Scales green by 1.6 and adds 1.6; a green value of 100 becomes 161.6.
    float[] matrix = new float[] { 
        1 * 1, 0,      0, 0, 0, 
        0,     1 * 1.6f, 0, 0, 1 * 1.6f, 
        0,     0,      1, 0, 0, 
        0,     0,      0, 1, 0 
    };

    return new ColorMatrix(matrix);
  }
  private static ColorMatrix createBluishMatrix() {
    // Same pattern as the greenish matrix, applied to blue.
    float[] matrix = new float[] { 
        1 * 1,  0,  0,      0, 0, 
        0,      1 * 1,  0,  0, 0, 
        0,     0,  1 * 1.6f, 0, 1 * 1.6f, 
        0,     0,  0,     1, 0 
    };

    return new ColorMatrix(matrix);
  }
  private static ColorMatrix createReddishMatrix() {
    // Same pattern as the greenish matrix, applied to red.
    float[] matrix = new float[] { 
        1 * 1.6f, 0,      0, 0, 1 * 1.6f, 
        0,     1 * 1,  0,    0, 0, 
        0,     0,     1,     0, 0, 
        0,     0,     0,     1, 0 
    };

    return new ColorMatrix(matrix);
  }
  
  private static ColorMatrix createFlashMatrix() {
    float sat = 0.5f;
    float contrast = 1.0f;
    float brightness = 0.5f;
    float[] saturation = createSaturationMatrix(sat, contrast, brightness);
    return new ColorMatrix(saturation);
  }
  
  private static ColorMatrix createFlashOverlayMatrix() { //To be used with animateColorRange
    float sat = 0.9f;
    float contrast = 1.5f;
    float brightness = 0.80f;
    float[] saturation = createSaturationMatrix(sat, contrast, brightness);
    return new ColorMatrix(saturation);
  }
  
  private static ColorMatrix createLofiMatrix() {
    float sat = 0.8f;
    float contrast = 1.5f;
    float brightness = -0.7254902f;
    float[] saturation = createSaturationMatrix(sat, contrast, brightness);
    return new ColorMatrix(saturation);
  }
  
  private static float[] createSaturationMatrix(float sat, float contrast, float brightness) {
    ColorMatrix cm = new ColorMatrix();
    // Starts from the platform saturation matrix, where 1 leaves colors unchanged and 0 gives
    // grayscale.
    cm.setSaturation(sat);
    float[] mat = cm.getArray();

    // contrast scales the color rows, brightness offsets them
    float c = 1 + contrast;
    // With contrast 1.0 and brightness 0.5, c is 2 and o is 127.5, so the three color rows are
    // doubled and 127.5 is added to each color offset; the alpha row is copied unchanged.
    float o = 255 * brightness;
    float[] residual = {
        c * mat[0], c * mat[1], c * mat[2], c * mat[3], c * mat[4] + o,
        c * mat[5], c * mat[6], c * mat[7], c * mat[8], c * mat[9] + o,
        c * mat[10],c*  mat[11],c * mat[12],c * mat[13], c * mat[14] + o,
        mat[15],    mat[16],    mat[17],    mat[18],    mat[19]
    };
    cm.set(residual);
    return cm.getArray();
  }
    
  private static ColorMatrix createBwMatrix() {
      // The weights sum to 1, so every color channel gets the same gray value; pure red 255
      // becomes about 84 in all three.
      float r=0.33f,g=0.34f,b=0.33f;

      ColorMatrix cm = new ColorMatrix(new float[]{
          r, g, b, 0, 0,
          r, g, b, 0, 0,
          r, g, b, 0, 0,
          0, 0, 0, 1, 0 });
      return cm;
  }

  private static ColorMatrix createNegativeMatrix() {
    // Each color becomes 255 minus itself; alpha is kept.
    float[] matrix = new float[] { 
        -1,0,0,0,255,
        0,-1,0,0,255,
        0,0,-1,0,255,
        0,0,0,1,0
    };

    return new ColorMatrix(matrix);
  }
  
  private static ColorMatrix createIdentityMatrix() {
    // A new ColorMatrix starts as the identity, leaving colors unchanged.
    ColorMatrix identityMatrix = new ColorMatrix();
    return identityMatrix;
  }

}
