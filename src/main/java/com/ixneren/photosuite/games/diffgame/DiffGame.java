package com.ixneren.photosuite.games.diffgame;

import com.ixneren.common.Proguard;

import levels.Playable;

import java.util.List;

/**
 * Level data for one round. Diff point coordinates are fractions of the image size, which the
 * activity multiplies by the bitmap width and height.
 */
public class DiffGame implements Playable, Proguard.Keep {

	/**
	 * the image urls
	 */
	private String[] imageUrls;

	/**
	 * list of diff point
	 */
	private List<DiffPoint> diffPoints;

	private int priority;

	private String levelId;

	/**
	 * for how long the level is available. 0 means no time limit
	 */
	private int availableTimeInSeconds;

	/**
	 * @return the imageUrls
	 */
	public String[] getImageUrls() {
		return imageUrls;
	}

	/**
	 * @return the diffPoints
	 */
	public List<DiffPoint> getDiffPoints() {
		return diffPoints;
	}

	@Override
	public String getLevelId() {
		return levelId;
	}

	@Override
	public int getPriority() {
		return priority;
	}
	
	public int getAvailableTimeInSeconds() {
		return availableTimeInSeconds;
	}
}
