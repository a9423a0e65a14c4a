package com.ixneren.photosuite.games.diffgame;

import com.ixneren.common.Proguard;

/**
 * One difference between the two images of a level. x and y are fractions (0..1) of the image
 * width and height.
 */
public class DiffPoint implements Proguard.Keep {
	private String id;
	private float x;
	private float y;

	public String getId() {
		return id;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
