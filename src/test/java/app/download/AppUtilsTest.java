/*
 * Checks AppUtils under Robolectric: typed preferences, confirm dialogs, stream copying and HTTP
 * opening against a TestSupport server, and media played from downloads in the cache dir. It also
 * covers title matching, screen-size buckets, the online check and Play Store intents. A single
 * activity built through its full lifecycle serves as the Context throughout. The network tests
 * use a local HttpServer that is stopped in a finally block.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.allero.brinetix.sheetstunes.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * setup() drives the activity through create, start and resume, so dialogs can attach to it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void preferencesAreSavedReadAndRemoved() {
        // setIntPreference reports whether the write succeeded.
        assertTrue(AppUtils.setIntPreference(activity, "count", 7));
        AppUtils.setLongPreference(activity, "date", 5L);
        AppUtils.setStringPreference(activity, "price", "$1.99");
        AppUtils.setBooleanPreference(activity, "islicensed", true);
        assertEquals(7, AppUtils.getIntSetting(activity, "count", 0));
        assertEquals("$1.99", AppUtils.getStringSetting(activity, "price", "$1"));
        // "islicensed" holds a boolean, so reading it as a string is expected to return the
        // default rather than throw.
        assertEquals("$1", AppUtils.getStringSetting(activity, "islicensed", "$1"));
        assertTrue(AppUtils.getBooleanSetting(activity, "islicensed", false));

        AppUtils.removePreference(activity, "islicensed");
        // A null key must be tolerated and leave the other stored keys alone.
        AppUtils.removePreference(activity, null);
        assertFalse(AppUtils.getBooleanSetting(activity, "islicensed", false));
        assertEquals(7, AppUtils.getIntSetting(activity, "count", 0));
    }

    @Test
    public void dialogsShowTheirTextAndButtons() {
        boolean[] confirmed = {false};
        AppUtils.showConfirmDialog("Delete it?", activity, (dialog, which) -> confirmed[0] = true);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete it?", shadowOf(confirm).getMessage());
        assertEquals("Yes", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's listener runs through the main looper, so the looper must be idled before
        // the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        // A null listener is accepted, and the titled variant still gets its title and a No
        // button.
        AppUtils.showTitledConfirmDialog("Buy?", "Tunes", activity, null);
        AlertDialog titled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tunes", shadowOf(titled).getTitle());
        assertEquals("No", titled.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void streamsCopyAndDownloadAndMediaPlaysFromTheCache() throws Exception {
        // 5000 bytes with a nonzero last byte, so a copy that stops short of the end fails the
        // comparison.
        byte[] body = new byte[5000];
        body[4999] = 9;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        AppUtils.copyStream(new ByteArrayInputStream(body), copy);
        assertArrayEquals(body, copy.toByteArray());

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        HttpServer server = TestSupport.serve(Map.of("/tune.mid", body));
        try {
            String base = TestSupport.baseUrl(server);
            try (InputStream in = AppUtils.openStream(base + "/tune.mid")) {
                assertArrayEquals(body, in.readAllBytes());
            }
            // A path the server does not serve must raise IOException.
            assertThrows(IOException.class, () -> AppUtils.openRemoteStream(base + "/missing.mid"));

            MediaPlayer player = new MediaPlayer();
            AppUtils.playMediaFromUrl(activity, base + "/tune.mid", player);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
            // playMediaFromUrl stores the download in the cache dir under the fixed name checked
            // here, then prepares the player from it.
            assertArrayEquals(body, Files.readAllBytes(new File(activity.getCacheDir(), "ff012sam.tmp").toPath()));

            server.createContext("/cut", TestSupport::dropMidway);
            // The cut download comes first. The full copy found afterwards shows the broken
            // attempt left nothing that the second call would treat as already cached.
            AppUtils.playCachedMedia(activity, base + "/cut", player, "tune.mid");
            AppUtils.playCachedMedia(activity, base + "/tune.mid", player, "tune.mid");
            assertArrayEquals(body, Files.readAllBytes(new File(activity.getCacheDir(), "tune.mid").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void looseAndNormalizedMatching() {
        assertTrue(AppUtils.matchesLoosely("Amazing Grace", "GRACE"));
        assertTrue(AppUtils.matchesLoosely("It's Well, My Soul", "its well my"));
        // One-letter and empty queries never match, even when the text is equal.
        assertFalse(AppUtils.matchesLoosely("A", "a"));
        assertFalse(AppUtils.matchesLoosely("Grace", ""));
        assertFalse(AppUtils.matchesLoosely("Amazing Grace", "Rock"));

        assertTrue(AppUtils.matchesNormalized("Rock-a-bye; Baby!", "rockabye baby"));
        assertTrue(AppUtils.matchesNormalized("Rock   of  Ages", "rock of ages"));
        assertTrue(AppUtils.matchesNormalized("Rock", "rock of ages"));
        // Normalized matching also rejects a one-letter query.
        assertFalse(AppUtils.matchesNormalized("Rock of Ages", "r"));
        assertFalse(AppUtils.matchesNormalized("Rock of Ages", "grace"));
    }

    @Test
    public void screenSizeFollowsTheLayoutSize() {
        Context context = RuntimeEnvironment.getApplication();
        // Default qualifiers give a normal-size screen. "large" then counts only as large, while
        // "xlarge" counts as both large and extra large.
        assertFalse(AppUtils.isLargeScreen(context));
        RuntimeEnvironment.setQualifiers("large");
        assertTrue(AppUtils.isLargeScreen(context));
        assertFalse(AppUtils.isXLargeScreen(context));
        RuntimeEnvironment.setQualifiers("xlarge");
        assertTrue(AppUtils.isLargeScreen(context));
        assertTrue(AppUtils.isXLargeScreen(context));
    }

    @Test
    public void onlineOnlyWithAConnectedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with a connected active network. A disconnected network and a missing
        // one both count as offline.
        assertTrue(AppUtils.isOnline(activity));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(AppUtils.isOnline(activity));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AppUtils.isOnline(activity));
    }

    @Test
    public void marketLinksOpenTheStore() {
        AppUtils.openMarketDetails(activity, "com.allero.brinetix.sheetstunes");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertEquals("market://details?id=com.allero.brinetix.sheetstunes", details.getDataString());
        AppUtils.openMarketSearch(activity, "ExampleStudio");
        assertEquals("market://search?q=ExampleStudio", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
