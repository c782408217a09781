/*
 * Turns the active network into one NetState and pushes it to every registered handler. onReceive
 * computes the state once per broadcast and gives that same value to each handler in list order;
 * isNetConnected answers only connected or not, for callers that do not need the kind of network.
 */
package com.cyrozo.keeper.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest's connectivity receiver: on each change it classifies the active network and tells
 * every handler in ehList.
 */
public class networkStatus extends BroadcastReceiver {
    /**
     * Public and static, so any code can add or remove handlers; the receiver instance keeps no
     * list of its own.
     */
    public static List<NetEventHandle> ehList = new ArrayList<NetEventHandle>();

    public interface NetEventHandle {
        void netState(NetState netCode);
    }

    public enum NetState {
        NET_NO, NET_2G, NET_3G, NET_4G, NET_WIFI, NET_UNKNOWN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Computed once, before the loop, so every handler hears the same state for this
        // broadcast.
        NetState state = getNetState(context);
        for (NetEventHandle handle : ehList) {
            handle.netState(state);
        }
    }

    public static boolean isNetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Mobile subtypes are classified as in listener.LocationListener.
     */
    private NetState getNetState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one not yet connected, is NET_NO.
        if (info == null || !info.isConnected()) {
            return NetState.NET_NO;
        }

        // Stays NET_UNKNOWN for any type other than Wi-Fi or mobile, and for a mobile subtype no
        // branch below recognises.
        NetState state = NetState.NET_UNKNOWN;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            state = NetState.NET_WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String subTypeName = info.getSubtypeName();
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    state = NetState.NET_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    state = NetState.NET_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    state = NetState.NET_4G;
                    break;
                default:
                    // Unlisted subtype codes fall back to the subtype's name: for example a name
                    // of "WCDMA" gives NET_3G, any other name keeps NET_UNKNOWN.
                    if (subTypeName.equalsIgnoreCase("TD-SCDMA") ||
                            subTypeName.equalsIgnoreCase("WCDMA") ||
                            subTypeName.equalsIgnoreCase("CDMA2000")) {
                        state = NetState.NET_3G;
                    }
                    break;
            }
        }
        return state;
    }
}
