/*
 * Exercises song search in the song picker under Robolectric. Each numbered test writes a book
 * list and its song list into app storage, opens the book by tapping its row in MainActivity, and
 * drives the started picker through its search box, chooser dialog and go-to-number row. The other
 * tests start the picker straight from a search-result extra. Outcomes are read from the intents
 * the activity starts, from toasts and from alert dialogs, using helpers shared with
 * SongPickerActivityTest. Search results arrive asynchronously, so the tests wait with
 * TestSupport.waitUntil, which idles the main looper while it polls.
 */
package com.allero.brinetix.sheetstunes;

import static com.allero.brinetix.sheetstunes.SongPickerActivityTest.PDFS;
import static com.allero.brinetix.sheetstunes.SongPickerActivityTest.context;
import static com.allero.brinetix.sheetstunes.SongPickerActivityTest.openedSong;
import static com.allero.brinetix.sheetstunes.SongPickerActivityTest.rows;
import static com.allero.brinetix.sheetstunes.SongPickerActivityTest.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import app.brinetix.Hymn;
import app.brinetix.HymnBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SongPickerSearchTest {
    /**
     * Set by openNumberedBook; the first three tests call it before search or nextDialog, which
     * read these fields.
     */
    private SongPickerActivity activity;
    private AutoCompleteTextView query;

    /** A book list in storage with one book whose songs carry three- and four-digit numbers, opened from the launcher. */
    private void openNumberedBook() throws Exception {
        File root = new File(context().getFilesDir(), "brinetix");
        // Records are tilde-separated; the 300 entry has no sheet file and, as the row assertion
        // below shows, is left out of the listing.
        SongPickerActivityTest.write(new File(root, "booklist.txt"), "Numbered Hymns~html~numbered/list.txt");
        SongPickerActivityTest.write(new File(root, "numbered/list.txt"),
                "101~Holy, Holy, Holy~holy_holy_holy.pdf",
                "1010~Amazing Grace~amazing_grace.mid~amazing_grace.pdf",
                "210~Doxology~doxology.pdf",
                "300~No Sheet Yet");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView books = launcher.findViewById(R.id.bookList);
        // The written book shows up at position 2, so two launcher rows come before it; the click
        // below uses the same index.
        assertEquals("Numbered Hymns", books.getItemAtPosition(2));
        shadowOf(books).performItemClick(2);
        // The picker is built from the intent the launcher started, so it gets whatever book extra
        // MainActivity attached.
        activity = SongPickerActivityTest.open(shadowOf(launcher).getNextStartedActivity());
        query = activity.findViewById(R.id.songPicker_autoCompleteTxt);
    }

    private void search(String text) {
        query.setText(text);
        activity.findViewById(R.id.imgSongPickerSearch).performClick();
    }

    /**
     * Waits for an alert dialog other than previous; since ProgressDialog is an AlertDialog
     * subclass, a progress dialog shown in the meantime is skipped instead of being taken for the
     * result.
     */
    private AlertDialog nextDialog(AlertDialog previous) throws InterruptedException {
        TestSupport.waitUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != previous && !(latest instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void searchByNumberOpensTheOnlyHitWithItsSheetImage() throws Exception {
        openNumberedBook();
        assertEquals("Song number", query.getHint().toString());
        assertEquals(Arrays.asList("101  Holy, Holy, Holy", "1010  Amazing Grace", "210  Doxology"), rows(activity));
        search("210");
        // A one-slot array lets the lambda keep the started intent, because a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        TestSupport.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Hymn song = openedSong(started[0]);
        // Only song 210 matches, so the hit opens at once; its fields hold the book's pdf folder,
        // a remote first-page image built from the pdf name (doxology.pdf gives doxology_001.jpg)
        // and the absolute path of the song's html under the book's data folder.
        assertEquals("Doxology", song.artist);
        assertEquals("210", song.title);
        assertEquals(PDFS + "doxology.pdf", song.subtitle);
        assertEquals("http://apps.songbook.example/pdf_images/doxology_001.jpg", song.rating);
        assertEquals(new File(context().getFilesDir(), "brinetix/numbered/data/210.html").getAbsolutePath(), song.number);
    }

    @Test
    public void severalHitsOfferAChooserNoHitSaysNotFoundAndShortQueriesAreRefused() throws Exception {
        openNumberedBook();
        // Two digits are refused with a toast and no dialog, while the three-digit queries below
        // are searched.
        search("21");
        assertEquals(activity.getString(R.string.enterValidSearchTitle), ShadowToast.getTextOfLatestToast());

        // 101 also matches 1010, so matching is not exact; the chooser lists both titles in list
        // order.
        search("101");
        AlertDialog chooser = nextDialog(null);
        assertEquals("Found 2 songs", shadowOf(chooser).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"Holy, Holy, Holy", "Amazing Grace"}, shadowOf(chooser).getItems());
        // Item 1 is Amazing Grace, whose list line names a midi file, so the opened song also gets
        // a remote midi url.
        shadowOf(chooser).clickOnItem(1);
        Hymn song = openedSong(shadowOf(activity).getNextStartedActivity());
        assertEquals("Amazing Grace", song.artist);
        assertEquals("http://apps.songbook.example/midi/amazing_grace.mid", song.url);
        assertEquals("http://apps.songbook.example/pdf_images/amazing_grace_001.jpg", song.rating);

        search("999");
        // Passing the chooser makes the wait hold out for a new dialog, since the chooser is still
        // the latest one until then.
        AlertDialog notFound = nextDialog(chooser);
        assertEquals(activity.getString(R.string.searchNotFound), shadowOf(notFound).getTitle().toString());
        assertEquals(activity.getString(R.string.notFound), shadowOf(notFound).getMessage().toString());
    }

    @Test
    public void goToNumberRowTogglesClearsAndItsAutocompletePickOpensTheSong() throws Exception {
        openNumberedBook();
        View row = activity.findViewById(R.id.SongPickerLayoutGotoNumber);
        assertEquals(View.GONE, row.getVisibility());
        // The search image button toggles the go-to-number row between GONE and VISIBLE.
        activity.findViewById(R.id.SongPicker_imgButSearch).performClick();
        assertEquals(View.VISIBLE, row.getVisibility());

        query.requestFocus();
        query.setText("210");
        // The suggestions are filtered asynchronously, so the test waits for exactly one, shows
        // the drop-down and idles the looper so its list exists before row 0 is selected and
        // completed, which opens the song as a search hit would.
        TestSupport.waitUntil(() -> query.getAdapter().getCount() == 1);
        query.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        query.setListSelection(0);
        query.performCompletion();
        assertEquals("Doxology", openedSong(shadowOf(activity).getNextStartedActivity()).artist);

        // imgDelete empties the query; a second tap on the search button hides the row again.
        activity.findViewById(R.id.imgDelete).performClick();
        assertEquals("", query.getText().toString());
        activity.findViewById(R.id.SongPicker_imgButSearch).performClick();
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void searchResultFromTheLauncherIsListedWithOneAndWithSeveralEntriesAndOpensWithItsSheet() throws Exception {
        HymnBook books = new HymnBook(context());
        // Called only for its effect on the HymnBook, as the result is dropped before search runs.
        books.getBookList();
        SongPickerActivity one = listFound(new ArrayList<>(books.search("Doxology")));
        assertEquals(Arrays.asList("4  Doxology"), rows(one));
        // The status line reports how many hits were passed in, one here.
        assertEquals(" Active Book: Found 1", ((TextView) one.findViewById(R.id.txtStatus)).getText().toString());

        SongPickerActivity several = listFound(new ArrayList<>(books.search("Amazing Grace")));
        // Two books hold Amazing Grace, numbered 2 and 1, and the rows keep the order of the
        // search; row 1 is song 1, whose file name stays relative to its book folder.
        assertEquals(Arrays.asList("2  Amazing Grace", "1  Amazing Grace"), rows(several));
        Hymn song = tapRow(several, 1);
        assertEquals("grace/data/1.html", song.fileName);
        assertEquals("http://apps.songbook.example/pdf_images/amazing_grace_001.jpg", song.rating);
    }

    @Test
    public void searchResultAsStringsKeepsTrailingEmptyFields() throws Exception {
        // Without isSerialized the extra is read as tilde-joined strings; this record ends in two
        // empty fields and must still list as one row.
        SongPickerActivity activity = SongPickerActivityTest.open(new Intent(context(), SongPickerActivity.class)
                .putStringArrayListExtra("SearchResult", new ArrayList<>(Arrays.asList("4~Doxology~4~html~~"))));
        assertEquals(Arrays.asList("4  Doxology"), rows(activity));
    }

    /**
     * isSerialized tells the picker to read SearchResult as Hymn objects rather than strings.
     */
    private SongPickerActivity listFound(ArrayList<Hymn> found) {
        return SongPickerActivityTest.start(new Intent(context(), SongPickerActivity.class)
                .putExtra("isSerialized", true).putExtra("SearchResult", found));
    }
}
