/*
 * Drives the viewer's play button under Robolectric for each tune source: an HTTP stream, a MIDI
 * file from a local zip, a web download and the assets. Each test opens the Amazing Grace fixture
 * with a chosen tune URL and taps play. It then advances the main looper's clock and checks the
 * shadow media player, the button icon, saved preferences, notifications and call handling. The
 * timings in the tests rest on the tune length that the @Before provider sets.
 */
package com.allero.brinetix.sheetstunes;

import static com.allero.brinetix.sheetstunes.MusicSheetViewerActivityTest.amazingGrace;
import static com.allero.brinetix.sheetstunes.MusicSheetViewerActivityTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;

import app.brinetix.Hymn;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MusicSheetPlayerTest {
    @Before
    public void everySourcePrepares() {
        // MediaInfo takes a duration and a preparation delay in milliseconds, so each tune lasts
        // 1000 ms and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static MusicSheetViewerActivity openWithTune(String url) throws InterruptedException {
        Hymn song = amazingGrace();
        song.url = url;
        return open(song);
    }

    private static void tapPlay(MusicSheetViewerActivity activity) {
        activity.findViewById(R.id.imgPlayMusic).performClick();
        // Idling runs the callbacks that the click posts, so the player can be checked right after
        // the tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int playImage(MusicSheetViewerActivity activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.imgPlayMusic)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void streamsAnMp3WhenOnlineAndSaysSoWhenOffline() throws Exception {
        String mp3 = "http://127.0.0.1:9/mp3/amazing_grace.mp3";
        MusicSheetViewerActivity activity = openWithTune(mp3);
        tapPlay(activity);
        assertEquals(DataSource.toDataSource(mp3), shadowOf(activity.mediaPlayer).getDataSource());
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.stopplaying, playImage(activity));

        MusicSheetViewerActivity offline = openWithTune(mp3);
        ConnectivityManager connectivity = (ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the tap must show the offline toast and not play. Restoring the
        // saved network then lets the same viewer stream on its next tap.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapPlay(offline);
        assertEquals(offline.getString(R.string.OfflineMusicNotAvailableMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(offline.mediaPlayer.isPlaying());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        tapPlay(offline);
        assertTrue(offline.mediaPlayer.isPlaying());
    }

    @Test
    public void aSecondTapWhileTheStreamPreparesCancelsIt() throws Exception {
        // A 500 ms preparation delay keeps the first tap's stream preparing when the second tap
        // lands.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 500));
        MusicSheetViewerActivity activity = openWithTune("http://127.0.0.1:9/mp3/amazing_grace.mp3");
        tapPlay(activity);
        // ASSERT turns any player call that is invalid in the current state into a test failure,
        // so the cancelling tap must respect the preparing state.
        shadowOf(activity.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        tapPlay(activity);
        // 600 ms is past the 500 ms delay, so a prepare that had not been cancelled would be
        // playing by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(activity.mediaPlayer.isPlaying());
        tapPlay(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void playsMidiFromTheLocalZipTheWebAndTheAssets() throws Exception {
        byte[] zipped = {'M', 'T', 'h', 'd', 1};
        MusicSheetViewerActivity fromZip = openWithTune("http://apps.songbook.example/midi/doxology.mid");
        // The archive sits in the files directory with an entry named after the URL's path, so no
        // network is needed.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(fromZip.getFilesDir(), "midi.zip")))) {
            zip.putNextEntry(new ZipEntry("midi/doxology.mid"));
            zip.write(zipped);
        }
        tapPlay(fromZip);
        // The entry is extracted into the cache directory under the URL's file name and played
        // from there.
        assertArrayEquals(zipped, Files.readAllBytes(new File(fromZip.getCacheDir(), "doxology.mid").toPath()));
        assertTrue(fromZip.mediaPlayer.isPlaying());

        byte[] served = {'M', 'T', 'h', 'd', 2};
        HttpServer server = TestSupport.serve(Map.of("/midi/doxology.mid", served));
        try {
            MusicSheetViewerActivity fromWeb = openWithTune(TestSupport.baseUrl(server) + "/midi/doxology.mid");
            // The files directory is shared with the previous viewer, so the archive is deleted to
            // force the download.
            new File(fromWeb.getFilesDir(), "midi.zip").delete();
            tapPlay(fromWeb);
            // The download completes some time after the tap, so the test waits for playback
            // instead of asserting at once.
            TestSupport.waitUntil(() -> fromWeb.mediaPlayer.isPlaying());
            // Downloads are written to this fixed cache file name, whatever the URL's file name
            // is.
            assertArrayEquals(served, Files.readAllBytes(new File(fromWeb.getCacheDir(), "ff012sam.tmp").toPath()));
        } finally {
            server.stop(0);
        }

        // A bare file name with no scheme is read from the assets' mid folder and copied to the
        // cache under its own name.
        MusicSheetViewerActivity fromAssets = openWithTune("amazing_grace.mid");
        tapPlay(fromAssets);
        byte[] asset;
        try (InputStream in = fromAssets.getAssets().open("mid/amazing_grace.mid")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(new File(fromAssets.getCacheDir(), "amazing_grace.mid").toPath()));
        assertTrue(fromAssets.mediaPlayer.isPlaying());
    }

    @Test
    public void stopKeepsThePositionAndTheNextPlayResumesThere() throws Exception {
        MusicSheetViewerActivity activity = openWithTune("amazing_grace.mid");
        tapPlay(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        int position = activity.mediaPlayer.getCurrentPosition();
        tapPlay(activity);
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.playbutton, playImage(activity));
        // Stopping saves the position in the default preferences under the artist field followed
        // by the tune URL, here "Amazing Grace" + "amazing_grace.mid".
        assertEquals(position, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("Amazing Grace" + "amazing_grace.mid", 0));

        tapPlay(activity);
        assertTrue(activity.mediaPlayer.isPlaying());
        // The raw position does not advance with the clock, so equality shows that playback
        // restarted from the saved position.
        assertEquals(position, shadowOf(activity.mediaPlayer).getCurrentPositionRaw());

        Visualizer visualizer = activity.visualizer;
        // After onDestroy the visualizer the activity held can no longer be used, and getEnabled
        // throws IllegalStateException.
        activity.onDestroy();
        assertThrows(IllegalStateException.class, visualizer::getEnabled);
    }

    @Test
    public void repeatsAsOftenAsTheSongVersionSays() throws Exception {
        Hymn song = amazingGrace();
        song.url = "amazing_grace.mid";
        // Version 2 asks for two plays of the 1000 ms tune, 2000 ms in all.
        song.version = 2;
        MusicSheetViewerActivity activity = open(song);
        tapPlay(activity);
        // At 1100 ms the first play has ended and the second is 100 ms in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(activity.mediaPlayer.isPlaying());
        // By 2600 ms both plays are over and the icon is back to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.playbutton, playImage(activity));
    }

    @Test
    public void showsANotificationWhenLeftPlayingAndPausesForACallUntilItEnds() throws Exception {
        MusicSheetViewerActivity activity = openWithTune("amazing_grace.mid");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Losing focus while nothing plays posts no notification under the checked id.
        activity.onWindowFocusChanged(false);
        assertNull(shadowOf(notifications).getNotification(1254375649));

        tapPlay(activity);
        // Losing focus while playing posts one, titled from the artist field.
        activity.onWindowFocusChanged(false);
        Notification shown = shadowOf(notifications).getNotification(1254375649);
        assertNotNull(shown);
        assertEquals("Playing: Amazing Grace", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the player rather than stopping it, and the end of the call
        // resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(activity.mediaPlayer).getState());
        assertEquals(R.drawable.playbutton, playImage(activity));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(activity.mediaPlayer.isPlaying());

        // By 1100 ms the tune has ended, so a later call has nothing to resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(activity.mediaPlayer.isPlaying());

        tapPlay(activity);
        // After a tap made while the call rings, the end of the call must not restart playback.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        tapPlay(activity);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(activity.mediaPlayer.isPlaying());
    }
}
