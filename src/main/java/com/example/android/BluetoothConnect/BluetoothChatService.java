/*
 * Keeps at most one Bluetooth RFCOMM link to a barcode scanner and runs it on worker threads.
 * start() listens through an AcceptThread and connect() dials out through a ConnectThread;
 * whichever succeeds calls connected(), which hands the socket to a ConnectedThread that reads it.
 * The public methods and connected() are synchronized on this object, and each begins with
 * cancelAll(), so starting one path always tears down the others. Callers get nothing back: every
 * state change, device name, read chunk and failure goes as a Message to the Handler given at
 * construction.
 */
package com.example.android.BluetoothConnect;

import static com.example.android.BluetoothConnect.BluetoothBarcodeService.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

// Listens for, or connects to, a scanner over RFCOMM and reports to the service's Handler
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";

	// Serial Port Profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// States, sent as arg1 of MESSAGE_STATE_CHANGE
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	/**
	 * This is volatile because ConnectedThread compares itself against this field outside the lock
	 * on every read, to learn whether it has been replaced or stopped.
	 */
	private volatile ConnectedThread mConnectedThread;

	public BluetoothChatService(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The state travels in arg1, and arg2 is set to -1.
	 */
	private void setState(int state) {
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Wraps one string under the given key in a Bundle, which is how the device name and the toast
	 * texts reach the handler.
	 */
	private void send(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	// Drops any link and listens for a scanner that connects in
	public synchronized void start() {
		cancelAll();
		try {
			// TAG doubles as the service record name. If opening the server socket fails, the old
			// threads are already cancelled and no state is sent.
			mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(TAG, SPP_UUID));
			mAcceptThread.start();
			setState(STATE_LISTEN);
		} catch (IOException e) {
			Log.e(TAG, "listen failed", e);
		}
	}

	// Drops any link and connects out to the device
	public synchronized void connect(BluetoothDevice device) {
		cancelAll();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	public synchronized void stop() {
		cancelAll();
		setState(STATE_NONE);
	}

	/**
	 * Callers hold the lock. Each thread's cancel closes its socket, so a blocked accept, connect
	 * or read ends with an IOException.
	 */
	private void cancelAll() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	// Reads from a socket that either thread connected
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// the ConnectThread is done: its socket is the reader's now
		mConnectThread = null;
		// This also closes the server socket of the AcceptThread that got this link, so no second
		// scanner is accepted, and it drops any older reader.
		cancelAll();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		send(MESSAGE_DEVICE_NAME, DEVICE_NAME, device.getName());
		setState(STATE_CONNECTED);
	}

	private static void close(Closeable socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			mmServerSocket = serverSocket;
		}

		public void run() {
			try {
				BluetoothSocket socket = mmServerSocket.accept();
				// Each AcceptThread accepts only one connection; after it, connected() cancels
				// this thread.
				connected(socket, socket.getRemoteDevice());
			} catch (IOException e) {
				Log.d(TAG, "accept ended: " + e);
			}
		}

		void cancel() {
			close(mmServerSocket);
			// closing alone may not wake a blocked accept
			interrupt();
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			try {
				// mmSocket is volatile so that cancel() on another thread sees the socket and can
				// close it to abort a blocked connect().
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				close(mmSocket);
				send(MESSAGE_TOAST, TOAST, "Unable to connect device");
				setState(STATE_LISTEN);
				return;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel() {
			close(mmSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mmSocket.getInputStream();
				int bytes;
				// read returns -1 at end of stream, which ends the loop and is handled as a lost
				// link. Each pass forwards at most 1024 bytes.
				while ((bytes = in.read(buffer)) >= 0) {
					// A stopped or replaced reader drops what it read instead of forwarding data
					// from an old link.
					if (mConnectedThread != this)
						return;
					// each chunk gets its own array: the handler reads it later
					mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.d(TAG, "read ended: " + e);
			}
			// Checking and clearing under the service lock keeps a concurrent stop() or
			// connected() from also tearing down this link, so the lost-link toast goes out at
			// most once.
			synchronized (BluetoothChatService.this) {
				// stop() or a new link ended this one: nothing was lost
				if (mConnectedThread != this)
					return;
				mConnectedThread = null;
			}
			close(mmSocket);
			send(MESSAGE_TOAST, TOAST, "Device connection was lost");
			setState(STATE_LISTEN);
		}

		void cancel() {
			close(mmSocket);
			// closing alone may not wake a blocked read
			interrupt();
		}
	}
}
