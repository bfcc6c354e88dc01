/*
 * Exercises HymnBook under Robolectric: reading the book list from assets or from
 * brinetix/booklist.txt in the files dir, parsing a book's "~"-separated song lines, choosing the
 * URL a WebView loads for a song page, playing MIDI copied out of a zip, and opening zip entries
 * by partial name. The write helper lays out storage files before a HymnBook is built. The loaded
 * helper runs loadSongPage and reads back the URL through the WebView shadow. The shared callback
 * records each PageCallback event in calls, so a test can assert exactly which ones fired and in
 * what order.
 */
package app.brinetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HymnBookTest {

    /**
     * Prefixes the tests expect HymnBook to put in front of bare file names from list lines. For
     * example, "2~Grace~grace.mid~grace sheet.pdf" gives url MIDI + "grace.mid" and subtitle PDFS
     * + "grace%20sheet.pdf".
     */
    private static final String PDFS = "http://apps.songbook.example/pdfs/";
    private static final String MIDI = "http://apps.songbook.example/midi/";
    private static final String MP3 = "http://apps.songbook.example/mp3/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds callback events in arrival order; test methods clear it between checks.
     */
    private final List<String> calls = new ArrayList<>();
    private final HymnBook.PageCallback callback = new HymnBook.PageCallback() {
        @Override public void onFileReady() { calls.add("ready"); }
        @Override public void onLoadFailed() { calls.add("failed"); }
        // Records the entry's fileName, so a remote load can be told apart from the others.
        @Override public void onRemoteLoad(Hymn entry) { calls.add("remote " + entry.fileName); }
    };

    private File write(String path, String text) throws IOException {
        // Paths are relative to the app's files dir. When brinetix/booklist.txt exists there,
        // getBookList is expected to read it instead of the asset list.
        File file = new File(app.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String loaded(HymnBook book, Hymn entry) {
        // Robolectric's WebView shadow keeps the last URL passed to loadUrl, so the chosen page
        // can be checked without rendering.
        WebView webView = new WebView(app);
        book.loadSongPage(webView, entry, callback);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static Hymn page(String number, String fileName) {
        Hymn entry = new Hymn();
        entry.number = number;
        entry.fileName = fileName;
        return entry;
    }

    @Test
    public void assetBookListsItsSongsAndOpensAPage() {
        HymnBook book = new HymnBook(app);
        List<Hymn> books = book.getBookList();
        // With no storage book list, the three books come from the assets.
        assertEquals(3, books.size());
        Hymn praise = books.get(0);
        assertEquals("Hymns of Praise", praise.artist);
        assertEquals("praise/list.txt", praise.number);
        assertEquals("http://apps.songbook.example/zips/praise.zip", praise.source);
        // The second asset book has no zip source, and the third is a folder book, which
        // MainActivity opens with its key as the book.
        assertNull(books.get(1).source);
        assertEquals("folder", books.get(2).lyrics);

        List<Hymn> songs = book.readSongItems(praise);
        assertEquals(5, songs.size());
        Hymn grace = songs.get(1);
        assertEquals("Amazing Grace", grace.artist);
        assertEquals("praise/data/2.html", grace.number);
        assertEquals(MIDI + "amazing_grace.mid", grace.url);
        assertEquals(PDFS + "amazing_grace.pdf", grace.subtitle);
        assertEquals("file:///android_asset/praise/data/2.html", loaded(book, grace));
    }

    @Test
    public void storageBookListSkipsCommentsShortAndUrlLinesAndReadsExtraFields() throws IOException {
        // Only three books should survive these six lines: the "#" comment, the two-field line and
        // the url= line are skipped. A fourth field of zipUrl= or sheetUrl= becomes source, and
        // any other fourth field lands in notes.
        write("brinetix/booklist.txt", "# Comment~html~c/list.txt\nShort~html\nurl=http://lists.example/booklist.txt\n"
                + "Mine~html~/sdcard/brinetix/mine/list.txt~zipUrl=http://files.example/mine.zip\n"
                + "Sheets~html~sheets/list.txt~sheetUrl=http://files.example/sheets.zip\n"
                + "Pdfs~html~pdfs/list.txt~pdfsheet\n");
        File mineList = write("brinetix/mine/list.txt", "utf8\n1~Holy~holy.pdf\n");
        File page = write("brinetix/mine/data/1.html", "<p>Holy</p>");
        HymnBook book = new HymnBook(app);

        List<Hymn> books = book.getBookList();
        assertEquals(3, books.size());
        Hymn mine = books.get(0);
        // The key is the list's folder name. The /sdcard/brinetix path is expected to resolve to
        // the same relative path under the files dir.
        assertEquals("mine", mine.key);
        assertEquals(mineList.getAbsolutePath(), mine.number);
        assertEquals("http://files.example/mine.zip", mine.source);
        assertEquals("http://files.example/sheets.zip", books.get(1).source);
        assertEquals("pdfsheet", books.get(2).notes);
        assertNull(books.get(2).source);

        Hymn holy = book.readSongItems(mine).get(0);
        assertEquals(page.getAbsolutePath(), holy.number);
        assertEquals("file://" + page.getAbsolutePath(), loaded(book, holy));
    }

    @Test
    public void songLinesFillSheetPictureTuneRepeatAndZipFields() throws IOException {
        write("brinetix/booklist.txt", "Mine~html~mine/list.txt\n");
        // The expectations below read these lines as follows. "@repeatMusic=2" sets version for
        // the songs after it, while a fourth field "@repeatMusic=3" sets it for that song alone.
        // "zipPdfImages=" sets source for the later songs. The trailing "@repeatMusic=4" adds no
        // song, so eight songs result.
        write("brinetix/mine/list.txt", "# 0~Comment~c.pdf\n"
                + "1~Holy~holy.pdf\n"
                + "2~Grace~grace.mid~grace sheet.pdf\n"
                + "3~Picture~pic (1).jpg\n"
                + "4~Tune~tune.MP3\n"
                + "5~Remote~http://files.example/a b.mp3~http://files.example/s.pdf\n"
                + "@repeatMusic=2\n"
                + "6~Twice~six.mid\n"
                + "7~Thrice~seven.mid~@repeatMusic=3\n"
                + "zipPdfImages=images.zip\n"
                + "8~Zipped~eight.pdf\n"
                + "@repeatMusic=4\n");
        HymnBook book = new HymnBook(app);
        List<Hymn> songs = book.readSongItems(book.getBookList().get(0));

        assertEquals(8, songs.size());
        assertEquals(new File(app.getFilesDir(), "brinetix/mine/data/1.html").getAbsolutePath(), songs.get(0).number);
        assertEquals(PDFS + "holy.pdf", songs.get(0).subtitle);
        assertEquals(MIDI + "grace.mid", songs.get(1).url);
        assertEquals(PDFS + "grace%20sheet.pdf", songs.get(1).subtitle);
        // A .jpg goes to rating, with its space and parentheses encoded but no URL prefix.
        assertEquals("pic%20%281%29.jpg", songs.get(2).rating);
        assertEquals(MP3 + "tune.MP3", songs.get(3).url);
        assertEquals("http://files.example/a%20b.mp3", songs.get(4).url);
        assertEquals("http://files.example/s.pdf", songs.get(4).subtitle);
        // Song 5 comes before any repeat line, so it keeps the default version of 1.
        assertEquals(1, songs.get(4).version);
        assertEquals(2, songs.get(5).version);
        assertEquals(3, songs.get(6).version);
        // Song 7 precedes the zipPdfImages line, so only song 8 gets the zip as its source.
        assertNull(songs.get(6).source);
        assertEquals("images.zip", songs.get(7).source);
        // Worked example: each space becomes %20, "(" becomes %28 and ")" becomes %29, including
        // the trailing space.
        assertEquals("a%20b%28c%29%20", book.encodeUrl("a b(c) "));
    }

    @Test
    public void searchFindsLooseAndNormalizedTitlesInStorageBooks() throws IOException {
        write("brinetix/booklist.txt", "Mine~html~mine/list.txt\nMix~folder~mix\n");
        // Both the indented header line and the "#3" line contain "Rock", yet only song 1 is
        // expected back.
        write("brinetix/mine/list.txt", "  No~Rock Header~x.pdf\n1~Rock of Ages~rock.pdf\n2~It's Well~well.pdf\n#3~Rock Hidden~x.pdf\n");
        HymnBook book = new HymnBook(app);
        book.getBookList();

        List<Hymn> rock = new ArrayList<>(book.search("ROCK"));
        assertEquals(1, rock.size());
        assertEquals("Rock of Ages", rock.get(0).artist);
        assertEquals(new File(app.getFilesDir(), "brinetix/mine/data/1.html").getAbsolutePath(), rock.get(0).number);
        assertEquals(PDFS + "rock.pdf", rock.get(0).subtitle);
        // The query matches "It's Well" once the apostrophe is dropped, the double space collapsed
        // and case ignored.
        assertEquals("It's Well", book.search("its  well").get(0).artist);
    }

    @Test
    public void songPageFallsBackToStorageFileNameThenAsset() throws IOException {
        HymnBook book = new HymnBook(app);
        File stored = write("brinetix/mine/data/3.html", "<p>3</p>");
        // The first entry has no storage file, so it falls back to the asset URL. The second
        // entry's number names nothing, so its fileName, mapped into the files dir, is used.
        assertEquals("file:///android_asset/grace/data/2.html", loaded(book, page("grace/data/2.html", null)));
        assertEquals("file://" + stored.getAbsolutePath(), loaded(book, page("nothing/here.html", "/sdcard/brinetix/mine/data/3.html")));
        // Across those two loads onFileReady fires exactly once, and neither the failure nor the
        // remote callback fires.
        assertEquals(List.of("ready"), calls);
        calls.clear();
        // With a null number the fileName is used, here resolving to an asset, and no callback
        // fires at all.
        assertEquals("file:///android_asset/praise/data/4.html", loaded(book, page(null, "praise/data/4.html")));
        assertEquals(List.of(), calls);
    }

    @Test
    public void localMidiIsCopiedFromTheZipAndPlayed() throws IOException {
        // Every source gets a 1000 ms duration with no preparation delay, so the shadow
        // MediaPlayer can reach PREPARED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        byte[] tune = {'M', 'T', 'h', 'd', 1, 2, 3};
        // A folder entry precedes the tune inside midi.zip in the files dir. HymnBook is expected
        // to find the tune by the file name at the end of the song's MIDI url.
        File zip = new File(app.getFilesDir(), "midi.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("midi/"));
            out.putNextEntry(new ZipEntry("midi/amazing_grace.mid"));
            out.write(tune);
        }
        HymnBook book = new HymnBook(app);
        Hymn song = new Hymn();
        song.url = MIDI + "amazing_grace.mid";
        MediaPlayer player = new MediaPlayer();

        // Success copies the tune out of the zip into the cache dir and prepares the player once
        // the main looper is idled.
        assertTrue(book.playLocalMidi(song, player));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
        assertArrayEquals(tune, Files.readAllBytes(new File(app.getCacheDir(), "amazing_grace.mid").toPath()));

        song.url = MIDI + "missing.mid";
        // The zip exists but holds no entry with that name, so playback is refused.
        assertFalse(book.playLocalMidi(song, player));
        zip.delete();
        song.url = MIDI + "amazing_grace.mid";
        new File(app.getCacheDir(), "amazing_grace.mid").delete();
        // With both the zip and the earlier cached copy removed, nothing is left to play.
        assertFalse(book.playLocalMidi(song, player));
    }

    @Test
    public void zipEntriesMatchByPartOfTheirNameAndSkipFolders() throws IOException {
        File zip = new File(app.getFilesDir(), "sheets.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The folder entry's name also contains "grace.pdf". It comes first, so the match must
            // skip folders to reach the real file.
            out.putNextEntry(new ZipEntry("grace.pdf/"));
            out.putNextEntry(new ZipEntry("sheets/grace.pdf"));
            out.write("sheet".getBytes(StandardCharsets.UTF_8));
        }
        HymnBook book = new HymnBook(app);
        try (InputStream in = book.openZipEntry(zip.getAbsolutePath(), "grace.pdf")) {
            assertEquals("sheet", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Expects null rather than an exception both when no entry matches and when the zip file
        // does not exist.
        assertNull(book.openZipEntry(zip.getAbsolutePath(), "rock.pdf"));
        assertNull(book.openZipEntry(new File(app.getFilesDir(), "none.zip").getAbsolutePath(), "grace.pdf"));
    }
}
