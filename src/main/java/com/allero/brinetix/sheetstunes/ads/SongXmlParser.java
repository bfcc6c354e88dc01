package com.allero.brinetix.sheetstunes.ads;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads lyrics XML: a root of songs, each a song element with a title and its verses.
 * <pre>
 * &lt;songs&gt;&lt;song&gt;&lt;title&gt;...&lt;/title&gt;&lt;verse&gt;...&lt;/verse&gt;&lt;/song&gt;&lt;/songs&gt;
 * </pre>
 */
public class SongXmlParser {
    private final InputStream stream;

    public SongXmlParser(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Returns the songs in document order, or null when the XML cannot be read.
     */
    public ArrayList<SongData> parseSongs() {
        ArrayList<SongData> songs = new ArrayList<SongData>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // The stream is read as UTF-8 and never closed here; closing it is left to whoever
            // passed it in.
            parser.setInput(stream, "utf-8");
            // Stays null until the first song element, so title and verse tags outside a song are
            // ignored.
            SongData song = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Tag names match exactly, so a Song or TITLE tag is skipped.
                if (parser.getName().equals("song")) {
                    song = new SongData();
                    songs.add(song);
                } else if (song != null && parser.getName().equals("title")) {
                    // nextText reads the element's text and moves to its end tag; a second title
                    // in one song replaces the first.
                    song.title = parser.nextText();
                } else if (song != null && parser.getName().equals("verse")) {
                    song.verses.add(parser.nextText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.d("SongXmlParser", "parseSongs: " + e.toString());
            // The songs read so far are dropped; callers get null, never a partial list.
            return null;
        }
        return songs;
    }
}
