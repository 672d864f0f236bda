/*
 * Stand-in for the maker's V2Ray library, which is not served. A VPN tunnel is a device, so no
 * traffic goes through it: it only reports the tunnel's states and time the way the library does,
 * in app-only "CONNECTION_INFO" broadcasts with the extras "STATE" and "DURATION". The server
 * probe, getV2rayServerDelay, does real work.
 */
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class V2rayController {

    public enum ConnectionState {V2RAY_CONNECTED, V2RAY_CONNECTING, V2RAY_DISCONNECTED}

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static ConnectionState connectionState = ConnectionState.V2RAY_DISCONNECTED;
    private static Runnable ticker;

    public static ConnectionState getConnectionState() {
        return connectionState;
    }

    /** Times a TCP connect to the first outbound's server: milliseconds, or -1 for a bad config or no answer in 3 s. */
    public static long getV2rayServerDelay(String config) {
        try (Socket socket = new Socket()) {
            JSONObject server = firstServer(config);
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), 3000);
            return Math.max(1, (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Connecting, then connected a second later, with the duration broadcast every second. */
    public static void StartV2ray(Context context, String remark, String config, ArrayList<String> blockedApplications) {
        Context app = context.getApplicationContext();
        StopV2ray(app);
        try {
            firstServer(config);
        } catch (JSONException e) {
            Log.e("V2rayController", "bad config for " + remark + ": " + e);
            return;
        }
        Log.i("V2rayController", "starting " + remark + ", apps kept out: " + blockedApplications);
        setState(app, ConnectionState.V2RAY_CONNECTING, 0);
        ticker = new Runnable() {
            private long seconds = 0;

            @Override
            public void run() {
                setState(app, ConnectionState.V2RAY_CONNECTED, seconds++);
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(ticker, 1000);
    }

    public static void StopV2ray(Context context) {
        handler.removeCallbacks(ticker);
        if (connectionState != ConnectionState.V2RAY_DISCONNECTED) {
            setState(context.getApplicationContext(), ConnectionState.V2RAY_DISCONNECTED, 0);
        }
    }

    private static JSONObject firstServer(String config) throws JSONException {
        return new JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
                .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
    }

    private static void setState(Context context, ConnectionState state, long seconds) {
        connectionState = state;
        Intent intent = new Intent("CONNECTION_INFO").setPackage(context.getPackageName());
        intent.putExtra("STATE", state);
        intent.putExtra("DURATION", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        context.sendBroadcast(intent);
    }
}
