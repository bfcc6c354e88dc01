// Stand-in for Google app indexing's Action: keeps the values it was created with.
package app.indexing.api.common.action;

import android.net.Uri;

public class IndexAction {
    final String type;
    final String title;
    final Uri webUrl;
    final Uri appUri;

    private IndexAction(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static IndexAction create(String type, String title, Uri webUrl, Uri appUri) {
        return new IndexAction(type, title, webUrl, appUri);
    }
}
