/*
 * Lets the user choose a Bluetooth printer and returns its address. onCreate fills the first list
 * with the paired devices and registers a receiver for discovery results. The scan button starts
 * discovery, and each unpaired device found is added once to the second list. Both lists share one
 * click listener, which cuts the address off the end of the row text, returns it and finishes.
 * onDestroy stops discovery and unregisters the receiver.
 */
package cn.com.torsanix.app.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.widgets.BaseActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.Set;

/**
 * 选择蓝牙打印机: lists the paired devices and, after a scan, the devices found nearby. A tap
 * returns the device's MAC address as EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceListActivity extends BaseActivity {

    /**
     * The key of the result extra that holds the chosen address.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Length of a MAC address such as "00:11:22:AA:BB:CC", the last part of every row.
     */
    private static final int ADDRESS_LENGTH = 17;

    private BluetoothAdapter btAdapter;
    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;
    private TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTextView = findViewById(R.id.title_textView);
        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery();
            }
        });

        // The rows are plain strings built by getRow, so the row text is the only place the
        // address is kept.
        pairedDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        newDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(deviceClickListener);
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);

        // Registered here and unregistered in onDestroy, so found devices are received for as long
        // as the screen exists.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        // Checked for null, since getBondedDevices may return null rather than an empty set.
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesAdapter.add(getRow(device));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a scan still running, so discovery does not go on after the screen has closed.
        btAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    /**
     * Starts a new scan; devices found are added to the second list as they come.
     */
    private void doDiscovery() {
        titleTextView.setText("扫描中...");
        // A scan already under way is cancelled first, so the scan button always restarts
        // discovery.
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }
        btAdapter.startDiscovery();
    }

    /**
     * A row is the device name and, on the next line, its address.
     */
    private String getRow(BluetoothDevice device) {
        String name = device.getName();
        if (name == null) {
            name = "未知设备";
        }
        // The address goes last so the click listener can cut it from the end. For example,
        // "未知设备\n00:11:22:AA:BB:CC" ends in the 17 characters of the address.
        return name + "\n" + device.getAddress();
    }

    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Discovery slows the connection that follows, so it stops here.
            btAdapter.cancelDiscovery();
            String row = (String) parent.getItemAtPosition(position);
            // Relies on getRow putting the address last. For a row of length 24, substring(7)
            // returns the final 17 characters, which are the address.
            String address = row.substring(row.length() - ADDRESS_LENGTH);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are already in the first list.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String row = getRow(device);
                    // getPosition compares rows with equals, so a device reported more than once
                    // during a scan appears once.
                    if (newDevicesAdapter.getPosition(row) < 0) {
                        newDevicesAdapter.add(row);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery has ended, so the title's scanning text is replaced.
                titleTextView.setText("选择打印机");
            }
        }
    };
}
