package com.allero.brinetix.sheetstunes;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;

public class EmailHelper {

    /**
     * Offers the song's text, given as HTML, to the apps that send it, through a chooser.
     */
    public static void sendEmail(Activity activity, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml turns the markup into styled text, so receiving apps get the formatting
        // rather than raw tags.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.shareVia)));
    }
}
