/*
 * Holds one album's name, front and back image paths, photo count and type exactly as given to the
 * constructor; the getters return these values unchanged and no setters exist, so they change only
 * through direct field access from the same package.
 */
package com.torvario.beans;

public class Album {
    String name;
    String frontImgPath;
    String backImgPath;
    int photosCount;
    String type;

    public Album(String name, String frontImgPath, String backImgPath, int photosCount, String type) {
        this.name = name;
        this.frontImgPath = frontImgPath;
        this.backImgPath = backImgPath;
        this.photosCount = photosCount;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getFrontImgPath() {
        return frontImgPath;
    }

    public String getBackImgPath() {
        return backImgPath;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public String getType() {
        return type;
    }
}
