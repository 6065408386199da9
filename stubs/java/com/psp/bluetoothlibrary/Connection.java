// Stand-in for the psp Bluetooth library's Connection (the library is served by no registry): an RFCOMM (SPP) client
// over Android's BluetoothSocket. Connecting and reading run on a worker thread; every callback comes on the main looper.
package com.psp.bluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Connection {

    private static final String TAG = Connection.class.getSimpleName();
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final int CONNECTING = 101, CONNECTED = 102, DISCONNECTED = 103;
    private static final int CONNECT_FAILED = 201, SOCKET_NOT_FOUND = 202;
    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile BluetoothSocket socket;
    private Thread reader;
    private String address;
    private BluetoothListener.onConnectionListener connectionListener;

    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && device.getAddress().equals(address)) lost(socket);
        }
    };

    public Connection(Context context) {
        this.context = context;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    }

    public void connect(String address, boolean secure, BluetoothListener.onConnectionListener connectionListener, BluetoothListener.onReceiveListener receiveListener) {
        this.connectionListener = connectionListener;
        new Thread(() -> {
            BluetoothSocket s = createSocket(address, secure);
            if (s == null) {
                mainHandler.post(() -> connectionListener.onConnectionFailed(SOCKET_NOT_FOUND));
                return;
            }
            mainHandler.post(() -> connectionListener.onConnectionStateChanged(s, CONNECTING));
            try {
                s.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed: " + e.getMessage());
                close(s);
                mainHandler.post(() -> connectionListener.onConnectionFailed(CONNECT_FAILED));
                return;
            }
            synchronized (this) {
                this.address = address;
                reader = Thread.currentThread();
                socket = s;
                ContextCompat.registerReceiver(context, aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED), ContextCompat.RECEIVER_EXPORTED);
            }
            mainHandler.post(() -> connectionListener.onConnectionStateChanged(s, CONNECTED));
            try {
                InputStream in = s.getInputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    String chunk = new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
                    mainHandler.post(() -> receiveListener.onReceived(chunk));
                }
            } catch (IOException e) {
                Log.d(TAG, "read ended: " + e.getMessage());
            }
            lost(s);
        }, "Connection").start();
    }

    public boolean isConnected() {
        return socket != null;
    }

    public boolean send(byte[] data) {
        BluetoothSocket s = socket;
        if (s == null) return false;
        try {
            s.getOutputStream().write(data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e.getMessage());
            return false;
        }
    }

    // No callback: the caller ends the link itself.
    public synchronized void disconnect() {
        if (socket == null) return;
        context.unregisterReceiver(aclReceiver);
        close(socket);
        socket = null;
        // Closing the socket ends a blocked read; the interrupt also ends one on a piped stream.
        reader.interrupt();
    }

    // The link dropped while connected (read ended, or the ACL link went down).
    private synchronized void lost(BluetoothSocket s) {
        if (s == null || s != socket) return;
        disconnect();
        mainHandler.post(() -> connectionListener.onConnectionStateChanged(null, DISCONNECTED));
    }

    private BluetoothSocket createSocket(String address, boolean secure) {
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            return secure ? device.createRfcommSocketToServiceRecord(SPP_UUID) : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "no socket for " + address + ": " + e.getMessage());
            return null;
        }
    }

    private static void close(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed: " + e.getMessage());
        }
    }
}
