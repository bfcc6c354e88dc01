/*
 * Drives SongViewerActivity under Robolectric with a fixed Hymn whose url is a remote sheet image,
 * checking the sheet page, the favorites file, free and licensed music playback, player cleanup
 * and the delayed banner. MediaPlayer is backed by ShadowMediaPlayer, and values in the default
 * SharedPreferences set the free play count and the licence flags. Tests read the activity's
 * fields directly, and a private helper field through reflection for the banner.
 */
package com.allero.brinetix.sheetstunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ImageButton;

import app.brinetix.Hymn;

import com.allero.billing.Utils.CatalogEntry;
import com.allero.billing.Utils.InAppBillingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SongViewerActivityTest {
    /**
     * Passed as the song's url and expected as the img src of the generated page.
     */
    static final String SHEET = "http://apps.songbook.example/pdf_images/amazing_grace_001.jpg";

    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms track with no preparation delay, so the shadow
        // player prepares and starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static SongViewerActivity open() {
        return viewer(false).get();
    }

    /**
     * The favorite flag opens the viewer as if the song were already saved; setup runs create,
     * start and resume.
     */
    private static ActivityController<SongViewerActivity> viewer(boolean favorite) {
        Hymn song = new Hymn();
        song.title = "2";
        song.artist = "Amazing Grace";
        song.number = "praise/data/2.html";
        song.lyrics = "html";
        song.url = SHEET;
        song.midiFileName = "amazing_grace.mid";
        song.favorite = favorite;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongViewerActivity.class);
        intent.putExtra("SongBook", song);
        return Robolectric.buildActivity(SongViewerActivity.class, intent).setup();
    }

    private static void tapPlay(SongViewerActivity activity) {
        activity.findViewById(R.id.imgPlayMusic).performClick();
        // Runs work posted by the click so playback state is settled before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSheetPageAndMarksAndUnmarksAFavorite() throws Exception {
        SongViewerActivity activity = open();
        ShadowWebView.LoadData page = shadowOf(activity.webView).getLastLoadData();
        assertEquals("base64", page.encoding);
        // The page is loaded as base64 data, so it is decoded before the img tag is looked for.
        String html = new String(Base64.decode(page.data, Base64.DEFAULT), "UTF-8");
        assertTrue(html.contains("<img src=\"" + SHEET + "\""));

        ImageButton fav = activity.findViewById(R.id.SongViewer_imgButAddToFav);
        fav.performClick();
        assertEquals(R.drawable.favselectedbw, shadowOf(fav.getDrawable()).getCreatedFromResId());
        String saved = Files.readString(new File(activity.getFilesDir(), "favorites.txt").toPath());
        // The record joins the song's fields with tildes; a field the test leaves unset is written
        // as the text null.
        assertTrue(saved.startsWith("2~null~Amazing Grace~praise/data/2.html~html~amazing_grace.mid"));

        SongViewerActivity again = viewer(true).get();
        ImageButton favorite = again.findViewById(R.id.SongViewer_imgButAddToFav);
        assertEquals(R.drawable.favselectedbw, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite.performClick();
        // Unmarking leaves a single space in the file instead of deleting it.
        assertEquals(" ", Files.readString(new File(again.getFilesDir(), "favorites.txt").toPath()));
    }

    @Test
    public void aPlayUsesOneOfFiftyFreePlays() {
        SongViewerActivity activity = open();
        tapPlay(activity);
        assertTrue(activity.mediaPlayer.isPlaying());
        // One play takes the count from its starting 50 down to 49.
        assertEquals(49, preferences.getInt("freeMusicCount", -1));
    }

    @Test
    public void leavingAfterAStoppedSongReleasesThePlayerAndTheVisualizer() {
        ActivityController<SongViewerActivity> viewer = viewer(false);
        SongViewerActivity activity = viewer.get();
        tapPlay(activity);
        // The second tap stops the song, so the player is stopped before the activity is torn
        // down.
        tapPlay(activity);
        MediaPlayer player = activity.mediaPlayer;
        viewer.pause().stop().destroy();
        // After destroy the player is in END state, and the released visualizer throws
        // IllegalStateException when queried.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertThrows(IllegalStateException.class, activity.visualizer::getEnabled);
    }

    @Test
    public void withoutFreePlaysOffersTheTunesAndALicencePlaysOn() {
        // With no free plays left, play creates no player and a licence prompt appears instead.
        preferences.edit().putInt("freeMusicCount", 0).commit();
        SongViewerActivity activity = open();
        tapPlay(activity);
        assertNull(activity.mediaPlayer);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noMusicLicense), shadowOf(prompt).getTitle());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting starts billing for the tunes catalog entry and asks it to set
        // validMusicLicense to true after purchase.
        Intent billing = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBillingActivity.class.getName(), billing.getComponent().getClassName());
        assertEquals("com.allero.brinetix.sheetstunes.tunes", ((CatalogEntry) billing.getSerializableExtra("Catalog")).sku);
        assertEquals("validMusicLicense", billing.getStringExtra("settingKey"));
        assertTrue(billing.getBooleanExtra("settingValue", false));

        preferences.edit().putBoolean("validMusicLicense", true).commit();
        tapPlay(activity);
        assertTrue(activity.mediaPlayer.isPlaying());
        // With the licence set, play goes ahead and the free count stays at 0, so licensed plays
        // do not use it.
        assertEquals(0, preferences.getInt("freeMusicCount", -1));
    }

    @Test
    public void asksForABannerFiveSecondsAfterStartUnlessLicensed() {
        SongViewerActivity free = open();
        // The banner request waits five seconds after start: at 4 s no container is set, and one
        // more second sets it to the head ads layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(fallbackBannerContainer(free));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(free.findViewById(R.id.songviewerlayoutheadAds), fallbackBannerContainer(free));

        preferences.edit().putBoolean("islicensed", true).commit();
        SongViewerActivity licensed = open();
        // With islicensed set, no container is set even after 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(fallbackBannerContainer(licensed));
    }

    /**
     * Reads bannerContainer from the activity's private helper by reflection; it stays null until
     * a banner is requested.
     */
    private static Object fallbackBannerContainer(SongViewerActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "ironSourceHelper"), "bannerContainer");
    }
}
