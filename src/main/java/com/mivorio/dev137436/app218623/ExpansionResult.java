/*
 * A plain result holder filled by ExpansionTask, with one shared instance standing for "no
 * status".
 */
package com.mivorio.dev137436.app218623;

/**
 * A station's SHOUTcast status, read from its /7.html page.
 */
public class ExpansionResult {
    /**
     * Never filled in, so its counts are 0 and its title is empty.
     */
    private static final ExpansionResult EMPTY = new ExpansionResult();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-visible so ExpansionTask can set it; readers use getSongTitle.
     */
    String songTitle = "";

    /**
     * The one shared result that means no status; callers compare it with ==.
     */
    public static ExpansionResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
