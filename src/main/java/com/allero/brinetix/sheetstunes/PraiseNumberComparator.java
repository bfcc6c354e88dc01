package com.allero.brinetix.sheetstunes;

import app.brinetix.Hymn;

import java.util.Comparator;

/**
 * Orders songs by their number, which a book's list line holds in its first field and which lands
 * in title: numerically where both are numbers, otherwise as text ignoring case.
 */
public class PraiseNumberComparator implements Comparator<Hymn> {
    @Override
    public int compare(Hymn first, Hymn second) {
        try {
            // trim lets padded numbers such as " 12" parse; Long.compare gives the order without
            // subtracting.
            return Long.compare(Long.parseLong(first.title.trim()), Long.parseLong(second.title.trim()));
        } catch (NumberFormatException e) {
            // If either is not a whole number, both compare as text, where "10" sorts before "9".
            return first.title.compareToIgnoreCase(second.title);
        }
    }
}
