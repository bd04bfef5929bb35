/*
 * Shows two lists of Bluetooth devices: bonded ones at once, and unbonded ones found by a scan
 * that the button starts. A tapped row's address goes to this app's service as a broadcast, and
 * the activity then closes. Rows are text of the form name, newline, address, which the click
 * listener splits again. A receiver registered in onCreate and unregistered in onDestroy fills the
 * found list as discovery reports devices.
 */
package com.example.android.BluetoothConnect;

import android.app.Activity;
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

// Lists paired and discovered devices; the one tapped goes to BluetoothBarcodeService as its address
public class DeviceListActivity extends Activity {
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = showList(R.id.paired_devices);
		// Both list adapters exist before the receiver is registered, since the receiver adds to
		// the found list.
		mNewDevicesArrayAdapter = showList(R.id.new_devices);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		// With no bonded devices the list shows a placeholder row, and that row is tappable too.
		if (pairedDevicesArrayAdapter.isEmpty()) {
			pairedDevicesArrayAdapter.add(getText(R.string.none_paired).toString());
		}
	}

	/**
	 * Both lists share one click listener, so a row from either list is handled the same way.
	 */
	private ArrayAdapter<String> showList(int id) {
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView listView = (ListView) findViewById(id);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(mDeviceClickListener);
		return arrayAdapter;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery is adapter-wide and continues after a scan is started, so it is cancelled here
		// as it is on a tap.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		// Clears the previous scan's rows. The scanning title set above is replaced when the
		// finish broadcast arrives.
		mNewDevicesArrayAdapter.clear();
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			mBtAdapter.cancelDiscovery();

			// the address is the row's last line
			String info = ((TextView) v).getText().toString();
			// For a row "name\naddress" this yields the text after the newline. A placeholder row
			// has no newline, so lastIndexOf gives -1 and its whole text is sent.
			String address = info.substring(info.lastIndexOf('\n') + 1);

			// the service takes it through its receiver, within this app
			Intent intent = new Intent("com.example.action.mybroadcast");
			intent.setPackage(getPackageName());
			intent.putExtra("msg", address);
			sendBroadcast(intent);
			finish();
		}
	};

	// Adds the devices that discovery finds, and ends the scan
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because the paired list already shows them. A device
				// with no name shows as "null".
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// A scan that finds nothing leaves a placeholder row instead of an empty list.
				if (mNewDevicesArrayAdapter.isEmpty()) {
					mNewDevicesArrayAdapter.add(getText(R.string.none_found).toString());
				}
			}
		}
	};
}
