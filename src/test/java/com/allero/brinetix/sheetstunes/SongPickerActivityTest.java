/*
 * Checks the song list under Robolectric for book lists, favorites, asset folders, sorting and a
 * list that cannot be read. Helpers build the launcher's Hymn for a book, start the list, wait
 * until its adapter is set and read each row's text. They also tap a row and return the song
 * passed to the viewer. Favorites tests write the favorites file directly, then hand the list an
 * add or remove result to make it reload, as the viewer does when it closes.
 */
package com.allero.brinetix.sheetstunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.brinetix.Hymn;
import app.brinetix.HymnBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongPickerActivityTest {
    /**
     * Base URLs that the tapped songs' tune and PDF links are expected to start with.
     */
    static final String PDFS = "http://apps.songbook.example/pdfs/";
    static final String MIDI = "http://apps.songbook.example/midi/";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The book as the launcher passes it: from the book list, a folder book opened as its folder. */
    static Hymn book(String name) {
        // Matches on the artist field, which holds the book's name. A folder book's number is
        // replaced by its key, and a name with no match fails the test.
        for (Hymn book : new HymnBook(context()).getBookList()) {
            if (book.artist.equals(name)) {
                if ("folder".equalsIgnoreCase(book.lyrics)) {
                    book.number = book.key;
                }
                return book;
            }
        }
        throw new AssertionError("no book " + name);
    }

    static Hymn launcherEntry(String number, String name) {
        // number is what the list opens: either a list path or a word such as favorites or songs.
        Hymn book = new Hymn();
        book.number = number;
        book.artist = name;
        return book;
    }

    static SongPickerActivity start(Intent intent) {
        return Robolectric.buildActivity(SongPickerActivity.class, intent).setup().get();
    }

    static SongPickerActivity open(Hymn book) throws InterruptedException {
        return open(new Intent(context(), SongPickerActivity.class).putExtra("praiseitem", book));
    }

    /** The song list started with this intent, once its rows are loaded. */
    static SongPickerActivity open(Intent intent) throws InterruptedException {
        SongPickerActivity activity = start(intent);
        ListView list = activity.findViewById(R.id.listView1);
        // Rows arrive after setup returns, so callers can read them only once the adapter is set.
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        return activity;
    }

    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listView1);
        ListAdapter adapter = list.getAdapter();
        // The adapter must be the app's SongListAdapter. Each row is rendered as a TextView, and
        // its text is taken.
        assertTrue(adapter instanceof SongListAdapter);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    static Hymn tapRow(Activity activity, int row) {
        // Clicking a row starts the viewer, and the started intent's SongBook extra is the tapped
        // song.
        shadowOf((ListView) activity.findViewById(R.id.listView1)).performItemClick(row);
        return openedSong(shadowOf(activity).getNextStartedActivity());
    }

    static Hymn openedSong(Intent started) {
        assertEquals(MusicSheetViewerActivity.class.getName(), started.getComponent().getClassName());
        return (Hymn) started.getSerializableExtra("SongBook");
    }

    static void write(File file, String... lines) throws IOException {
        file.getParentFile().mkdirs();
        // Lines are joined with \n and written as UTF-8, replacing any earlier content. Parent
        // folders are created first.
        Files.write(file.toPath(), String.join("\n", lines).getBytes("UTF-8"));
    }

    @Test
    public void bookListsOnlySongsWithSheetsAndOpensTheTappedSongWithItsSheetImage() throws Exception {
        SongPickerActivity activity = open(book("Hymns of Praise"));
        // Only the book's songs that have sheets are listed, each row showing the number, two
        // spaces and the name.
        assertEquals(Arrays.asList("1  Holy, Holy, Holy", "2  Amazing Grace",
                "3  Crown Him with Many Crowns", "4  Doxology"), rows(activity));
        assertEquals(" Active Book: Hymns of Praise", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());

        shadowOf((ListView) activity.findViewById(R.id.listView1)).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Hymn song = openedSong(started);
        // The viewer is told the list path of the book the song came from.
        assertEquals("praise/list.txt", started.getStringExtra("activebook"));
        assertEquals("Amazing Grace", song.artist);
        assertEquals("praise/data/2.html", song.fileName);
        assertEquals(MIDI + "amazing_grace.mid", song.url);
        assertEquals(PDFS + "amazing_grace.pdf", song.subtitle);
        // The sheet image URL is set on the tapped song along with the tune and PDF URLs.
        assertEquals("http://apps.songbook.example/pdf_images/amazing_grace_001.jpg", song.rating);
    }

    @Test
    public void favoritesAreReadFromTheViewersFileAndReloadedWhenTheViewerAddsOrRemoves() throws Exception {
        File favorites = new File(context().getFilesDir(), context().getString(R.string.favorityFile));
        // A file holding only a space yields an empty list.
        write(favorites, " ");
        assertEquals(Collections.emptyList(), rows(open(launcherEntry("favorites", "Favorites"))));

        // The two lines differ in length: the first also holds the page, the tune URL and the PDF
        // URL. The rows follow file order.
        String grace = "2~~Amazing Grace~praise/data/2.html~html~praise/data/2.html~" + MIDI + "amazing_grace.mid~"
                + PDFS + "amazing_grace.pdf~Hymns of Praise";
        String morning = "0~Contemporary Songs~Morning Light~songs/Morning Light.xml~xml~Contemporary Songs";
        write(favorites, grace, morning);
        SongPickerActivity activity = open(launcherEntry("favorites", "Favorites"));
        assertEquals(Arrays.asList("2  Amazing Grace", "0  Morning Light"), rows(activity));

        shadowOf((ListView) activity.findViewById(R.id.listView1)).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Hymn song = openedSong(started);
        // A song opened from favorites is marked favorite, and its sheet image URL is set even
        // though the line holds no image URL.
        assertTrue(song.favorite);
        assertEquals("praise/data/2.html", song.fileName);
        assertEquals(MIDI + "amazing_grace.mid", song.url);
        assertEquals("http://apps.songbook.example/pdf_images/amazing_grace_001.jpg", song.rating);
        // The last field of the shorter line ends up in tags.
        assertEquals("Contemporary Songs", tapRow(activity, 1).tags);

        ListView list = activity.findViewById(R.id.listView1);
        ListAdapter before = list.getAdapter();
        write(favorites, morning);
        // The file is rewritten first, and then a remove result is delivered as the viewer's
        // result. The list reloads into a new adapter, which the test waits for.
        shadowOf(activity).receiveResult(started, 1, new Intent().setAction("remove"));
        TestSupport.waitUntil(() -> list.getAdapter() != before);
        assertEquals(Arrays.asList("0  Morning Light"), rows(activity));

        ListAdapter afterRemove = list.getAdapter();
        write(favorites, morning, grace);
        // An add result reloads the list the same way, with the rows in file order.
        shadowOf(activity).receiveResult(started, 1, new Intent().setAction("add"));
        TestSupport.waitUntil(() -> list.getAdapter() != afterRemove);
        assertEquals(Arrays.asList("0  Morning Light", "2  Amazing Grace"), rows(activity));
    }


    /** Titles of the rows in name order, for asset folders whose listing order is the file system's. */
    private static List<String> sortedTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(activity)) {
            // Drops the number and the two spaces in front of each title.
            titles.add(row.substring(row.indexOf("  ") + 2));
        }
        Collections.sort(titles);
        return titles;
    }


    @Test
    public void contemporarySongsListTheXmlAssets() throws Exception {
        SongPickerActivity activity = open(launcherEntry("songs", "Contemporary Songs"));
        assertEquals(Arrays.asList("Evening Song", "Morning Light", "Quiet Waters"), sortedTitles(activity));

        // Row 0 may hold any of the songs, so the checks are made relative to its name: number is
        // the asset path and lyrics the type.
        Hymn song = tapRow(activity, 0);
        assertEquals("songs/" + song.artist + ".xml", song.number);
        assertEquals("xml", song.lyrics);
    }

    @Test
    public void folderBookListsTheFilesOfItsAssetFolder() throws Exception {
        SongPickerActivity activity = open(book("Perfect Mix"));
        assertEquals(Arrays.asList("Abide with Me", "Doxology", "Rock of Ages"), sortedTitles(activity));

        // A folder book's rows are its txt files, and a tapped row points at its own asset path.
        Hymn song = tapRow(activity, 0);
        assertEquals("perfectmix/" + song.artist + ".txt", song.number);
        assertEquals("txt", song.lyrics);
    }

    @Test
    public void sortButtonsReorderTheRowsAndTapsFollowTheNewOrder() throws Exception {
        SongPickerActivity activity = open(book("Hymns of Praise"));
        activity.findViewById(R.id.ImgButSortAlpha).performClick();
        // The alphabetic sort orders the rows by name, and a tap opens the song now shown in that
        // row.
        assertEquals(Arrays.asList("2  Amazing Grace", "3  Crown Him with Many Crowns",
                "4  Doxology", "1  Holy, Holy, Holy"), rows(activity));
        assertEquals("Amazing Grace", tapRow(activity, 0).artist);

        activity.findViewById(R.id.ImgButSortNum).performClick();
        assertEquals(Arrays.asList("1  Holy, Holy, Holy", "2  Amazing Grace",
                "3  Crown Him with Many Crowns", "4  Doxology"), rows(activity));
        assertEquals("Holy, Holy, Holy", tapRow(activity, 0).artist);
    }

    @Test
    public void sortingABookWhoseListCannotBeReadSaysThereIsNothingToSort() throws Exception {
        // This list path cannot be read, so start is used rather than open, which waits for rows.
        SongPickerActivity activity = start(new Intent(context(), SongPickerActivity.class)
                .putExtra("praiseitem", launcherEntry("missing/list.txt", "Missing")));
        activity.findViewById(R.id.ImgButSortAlpha).performClick();
        assertEquals(activity.getString(R.string.noItemInListToSortBy), ShadowToast.getTextOfLatestToast());
        // Cleared so that the second check cannot pass on the first toast.
        ShadowToast.reset();
        activity.findViewById(R.id.ImgButSortNum).performClick();
        assertEquals(activity.getString(R.string.noItemInListToSortBy), ShadowToast.getTextOfLatestToast());
    }
}
