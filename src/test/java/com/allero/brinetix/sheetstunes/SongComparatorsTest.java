/*
 * Plain unit tests for the two song comparators, one by name and one by number.
 */
package com.allero.brinetix.sheetstunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.brinetix.Hymn;

import org.junit.Test;

public class SongComparatorsTest {
    /**
     * title holds the number and artist the name, as the song list fills them.
     */
    private static Hymn song(String number, String title) {
        Hymn song = new Hymn();
        song.title = number;
        song.artist = title;
        return song;
    }

    @Test
    public void titlesIgnoreCaseAndNumbersCompareNumericallyOnlyWhenBothAreNumbers() {
        TitleComparator byTitle = new TitleComparator();
        assertTrue(byTitle.compare(song("1", "amazing Grace"), song("2", "Be Thou My Vision")) < 0);
        assertEquals(0, byTitle.compare(song("1", "DOXOLOGY"), song("2", "doxology")));

        PraiseNumberComparator byNumber = new PraiseNumberComparator();
        // Numbers compare as integers, so 2 < 10 and 007 equals 7. If either side is not a number,
        // text order is used: "10" sorts before "2a" since '1' < '2', and "a2" < "B1" shows that
        // this order ignores case.
        assertTrue(byNumber.compare(song("2", "a"), song("10", "b")) < 0);
        assertTrue(byNumber.compare(song(" 7 ", "a"), song("10", "b")) < 0);
        assertEquals(0, byNumber.compare(song("007", "a"), song("7", "b")));
        assertTrue(byNumber.compare(song("10", "a"), song("2a", "b")) < 0);
        assertTrue(byNumber.compare(song("a2", "a"), song("B1", "b")) < 0);
    }
}
