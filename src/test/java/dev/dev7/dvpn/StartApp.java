package dev.dev7.dvpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dev.dev7.lib.v2ray.V2rayController;

/** Starts the app as its launcher does and prints what the home screen shows: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Server: " + ((TextView) activity.findViewById(R.id.fh_tv_server_name)).getText());
        System.out.println("Button: " + ((TextView) activity.findViewById(R.id.fh_tv_connection)).getText());
        System.out.println("Tunnel: " + V2rayController.getConnectionState());
    }
}
