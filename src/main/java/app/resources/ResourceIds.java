package app.resources;

public final class ResourceIds {
    public static final int buttonLayoutId = R.string.No_;

    public static final int dialogLayoutId = R.string.Yes_;

}
