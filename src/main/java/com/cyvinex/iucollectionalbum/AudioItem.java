/*
 * Plain holder for one track's title, description, file name and type; any of them may be null.
 */
package com.cyvinex.iucollectionalbum;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String description;
    public String fileName;
    public String trackType;
}
