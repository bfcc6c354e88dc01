// Stand-in for Google app indexing's AppIndex API (the app creates no client): does nothing.
package app.indexing.api.common.action;

import com.google.android.gms.common.api.GoogleApiClient;

public class IndexingApi {
    public static final IndexingApi api = new IndexingApi();

    public void start(GoogleApiClient client, IndexAction action) {}

    public void end(GoogleApiClient client, IndexAction action) {}
}
