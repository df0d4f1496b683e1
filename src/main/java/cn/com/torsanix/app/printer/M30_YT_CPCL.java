package cn.com.torsanix.app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import cn.com.torsanix.app.MyApplication;
import cn.com.torsanix.app.widgets.BluetoothChangedEvent;
import cn.com.torsanix.app.widgets.BusProvider;

/**
 * The CPCL label printer on Bluetooth. Connecting runs in the background; the outcome is posted
 * on the bus, on the main thread, as a BluetoothChangedEvent: 1 connected, 2 failed, 3 no
 * connection within CONNECT_TIMEOUT.
 */
public class M30_YT_CPCL {

    private static final long CONNECT_TIMEOUT = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object connectLock = new Object();
    /** Counts connect and disconnect calls; an attempt whose number is no longer current is dropped. */
    private int attempt;
    private Runnable timeout;

    /** Connects to the printer with this Bluetooth address. Call on the main thread. */
    public void connect(final String mac) {
        // Each call takes a new number; only the attempt holding the current number may post an
        // outcome.
        final int current = ++attempt;
        handler.removeCallbacks(timeout);
        timeout = new Runnable() {
            @Override
            public void run() {
                if (current == attempt) {
                    // Bumping the number makes the connect thread's later result be ignored, so
                    // only the event 3 is posted.
                    attempt++;
                    // Closing the port also ends a connect still blocked in open.
                    getPort().close();
                    BusProvider.getInstance().post(new BluetoothChangedEvent(3));
                }
            }
        };
        handler.postDelayed(timeout, CONNECT_TIMEOUT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected;
                // One attempt at a time, so a later attempt's socket replaces an earlier one's.
                synchronized (connectLock) {
                    // Any failure, an invalid address included, ends as connected = false and
                    // event 2.
                    try {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        BluetoothDevice device = adapter.getRemoteDevice(mac);
                        getPort().open(device);
                        connected = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        connected = false;
                    }
                }
                final boolean result = connected;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A timeout, a disconnect or a newer connect has taken over; nothing is
                        // posted for this attempt.
                        if (current != attempt) {
                            return;
                        }
                        // The timeout is cancelled so no event 3 follows this outcome.
                        handler.removeCallbacks(timeout);
                        BusProvider.getInstance().post(new BluetoothChangedEvent(result ? 1 : 2));
                    }
                });
            }
        }, "printer-connect").start();
    }

    public boolean isConnected() {
        return getPort().isOpen();
    }

    /** Closes the connection and drops an attempt still running. */
    public void disconnect() {
        attempt++;
        // Removing the timeout keeps a later event 3 from following a disconnect.
        handler.removeCallbacks(timeout);
        getPort().close();
    }

    public BluetoothPort getPort() {
        return MyApplication.getInstance().getBluetoothPort();
    }
}
