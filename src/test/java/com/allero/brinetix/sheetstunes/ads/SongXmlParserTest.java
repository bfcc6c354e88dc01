/*
 * Checks that StreamTextReplacer and SongXmlParser together turn a bundled song asset into
 * SongData with a title and verses, and that malformed XML or a failing stream gives null rather
 * than an exception.
 */
package com.allero.brinetix.sheetstunes.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongXmlParserTest {

    @Test
    public void lyricsAssetParsesIntoTitleAndVersesAfterLineBreaksAreReplaced() throws IOException {
        // Line breaks are replaced before parsing, so each verse comes back as one string with ~n
        // between its lines.
        byte[] xml = new StreamTextReplacer().readAndReplace(
                RuntimeEnvironment.getApplication().getAssets().open("songs/Morning Light.xml"), "<br/>", "~n");
        List<SongData> songs = new SongXmlParser(new ByteArrayInputStream(xml)).parseSongs();
        assertEquals(1, songs.size());
        assertEquals("Morning Light", songs.get(0).getTitle());
        assertEquals(2, songs.get(0).getVerses().size());
        assertEquals("The morning light is on the hill~nThe birds begin to sing~nI lift my heart and I am still~nAnd thank You for this thing",
                songs.get(0).getVerses().get(0));
    }

    @Test
    public void brokenXmlAndFailingStreamsGiveNull() {
        // The title closes but the song element never does, so the document is malformed.
        assertNull(new SongXmlParser(new ByteArrayInputStream("<songs><song><title>Open</title></songs>".getBytes(StandardCharsets.UTF_8))).parseSongs());
        // Every read throws, so readAndReplace hits an IOException at once.
        InputStream failing = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("gone"); }
        };
        assertNull(new StreamTextReplacer().readAndReplace(failing, "<br/>", "~n"));
    }
}
