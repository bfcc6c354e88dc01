package com.allero.brinetix.sheetstunes.ads;

import java.util.ArrayList;

/**
 * One song of a lyrics XML file: its title and its verses in order.
 */
public class SongData {
    String title;
    /**
     * Never null and starts empty; getVerses hands out this list itself, so a caller's changes
     * show here.
     */
    final ArrayList<String> verses = new ArrayList<String>();

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getVerses() {
        return verses;
    }
}
