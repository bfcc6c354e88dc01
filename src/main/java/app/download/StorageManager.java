/*
 * Checks free space on external storage and in the app's internal files directory against a byte
 * threshold, and logs the free amount on each check. The constructor keeps the context, which the
 * internal check needs, and the handler. It also fills urls with two fixed configuration-file
 * locations in a set order.
 */
package app.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class StorageManager {

	private static String TAG = "WPStorageManager";
	ArrayList<String> urls = null;
	Context context = null;

	int index = 0;
	String lastName = null;
	int attempt = 0;

	Handler handler = null;
	ProgressDialog progressDialog = null;
	StorageListener listener = null;

	public StorageManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		loadConfigUrls();
	}

	private void loadConfigUrls() {
		urls = new ArrayList<String>();
		urls.add("https://files.example/u/00000000/appconfig/appconfig.txt");
		urls.add("http://media.example/appconfig/appconfig.txt");
	}

	public interface StorageListener {

	}

	/**
	 * minBytes is compared with bytes from getFreeSpace, and equal space counts as not enough.
	 */
	public boolean hasEnoughSpaceOnExternal(long minBytes) {
		// This is the shared external root, not the app-specific directory that
		// AppUtils.getExternalFile uses.
		File external = Environment.getExternalStorageDirectory();
		long freeSpace = external.getFreeSpace();

		Log.d(TAG, " hasEnoughSpaceOnInternal() Free Space: " + freeSpace);
		if (freeSpace > minBytes) {
			return true;
		}

		return false;
	}

	/**
	 * Uses the same strict comparison as the external check. For example, minBytes 1000 with 1000
	 * bytes free returns false, and with 1001 bytes free returns true.
	 */
	public boolean hasEnoughSpaceOnInternal(long minBytes) {
		File internal = context.getFilesDir();
		long freeSpace = internal.getFreeSpace();

		Log.d(TAG, "hasEnoughSpaceOnInternal( ) Free Space: " + freeSpace);
		if (freeSpace > minBytes) {
			return true;
		}

		return false;
	}
}
