package cn.com.torsanix.app.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM (serial port profile) socket to the Bluetooth printer. One is held by MyApplication;
 * M30_YT_CPCL opens and closes it, the screens write print data to it.
 */
public class BluetoothPort {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private OutputStream outputStream;

    /**
     * Connects to the device, closing any earlier socket first. Blocks until connected; throws
     * when the connection fails or the socket is closed (by close or a newer open) meanwhile.
     */
    void open(BluetoothDevice device) throws IOException {
        BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        // The new socket is published before the blocking connect, so a close on another thread
        // can close it and end the connect.
        synchronized (this) {
            close();
            socket = newSocket;
        }
        newSocket.connect();
        synchronized (this) {
            // A close or a newer open replaced the socket meanwhile, so this connection is
            // dropped, not kept.
            if (socket != newSocket) {
                newSocket.close();
                throw new IOException("connection closed while connecting");
            }
            outputStream = newSocket.getOutputStream();
        }
    }

    synchronized boolean isOpen() {
        // outputStream is set only after connect succeeds, so a socket still connecting counts as
        // not open.
        return outputStream != null && socket.isConnected();
    }

    /** Closes the socket, also one still connecting. */
    synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared even when close threw, so isOpen reports false afterwards.
        socket = null;
        outputStream = null;
    }

    /**
     * Sends len bytes of data from off to the printer. A failed write closes the port, so the
     * printer shows as disconnected and can be connected again.
     */
    public void write(byte[] data, int off, int len) {
        OutputStream out;
        // The stream is taken under the lock but written outside it, so a slow write never holds
        // up close or open.
        synchronized (this) {
            out = outputStream;
        }
        if (out == null) {
            return;
        }
        try {
            out.write(data, off, len);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            close();
        }
    }
}
