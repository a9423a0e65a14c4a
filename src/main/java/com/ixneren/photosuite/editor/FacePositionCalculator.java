/*
 * Turns a frame's normalized positioning info, an image and a destination bitmap into two sets of
 * corresponding points, so that the image's face region lines up with the frame. It corrects for
 * the mismatch between the picture area's aspect ratio and the destination's, derives the visible
 * face and background fractions, and scales them to pixels.
 */
package com.ixneren.photosuite.editor;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.ixneren.common.android.media.model.Frame;

/**
 * Computes the crop and position points for placing an image into a
 * frame's face hole.
 */
public abstract class FacePositionCalculator {

	/**
	 * @return two arrays of four points each: the crop points in the image bitmap
	 * and the matching positions in the destination.
	 */
	public static int[][][] computePositions(final Frame frame, final Bitmap imageBitmap, final float centerAtX,
                                             final float centerAtY, final Bitmap dstBitmap, final float dstScale) {
		
		// Indices 0 to 3 are read as left, top, right, bottom of the picture area, but the face
		// area takes 4, 6, 5, 7, so its info is stored as left, right, top, bottom.
		RectF picArea = new RectF(frame.getPositioningInfo(0), frame.getPositioningInfo(1), frame.getPositioningInfo(2), frame.getPositioningInfo(3));
		RectF faceArea = new RectF(frame.getPositioningInfo(4), frame.getPositioningInfo(6), frame.getPositioningInfo(5), frame.getPositioningInfo(7));

		float facePartInBgAspectRatio = picArea.width() / picArea.height();
		float bgAspectRatio = (float) dstBitmap.getWidth() / dstBitmap.getHeight();
		
		float faceWiderScale  = 1;
		float faceHigherScale = 1;
		
		// Stretches only one axis of the face area to absorb the aspect mismatch. E.g. a picture
		// area ratio of 1 on a 200x100 destination (ratio 2) takes the else branch, and a face 0.5
		// wide gives faceWiderScale (2 - 1 + 0.5) / 0.5 = 3.
		if (facePartInBgAspectRatio > bgAspectRatio) {
			faceHigherScale = (facePartInBgAspectRatio / bgAspectRatio - 1 + faceArea.height()) / faceArea.height();
		} else {
			faceWiderScale = (bgAspectRatio / facePartInBgAspectRatio - 1 + faceArea.width()) / faceArea.width();
		}		
	
		// Continuing the example with face left 0.25 and right 0.75: the width is 0.25 + 0.25 +
		// 1.5 = 2, so the visible face spans 0.125 to 0.875.
		final float maxFacePartWidth =  faceArea.left + 1 - faceArea.right + faceArea.width() * faceWiderScale;
		
		RectF visibleFacePart = new RectF();
		
		visibleFacePart.left   = faceArea.left   / maxFacePartWidth;
		visibleFacePart.right  = (maxFacePartWidth - (1 - faceArea.right)) / maxFacePartWidth;
		
		final float maxFacePartHeight =  faceArea.top + 1 - faceArea.bottom + faceArea.height() * faceHigherScale;
			
		visibleFacePart.top    = faceArea.top   / maxFacePartHeight;
		visibleFacePart.bottom = (maxFacePartHeight - (1 - faceArea.bottom)) / maxFacePartHeight;
	
		RectF visibleBg = new RectF();
		
	    visibleBg.left  = picArea.left  / faceArea.left * visibleFacePart.left;
		visibleBg.right = 1 - (1-picArea.right) / (1-faceArea.right) * (1-visibleFacePart.right);
		
		visibleBg.top    = picArea.top    / faceArea.top * visibleFacePart.top;
		visibleBg.bottom = 1 - (1-picArea.bottom) / (1-faceArea.bottom) * (1-visibleFacePart.bottom);
		
		int[][] cropRect = new int[4][2];
		int[][] posRect = new int[4][2];
		
		float srcWidth  = imageBitmap.getWidth();
		float srcHeight = imageBitmap.getHeight();
		
		// Crop points are the image corner, the face top-left, the face bottom-right and the far
		// image corner in source pixels, e.g. face left 0.25 on a 400-pixel image gives x 100.
		cropRect[0][0] = 0;
		cropRect[0][1] = 0;
		
		cropRect[1][0] = (int) (faceArea.left   * srcWidth);
		cropRect[1][1] = (int) (faceArea.top    * srcHeight);
		cropRect[2][0] = (int) (faceArea.right  * srcWidth);
		cropRect[2][1] = (int) (faceArea.bottom * srcHeight);
		cropRect[3][0] = imageBitmap.getWidth();
		cropRect[3][1] = imageBitmap.getHeight();

	    // Sizes the whole image so that its visible background part covers the destination times
	    // dstScale.
	    final float sizeX = dstBitmap.getWidth() * dstScale / visibleBg.width();
	    final float sizeY = dstBitmap.getHeight() * dstScale / visibleBg.height();

	    float left = 0;
	    float top  = 0;
	    
	    // A centerAtX of -1 keeps the image at the origin and ignores centerAtY; otherwise the
	    // visible face center lands on the given point.
	    if (centerAtX != -1) {
		    left = centerAtX - visibleFacePart.centerX() * sizeX;
		    top  = centerAtY - visibleFacePart.centerY() * sizeY;
	    }
	    
	    posRect[0][0] = (int) left;
	    posRect[0][1] = (int) top;

	    posRect[1][0] = (int) (left + sizeX * visibleFacePart.left);
	    posRect[1][1] = (int) (top + sizeY * visibleFacePart.top);
	    posRect[2][0] = (int) (left + sizeX * visibleFacePart.right);
	    posRect[2][1] = (int) (top + sizeY * visibleFacePart.bottom);
	    posRect[3][0] = (int) (left + sizeX);
	    posRect[3][1] = (int) (top + sizeY);	    
	    
		return new int[][][]{cropRect, posRect};
	}
	

}
