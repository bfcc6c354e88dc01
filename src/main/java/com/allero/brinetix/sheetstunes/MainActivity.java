/*
 * Builds the launcher's list of books and wires its two actions. The rows come from two fixed
 * entries followed by HymnBook's book list, and the books list and the row names share one order.
 * A tap sends the chosen book to SongPickerActivity under "praiseitem". A search runs on a worker
 * thread and returns to the main thread either to show a not-found alert or to open the picker
 * with the hits under "SearchResult".
 */
package com.allero.brinetix.sheetstunes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import app.brinetix.Hymn;
import app.brinetix.HymnBook;
import app.download.AppUtils;

import java.util.ArrayList;

/**
 * The launcher: lists Favorites, Contemporary Songs and the books of the book list, opens the
 * tapped one in SongPickerActivity, and searches every book by song title.
 */
public class MainActivity extends Activity {
    /**
     * Indexes line up with the list rows, so the position a tap reports picks its book directly.
     */
    final ArrayList<Hymn> books = new ArrayList<Hymn>();
    EditText searchTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // These two fixed entries carry only a number key and a display name and always take the
        // first two rows.
        books.add(newBook("favorites", "Favorites"));
        books.add(newBook("songs", "Contemporary Songs"));
        ArrayList<String> names = new ArrayList<String>();
        for (Hymn book : new HymnBook(this).getBookList()) {
            // An asset-folder book is opened with its folder as the book.
            if ("folder".equalsIgnoreCase(book.lyrics)) {
                book.number = book.key;
            }
            books.add(book);
        }
        // Names are read only after every book is added, so the adapter's rows keep the same order
        // as books.
        for (Hymn book : books) {
            names.add(book.artist);
        }

        ListView bookList = findViewById(R.id.bookList);
        bookList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, SongPickerActivity.class);
                // The whole book entry travels in the intent, not just its index.
                intent.putExtra("praiseitem", books.get(position));
                startActivity(intent);
            }
        });

        searchTitle = findViewById(R.id.searchTitle);
        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = searchTitle.getText().toString();
                // Queries of two characters or fewer are refused, as in SongPickerActivity.
                if (query.length() > 2) {
                    searchBooks(query);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.enterValidSearchTitle), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private Hymn newBook(String number, String name) {
        Hymn book = new Hymn();
        book.number = number;
        book.artist = name;
        return book;
    }

    /** Searches every book off the main thread and lists the hits in SongPickerActivity. */
    void searchBooks(final String query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh HymnBook is built on the worker thread. The book list is loaded before
                // searching and its return value is dropped, the same order the search test uses.
                HymnBook hymnBook = new HymnBook(MainActivity.this);
                hymnBook.getBookList();
                // The hits are copied into an ArrayList because that Serializable list type is
                // what the intent extra below carries.
                final ArrayList<Hymn> found = new ArrayList<Hymn>(hymnBook.search(query));
                // The alert and startActivity touch the UI, so they run back on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (found.isEmpty()) {
                            AppUtils.showTitledAlert(getString(R.string.notFound), getString(R.string.searchNotFound), MainActivity.this);
                            return;
                        }
                        Intent intent = new Intent(MainActivity.this, SongPickerActivity.class);
                        // Marks the intent as carrying a serialized list of hits under
                        // SearchResult rather than a single praiseitem book.
                        intent.putExtra("isSerialized", true);
                        intent.putExtra("SearchResult", found);
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }
}
