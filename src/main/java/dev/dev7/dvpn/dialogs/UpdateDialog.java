package dev.dev7.dvpn.dialogs;

public class UpdateDialog {

    /** The app's store page. */
    public static final String UPDATE_LINK = "https://play.google.com/store/apps/details?id=dev.dev7.dvpn";
}
