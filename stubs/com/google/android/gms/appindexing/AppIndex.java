// Stand-in for Google app indexing's AppIndex (the app creates no client): its AppIndexApi does nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {
    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        public void start(GoogleApiClient client, Action action) {}

        public void end(GoogleApiClient client, Action action) {}
    };
}
