/*
 * Static helpers for an Android app: a shared screen-dim wake lock, values read and written in the
 * default SharedPreferences, store pages and other URIs opened through ACTION_VIEW intents, OK and
 * yes/no alert dialogs, HTTP GET streams with timeouts, screen-size and connectivity checks, and
 * loose text matching. The two media methods chain several of these. openStream fetches a URL,
 * copyStream writes it to a file in the cache directory, and that file's descriptor goes to a
 * MediaPlayer, which is reset and then prepared asynchronously. The only state kept between calls
 * is the static wakeLock field.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import app.resources.ResourceIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class AppUtils {
	/**
	 * Holds the lock from the latest acquireWakeLock call. releaseWakeLock releases it and sets it
	 * back to null, so a second release does nothing.
	 */
	static PowerManager.WakeLock wakeLock = null;

	/**
	 * Each call creates a new SCREEN_DIM_WAKE_LOCK and acquires it with no timeout. The screen
	 * stays on, dimmed, until releaseWakeLock is called.
	 */
	public static void acquireWakeLock(Context context) {
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ToPreventScreenSleep");
		wakeLock.acquire();
	}

	public static void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * A null key returns before the preferences are touched. The result of commit is ignored here.
	 */
	public static void removePreference(Activity activity, String preferenceKey) {
		if (preferenceKey == null) return;
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(preferenceKey);
		editor.commit();
	}

	/**
	 * Each setter opens its own editor on the default preferences and returns the result of
	 * commit. That result is true only when the value was written to storage.
	 */
	public static boolean setIntPreference(Activity activity, String key, int value) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	public static boolean setLongPreference(Activity activity, String key, long value) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	public static boolean setStringPreference(Activity activity, String key, String value) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	public static boolean setBooleanPreference(Activity activity, String preference, boolean value) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(preference, value);
		return editor.commit();
	}

	/**
	 * The app name is appended to the query without encoding, so spaces or ampersands go into the
	 * URI as given. Any exception from startActivity, such as when no app handles market URIs,
	 * reaches the caller.
	 */
	public static void openMarketSearch(Context context, String appName) {
		Uri uri = Uri.parse("market://search?q=" + appName);
		Log.d("AppsFrom", "market search link: " + uri.toString());
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Copies in chunks of 2048 bytes until read reports no more data. Neither stream is closed
	 * here, so the caller must close both.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] bytes = new byte[2048];
		for (int c; (c = in.read(bytes)) > 0; ) out.write(bytes, 0, c);
	}

	/**
	 * Any exception from parsing or starting the activity is logged and swallowed, so the call
	 * then has no visible effect. An example is ActivityNotFoundException when no store app is
	 * installed.
	 */
	public static void openMarketDetails(Activity activity, String packageName) {
		try {
			Uri uri = Uri.parse("market://details?id=" + packageName);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception e) {
			Log.d("NetUtils", "Link to Market failed " + e.toString());
		}
	}

	/**
	 * Passes a null listener, so pressing OK only dismisses the dialog.
	 */
	public static void showMessage(String message, Activity activity) {
		showMessageWithListener(message, activity, null);
	}

	/**
	 * Shows a modal dialog message
	 */
	public static void showMessageWithListener(String message, Activity activity, DialogInterface.OnClickListener listener) {
		// The log tag includes the activity title, so alerts from different screens can be told
		// apart in the log.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(message);
		builder.setNeutralButton("OK", listener);

		Log.d("alert: " + activity.getTitle(), "Showing alert dialog: " + message);
		builder.create().show();
	}

	/**
	 * Passes a null listener, so OK only dismisses the titled dialog.
	 */
	public static void showTitledAlert(String message, String title, Activity activity) {
		showTitledAlertWithListener(message, title, activity, null);
	}

	/**
	 * Shows a modal dialog message with a title
	 */
	public static void showTitledAlertWithListener(String message, String title, Activity activity, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(message);
		builder.setTitle(title);
		builder.setNeutralButton("OK", listener);

		Log.d("alert: " + activity.getTitle(), "Showing alert dialog: " + message);
		builder.create().show();
	}

	/**
	 * Only the yes button runs the listener. The no button has a null listener and just dismisses
	 * the dialog. Both labels come from the string resources in ResourceIds.
	 */
	public static void showConfirmDialog(String message, Activity activity, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(message);
		builder.setPositiveButton(activity.getString(ResourceIds.yesStringId), listener);
		builder.setNegativeButton(activity.getString(ResourceIds.noStringId), null);

		Log.d("alert: " + activity.getTitle(), "Showing alert dialog: " + message);
		builder.create().show();
	}

	public static void showTitledConfirmDialog(String message, String title, Activity activity, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(activity.getString(ResourceIds.yesStringId), listener);
		// The no label is given as the resource id itself, and AlertDialog.Builder resolves it to
		// the same string that getString fetches in showConfirmDialog.
		builder.setNegativeButton(ResourceIds.noStringId, null);

		Log.d("alert: " + activity.getTitle(), "Showing alert dialog: " + message);
		builder.create().show();
	}

	/**
	 * Uses 10000 ms for both the connect and the read timeout.
	 */
	public static InputStream openStream(String spec) throws IOException {
		final int readTimeoutMilis = 10000;
		return openStreamWithTimeout(spec, readTimeoutMilis);
	}


	/**
	 * getExternalFilesDir(null) is the app's own external directory. It can be null when external
	 * storage is unavailable, and new File then treats relativePath as relative to the working
	 * directory.
	 */
	public static File getExternalFile(Context context, String relativePath) {
		return new File(context.getExternalFilesDir(null), relativePath);
	}

	/**
	 * Sends a plain GET and returns the response body. The connection is not disconnected here, so
	 * the caller must close the returned stream. getInputStream throws an IOException for HTTP
	 * statuses of 400 and above, and a SocketTimeoutException when either timeout runs out.
	 */
	public static InputStream openStreamWithTimeout(String spec, int timeoutMilis) throws IOException {
		URL url = new URL(spec);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		con.setReadTimeout(timeoutMilis);
		con.setConnectTimeout(timeoutMilis);
		con.setRequestMethod("GET");
		con.setDoInput(true);

		// Starts the query
		con.connect();
		return con.getInputStream();
	}

	/**
	 * Sends the same request as openStreamWithTimeout with a fixed 10000 ms timeout, so it behaves
	 * like openStream.
	 */
	public static InputStream openRemoteStream(String spec) throws IOException {
		URL url = new URL(spec);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		final int timeoutMilis = 10000;

		con.setReadTimeout(timeoutMilis);
		con.setConnectTimeout(timeoutMilis);
		con.setRequestMethod("GET");
		con.setDoInput(true);

		// Starts the query
		con.connect();
		return con.getInputStream();
	}

	/**
	 * Returns defaultValue when the key is absent. If the key holds another type, getInt throws
	 * ClassCastException, and nothing here catches it.
	 */
	public static int getIntSetting(Activity activity, String preferenceKey, int defaultValue) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		return sp.getInt(preferenceKey, defaultValue);
	}

	/**
	 * Any exception, such as the key holding a non-string value, is logged and answered with
	 * defaultValue.
	 */
	public static String getStringSetting(Activity activity, String preferenceKey, String defaultValue) {
		try {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			return sp.getString(preferenceKey, defaultValue);
		} catch (Exception e) {
			Log.d("NetUtils", "getSettings Exception: " + e.toString());
			return defaultValue;
		}
	}

	public static boolean getBooleanSetting(Activity activity, String preferenceKey, boolean defaultValue) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		return sp.getBoolean(preferenceKey, defaultValue);
	}


	/**
	 * Finds the last occurrence of key and keeps the text after that occurrence's first character.
	 * If key is absent, the string comes back unchanged. For example, "a/b/c.mp3" with "/" gives
	 * "c.mp3", and "x--y" with "--" gives "-y".
	 */
	public static String getSuffixAfter(String sourceString, String key) {
		int last = sourceString.lastIndexOf(key);
		if (last > -1) sourceString = sourceString.substring(last + 1);
		return sourceString;
	}

	/**
	 * Returns true only for MEDIA_MOUNTED. Read-only media and every other state give false.
	 */
	public static boolean isExternalStorageWritable(Context context) {
		String state = Environment.getExternalStorageState();
		boolean result = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {  // We can read and write the media
			result = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			result = false;   //  We can only read the media
		} else {
			result = false;   //  Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
		}
		return result;
	}

	/**
	 * Masks the size bits out of screenLayout and compares them as numbers, so large (3) and
	 * xlarge (4) both pass. Normal (2) fails because 2 >= 3 is false.
	 */
	public static boolean isLargeScreen(Context context) {
		Configuration config = context.getResources().getConfiguration();

		boolean isLargeScreen = false;
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			isLargeScreen = true;
		}
		return isLargeScreen;
	}

	/**
	 * Returns true only when an active network exists and reports itself connected. Any exception,
	 * such as a SecurityException when the network-state permission is missing, is logged and
	 * answered with false.
	 */
	public static boolean isOnline(Context context) {
		boolean isOnline = false;

		try {
			ConnectivityManager cm =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			isOnline = activeNetwork != null && activeNetwork.isConnected();

			return isOnline;
		} catch (Exception e) {
			Log.d("isOnline", "Exception: " + e.toString());
			return isOnline;
		}
	}

	/**
	 * Both strings are lowercased first, so a null argument throws NullPointerException. After
	 * that, the value needs at least 2 characters and the query at least 1. The exact and prefix
	 * checks are also substrings, so any match beyond the substring test comes from the normalized
	 * fallback.
	 */
	public static boolean matchesLoosely(String value, String query) {
		value = value.toLowerCase(Locale.getDefault());
		query = query.toLowerCase(Locale.getDefault());

		if (value.length() < 2 || query.length() < 1) {
			return false;
		}
		if (value.equalsIgnoreCase(query)) {
			return true;
		}
		if (value.startsWith(query)) {
			return true;
		}
		if (value.indexOf(query) > -1) {
			return true;
		}

		// Example: the value "rock-n-roll" and the query "rocknroll" fail the substring test.
		// matchesNormalized then strips the hyphens from both, and they match exactly.
		String search = query.toLowerCase(Locale.getDefault());
		return AppUtils.matchesNormalized(value, search);
	}

	//remove commas, hyphens, semicolons, exclamation marks and apostrophes, and collapse repeated whitespace in both strings
	public static boolean matchesNormalized(String value, String query) {
		value = value.toLowerCase(Locale.getDefault());
		value = value.replaceAll(",", "");
		query = query.toLowerCase(Locale.getDefault());
		query = query.replaceAll(",", "");

		value = value.replaceAll("-", "");
		query = query.replaceAll("-", "");

		value = value.replaceAll(";", "");
		query = query.replaceAll(";", "");

		value = value.replaceAll("!", "");
		query = query.replaceAll("!", "");

		value = value.replaceAll("'", "");
		query = query.replaceAll("'", "");

		// Runs of two or more whitespace characters shrink to one space, while single spaces stay.
		// So "a  b" and "a b" become equal, but "ab" and "a b" do not.
		value = value.replaceAll("\\s{2,}", " ");
		query = query.replaceAll("\\s{2,}", " ");
		//checking begins here

		if (value.length() < 1 || query.length() < 2) {
			// Reached when normalizing left the value empty or the query shorter than 2
			// characters. For example, the query "a!" becomes "a" and fails here, though
			// matchesLoosely accepts one-character queries.
			return false;
		}
		if (value.equalsIgnoreCase(query)) {
			return true;
		}
		if (value.startsWith(query)) {
			return true;
		}

		if (value.indexOf(query) > -1) {
			return true;
		}

		// Unlike matchesLoosely, this also matches when the value lies inside the query. For
		// example, the value "rock" matches the query "rock music".
		if (query.indexOf(value) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same masked comparison as isLargeScreen against SCREENLAYOUT_SIZE_XLARGE (4), so a
	 * large layout (3) returns false.
	 */
	public static boolean isXLargeScreen(Context context) {
		Configuration config = context.getResources().getConfiguration();

		boolean isLargeScreen = false;
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			isLargeScreen = true;
		}
		return isLargeScreen;
	}

	public static void openUri(String urlString, Activity activity) {
		Uri uri = Uri.parse(urlString);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		intent.setData(uri);
		// Any exception from startActivity, such as when no app handles the URI, reaches the
		// caller.
		activity.startActivity(intent);
	}

	/**
	 * Downloads the media into a temporary cache file and plays it from there.
	 *
	 * @param context - the caller's context, such as from this or getApplicationContext()
	 */

	public static void playMediaFromUrl(Context context,
																			String urlToMediaOnServer,
																			MediaPlayer mediaPlayer) {
		try {
			final String MEDIA_PLAY_DEBUG_TAG = "reset media";

			// Every call downloads the media again and overwrites the same fixed-name file in the
			// cache directory.
			InputStream inputStream = openStream(urlToMediaOnServer);
			File file = new File(context.getCacheDir(), "ff012sam.tmp");
			FileOutputStream fos = new FileOutputStream(file);
			// The finally block closes the network stream and the file whether or not the copy
			// succeeds. A copy failure leaves a partial file and skips playback through the outer
			// catch.
			try {
				copyStream(inputStream, fos);
			} finally {
				inputStream.close();
				fos.flush();
				fos.close();
			}
			FileInputStream fis = new FileInputStream(file);//might fail with various exceptions
			// reset returns the player to its idle state, so setDataSource is allowed even while
			// it is playing. prepareAsync returns at once, and the player must reach the prepared
			// state before start can be called.
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				Log.d(MEDIA_PLAY_DEBUG_TAG, e.toString());
			}
			// MediaPlayer lets the caller close the descriptor as soon as setDataSource returns.
			fis.close();

		} catch (IOException e) {
			// Download and file errors are printed and swallowed, so the caller gets no signal
			// that nothing will play.
			e.printStackTrace();
		}

	}

	/**
	 * Plays the media from the named cache file, downloading it first if it is not cached yet.
	 *
	 * @param context - the caller's context, such as from this or getApplicationContext()
	 */

	public static void playCachedMedia(Context context,
																		 String urlToMediaOnServer,
																		 MediaPlayer mediaPlayer,
																		 String cachedShortFileName) {
		final String MEDIA_PLAY_DEBUG_TAG = "playMediaFromCache";
		Log.d(MEDIA_PLAY_DEBUG_TAG, "cachedShortFileName: " + cachedShortFileName);
		try {
			Log.d(MEDIA_PLAY_DEBUG_TAG, "cachedShortFileName: " + cachedShortFileName);
			// The cache file name comes from the caller. An existing file is played without any
			// network access, and once the system clears the cache directory the next call
			// downloads again.
			File file = new File(context.getCacheDir(), cachedShortFileName);
			// A download that fails partway deletes its partial file, so a later call downloads again.
			if (file.exists() == false) {
				Log.d(MEDIA_PLAY_DEBUG_TAG, "Cached file Not found... download necessary...");
				InputStream inputStream = openStream(urlToMediaOnServer);
				FileOutputStream fos = new FileOutputStream(file);
				try {
					copyStream(inputStream, fos);
				} catch (IOException e) {
					file.delete();
					throw e;
				} finally {
					inputStream.close();
					fos.flush();
					fos.close();
				}
			} else {
				Log.d(MEDIA_PLAY_DEBUG_TAG, "Cached file found... no download necessary...");
			}
			// Hands the file to the player in the same way as playMediaFromUrl: reset, set the
			// descriptor, prepare asynchronously. Player errors are only logged.
			FileInputStream fis = new FileInputStream(file);//might fail with various exceptions
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				Log.d("reset media", e.toString());
			}
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
