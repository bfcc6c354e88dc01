package app.resources;

public final class ResourceIds {
    public static final int buttonLayoutId = R.layout.minibutton;

    public static final int dialogLayoutId = R.layout.select_dialog_item_holo_copy;

}
