/*
 * Plain holder of four public tag strings, with no behavior.
 */
package com.mivorio.dev137436.app218623;

/**
 * Tags of an audio file; a missing tag is an empty string.
 */
public class PlaylistInfo {
    public String title, artist, album, year;
}
