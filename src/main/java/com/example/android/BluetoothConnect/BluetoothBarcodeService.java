/*
 * Runs a background service that takes text commands from a local broadcast. "start" opens the
 * device picker, "stop" halts the chat service, and any text with a colon is used as a device
 * address to connect to. A BluetoothChatService is created in onCreate if the adapter is already
 * on, or later in setupChat, and it reports back through mHandler. The handler keeps the
 * connection state in mstate and calls start() again when a connection falls back to listening. It
 * also rebroadcasts each received byte buffer with its valid length. onDestroy unregisters the
 * receiver and stops the chat service.
 */
package com.example.android.BluetoothConnect;

import static com.example.android.BluetoothConnect.BluetoothChatService.*;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class BluetoothBarcodeService extends Service {
	private static final String TAG = "BluetoothBarcodeService";
	private static final boolean D = true;

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	// Name of the connected device
	private String mConnectedDeviceName = null;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private BluetoothChatService mChatService = null;
	public long timer1;
	String mDataRead;

	/**
	 * Holds the last connection state the handler saw, or STATE_NONE after a stop command; the
	 * handler compares against it to notice a change from connected back to listening.
	 */
	int mstate;
	MyReceiver myReceiver;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind, so the service is driven only by being started
		// and by the broadcast receiver.
		return null;
	}

	@Override
	public void onCreate() {
		Log.v("BluetoothService", "onCreate");

		myReceiver = new MyReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.example.action.mybroadcast");
		// On API 33 and later the export flag is passed so the receiver only accepts broadcasts
		// from this app; older releases lack that overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myReceiver, myIntentFilter);
		}

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		Log.v("BluetoothService", "start");

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Log.v("BluetoothService", "Bluetooth is not available");
			return;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			Log.v("BluetoothService", "bt not enable:");
			if (mChatService != null)
				mChatService.stop();
		} else {
			Log.v("BluetoothService", "launch bt reciever:");
			// Initialize the BluetoothChatService to perform bluetooth
			// connections
			mChatService = new BluetoothChatService(mHandler);

			if (mChatService != null)
				mChatService.stop();

			if (mChatService != null) {
				// Start the Bluetooth chat services
				mChatService.start();
			}
		}

	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Commands are matched with contains and checked in order, so text holding "start"
			// wins over the other checks; for example "restart" runs the start branch.
			String msg = intent.getStringExtra("msg");

			Log.v("BluetoothService", "get broadcast:" + msg);
			if (msg == null)
				return;

			if (msg.contains("start")) {
				if (mBluetoothAdapter == null) {
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}

				Log.v("BluetoothService", "start");

				// If the adapter is null, then Bluetooth is not supported
				if (mBluetoothAdapter == null) {
					Log.v("BluetoothService", "Bluetooth is not available");
					return;
				}

				if (!mBluetoothAdapter.isEnabled()) {
					Log.v("BluetoothService", "bt not enable:");
				} else {
					Log.v("BluetoothService", "launch bt reciever:");
					if (mChatService != null)
						mChatService.stop();

					setupChat();

				}

			} else if (msg.contains("stop")) {
				Log.v("BluetoothService", "stop");
				// Resetting to STATE_NONE means a later STATE_LISTEN message is not taken as a
				// dropped connection, so the chat service is not started again.
				mstate = STATE_NONE;
				if (mChatService != null) {

					mChatService.stop();
				}

			} else if (msg.contains(":")) {

				// Get the device MAC address
				String address = msg;
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

				// A connection is tried only if a chat service already exists and Bluetooth is on;
				// otherwise the address is dropped without notice.
				if (mChatService != null) {
					if (mBluetoothAdapter.isEnabled()) {
						// Attempt to connect to the device
						mChatService.connect(device);
					}
				}

			}

		}
	}

	/**
	 * Both branches launch DeviceListActivity with isRestart set to true; only when no chat
	 * service exists yet is one created and mDataRead cleared.
	 */
	private void setupChat() {
		Log.d(TAG, "setupChat()");

		if (mChatService != null) {
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(BluetoothBarcodeService.this, DeviceListActivity.class);
			// A Service has no activity task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			serverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			serverIntent.putExtra("isRestart", true);
			startActivity(serverIntent);
		} else {
			// Initialize the BluetoothChatService to perform bluetooth connections
			mChatService = new BluetoothChatService(mHandler);

			mDataRead = "";

			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(BluetoothBarcodeService.this, DeviceListActivity.class);
			serverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			serverIntent.putExtra("isRestart", true);
			startActivity(serverIntent);

		}
	}

	// The Handler that gets information back from the BluetoothChatService

	private final Handler mHandler = new Handler() {
		final String BROADCAST = "com.marson.action.barcode";
		// The same intent and bundle are reused for every received buffer, and the bundle is
		// cleared after each send.
		Intent intent = new Intent(BROADCAST);
		Bundle bundle = new Bundle();

		@Override
		public final void handleMessage(final Message msg) {
			// Locks on the handler while a message is handled, so the shared intent and bundle are
			// used by one message at a time.
			synchronized (this) {
				switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					switch (msg.arg1) {
					case STATE_LISTEN:
						// Going from connected back to listening restarts the chat service
						if (mstate == STATE_CONNECTED) {
							mstate = STATE_LISTEN;
							mChatService.start();
						} else {
							mstate = STATE_LISTEN;
						}
						break;
					case STATE_CONNECTED:
						// Other states, such as connecting, fall through the inner switch and
						// leave mstate unchanged.
						mstate = STATE_CONNECTED;
						break;
					}
					break;
				case MESSAGE_WRITE:
					byte[] writeBuf = (byte[]) msg.obj;
					// construct a string from the buffer
					String writeMessage = new String(writeBuf);

					break;
				case MESSAGE_READ:

					// The clone gives the broadcast its own copy, separate from the array in the
					// message. arg1 says how many leading bytes are valid.
					byte[] readBuf = ((byte[]) msg.obj).clone();

					// forward the received bytes and their length as a broadcast
					final int len = msg.arg1;
					// The whole buffer is sent, so receivers must read only the first "len" bytes
					// of "msg"; with len 5 only bytes 0 to 4 hold data.
					bundle.putInt("len", len);
					bundle.putByteArray("msg", readBuf);
					intent.putExtras(bundle);
					sendBroadcast(intent);
					bundle.clear();

					// construct a string from the valid bytes in the buffer
					String readMessage = new String(readBuf, 0, msg.arg1);
					Log.e(TAG, "lens=" + len + " got msg:" + readMessage);

					break;
				case MESSAGE_DEVICE_NAME:
					// save the connected device's name
					mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_TOAST:
					Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
					break;
				}

			}
		}
	};

	@Override
	public void onDestroy() {
		// This undoes the registration that onCreate always makes before any early return; without
		// it the receiver would stay registered after the service is gone.
		unregisterReceiver(myReceiver);
		if (mChatService != null)
			mChatService.stop();
	}

}
