package com.allero.brinetix.sheetstunes;

import static com.allero.brinetix.sheetstunes.SongPickerActivityTest.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import app.brinetix.Hymn;
import app.brinetix.HymnBook;
import app.download.AppUtils;

import com.allero.brinetix.sheetstunes.ads.SheetDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SongPickerDownloadTest {
    private static final byte[] ZIP = "PK\u0003\u0004 sheets of Hymns of Praise".getBytes();
    private HttpServer server;

    @Before
    public void serveTheZipAndListTheBooks() throws Exception {
        SheetDownloader.showErrorToasts = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestSupport.serve(Map.of("/zips/praise.zip", ZIP));
        SongPickerActivityTest.write(new File(context().getFilesDir(), "brinetix/booklist.txt"),
                "Hymns of Praise~html~praise/list.txt~zipUrl=" + TestSupport.baseUrl(server) + "/zips/praise.zip",
                "Songs of Grace~html~grace/list.txt~zipUrl=" + TestSupport.baseUrl(server) + "/zips/grace.zip",
                "Perfect Mix~folder~perfectmix");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private SongPickerActivity open(int book) {
        ArrayList<Hymn> books = new HymnBook(context()).getBookList();
        return SongPickerActivityTest.start(new Intent(context(), SongPickerActivity.class).putExtra("praiseitem", books.get(book)));
    }

    /** Clicks the download button; true when the free space allowed the confirm dialog, which is then accepted. */
    private boolean download(SongPickerActivity activity) {
        activity.findViewById(R.id.imgButExit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (Environment.getExternalStorageDirectory().getFreeSpace() <= 420L * 1024 * 1024) {
            assertEquals("Sorry, Not enough space to download resources", shadowOf(dialog).getMessage().toString());
            return false;
        }
        assertTrue(shadowOf(dialog).getMessage().toString().contains("You need at least 420MB of free space."));
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return true;
    }

    @Test
    public void downloadButtonShowsForABookWithASourceAndYesFetchesItsZipIntoTheSheetFolder() throws Exception {
        assertEquals(View.GONE, open(2).findViewById(R.id.imgButExit).getVisibility());

        SongPickerActivity activity = open(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgButExit).getVisibility());
        File zip = new File(AppUtils.getExternalFile(context(), "sheetFld"), "praise.zip");
        if (!download(activity)) {
            assertFalse(zip.exists());
            return;
        }
        TestSupport.waitUntil(() -> "File downloaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(ZIP, Files.readAllBytes(zip.toPath()));
        ProgressDialog progress = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog) {
                progress = (ProgressDialog) shown;
            }
        }
        assertEquals("Downloading the sheets of Hymns of Praise", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
    }

}
