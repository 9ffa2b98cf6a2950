// Stand-in for the OpenVPN engine's status hub: state listeners, the last state and the VPN log.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * This stub's log grows without bound, while the engine trims its log back to a fixed number
     * of entries.
     */
    private static final List<String> log = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String lastConnectedVPN;

    /**
     * A new listener hears the current state at once.
     */
    public static synchronized void addStateListener(StateListener listener) {
        // A listener added twice is stored and notified twice in this stub, unlike the engine,
        // which skips one already present.
        listeners.add(listener);
        listener.updateState(lastState, lastMessage, 0, lastLevel);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * How the service reports a state to every listener.
     */
    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = message;
        lastLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static void setConnectedVPN(String uuid) {
        lastConnectedVPN = uuid;
        for (StateListener listener : listeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    public static String getLastConnectedVPNProfile() {
        return lastConnectedVPN;
    }

    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_NONETWORK;
    }

    public static void logWarning(String message) {
        Log.w("VpnStatus", message);
        log.add(message);
    }

    public static void logException(Exception e) {
        Log.e("VpnStatus", "exception", e);
        log.add(String.valueOf(e));
    }

    public static List<String> getLog() {
        return new ArrayList<>(log);
    }
}
