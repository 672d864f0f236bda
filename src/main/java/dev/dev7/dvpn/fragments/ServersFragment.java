/*
 * Lists the loaded servers by English title. A tap makes that server the selected one, tells the
 * registered listener, and pops this fragment off the back stack so the hidden home screen shows
 * again.
 */
package dev.dev7.dvpn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.interfaces.ChangeServerListener;
import dev.dev7.dvpn.utils.ServersUtils;

public class ServersFragment extends Fragment {

    /**
     * Static, so all instances share it; it must be set before any item is tapped.
     */
    private static ChangeServerListener changeServerListener;

    public static void setChangeServerListener(ChangeServerListener listener) {
        changeServerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < ServersUtils.SERVERS.length(); i++) {
            // List positions match array indices, which the click handler relies on; a missing
            // title shows as empty text.
            titles.add(ServersUtils.SERVERS.optJSONObject(i).optString("vpn_server_en_title"));
        }
        ListView serversList = new ListView(requireContext());
        serversList.setBackgroundColor(getResources().getColor(R.color.white));
        serversList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        // A pick becomes the selected server, the home screen hears of it, and the list closes.
        serversList.setOnItemClickListener((parent, view, position, id) -> {
            // Keeps the very object from SERVERS, which ChangeSelectedServer needs since it finds
            // the index by reference.
            ServersUtils.SELECTED_SERVER = ServersUtils.SERVERS.optJSONObject(position);
            changeServerListener.onServerChanged();
            getParentFragmentManager().popBackStack();
        });
        return serversList;
    }
}
