/*
 * Checks the sheet viewer's page and buttons under Robolectric. The cases are caching and showing
 * a downloaded sheet image, fetching a cut-short download again, the fallbacks when there is no
 * sheet, favorites, email and share, and the banner. The static helpers amazingGrace, song and
 * open build the Hymn fixtures and start the viewer with the extras the song list passes, and the
 * player tests reuse them. open returns only after the WebView has been given a page, so each test
 * can inspect what was loaded.
 */
package com.allero.brinetix.sheetstunes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import app.brinetix.Hymn;

import com.allero.brinetix.sheetstunes.ads.SheetDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class MusicSheetViewerActivityTest {

    @After
    public void resetFlags() {
        // showProgress is static and requestsABannerUnlessLicensed sets it, so it is cleared after
        // each test or it would carry into the next one.
        SheetDownloader.showProgress = false;
    }

    /** Song 2 of "Hymns of Praise" as the song list builds it, without a sheet image. */
    static Hymn amazingGrace() {
        Hymn song = new Hymn();
        // The list puts the song number in title and its name in artist, and the rows and
        // favorites lines use these fields the same way.
        song.title = "2";
        song.artist = "Amazing Grace";
        song.number = "praise/data/2.html";
        song.fileName = "praise/data/2.html";
        song.lyrics = "html";
        song.notes = "Hymns of Praise";
        song.tags = "Hymns of Praise";
        return song;
    }

    static Hymn song(String number, String artist, String lyrics) {
        Hymn song = new Hymn();
        // Songs outside a numbered book carry "0" as their number. lyrics gives the content type,
        // such as xml or txt.
        song.title = "0";
        song.number = number;
        song.artist = artist;
        song.lyrics = lyrics;
        return song;
    }

    /** Starts the viewer as SongPickerActivity.startSongViewer does and waits for its page. */
    static MusicSheetViewerActivity open(Hymn song) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicSheetViewerActivity.class);
        // SongBook carries the song, and activebook carries the path of the list it came from.
        intent.putExtra("SongBook", song);
        intent.putExtra("activebook", "praise/list.txt");
        MusicSheetViewerActivity activity = Robolectric.buildActivity(MusicSheetViewerActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        // Depending on the song, the page arrives by URL, by data, or by data with a base URL, so
        // the wait accepts any of the three.
        TestSupport.waitUntil(() -> web.getLastLoadedUrl() != null || web.getLastLoadData() != null
                || web.getLastLoadDataWithBaseURL() != null);
        return activity;
    }

    @Test
    public void cachesTheSheetImageAndShowsIt() throws Exception {
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        HttpServer server = TestSupport.serve(Map.of("/pdf_images/amazing_grace_001.jpg", image));
        try {
            Hymn song = amazingGrace();
            // A rating that is a link is fetched and shown as the sheet.
            song.rating = TestSupport.baseUrl(server) + "/pdf_images/amazing_grace_001.jpg";
            MusicSheetViewerActivity activity = open(song);

            File cached = new File(activity.getCacheDir(), "amazing_grace_001.jpg");
            assertArrayEquals(image, Files.readAllBytes(cached.toPath()));
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
            // The page is loaded with the cache directory as its base URL and an img tag that
            // points at the cached file's absolute path.
            assertEquals(activity.getCacheDir().getAbsolutePath(), page.baseUrl);
            assertTrue(page.data.contains("<img src=\"" + cached.getAbsolutePath() + "\""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSheetDownloadCutShortIsFetchedAgainOnTheNextOpen() throws Exception {
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "amazing_grace_001.jpg");
        AtomicBoolean cut = new AtomicBoolean();
        HttpServer server = TestSupport.serve(Map.of());
        // The first request sends 2 of the 5 bytes and waits up to 10 s for the viewer to write
        // them to the cache file. It then throws, so the body never completes; every later request
        // gets the whole image.
        server.createContext("/pdf_images/amazing_grace_001.jpg", exchange -> {
            if (cut.get()) {
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
                exchange.close();
                return;
            }
            // A length of 0 makes HttpServer send the body chunked, so the headers give no size to
            // check against.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(image, 0, 2);
            exchange.getResponseBody().flush();
            long end = System.currentTimeMillis() + 10000;
            // Waiting for the 2 bytes on disk makes sure the cut happens after a partial file
            // exists.
            while (cached.length() < 2 && System.currentTimeMillis() < end) {
                LockSupport.parkNanos(1000000);
            }
            cut.set(true);
            throw new IOException("connection lost");
        });
        try {
            Hymn song = amazingGrace();
            song.rating = TestSupport.baseUrl(server) + "/pdf_images/amazing_grace_001.jpg";
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicSheetViewerActivity.class);
            // Built without open, which would wait for the WebView to be given a page.
            Robolectric.buildActivity(MusicSheetViewerActivity.class, intent.putExtra("SongBook", song)).setup();
            // The partial file must be gone once the download fails, so the next open fetches the
            // image again.
            TestSupport.waitUntil(() -> cut.get() && !cached.exists());

            open(song);
            assertArrayEquals(image, Files.readAllBytes(cached.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutASheetShowsLyricsTheSongPageOrTheNotAddedPage() throws Exception {
        // An xml song with no sheet is rendered from its lyrics as HTML data: the name in bold,
        // then each verse's number in bold with its lines split by br tags.
        MusicSheetViewerActivity lyrics = open(song("songs/Morning Light.xml", "Morning Light", "xml"));
        String data = shadowOf(lyrics.webView).getLastLoadData().data;
        assertTrue(data.contains("<p><b>Morning Light</b></p>"));
        assertTrue(data.contains("<p><b>1</b><br/>The morning light is on the hill<br/>The birds begin to sing"));
        assertTrue(data.contains("<p><b>2</b><br/>A new day comes"));

        MusicSheetViewerActivity folder = open(song("perfectmix/Rock of Ages.txt", "Rock of Ages", "txt"));
        assertEquals("file:///android_asset/perfectmix/Rock of Ages.txt", shadowOf(folder.webView).getLastLoadedUrl());

        Hymn missing = amazingGrace();
        // A page that the book does not have gives the not-added message.
        missing.number = missing.fileName = "praise/data/99.html";
        MusicSheetViewerActivity notAdded = open(missing);
        assertTrue(shadowOf(notAdded.webView).getLastLoadData().data.contains("has not yet been added to the App"));

        Hymn sheetNotALink = amazingGrace();
        // A rating with no scheme is not downloaded, and the viewer loads the song's asset page
        // instead.
        sheetNotALink.rating = "amazing_grace_001.jpg";
        assertEquals("file:///android_asset/praise/data/2.html", shadowOf(open(sheetNotALink).webView).getLastLoadedUrl());
    }

    @Test
    public void favoriteIsSavedShownAgainOnReopeningAndRemoved() throws Exception {
        // The viewer keeps favorites in favorites.txt in the files directory, one tilde-separated
        // line per song.
        File favorites = new File(RuntimeEnvironment.getApplication().getFilesDir(), "favorites.txt");
        MusicSheetViewerActivity first = open(amazingGrace());
        ImageButton fav = first.findViewById(R.id.SongViewer_imgButAddToFav);
        fav.performClick();
        // The line starts with the number, the book, the name, the page and the type, in that
        // order.
        assertTrue(Files.readString(favorites.toPath()).startsWith("2~Hymns of Praise~Amazing Grace~praise/data/2.html~html"));
        assertEquals(R.drawable.favselectedbw, shadowOf(fav.getDrawable()).getCreatedFromResId());
        // Leaving the viewer returns an add or remove action, which the song list uses to reload
        // its favorites.
        first.onBackPressed();
        assertEquals("add", shadowOf(first).getResultIntent().getAction());

        MusicSheetViewerActivity again = open(amazingGrace());
        fav = again.findViewById(R.id.SongViewer_imgButAddToFav);
        assertEquals(R.drawable.favselectedbw, shadowOf(fav.getDrawable()).getCreatedFromResId());
        fav.performClick();
        assertFalse(Files.readString(favorites.toPath()).contains("Amazing Grace"));
        assertEquals(R.drawable.bwbutfav, shadowOf(fav.getDrawable()).getCreatedFromResId());
        again.onBackPressed();
        assertEquals("remove", shadowOf(again).getResultIntent().getAction());
    }

    @Test
    public void emailsTheSongTextAndSharesTheApp() throws Exception {
        MusicSheetViewerActivity activity = open(amazingGrace());
        activity.findViewById(R.id.songViewer_SendEmailBut).performClick();
        Intent[] started = new Intent[1];
        // The email chooser is not started straight from the click, so the test waits for it.
        TestSupport.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent email = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Amazing grace! how sweet the sound"));

        activity.findViewById(R.id.songviewer_shareBut).performClick();
        // Sharing starts its chooser at once, with plain text that holds the app's store link and
        // the song name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.allero.brinetix.sheetstunes"));
        assertTrue(text.contains("Title: Amazing Grace"));
    }

    @Test
    public void emailOfASongThatIsNotAddedSaysItCannotBeSent() throws Exception {
        Hymn missing = amazingGrace();
        missing.number = missing.fileName = "praise/data/99.html";
        MusicSheetViewerActivity activity = open(missing);
        activity.findViewById(R.id.songViewer_SendEmailBut).performClick();
        // The refusal toast is not shown straight from the click either, so the test waits for it.
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.cannotSendEmail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsABannerUnlessLicensed() throws Exception {
        MusicSheetViewerActivity free = open(amazingGrace());
        // Without the flag, the ad manager is given the native-ads layout as its banner container.
        // With the flag set, it gets none.
        assertSame(free.findViewById(R.id.layout_home_native_ads), bannerContainer(free));

        SheetDownloader.showProgress = true;
        assertNull(bannerContainer(open(amazingGrace())));
    }

    private static Object bannerContainer(MusicSheetViewerActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "adManager"), "bannerContainer");
    }
}
