/*
 * Downloads either one url to a given file path or a list of urls into a named folder on a
 * background AsyncTask. It can show a ProgressDialog and reports the outcome to a DownloadListener
 * or, without one, as a Toast. Each constructor creates only the task for its mode, and
 * startDownload runs whichever exists. The dialog and listener live on the outer object and both
 * tasks share them: showProgress builds the dialog, the task's onPreExecute shows it,
 * onProgressUpdate advances it and onPostExecute dismisses it. So setHandler must come before
 * showProgress, and the dialog must already exist when startDownload runs for it to appear.
 */
package app.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Main purpose is to be able to show a progress during download
 * of one or more files.
 * Call showProgress to create the progress dialog, optionally after setHandler.
 * Construct with an url and a destination path to use the SingleFileDownloadTask.
 * Construct with a folder name and an ArrayList<String> of urls to use the MultiFileDownloadTask.
 * Call startDownload to start the task.
 **/
public class FileDownloader {
    Activity activity = null;
    /**
     * Created by showProgress, possibly later on the handler's thread; it stays null if
     * showProgress is never called, and every task callback checks for that before using it.
     */
    ProgressDialog progressDialog;
    /**
     * When set, dialog creation in showProgress and progressDialog.show() in both onPreExecute
     * methods are posted to it instead of run on the calling thread.
     */
    Handler handler = null;
    /**
     * Set only by the single-file constructor, yet both onPostExecute methods pass it to the
     * listener, so in folder mode the listener receives null.
     */
    String url = null;
    String destinationPath = null;
    DownloadListener listener = null;
    /**
     * Exactly one of the two tasks is non-null, decided by which constructor was used; the
     * dialog's cancel listener cancels whichever one exists.
     */
    SingleFileDownloadTask singleFileTask = null;
    MultiFileDownloadTask multiFileTask = null;
    private ArrayList<String> urls = null;
    private String folderName = null;

    // Single File download
    public FileDownloader(Activity activity, String  url, String destinationPath){
        this.activity = activity;
        this.url = url;
        this.destinationPath = destinationPath;
        // An AsyncTask can be executed only once, so one FileDownloader performs one download; a
        // second startDownload makes execute throw IllegalStateException.
        singleFileTask = new SingleFileDownloadTask(activity);

    }

    // Multiple File download
    public FileDownloader(Activity activity, String folderName, ArrayList<String> urls){
        this.activity = activity;
        this.urls = urls;
        this.folderName = folderName;
        multiFileTask = new MultiFileDownloadTask(activity,urls,folderName);
    }
    /**
     * Builds the dialog as indeterminate but does not show it; the task's onPreExecute does. When
     * isCancelable is true and the user cancels the dialog, the listener calls cancel(true) on the
     * task, which also interrupts its worker thread.
     */
    public void showProgress(final boolean isCancelable, final  String message){
        if(handler != null){
            // Posting defers creation, so progressDialog stays null until the handler runs this
            // Runnable.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(message);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(isCancelable);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (singleFileTask != null) {
                                singleFileTask.cancel(true);
                            }
                            if (multiFileTask != null) {
                                multiFileTask.cancel(true);
                            }
                        }
                    }); }
            });
        }else {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(isCancelable);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (singleFileTask != null) {
                        singleFileTask.cancel(true);
                    }
                    if (multiFileTask != null) {
                        multiFileTask.cancel(true);
                    }
                }
            });
        }
        // The dialog may not exist yet when its creation was posted to the handler
        if (progressDialog != null && urls != null && urls.size() > 1){
            // In folder mode the bar counts files, e.g. 5 urls gives a max of 5; when creation was
            // posted, onPreExecute sets the max instead.
            progressDialog.setMax(urls.size());
        }
    }

    /**
     * Execute the download task.
     */
    public void startDownload() {

        // The url check keeps a single-file downloader built with a null url from starting; the
        // folder task ignores its argument, hence the empty string.
        if (url != null && singleFileTask != null) {
            Log.d("executeDownload", "Starting downloadTask with url: " + url);
            singleFileTask.execute(url);
        } else if (multiFileTask != null) {
            multiFileTask.execute("");
        }
    }
    /**
     * Set handler on which the progress dialog is created and shown.
     *
     * @param handler handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Set listener.
     *
     * @param listener listener
     */
    public void setListener(DownloadListener listener) {
        // The listener is read only in onPostExecute, so it takes effect if set any time before
        // the download finishes.
        this.listener = listener;
    }

    /**
     * onFailure receives the error text the task produced: an HTTP status line, an exception
     * string or an IOException message.
     */
    public interface DownloadListener {
        void onSuccess(String url);

        void onFailure(String url, String message);
    }
    /**
     * Downloads each url in turn into one folder and publishes how many files are done; its urls
     * and folderName fields shadow the outer fields and hold the same values.
     */
    private class MultiFileDownloadTask extends AsyncTask<String, Integer, String> {
        ArrayList<String>urls = null;
        String folderName = null;
        private Context context;

        public MultiFileDownloadTask(Context context, ArrayList<String> urls, String folderName) {
            this.context = context;
            this.urls = urls;
            this.folderName =folderName;
        }

        @Override
        protected String doInBackground(String... strings) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; it is released
            // after the loop.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,this.getClass().getName());
            wakeLock.acquire();
            Log.d("DownloadMutiFilesTask","doInBackground Wake_Lock acquired.");
            String message = null;
            // Decided once, before any file, so all files of one run go to the same place.
            boolean isExternalStorageWritable = AppUtils.isExternalStorageWritable(context);
            // Get folder to write to.
            File folder = null;
            if (urls != null && urls.size() > 0) {
                if (isExternalStorageWritable) {
                    folder = AppUtils.getExternalFile(context, folderName);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                } else {
                    // getDir creates the directory when it is missing, so this path needs no
                    // mkdirs.
                    folder = activity.getDir(folderName, Context.MODE_PRIVATE);
                }
                int filesDownloaded = 0;
                for (String url: urls) {
                    // isCancelled is checked only between urls, before the next file starts.
                    if (isCancelled()) {
                        break;
                    }
                    String fileName = AppUtils.getSuffixAfter(url, "/");
                    // Make sure file is not downloaded again
                    final File file;
                    if (folder != null) {
                        // Files are named by AppUtils.getSuffixAfter(url, "/"), so two urls that
                        // yield the same name map to one file, and the second is counted as
                        // already present.
                        file = new File(folder + "/" + fileName);
                    } else {
                        file = new File(activity.getCacheDir(), fileName);
                    }
                    Log.d("DownloadMutiFilesTask","Url: " + url + " file to download: " + file.getAbsolutePath());
                    InputStream in;
                    FileOutputStream out;
                    try {
                        // An existing file with the same name is kept and counted as downloaded,
                        // so a rerun only fetches what is missing; a failed copy is deleted.
                        if (!file.exists()) {
                            in = AppUtils.openRemoteStream(url);
                            out = new FileOutputStream(file);
                            try {
                                AppUtils.copyStream(in, out);
                            } catch (IOException e) {
                                // Removing the partial file keeps the exists() check from later
                                // taking it for a complete download.
                                file.delete();
                                throw e;
                            } finally {
                                // Both streams are closed whether the copy succeeds or throws,
                                // before the exception reaches the outer catch.
                                in.close();
                                out.flush();
                                out.close();
                            }
                        }
                        filesDownloaded++;
                        // Progress is the running count, e.g. after the third of five urls the
                        // dialog shows 3 of 5.
                        publishProgress(filesDownloaded);
                    } catch(IOException e){
                        Log.d("DownloadMutiFilesTask","doInBackground IOException "+e.toString() );
                        // An out-of-space error stops the loop; any other IOException skips that
                        // url. Either way the task ends reporting the failure.
                        if (e.toString().toLowerCase().contains("no space")) {
                            message = e.getMessage();
                            break;
                        }
                        // message keeps only the latest error, so with several failures the
                        // listener sees the last one. Unless the task was cancelled, a null
                        // message after the loop means every url was fetched or already present,
                        // which includes an empty list.
                        message = e.toString();
                    }
                }
            }
            try {
                // The catch-all keeps a release failure from replacing the result.
                wakeLock.release();
            } catch (Exception e) {
                // ignored
            }
        return message;
        }
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                Log.d("onPostExecute", "Dismissed progressBar...");
            }
            if (result != null) {
                if (listener != null) {
                    listener.onFailure(url, result);
                } else {
                    Toast.makeText(context, "Download error: " + result,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                if (listener != null) {
                    listener.onSuccess(url);
                } else {
                 Toast.makeText(context, "File downloaded successfully",
                    Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (progressDialog != null) {
                // The first update switches the bar from indeterminate to a determinate count of
                // files.
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(progress[0]);

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();

                        }
                    });

                } else {
                    progressDialog.show();
                }
                // One url or none keeps a max of 100 while progress still counts files.
                if (FileDownloader.this.urls != null && FileDownloader.this.urls.size() > 1) {
                    progressDialog.setMax(FileDownloader.this.urls.size());
                } else {
                    progressDialog.setMax(100);
                }
            }else {
                Log.d("DownloadMutiFilesTask", "onPreExecute mProgressDialog is null");
            }
        }

    }
    // For downloading a single file
    private class SingleFileDownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;

        public SingleFileDownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Streams urlSpecs[0] into destinationPath in 4096-byte chunks and returns null on success
         * or an error text otherwise. Every return, including the early HTTP one, passes through
         * the finally, which closes the streams, disconnects and releases the wake lock.
         */
        @Override
        protected String doInBackground(String... urlSpecs) {
            InputStream is = null;
            OutputStream os = null;
            HttpURLConnection connection = null;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,this.getClass().getName());
            wakeLock.acquire();
            Log.d("EzDownloadManager","Wake_Lock acquired.");
            try {
                URL url = new URL(urlSpecs[0]);
                Log.d("EzDownloadManager","Initiating connection to " + urlSpecs[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The returned text becomes the failure message, e.g. "Server returned HTTP
                    // 404 Not Found".
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                Log.d("EzDownloadManager","Connected to download Site " + urlSpecs[0] + " , size: " + fileLength);

                // download the file
                is = connection.getInputStream();
                try {
                    File destinationFile = new File(destinationPath);
                    if (destinationFile.exists()) {
                        Log.d("EzDownloadManager", destinationPath + " already exists, deleting it so it can be " +
                                "downloaded again.");
                        // delete() signals failure by returning false, which is ignored; the catch
                        // covers thrown errors only, and the FileOutputStream below truncates an
                        // existing file anyway.
                        destinationFile.delete();
                    }
                }catch (Exception e) {
                    Log.d("EzDownloadManager", "Unable to delete " + destinationPath);
                }
                os = new FileOutputStream(destinationPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = is.read(data)) != -1) {
                    // stop when the task is cancelled
                    if (isCancelled()) {
                        // Returning here leaves the bytes written so far in destinationPath; the
                        // result is never used because AsyncTask skips onPostExecute for a
                        // cancelled task.
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow on large files; e.g. a
                    // 10000-byte file after two 4096-byte reads gives 8192 * 100 / 10000 = 81
                    // percent.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    os.write(data, 0, count);
                }
            } catch (Exception e) {
                Log.d("EzDownloadManager", "Exception " + e.toString());
                // Any exception, such as a malformed url, a connection error or a failed write,
                // becomes the failure message through its toString.
                return e.toString();
            } finally {
                try {
                    if (os != null)
                        os.close();
                    if (is != null)
                        is.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
                // Released in finally so that every exit path, including the HTTP error return,
                // gives up the lock.
                wakeLock.release();
                Log.d("EzDownloadManager", "WakeLock released.");
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
                Log.d("EzDownloadManager", "onPostExecute Dismissed progressBar...");
            }
            if (result != null) {
                if (listener != null) {
                  listener.onFailure(url, result);
                } else {
                    Toast.makeText(context, "Download error: " + result,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                if (listener != null) {
                    listener.onSuccess(url);
                } else {
                    Toast.makeText(context, "File downloaded successfully",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // if we get here, length is known, now set indeterminate to false and set the progress max ie 100%..
            if (progressDialog != null) {
                progressDialog.setIndeterminate(false);
                // The outer urls list is null in single-file mode, so the max here is always 100,
                // matching the percentage that doInBackground publishes.
                if (urls != null && urls.size() > 1) {
                    progressDialog.setMax(urls.size());
                } else {
                    progressDialog.setMax(100);
                }
                progressDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The max is set before the dialog is shown, so the first percentage update uses a
            // scale of 100.
            if (progressDialog != null) {
                if (urls != null && urls.size() > 1) {
                    progressDialog.setMax(urls.size());
                } else {
                    progressDialog.setMax(100);
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();

                        }
                    });

                } else {
                    progressDialog.show();
                }
            }
        }
    }
}
