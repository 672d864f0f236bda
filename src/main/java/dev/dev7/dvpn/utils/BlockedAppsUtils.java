package dev.dev7.dvpn.utils;

import java.util.ArrayList;

public class BlockedAppsUtils {

    /** Packages that the server data keeps out of the tunnel, beside the user's own list. */
    public static ArrayList<String> REMOTE_BLOCKED_APPS = new ArrayList<>();
}
