/*
 * Notifies the home screen after the selected server changes.
 */
package dev.dev7.dvpn.interfaces;

public interface ChangeServerListener {
    void onServerChanged();
}
