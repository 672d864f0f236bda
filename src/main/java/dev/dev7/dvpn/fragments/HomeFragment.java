/*
 * Drives the home screen of a VPN client: it mirrors the v2ray controller's connection state in
 * the UI, starts and stops the tunnel, and puts interstitial ads in front of some actions. When
 * the view is created it reads the controller's current state, wires the click listeners and
 * registers a receiver for "CONNECTION_INFO" broadcasts, which push the duration text and state
 * changes. A connect tap runs prepareConnection, then the network, permission and VpnService
 * checks, then testSelectedServerConnection (which can probe the server on a worker thread and
 * switch servers on failure), then startConnection. Within this class VPN_CONNECTION_STATE is
 * written only by setFragmentState, and isStopConnectionRequested lets a cancel made while
 * connecting override later progress reports. The receiver registered in initVariables is
 * unregistered in onDestroy.
 */
package dev.dev7.dvpn.fragments;

import static android.app.Activity.RESULT_OK;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.ads.admob.AdmobInterstitialAds;
import dev.dev7.dvpn.ads.custom.CustomBanner;
import dev.dev7.dvpn.dialogs.DisconnectDialog;
import dev.dev7.dvpn.dialogs.GoogleReviewDialog;
import dev.dev7.dvpn.dialogs.ProcessDialog;
import dev.dev7.dvpn.dialogs.UpdateDialog;
import dev.dev7.dvpn.interfaces.ChangeFragmentListener;
import dev.dev7.dvpn.network.HttpRequestWrapper;
import dev.dev7.dvpn.network.NetworkUtils;
import dev.dev7.dvpn.utils.BlockedAppsUtils;
import dev.dev7.dvpn.utils.CryptoUtils;
import dev.dev7.dvpn.utils.ServersUtils;
import dev.dev7.lib.v2ray.V2rayController;

import java.util.ArrayList;
import java.util.Map;

public class HomeFragment extends Fragment {

    public static final String FRAGMENT_NAME = "HomeFragment";
    /**
     * The three state codes. VPN_CONNECTION_STATE holds one of them, and it decides both which
     * visuals setFragmentState applies and what a tap on the connection button does.
     */
    public static final int VPN_DISCONNECTED = 100;
    public static final int VPN_CONNECTED = 101;
    public static final int VPN_CONNECTING = 102;
    /**
     * Static, so it outlives this fragment instance. setFragmentState writes it on the caller's
     * thread before the matching UI update has run on the UI thread.
     */
    public static int VPN_CONNECTION_STATE = VPN_DISCONNECTED;
    /**
     * Remembers the last applied state. A switch from any other state to DISCONNECTED also resets
     * isAfterConnectAdsLoaded, so the next connection goes through the after-connect ad again.
     */
    public static int LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
    /**
     * Cleared whenever a connection is prepared or stopped. It is set true only once the
     * after-connect ad step has produced a result.
     */
    public static boolean isUserConnectedSuccessfully = false;
    private View homeFragmentView;
    private ScrollView backGround;
    private TextView tvConnectionDuration;
    private TextView tvServerName;
    private ImageView ivServerFlag;
    private TextView btnConnection;
    private ImageView ivBirdStatus;
    private ChangeFragmentListener changeFragmentListener;
    private ProcessDialog processDialog;
    /**
     * Set when the user cancels while connecting, and reset on a fresh connect tap. The broadcast
     * receiver and the server-probe thread check it, so a late CONNECTED or CONNECTING report
     * leads to a stop or to the disconnected UI instead of progress.
     */
    private boolean isStopConnectionRequested = false;
    private BroadcastReceiver mainBroadcastReceiver;
    /**
     * Receives the result of the system VPN consent screen that prepareConnection launches. Even
     * after consent, nothing is started here: the UI returns to disconnected and the user taps
     * again, and this time VpnService.prepare returns null.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Toast.makeText(requireContext(), "Permission granted please click again on connection button", Toast.LENGTH_SHORT).show();
                    setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                } else {
                    Toast.makeText(requireContext(), "Permission not granted.", Toast.LENGTH_LONG).show();
                    setFragmentState(VPN_DISCONNECTED, "Permission Error");
                }
            });
    /**
     * Counts retries in updateServerInfo. It allows at most 5 extra attempts and is reset to 0 on
     * success.
     */
    private int tryToUpdateServerInfo = 0;
    /**
     * Stays true while an after-connect ad request is in flight, so repeated CONNECTED broadcasts
     * do not start a second request.
     */
    private boolean isAfterConnectAdsOnRun = false;
    /**
     * True once the after-connect ad has been handled for the current connection. Later CONNECTED
     * broadcasts then go straight to the connected UI.
     */
    private boolean isAfterConnectAdsLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        homeFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        Window window = requireActivity().getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds and
        // the translucent status flag is cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.cello_grey));

        return homeFragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initVariables looks up views on homeFragmentView, so it has to run after onCreateView
        // has inflated the layout.
        initVariables();

    }

    private void initVariables() {

        // The host activity must implement ChangeFragmentListener; otherwise this cast throws
        // ClassCastException.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        // Shares plain text made of the app name and the update link. Any failure, for example no
        // activity able to handle ACTION_SEND, is shown as a toast.
        homeFragmentView.findViewById(R.id.fh_ib_share).setOnClickListener(view -> {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        backGround = homeFragmentView.findViewById(R.id.fh_sv_background);
        tvConnectionDuration = homeFragmentView.findViewById(R.id.fh_tv_connection_duration);
        tvServerName = homeFragmentView.findViewById(R.id.fh_tv_server_name);
        ivServerFlag = homeFragmentView.findViewById(R.id.fh_iv_server_flag);
        btnConnection = homeFragmentView.findViewById(R.id.fh_tv_connection);
        ivBirdStatus = homeFragmentView.findViewById(R.id.fh_iv_bird_status);

        // Brings the UI in line with a tunnel that may already be running, for example when the
        // screen is recreated. The enum is matched by its name, and any other value leaves the
        // state alone. The connected case marks the after-connect ad as done so it is not shown
        // for an existing connection.
        String connectionStatus = V2rayController.getConnectionState().toString();
        switch (connectionStatus) {
            case "V2RAY_CONNECTED":
                isAfterConnectAdsLoaded = true;
                LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                setFragmentState(VPN_CONNECTED, "Connection Secure");
                break;

            case "V2RAY_CONNECTING":
                setFragmentState(VPN_CONNECTING, "Connecting...");
                break;

            case "V2RAY_DISCONNECTED":
                setFragmentState(VPN_DISCONNECTED, "Not Connected");
                break;
        }

        // While connected, a tap goes through an ad and then a disconnect confirmation. While
        // connecting, a tap opens a confirmation whose accept sets the cancel flag and stops. In
        // any other state the tap clears the flag and starts a new connection.
        btnConnection.setOnClickListener(view -> {
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                loadBeforeDisconnectAds();
            } else if (VPN_CONNECTION_STATE == VPN_CONNECTING) {
                new DisconnectDialog(requireActivity(), () -> {
                    isStopConnectionRequested = true;
                    stopConnection();
                });
            } else {
                isStopConnectionRequested = false;
                prepareConnection();
            }
        });

        // While connected, opening the server list first tries an interstitial, and the list opens
        // either when no ad is available or after the ad has been shown. processDialog is assigned
        // further down in initVariables, before any click can arrive.
        homeFragmentView.findViewById(R.id.fh_ll_servers_list).setOnClickListener(view -> {
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                processDialog.show();
                new AdmobInterstitialAds(requireContext(),
                        requireActivity(),
                        "main_open_servers_list",
                        false,
                        new AdmobInterstitialAds.InterstitialAdListener() {
                            @Override
                            public void onInterstitialAdLoaded(boolean isAvailable, InterstitialAd mInterstitialAd) {
                                processDialog.dismiss();
                                if (isAvailable) {
                                    mInterstitialAd.show(requireActivity());
                                } else {
                                    changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                                }
                            }

                            @Override
                            public void onInterstitialAdShowDone() {
                                processDialog.dismiss();
                                changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                            }
                        });
            } else {
                changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
            }
        });

        updateServerInfo();
        // The listener is static on ServersFragment. When a server is picked, the header is
        // refreshed and any active or pending connection is stopped. 200 ms later the UI is set to
        // disconnected, after the stop has been posted.
        ServersFragment.setChangeServerListener(() -> {
            updateServerInfo();
            //if status is not disconnected, stop the current connection
            if (VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                stopConnection();
                try {
                    new Handler().postDelayed(() -> {
                        setFragmentState(VPN_DISCONNECTED, "Not Connected");
                    }, 200);
                } catch (Exception e) {
                }
            }
        });

        processDialog = new ProcessDialog(requireActivity());
        new CustomBanner(requireActivity(), homeFragmentView.findViewById(R.id.fh_custom_banner_ads));
        new GoogleReviewDialog(requireContext(), requireActivity());

        // Handles each "CONNECTION_INFO" broadcast on the UI thread. On CONNECTED it stops if a
        // cancel was requested; otherwise it goes through loadAfterConnectAds, which shows the
        // connected UI. Missing extras, or a detached fragment where requireActivity throws, end
        // up in the empty catch blocks.
        mainBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            tvConnectionDuration.setText(intent.getExtras().getString("DURATION"));
                            String vpnState = intent.getExtras().getSerializable("STATE").toString();
                            switch (vpnState) {
                                case "V2RAY_CONNECTED":
                                    if (isStopConnectionRequested) {
                                        stopConnection();
                                    } else {
                                        loadAfterConnectAds();
                                    }
                                    break;
                                case "V2RAY_CONNECTING":
                                    if (isStopConnectionRequested) {
                                        // Returning from the lambda keeps a cancelled attempt from
                                        // switching the UI back to connecting.
                                        return;
                                    }
                                    setFragmentState(VPN_CONNECTING, "Connecting...");
                                    break;
                                case "V2RAY_DISCONNECTED":
                                    setFragmentState(VPN_DISCONNECTED, "Not Connected");
                                    break;
                            }
                        } catch (Exception ignore) {
                        }
                    });
                } catch (Exception ignore) {
                }
            }
        };
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) and limits delivery to broadcasts
        // from this app. Older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(mainBroadcastReceiver, new IntentFilter("CONNECTION_INFO"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(mainBroadcastReceiver, new IntentFilter("CONNECTION_INFO"));
        }
    }

    /**
     * The order of steps is: clear the success flag, show the checking state, stop any existing
     * tunnel, then check the network, the notification permission (API 33 and later), VPN consent,
     * and finally test the server. Each early exit returns the UI to disconnected.
     */
    private void prepareConnection() {

        try {
            isUserConnectedSuccessfully = false;
            setFragmentState(VPN_CONNECTING, "Checking Network...");
            // Stopping first means a retry starts without a tunnel still running.
            stopConnection();

            if (!NetworkUtils.isNetworkConnected(requireContext())) {
                Toast.makeText(requireContext(), "no internet access", Toast.LENGTH_SHORT).show();
                setFragmentState(VPN_DISCONNECTED, "No Internet");
                return;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // The method returns without waiting for the answer, so the user has to
                        // tap again after responding to the permission prompt.
                        ActivityCompat.requestPermissions(requireActivity(), new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);

                        setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                        return;
                    }
                }
                // prepare returns an Intent while user consent is still needed, and null once
                // consent has been given.
                Intent vpnIntent = VpnService.prepare(requireContext());
                if (vpnIntent != null) {
                    activityResultLauncher.launch(vpnIntent);
                } else {

                    testSelectedServerConnection();
                }
            }
        } catch (Exception e) {
            try {
                Toast.makeText(requireContext(), "job failed", Toast.LENGTH_LONG).show();
                setFragmentState(VPN_DISCONNECTED, "Disconnected");
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Decodes the selected server's base64 config. With AUTO_SELECT_SERVER_ON_TIMEOUT set, the
     * delay is measured on a worker thread. A positive delay leads to a connection; zero or less
     * leads to a stop and changeServerAndReconnect, which comes back here through
     * prepareConnection. Both branches check the cancel flag first. Without the flag set, the
     * server is connected without a probe.
     */
    private void testSelectedServerConnection() {
        try {
            String config = CryptoUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));

            if (ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT) {
                setFragmentState(VPN_CONNECTING, "Checking Server...");
                new Thread(() -> {
                    try {
                        if (V2rayController.getV2rayServerDelay(config) > 0) {
                            //if user requested to stop, don't start the connection

                            if (isStopConnectionRequested) {
                                // The worker thread cannot touch views, so every UI step is posted
                                // to the UI thread.
                                requireActivity().runOnUiThread(() -> {
                                    setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                                });
                                return;
                            }

                            requireActivity().runOnUiThread(() -> {
                                setFragmentState(VPN_CONNECTING, "Connecting...");
                                startConnection();
                            });
                        } else {
                            if (isStopConnectionRequested) {
                                requireActivity().runOnUiThread(() -> {
                                    stopConnection();
                                    setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                                });
                                return;
                            }

                            requireActivity().runOnUiThread(() -> {
                                stopConnection();
                                changeServerAndReconnect();
                            });
                        }
                    } catch (Exception ignore) {
                    }
                }).start();
            } else {
                startConnection();
            }
        } catch (Exception e) {
            try {
                requireActivity().runOnUiThread(() -> {
                    Toast.makeText(requireContext(), "Could`nt check connection!", Toast.LENGTH_SHORT).show();
                    stopConnection();
                });
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Collects package names to exclude from the tunnel: first the local preferences, then the
     * remote list. A failure while reading them is logged, and the connection still starts with
     * whatever was collected. StartV2ray gets the application context, the server's English title
     * and the decoded config.
     */
    private void startConnection() {
        try {
            // load blocked apps list from shared preferences
            ArrayList<String> blockedAppsList = new ArrayList<>();
            SharedPreferences sharedPreferences = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
            try {
                Map<String, ?> allEntries = sharedPreferences.getAll();
                // Expects the keys to be consecutive indices starting at "0". For example, 3
                // entries stored as "0", "1", "2" give three names. If a key in that range is
                // absent, the result of get is null, and String.valueOf adds the text "null".
                for (int i = 0; i < allEntries.size(); i++) {
                    blockedAppsList.add(String.valueOf(allEntries.get(String.valueOf(i))));
                }
                //load remote blocked apps list
                blockedAppsList.addAll(BlockedAppsUtils.REMOTE_BLOCKED_APPS);
            } catch (Exception e) {
                Log.e("Blocked_Apps_Exception", e.toString());
            }

            String config = CryptoUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));

            V2rayController.StartV2ray(requireContext().getApplicationContext(),
                    ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"),
                    config,
                    blockedAppsList);
        }catch (Exception ignore){}
    }

    /**
     * Clears the success flag and posts the stop to the UI thread with the application context.
     * Every exception is swallowed, including the one requireActivity throws when the fragment is
     * detached, so callers use it in any state.
     */
    private void stopConnection() {
        try {
            isUserConnectedSuccessfully = false;
            requireActivity().runOnUiThread(() -> {
                try {
                    V2rayController.StopV2ray(requireContext().getApplicationContext());
                } catch (Exception ignore) {
                }
            });
        }catch (Exception ignore){}
    }

    @Override
    public void onResume() {
        // Refreshes the server header on every resume, for example after returning from the server
        // list.
        updateServerInfo();
        super.onResume();
    }

    /**
     * The automatic switch path: ChangeSelectedServer picks another server, the header is
     * refreshed after 200 ms, and prepareConnection runs again after 1200 ms, stopping,
     * re-checking and probing the new server.
     */
    private void changeServerAndReconnect() {

        try {
            setFragmentState(VPN_CONNECTING, "Changing Server..");

            ServersUtils.ChangeSelectedServer();

            new Handler().postDelayed(this::updateServerInfo, 200);
            new Handler().postDelayed(this::prepareConnection, 1200);

        } catch (Exception e) {
            stopConnection();
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the selected server's title, and the logo until the flag image loads from its URL, on
     * the UI thread. A failure retries the whole method up to 5 times in a row. For example, a
     * missing "vpn_server_flag" key fails each time, the counter goes from 1 to 5, and then the
     * retries stop.
     */
    private void updateServerInfo() {
        try {
            requireActivity().runOnUiThread(() -> {
                try {
                    tvServerName.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));

                    ivServerFlag.setImageResource(R.drawable.ic_logo_effected);
                    HttpRequestWrapper.LoadImageFromURL(requireActivity(), ServersUtils.SELECTED_SERVER.getString("vpn_server_flag"), ivServerFlag);

                    tryToUpdateServerInfo = 0;
                } catch (Exception ignore) {
                    if (tryToUpdateServerInfo < 5) {
                        tryToUpdateServerInfo++;
                        updateServerInfo();
                    }
                }
            });
        } catch (Exception e) {
            if (tryToUpdateServerInfo < 5) {
                tryToUpdateServerInfo++;
                updateServerInfo();
            }
        }
    }

    /**
     * The state field is set right away, and the visuals are updated on the UI thread. Only
     * CONNECTED shows the duration text, and the button label comes from the state itself. A value
     * that matches no case changes the field and nothing visible.
     */
    private void setFragmentState(int state, String buttonText) {
        VPN_CONNECTION_STATE = state;
        try {
            requireActivity().runOnUiThread(() -> {
                switch (state) {
                    case VPN_CONNECTED:
                        backGround.setBackground(getResources().getDrawable(R.drawable.bg_main_connected));
                        ivBirdStatus.setImageResource(R.drawable.connected);
                        btnConnection.setBackground(getResources().getDrawable(R.drawable.bg_btn_connected));
                        btnConnection.setText("CONNECTED");
                        tvConnectionDuration.setVisibility(View.VISIBLE);
                        tvConnectionDuration.setTextColor(getResources().getColor(R.color.white));
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;

                        }
                        break;
                    case VPN_DISCONNECTED:
                        if (LAST_VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
                            // A move into DISCONNECTED from another state resets the ad flag, so
                            // the next connection shows the after-connect ad.
                            isAfterConnectAdsLoaded = false;
                        }
                        tvConnectionDuration.setVisibility(View.GONE);
                        backGround.setBackground(getResources().getDrawable(R.drawable.bg_main));
                        ivBirdStatus.setImageResource(R.drawable.disconnected);
                        btnConnection.setBackground(getResources().getDrawable(R.drawable.bg_btn_connect));
                        btnConnection.setText("Tap To Connect");
                        break;
                    case VPN_CONNECTING:
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTING) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTING;
                        }
                        backGround.setBackground(getResources().getDrawable(R.drawable.bg_main));
                        ivBirdStatus.setImageResource(R.drawable.connecting);
                        btnConnection.setBackground(getResources().getDrawable(R.drawable.bg_btn_connect));
                        btnConnection.setText("Connecting...");
                        tvConnectionDuration.setVisibility(View.GONE);
                        break;
                    default:
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs on each CONNECTED broadcast. If the ad has already been handled, it just shows the
     * connected UI; if a request is in flight, it does nothing. Otherwise it shows the progress
     * dialog and requests the "main_after_connect" placement, and the connected UI follows either
     * when no ad is available or after the ad has been shown.
     */
    private void loadAfterConnectAds() {

        if (isAfterConnectAdsLoaded) {
            setFragmentState(VPN_CONNECTED, "Connection Secure");
            return;
        } else if (isAfterConnectAdsOnRun) {
            return;
        }

        isAfterConnectAdsOnRun = true;
        processDialog.show();
        new AdmobInterstitialAds(requireContext(),
                requireActivity(),
                "main_after_connect",
                false,
                new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean isAvailable, InterstitialAd mInterstitialAd) {
                        try {
                            processDialog.dismiss();
                            if (isAvailable) {
                                mInterstitialAd.show(requireActivity());
                            } else {
                                isAfterConnectAdsOnRun = false;
                                isAfterConnectAdsLoaded = true;
                                setFragmentState(VPN_CONNECTED, "Connection Secure");
                            }
                            // The connection counts as successful as soon as a load result
                            // arrives, even while an ad is still on screen.
                            isUserConnectedSuccessfully = true;
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        isUserConnectedSuccessfully = true;
                        processDialog.dismiss();
                        isAfterConnectAdsOnRun = false;
                        isAfterConnectAdsLoaded = true;
                        setFragmentState(VPN_CONNECTED, "Connection Secure");
                    }
                });
    }

    /**
     * Shows the "main_before_disconnect" ad when one is available, and the confirmation dialog in
     * either case. The tunnel stops only if the user confirms in DisconnectDialog.
     */
    private void loadBeforeDisconnectAds() {
        processDialog.show();
        new AdmobInterstitialAds(requireContext(),
                requireActivity(),
                "main_before_disconnect",
                false,
                new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean isAvailable, InterstitialAd mInterstitialAd) {
                        processDialog.dismiss();
                        if (isAvailable) {
                            mInterstitialAd.show(requireActivity());
                        } else {
                            new DisconnectDialog(requireActivity(), () -> {
                                stopConnection();
                            });
                        }
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        processDialog.dismiss();
                        new DisconnectDialog(requireActivity(), () -> {
                            stopConnection();
                        });
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Pairs with the receiver registration made in initVariables.
        requireActivity().unregisterReceiver(mainBroadcastReceiver);
        super.onDestroy();
    }
}
