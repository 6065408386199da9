// Stand-in for the psp Bluetooth library's listener interfaces (the library is served by no registry).
package com.psp.bluetoothlibrary;

import android.bluetooth.BluetoothSocket;

public interface BluetoothListener {

    interface onConnectionListener {
        // state: 101 connecting, 102 connected, 103 disconnected (socket null)
        void onConnectionStateChanged(BluetoothSocket socket, int state);

        // reason: 201 connect failed, 202 no socket
        void onConnectionFailed(int reason);
    }

    interface onReceiveListener {
        void onReceived(String data);
    }
}
