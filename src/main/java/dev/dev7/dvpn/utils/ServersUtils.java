package dev.dev7.dvpn.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

import dev.dev7.dvpn.R;

public class ServersUtils {

    public static JSONArray SERVERS = new JSONArray();
    public static JSONObject SELECTED_SERVER = new JSONObject();
    /** When set, the selected server is probed before connecting, and the next one is tried if it fails. */
    public static boolean AUTO_SELECT_SERVER_ON_TIMEOUT = true;

    /** Reads res/raw/servers.json: the servers, with the first selected, and the remote blocked apps. */
    public static void LoadServers(Context context) {
        try (InputStream input = context.getResources().openRawResource(R.raw.servers)) {
            JSONObject data = new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
            SERVERS = data.getJSONArray("servers");
            SELECTED_SERVER = SERVERS.getJSONObject(0);
            JSONArray blockedApps = data.getJSONArray("blocked_apps");
            BlockedAppsUtils.REMOTE_BLOCKED_APPS.clear();
            for (int i = 0; i < blockedApps.length(); i++) {
                BlockedAppsUtils.REMOTE_BLOCKED_APPS.add(blockedApps.getString(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("res/raw/servers.json can't be read", e);
        }
    }

    /** Selects the server after the selected one, the first after the last. */
    public static void ChangeSelectedServer() throws JSONException {
        int selected = -1;
        for (int i = 0; i < SERVERS.length(); i++) {
            if (SERVERS.get(i) == SELECTED_SERVER) {
                selected = i;
            }
        }
        SELECTED_SERVER = SERVERS.getJSONObject((selected + 1) % SERVERS.length());
    }
}
