/*
 * Turns each received broadcast into one yes/no callback by querying the currently active network,
 * whatever the broadcast carries. Registration is left to the owner, and the listener is fixed at
 * construction.
 */
package com.ralmetix.hwmarket.assembly.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络变化广播接收者
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private OnConnectivityChangedListener listener;

    public ConnectivityReceiver(OnConnectivityChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (listener != null) {
            // No active network gives a null info and reports false; a network that exists but is
            // not yet connected also reports false.
            listener.onConnectivityChanged(info != null && info.isConnected());
        }
    }

    public interface OnConnectivityChangedListener {
        /**
         * @param isNetworkAviable 网络是否可用
         */
        void onConnectivityChanged(boolean isNetworkAviable);
    }
}
