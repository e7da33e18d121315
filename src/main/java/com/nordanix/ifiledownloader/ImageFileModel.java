/*
 * A plain holder for one listed file's name and absolute path, filled through setters; the grid
 * decodes the path to draw the cell.
 */
package com.nordanix.ifiledownloader;

/**
 * One file of the InstD folder as the grid shows it: its name and its absolute path.
 */
public class ImageFileModel {
    private String imageFileName;
    private String imageFilePath;

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }
}
