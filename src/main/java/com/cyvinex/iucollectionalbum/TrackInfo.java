/*
 * Plain holder with public mutable fields and no checks, so readers must handle each null tag on
 * its own.
 */
package com.cyvinex.iucollectionalbum;

/**
 * The metadata read from a track's audio file. A field is null when the file has no such tag.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String genre;
}
