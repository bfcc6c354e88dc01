/*
 * Fetches media over HTTP GET, saves it in the app cache directory under a caller-chosen name and
 * hands the cached file to a MediaPlayer, so later calls with that name skip the download.
 * openStream fixes the timeouts for openConnection, and playCachedMedia pairs it with copyStream
 * to fill the cache. isLooseMatch and isNormalizedMatch separately test lowercased strings for
 * containment, the second after stripping some punctuation.
 */
package app.brinetix;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MediaCache {
  public static   String hymnFolder = "brinetix";
  public static   String bookListFile = "booklist.txt";
  public static  String midiArchive = "midi.zip";
  public static  String fieldSeparator = "~";

  /**
   * Copies until read returns -1 at end of stream, then flushes but leaves both streams open, so
   * the caller must close them.
   */
  public static void copyStream(final InputStream is, final OutputStream os) throws IOException {
    final byte[] buf = new byte[2048];
    int n;
    while ((n = is.read(buf)) > 0) {
      os.write(buf, 0, n);
    }
    os.flush();
  }

  public static InputStream openStream(String urlString) throws IOException {

    return openConnection(urlString, 9500, 7000);
  }

  public static InputStream openConnection(String urlString, int readTimeout, int connectTimeout)
      throws IOException {
    URL url = new URL(urlString);
    Log.d("downloadUrl", "connecting to: " + urlString);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // Timeout for reading the InputStream.
    conn.setReadTimeout(readTimeout /* milliseconds */);
    // Timeout for connection.connect().
    conn.setConnectTimeout(connectTimeout /* milliseconds */);
    // For this use case, set HTTP method to GET.
    conn.setRequestMethod("GET");
    // Needs to be true since this request is carrying an input (response) body.
    conn.setDoInput(true);
    // Open communications link (network traffic occurs here).
    conn.connect();

    // getInputStream throws an IOException for HTTP error responses such as 404, so failures reach
    // the caller as exceptions rather than as a body.
    InputStream is = conn.getInputStream();
    Log.d("downloadUrl", "Stream obtained from connection");

    return is;
  }

  public static boolean playCachedMedia(Context context, String mediaUrl, MediaPlayer player, String cacheFilename) {
    File cacheFile;
    boolean playing = false;
    Log.d("playMediaFromCache(....)", "cachedShortFileName: " + cacheFilename);
    FileInputStream fis;
    try {
      // The cache key is cacheFilename alone, so a file already present under that name is played
      // even when mediaUrl differs.
      cacheFile = new File(context.getCacheDir(), cacheFilename);
      if (!cacheFile.exists()) {
        Log.d("playMediaFromCache", "Cached file Not found... download necessary...");
        try (InputStream is = MediaCache.openStream(mediaUrl);
             FileOutputStream os = new FileOutputStream(cacheFile)) {
          MediaCache.copyStream(is, os);
        } catch (IOException e) {
          // a partial download must not stay cached
          cacheFile.delete();
          throw e;
        }
      } else Log.d("playMediaFromCache", "Cached file found... no download necessary...");

      fis = new FileInputStream(cacheFile);
      try {
        player.reset();
        player.setDataSource(fis.getFD());
        player.prepareAsync();
        // True means preparation was started asynchronously, not that playback began; readiness
        // arrives later through the player's prepared callback, and an exception here leaves the
        // result false.
        playing = true;
      } catch (Exception e) {
        Log.d("reset media", e.toString());
      }
      fis.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return playing;
  }

  /**
   * Matches when find occurs anywhere in source after lowercasing, and inputs under two characters
   * never match; e.g. source "Amazing Grace" with find "grace" matches, while find "amazing
   * grace!" matches only through the punctuation-stripped retry.
   */
  public static boolean isLooseMatch(String source, String find) {
    source = source.toLowerCase(Locale.getDefault());
    find = find.toLowerCase(Locale.getDefault());
    if (source.length() < 2 || find.length() < 2) return false;
    if (source.equalsIgnoreCase(find)) return true;
    if (source.startsWith(find)) return true;
    if (source.indexOf(find) > -1) return true;
    return isNormalizedMatch(source, find);
  }

  /**
   * Unlike isLooseMatch, this tests containment in both directions; e.g. source "holy, holy" and
   * find "holy holy holy" match because the stripped source becomes a substring of find.
   */
  public static boolean isNormalizedMatch(String source, String find) {
    source = source.toLowerCase(Locale.getDefault());
    find = find.toLowerCase(Locale.getDefault());
    source = source.replaceAll(",", "");
    find = find.replaceAll(",", "");
    source = source.replaceAll("-", "");
    find = find.replaceAll("-", "");
    source = source.replaceAll(";", "");
    find = find.replaceAll(";", "");
    source = source.replaceAll("!", "");
    find = find.replaceAll("!", "");
    source = source.replaceAll("'", "");
    find = find.replaceAll("'", "");
    // A single pass only halves runs of spaces: four spaces become two, and three also become two.
    source = source.replaceAll("  ", " ");
    find = find.replaceAll("  ", " ");
    if (source.length() < 2 || find.length() < 2) return false;
    if (source.equalsIgnoreCase(find)) return true;
    if (source.startsWith(find)) return true;
    if (source.indexOf(find) > -1) return true;
    if (find.indexOf(source) > -1) return true;
    return false;
  }
}
