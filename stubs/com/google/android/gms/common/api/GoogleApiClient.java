// Stand-in for Google Play services' GoogleApiClient (the app creates none): connecting does nothing.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    /**
     * Does nothing here, where the real client starts connecting to Google Play services.
     */
    public void connect() {}

    public void disconnect() {}
}
