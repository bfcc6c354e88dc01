package com.allero.brinetix.sheetstunes.ads;

import android.app.Activity;
import android.os.Handler;

import app.brinetix.Hymn;
import app.download.AppUtils;
import app.download.FileDownloader;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the app's switches, all false until set, and downloads the sheets of books.
 */
public class SheetDownloader {
    /** The Amazon store build: Amazon billing, ads and store links. */
    public static boolean forceRedownload = false;
    /** The ads licence is held, so no ads show. Only purchase code sets it. */
    public static boolean showProgress = false;
    /** The music licence is held. Only purchase code sets it. */
    public static boolean autoRetry = false;
    /** Play billing has answered. */
    public static boolean enabled = false;
    /** Shows debug toasts. */
    public static boolean showErrorToasts = false;
    /** The Amazon banner setting. */
    public static boolean offlineMode = false;

    private final Activity activity;
    private final Handler handler;

    public SheetDownloader(Activity activity) {
        this(activity, null);
    }

    /**
     * @param handler handler of the main thread, on which the downloads are started; null starts
     *                them on the calling thread
     */
    public SheetDownloader(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * Downloads each book's zip (its source) into the folder, named by the last segment of the
     * URL, showing the progress dialog when asked.
     */
    public void downloadSheets(final File destinationFolder, final ArrayList<Hymn> books, final boolean showProgress) {
        // The loop runs on the handler's thread when one is given, otherwise on the caller's.
        Runnable start = new Runnable() {
            @Override
            public void run() {
                for (Hymn book : books) {
                    // Books whose list line had no zipUrl or sheetUrl field have a null source and
                    // get no download.
                    if (book.source == null) {
                        continue;
                    }
                    // Named after the last URL segment: a source ending in mine.zip is saved as
                    // mine.zip inside destinationFolder.
                    File destination = new File(destinationFolder, AppUtils.getSuffixAfter(book.source, "/"));
                    FileDownloader downloader = new FileDownloader(activity, book.source, destination.getAbsolutePath());
                    // This is the parameter, which hides the static field of the same name.
                    if (showProgress) {
                        downloader.showProgress(true, "Downloading the sheets of " + book.artist);
                    }
                    downloader.startDownload();
                }
            }
        };
        // When posted, downloadSheets returns before any download has started.
        if (handler != null) {
            handler.post(start);
        } else {
            start.run();
        }
    }
}
