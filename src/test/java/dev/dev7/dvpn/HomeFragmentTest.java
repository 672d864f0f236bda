/*
 * Each test resets the static state that outlives activities and adjusts statics or shadows for
 * its case. It then builds MainActivity, drives it by clicks and runs the main looper to deliver
 * posted work. setUp points server 0 at a listening loopback socket and every flag URL at a local
 * HTTP server, so probes and image loads touch only this machine. Work on other threads is awaited
 * by polling in waitFor, which also moves the looper clock for the one-second tunnel ticker.
 */
package dev.dev7.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import dev.dev7.dvpn.dialogs.UpdateDialog;
import dev.dev7.dvpn.fragments.HomeFragment;
import dev.dev7.dvpn.utils.ServersUtils;
import dev.dev7.lib.v2ray.V2rayController;

/** The home screen's jobs, run from MainActivity with V2Ray servers that are ServerSockets on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listens on a free loopback port. A probe's TCP connect succeeds even though nothing calls
     * accept, since the backlog of 50 takes it.
     */
    private ServerSocket server;
    private HttpServer flagServer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reloading builds fresh JSON objects, dropping the ports and flag URLs a previous test
        // wrote, and resets the selection to the first server.
        ServersUtils.LoadServers(context);
        // Removes any ticker an earlier test left posted; it broadcasts disconnected only if the
        // state was not already that.
        V2rayController.StopV2ray(context);
        // These statics outlive any activity, so each test starts disconnected and never
        // connected.
        HomeFragment.LAST_VPN_CONNECTION_STATE = HomeFragment.VPN_DISCONNECTED;
        HomeFragment.isUserConnectedSuccessfully = false;
        InterstitialAd.setAdAvailableForTests(false);
        // A null prepare result means VPN consent is already held, so connecting skips the consent
        // screen.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        setServerPort(0, server.getLocalPort());
        // The path is relative, so the tests must run with the project directory as the working
        // directory.
        byte[] flag = Files.readAllBytes(Paths.get("src/main/res/drawable/connected.png"));
        flagServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        flagServer.createContext("/flag.png", exchange -> {
            exchange.sendResponseHeaders(200, flag.length);
            exchange.getResponseBody().write(flag);
            exchange.close();
        });
        flagServer.start();
        // Every server's flag points at the local server, so no image request leaves the machine.
        for (int i = 0; i < ServersUtils.SERVERS.length(); i++) {
            ServersUtils.SERVERS.getJSONObject(i).put("vpn_server_flag", "http://127.0.0.1:" + flagServer.getAddress().getPort() + "/flag.png");
        }
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        flagServer.stop(0);
    }

    private static void setServerPort(int index, int port) throws Exception {
        String config = "{\"outbounds\":[{\"protocol\":\"vmess\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":" + port + "}]}}]}";
        ServersUtils.SERVERS.getJSONObject(index).put("vpn_server_config", Base64.encodeToString(config.getBytes(), Base64.NO_WRAP));
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs only tasks already due. The looper clock does not move, so delayed posts such as
        // the ticker wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock a tenth of a second further each time, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, which is 50 s of looper time. The short real sleep gives background
        // threads such as the image download and the probe time to finish.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void clickConnection() {
        activity.findViewById(R.id.fh_tv_connection).performClick();
        idle();
    }

    private void connect() throws InterruptedException {
        start();
        clickConnection();
        // The stub reports connected only after one second of looper time, which waitFor supplies.
        waitFor(() -> text(R.id.fh_tv_connection).equals("CONNECTED"));
    }

    private static void answerLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void startShowsTheFirstServerAndLoadsItsFlag() throws Exception {
        start();
        // Germany, and later Netherlands and United States, are the titles of servers 0, 1 and 2
        // as loaded.
        assertEquals("Germany", text(R.id.fh_tv_server_name));
        assertEquals("Tap To Connect", text(R.id.fh_tv_connection));
        assertEquals(View.GONE, activity.findViewById(R.id.fh_custom_banner_ads).getVisibility());
        // The flag arrives off the UI thread from the local server, so it is polled for; a
        // BitmapDrawable means a decoded image was set.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.fh_iv_server_flag)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void shareSendsTheStoreLink() {
        start();
        activity.findViewById(R.id.fh_ib_share).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Download DVPN : " + UpdateDialog.UPDATE_LINK, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void connectHandsTheBlockedAppsToTheTunnelAndTicks() throws Exception {
        context.getSharedPreferences("blockedAppList", Context.MODE_PRIVATE).edit()
                .putString("0", "com.example.first").putString("1", "com.example.second").commit();
        connect();
        assertEquals(V2rayController.ConnectionState.V2RAY_CONNECTED, V2rayController.getConnectionState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fh_tv_connection_duration).getVisibility());
        // Log entry 0 is StartV2ray's start line, since the stop in setUp logs nothing. Its list
        // holds the user's two packages and then com.android.vending.
        assertTrue(ShadowLog.getLogsForTag("V2rayController").get(0).msg.endsWith("[com.example.first, com.example.second, com.android.vending]"));
        String duration = text(R.id.fh_tv_connection_duration);
        waitFor(() -> !text(R.id.fh_tv_connection_duration).equals(duration));
    }

    @Test
    public void anUnreachableServerIsReplacedByTheNext() throws Exception {
        // A socket closed at once leaves a port with nothing listening, so the probe's connect is
        // refused and returns -1.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        closed.close();
        setServerPort(0, closed.getLocalPort());
        setServerPort(1, server.getLocalPort());
        connect();
        // assertSame checks identity: ChangeSelectedServer picks the stored JSONObject itself.
        assertSame(ServersUtils.SERVERS.get(1), ServersUtils.SELECTED_SERVER);
        assertEquals("Netherlands", text(R.id.fh_tv_server_name));
    }

    @Test
    public void cancelWhileConnectingStops() throws Exception {
        start();
        clickConnection();
        // The click is answered at CONNECTING, before the one-second tick would report connected.
        waitFor(() -> V2rayController.getConnectionState() == V2rayController.ConnectionState.V2RAY_CONNECTING);
        clickConnection();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Three seconds would fire the one-second ticker several times had the stop not removed
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(V2rayController.ConnectionState.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertEquals("Tap To Connect", text(R.id.fh_tv_connection));
    }

    @Test
    public void disconnectAsksFirst() throws Exception {
        connect();
        clickConnection();
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("CONNECTED", text(R.id.fh_tv_connection));
        clickConnection();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(V2rayController.ConnectionState.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertEquals("Tap To Connect", text(R.id.fh_tv_connection));
    }

    @Test
    public void connectedComesAfterTheAdIsDismissed() throws Exception {
        InterstitialAd.setAdAvailableForTests(true);
        start();
        clickConnection();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Two seconds of looper time pass the one-second tick, yet the button must not read
        // CONNECTED while the ad is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals("CONNECTED", text(R.id.fh_tv_connection));
        // Closing the ad and running due tasks, with no clock advance, is enough for CONNECTED.
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("CONNECTED", text(R.id.fh_tv_connection));
    }

    @Test
    public void noNetworkDoesNotConnect() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        clickConnection();
        assertEquals("no internet access", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeFragment.VPN_DISCONNECTED, HomeFragment.VPN_CONNECTION_STATE);
    }

    @Test
    public void vpnConsentIsAskedFor() {
        // A non-null prepare result means consent is needed, so the click starts that intent for a
        // result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        start();
        clickConnection();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult looks up the request code the consent intent was started with and delivers
        // the result to the activity.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Permission not granted.", ShadowToast.getTextOfLatestToast());
        clickConnection();
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Permission granted please click again on connection button", ShadowToast.getTextOfLatestToast());
        assertEquals(V2rayController.ConnectionState.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
    }

    @Test
    public void theReviewIsAskedForOnceAfterAConnection() throws Exception {
        connect();
        // recreate rebuilds the activity, and the review prompt appears now that a connection has
        // succeeded.
        controller.recreate();
        idle();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(review.isShowing());
        // No thanks stores the answer, so the next recreate must show no new dialog and the latest
        // stays this one.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        controller.recreate();
        idle();
        assertSame(review, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aServerPickedFromTheListIsShownAtHome() throws Exception {
        start();
        activity.findViewById(R.id.fh_ll_servers_list).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.FRAGMENT_NAME).isHidden());
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.FRAGMENT_NAME).isHidden());
        pickServer(1);
        assertEquals("Netherlands", text(R.id.fh_tv_server_name));
    }

    @Test
    public void pickingAServerWhileConnectedStopsTheConnection() throws Exception {
        connect();
        pickServer(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("United States", text(R.id.fh_tv_server_name));
        assertEquals("Tap To Connect", text(R.id.fh_tv_connection));
        assertEquals(V2rayController.ConnectionState.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
    }

    /**
     * Opens the list, clicks the item at the given position and checks that the list closed
     * itself; positions follow the servers array.
     */
    private void pickServer(int position) {
        activity.findViewById(R.id.fh_ll_servers_list).performClick();
        idle();
        ListView servers = (ListView) activity.getSupportFragmentManager().findFragmentByTag("ServersFragment").getView();
        servers.performItemClick(null, position, position);
        idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.FRAGMENT_NAME).isHidden());
    }

    @Test
    public void theServerAfterTheLastIsTheFirst() throws Exception {
        // With three servers, index 2 gives (2 + 1) % 3 = 0, so the last wraps to the first.
        ServersUtils.SELECTED_SERVER = ServersUtils.SERVERS.getJSONObject(2);
        ServersUtils.ChangeSelectedServer();
        assertSame(ServersUtils.SERVERS.get(0), ServersUtils.SELECTED_SERVER);
    }
}
