/*
 * Runs FileDownloader against a local HTTP server from TestSupport that serves fixed byte arrays,
 * in both of its modes: one URL saved to one destination path, and a list of URLs saved into a
 * named folder. Each test starts a download, polls with TestSupport.waitUntil until a listener
 * report or a toast appears, then checks the files on disk and the ProgressDialog. A new server is
 * started before each test and stopped after it, so each test gets its own base URL. A path that
 * is not in the served map, such as /missing.zip, is expected to come back as HTTP 404.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;

import com.allero.brinetix.sheetstunes.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Shared by all tests and left all zero except the last byte, which startServer sets.
     */
    private static final byte[] ZIP = new byte[10000];
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // A non-zero last byte means a truncated or zero-filled copy no longer equals ZIP, so
        // assertArrayEquals catches a download that stopped early.
        ZIP[9999] = 7;
        server = TestSupport.serve(Map.of("/praise.zip", ZIP, "/a.pdf", "A".getBytes(StandardCharsets.UTF_8),
                "/c.pdf", "new".getBytes(StandardCharsets.UTF_8)));
        base = TestSupport.baseUrl(server);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void singleFileReplacesTheOldCopyShowsProgressAndReports() throws Exception {
        File destination = new File(activity.getFilesDir(), "praise.zip");
        // This old content must be overwritten, which the byte comparison further down proves.
        Files.write(destination.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        List<String> reports = new ArrayList<>();
        FileDownloader downloader = new FileDownloader(activity, base + "/praise.zip", destination.getPath());
        downloader.setListener(new FileDownloader.DownloadListener() {
            @Override public void onSuccess(String url) { reports.add("ok " + url); }
            @Override public void onFailure(String url, String message) { reports.add("failed " + message); }
        });
        downloader.showProgress(true, "Downloading the sheets");
        downloader.startDownload();
        // The dialog is fetched right after startDownload, so that call has to show it
        // synchronously.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The download finishes asynchronously, so the test polls for the listener's report
        // instead of asserting right away.
        TestSupport.waitUntil(() -> !reports.isEmpty());
        assertEquals(List.of("ok " + base + "/praise.zip"), reports);
        assertArrayEquals(ZIP, Files.readAllBytes(destination.toPath()));
        // For a single file the progress ends at 100, and the dialog is dismissed once the
        // download is done.
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());

        File missing = new File(activity.getFilesDir(), "missing.zip");
        // No listener is set here, so the 404 is visible only as a toast, and it must leave no
        // file at the destination.
        new FileDownloader(activity, base + "/missing.zip", missing.getPath()).startDownload();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(missing.exists());
    }

    @Test
    public void multipleFilesSkipExistingOnesCountProgressAndReportFailedOnes() throws Exception {
        // With external storage mounted, the folder resolves under getExternalFilesDir; the last
        // block unmounts storage to check the private fallback.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(activity.getExternalFilesDir(null), "sheets");
        folder.mkdirs();
        // An existing c.pdf must be kept rather than fetched again, so it still reads "old" even
        // though the server would send "new".
        Files.write(new File(folder, "c.pdf").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // d.pdf is served by TestSupport.dropMidway; the toast checked below expects that failure
        // to surface as a java.io exception.
        server.createContext("/cut", TestSupport::dropMidway);
        FileDownloader downloader = new FileDownloader(activity, "sheets",
                new ArrayList<>(List.of(base + "/a.pdf", base + "/b.pdf", base + "/c.pdf", base + "/cut/d.pdf")));
        downloader.showProgress(true, "Downloading the sheets");
        downloader.startDownload();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();

        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error: java.io."));
        assertEquals("A", Files.readString(new File(folder, "a.pdf").toPath()));
        // b.pdf is not served, and a failed file must leave no copy behind; the same holds for
        // d.pdf below.
        assertFalse(new File(folder, "b.pdf").exists());
        assertEquals("old", Files.readString(new File(folder, "c.pdf").toPath()));
        assertFalse(new File(folder, "d.pdf").exists());
        // Worked count: max is the 4 URLs, and progress 2 counts a.pdf (downloaded) and c.pdf
        // (skipped), while b.pdf (404) and d.pdf (dropped) add nothing.
        assertEquals(4, dialog.getMax());
        assertEquals(2, dialog.getProgress());
        assertFalse(dialog.isShowing());

        // With external storage unmounted, the same folder name resolves to the app-private
        // directory from getDir("sheets", 0), which is where a.pdf is expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // A one-element array lets the anonymous listener set the flag, because locals it captures
        // must be effectively final.
        boolean[] done = {false};
        FileDownloader privateCopy = new FileDownloader(activity, "sheets", new ArrayList<>(List.of(base + "/a.pdf")));
        privateCopy.setListener(new FileDownloader.DownloadListener() {
            @Override public void onSuccess(String url) { done[0] = true; }
            @Override public void onFailure(String url, String message) { }
        });
        privateCopy.startDownload();
        TestSupport.waitUntil(() -> done[0]);
        assertEquals("A", Files.readString(new File(activity.getDir("sheets", 0), "a.pdf").toPath()));
    }
}
