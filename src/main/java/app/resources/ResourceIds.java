/*
 * Exposes the yes and no identifiers as public int constants.
 */
package app.resources;

public final class ResourceIds {
    public static final int noStringId = R.string.No_;

    public static final int yesStringId = R.string.Yes_;

}
