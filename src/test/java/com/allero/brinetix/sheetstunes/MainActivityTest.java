/*
 * Starts MainActivity and checks its book list, item clicks and title search. A tapped row starts
 * SongPickerActivity with a Hymn under "praiseitem". A search result arrives after the click
 * returns, so the tests poll for either the started activity with hits under "SearchResult" or the
 * not-found alert. A query that is too short is refused with a toast.
 */
package com.allero.brinetix.sheetstunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import app.brinetix.Hymn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsFavoritesContemporaryAndBooksAndOpensTheTappedBook() {
        MainActivity activity = start();
        ListView books = activity.findViewById(R.id.bookList);
        // Five rows, with two entries ahead of the books, which start at position 2.
        assertEquals(5, books.getCount());
        assertEquals("Favorites", books.getItemAtPosition(0));
        assertEquals("Contemporary Songs", books.getItemAtPosition(1));
        assertEquals("Hymns of Praise", books.getItemAtPosition(2));

        shadowOf(books).performItemClick(2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongPickerActivity.class.getName(), started.getComponent().getClassName());
        // For this book row, Hymn.number carries the path of its list file, praise/list.txt.
        assertEquals("praise/list.txt", ((Hymn) started.getSerializableExtra("praiseitem")).number);

        shadowOf(books).performItemClick(4);
        // Row 4 yields a number with no path, perfectmix, so the rows do not all share one form.
        assertEquals("perfectmix", ((Hymn) shadowOf(activity).getNextStartedActivity().getSerializableExtra("praiseitem")).number);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchFindsATitleInTwoBooks() throws Exception {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.searchTitle)).setText("Amazing Grace");
        activity.findViewById(R.id.searchButton).performClick();
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, because captured locals
        // must be effectively final; each poll also removes an intent from the started-activity
        // queue.
        TestSupport.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(started[0].getBooleanExtra("isSerialized", false));
        ArrayList<Hymn> found = (ArrayList<Hymn>) started[0].getSerializableExtra("SearchResult");
        // "Amazing Grace" is expected in two books, returned in this order, with the book name in
        // tags.
        assertEquals(2, found.size());
        assertEquals("Hymns of Praise", found.get(0).tags);
        assertEquals("Songs of Grace", found.get(1).tags);
    }

    @Test
    public void shortQueryAndNoHitShowTheirMessages() throws Exception {
        MainActivity activity = start();
        EditText query = activity.findViewById(R.id.searchTitle);
        // A two-letter query is refused at once with a toast, before any search starts.
        query.setText("Am");
        activity.findViewById(R.id.searchButton).performClick();
        assertEquals(activity.getString(R.string.enterValidSearchTitle), ShadowToast.getTextOfLatestToast());

        query.setText("Nothing Like This");
        activity.findViewById(R.id.searchButton).performClick();
        // A query with no hit is reported later through an alert, so the test polls for the alert.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.searchNotFound), shadowOf(alert).getTitle());
        assertEquals(activity.getString(R.string.notFound), shadowOf(alert).getMessage());
    }
}
