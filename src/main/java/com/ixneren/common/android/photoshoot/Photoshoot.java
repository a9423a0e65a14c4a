/*
 * Holds a photoshoot's title and its media items, kept in ascending date-taken order by re-sorting
 * after every insert. Readers get an unmodifiable view of the list, and clone copies the list
 * while sharing the item objects.
 */
package com.ixneren.common.android.photoshoot;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Media items stored in date taken order; every added item is sorted into place.
 */
public class Photoshoot implements Proguard.Keep, Cloneable {

    private List<PhotoshootMediaInfo> imageInfoList = new ArrayList<>();

    private String title;

    public Photoshoot(){
    }

    public Photoshoot(List<PhotoshootMediaInfo> imageInfoList) {
        setImageInfoList(imageInfoList);
    }


    /**
     * Re-sorts the whole list after each append; Collections.sort is stable, so items with equal
     * dates keep their insertion order.
     */
    public void add(PhotoshootMediaInfo imageInfo){
        imageInfoList.add(imageInfo);
        Collections.sort(imageInfoList, byDateTakenComparator);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Photoshoot result = new Photoshoot();
        result.imageInfoList = new ArrayList<>(imageInfoList);
        result.title = title;
        return result;
    }

    /**
     * Returns -1 for an empty photoshoot, since getLastImage would throw on an empty list.
     */
    public long getEndTime() {
        return isEmpty() ? -1 : getLastImage().getDateTaken();
    }

    /**
     * Read-only view; changes go through add or setImageInfoList.
     */
    public List<PhotoshootMediaInfo> getImageInfoList() {
        return Collections.unmodifiableList(imageInfoList);
    }

    public PhotoshootMediaInfo getLastImage() {
        return imageInfoList.get(imageInfoList.size() - 1);
    }

    public long getStartTime() {
        return isEmpty() ? -1 : imageInfoList.get(0).getDateTaken();
    }

    public String getTitle() {
        return title;
    }

    public boolean isEmpty() {
        return imageInfoList.size() == 0;
    }

    /**
     * Changes the item in place, so any clone sharing that item sees the new rects too.
     */
    public void setImageInfoFaceRects(int imageIndex, List<ImageAreaOfInterest2> faceRects) {
        imageInfoList.get(imageIndex).setFaceRects(faceRects);
    }

    /**
     * Replaces the list and sorts it by inserting each item through add.
     */
    public void setImageInfoList(List<PhotoshootMediaInfo> imageInfoList) {
        this.imageInfoList = new ArrayList<>(imageInfoList.size());

        for(PhotoshootMediaInfo photoshootMediaInfo : imageInfoList){
            add(photoshootMediaInfo);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int size() {
        return imageInfoList.size();
    }

    /**
     * Initialized before any constructor body runs, so it is ready when the constructor calls
     * setImageInfoList; marked transient so serializers that honor the modifier skip it.
     */
    private final transient Comparator<? super PhotoshootMediaInfo> byDateTakenComparator = new Comparator<PhotoshootMediaInfo>() {
        @Override
        public int compare(PhotoshootMediaInfo lhs, PhotoshootMediaInfo rhs) {
            long time1 = lhs.getDateTaken();
            long time2 = rhs.getDateTaken();

            return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
        }
    };

    @Override
    public String toString() {
        return "Photoshoot{" +
                "imageInfoList=" + imageInfoList +
                ", title='" + title + '\'' +
                '}';
    }
}
