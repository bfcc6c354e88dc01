package com.allero.brinetix.sheetstunes.ads;

import android.util.Log;

import app.download.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTextReplacer {

    /**
     * Reads the whole stream as UTF-8 text and returns its bytes with every target replaced, or
     * null when reading fails.
     */
    public byte[] readAndReplace(InputStream stream, String target, String replacement) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream is drained to its end but not closed here.
            AppUtils.copyStream(stream, bytes);
            // replace swaps every literal occurrence, not a regex; invalid UTF-8 bytes come back
            // as replacement characters.
            return bytes.toString("UTF-8").replace(target, replacement).getBytes("UTF-8");
        } catch (IOException e) {
            Log.d("StreamTextReplacer", "readAndReplace: " + e.toString());
            return null;
        }
    }
}
