/*
 * Checks MediaCache's static helpers under Robolectric. It covers copying a stream, opening HTTP
 * streams against a local server from TestSupport, and playing media from the cache dir. Media
 * that is not cached is downloaded, and a download cut short leaves no cached file. Title matching
 * is checked both loosely and in normalized form. Each server is stopped in a finally block so its
 * port is released even when an assertion fails.
 */
package app.brinetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import com.allero.brinetix.sheetstunes.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void copiesAndOpensStreams() throws IOException {
        // The single nonzero final byte makes any copy that stops short of the end fail the
        // comparison.
        byte[] body = new byte[4100];
        body[4099] = 3;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        MediaCache.copyStream(new ByteArrayInputStream(body), copy);
        assertArrayEquals(body, copy.toByteArray());

        HttpServer server = TestSupport.serve(Map.of("/list.txt", body));
        try {
            try (InputStream in = MediaCache.openStream(TestSupport.baseUrl(server) + "/list.txt")) {
                assertArrayEquals(body, in.readAllBytes());
            }
            // The server has no /none.txt, and the failed request must surface as an IOException
            // rather than an empty stream.
            assertThrows(IOException.class, () -> MediaCache.openStream(TestSupport.baseUrl(server) + "/none.txt"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void playsCachedMediaAndDownloadsWhatIsNotCached() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        byte[] tune = {'M', 'T', 'h', 'd', 9};
        HttpServer server = TestSupport.serve(Map.of("/midi/doxology.mid", tune));
        try {
            String url = TestSupport.baseUrl(server) + "/midi/doxology.mid";
            MediaPlayer player = new MediaPlayer();
            // The tune is not cached yet, so it is downloaded into the cache dir under the given
            // name and the player is prepared.
            assertTrue(MediaCache.playCachedMedia(app, url, player, "doxology.mid"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
            assertArrayEquals(tune, Files.readAllBytes(new File(app.getCacheDir(), "doxology.mid").toPath()));

            // The server never serves /midi/cached.mid, so true here shows an existing cached file
            // under the name is played without a download.
            Files.write(new File(app.getCacheDir(), "cached.mid").toPath(), tune);
            assertTrue(MediaCache.playCachedMedia(app, TestSupport.baseUrl(server) + "/midi/cached.mid", new MediaPlayer(), "cached.mid"));
            // Neither cached nor served, so it reports failure.
            assertFalse(MediaCache.playCachedMedia(app, TestSupport.baseUrl(server) + "/midi/none.mid", new MediaPlayer(), "none.mid"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void brokenDownloadIsNotCached() throws IOException {
        HttpServer server = TestSupport.serve(Map.of());
        // dropMidway cuts the response partway, so the call must fail and leave no partial
        // half.mid behind that a later call could take for a cached copy.
        server.createContext("/cut", TestSupport::dropMidway);
        try {
            assertFalse(MediaCache.playCachedMedia(app, TestSupport.baseUrl(server) + "/cut/half.mid", new MediaPlayer(), "half.mid"));
            assertFalse(new File(app.getCacheDir(), "half.mid").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void looseAndNormalizedMatching() {
        assertTrue(MediaCache.isLooseMatch("Amazing Grace", "GRACE"));
        assertTrue(MediaCache.isLooseMatch("It's Well, My Soul", "its well my"));
        // A one-letter query is refused even though "g" occurs in "Grace".
        assertFalse(MediaCache.isLooseMatch("Grace", "g"));
        assertFalse(MediaCache.isLooseMatch("Amazing Grace", "Rock"));

        // Normalized matching drops punctuation, collapses runs of spaces and ignores case.
        assertTrue(MediaCache.isNormalizedMatch("Rock-a-bye; Baby!", "rockabye baby"));
        assertTrue(MediaCache.isNormalizedMatch("Rock  of Ages", "rock of ages"));
        // It also holds when the title is the shorter side and is contained in the query.
        assertTrue(MediaCache.isNormalizedMatch("Rock", "rock of ages"));
        assertFalse(MediaCache.isNormalizedMatch("Rock of Ages", "grace"));
    }
}
