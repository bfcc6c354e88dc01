package com.allero.brinetix.sheetstunes;

import app.brinetix.Hymn;

import java.util.Comparator;

/**
 * Orders songs by their title, ignoring case. A book's list line holds the title in its second
 * field, which lands in artist.
 */
public class TitleComparator implements Comparator<Hymn> {
    @Override
    public int compare(Hymn first, Hymn second) {
        // Compares artist, where the title lands; a null artist throws NullPointerException.
        return first.artist.compareToIgnoreCase(second.artist);
    }
}
