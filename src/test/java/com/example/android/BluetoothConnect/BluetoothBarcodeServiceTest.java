/*
 * Drives BluetoothBarcodeService end to end under Robolectric. The shadow adapter and sockets play
 * the radio and the scanner: the test feeds bytes into a socket and checks the barcode broadcasts
 * the service sends. Private fields such as mChatService, mAcceptThread and mmServerSocket are
 * reached by reflection to get at the listening socket and the thread state. The service's threads
 * post to a main-looper Handler, so every check first runs that looper, either once through idle()
 * or repeatedly through await() while the threads catch up.
 */
package com.example.android.BluetoothConnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.*;
import android.os.Looper;
import android.widget.*;
import java.io.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The service as the host starts it; Robolectric's Bluetooth shadows are the radio and the scanner
@RunWith(RobolectricTestRunner.class)
public class BluetoothBarcodeServiceTest {
	/**
	 * This must match the service's UUID so that sockets created here address the same service
	 * record on the scanner device.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	final Application app = RuntimeEnvironment.getApplication();
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final BluetoothDevice scanner = adapter.getRemoteDevice("00:11:22:33:44:55");
	/**
	 * Holds each broadcast barcode in arrival order; scan() checks only the entries added after it
	 * starts.
	 */
	final List<byte[]> barcodes = new ArrayList<>();
	BluetoothBarcodeService service;
	Object chat;

	@Before
	public void setUp() {
		shadowOf(scanner).setName("Scanner");
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				byte[] msg = intent.getByteArrayExtra("msg");
				// The service sends the length as a separate extra, and it must equal the payload
				// size.
				assertEquals(msg.length, intent.getIntExtra("len", -1));
				barcodes.add(msg);
			}
		}, new IntentFilter("com.marson.action.barcode"), Context.RECEIVER_EXPORTED);
	}

	/**
	 * The enabled flag is set before create() because the service decides at creation whether to
	 * make a chat service; chat is null when it did not.
	 */
	void startService(boolean on) {
		shadowOf(adapter).setEnabled(on);
		service = Robolectric.buildService(BluetoothBarcodeService.class).create().get();
		chat = ReflectionHelpers.getField(service, "mChatService");
	}

	void command(String msg) {
		// Uses the same action and extra as the picker, so a device address triggers a connect and
		// words such as start and stop act as commands.
		app.sendBroadcast(new Intent("com.example.action.mybroadcast").putExtra("msg", msg));
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits for the service's threads, running the main looper meanwhile
	void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms each, about five seconds, and fails on the final check if
		// the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	BluetoothSocket connectIn() throws InterruptedException {
		// Reads the current AcceptThread on each call, so after a dropped link it reaches
		// whichever thread is listening now.
		BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "mAcceptThread"), "mmServerSocket");
		// Simulates the scanner connecting in. The returned socket is the one whose input the test
		// later feeds.
		BluetoothSocket socket = shadowOf(server).deviceConnected(scanner);
		awaitToast("Connected to Scanner");
		return socket;
	}

	BluetoothSocket connectOut() throws Exception {
		command(scanner.getAddress());
		awaitToast("Connected to Scanner");
		// The test feeds the socket returned here, so it must be the one the service's
		// ConnectThread connected for the same device and UUID.
		return scanner.createRfcommSocketToServiceRecord(SPP_UUID);
	}

	void scan(BluetoothSocket socket, String barcode) throws Exception {
		int before = barcodes.size();
		// Bytes written to the feeder become what the service's reader reads from the socket.
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		feeder.write(barcode.getBytes());
		feeder.flush();
		await(() -> barcodes.size() > before);
		// Expects the whole barcode in one broadcast, since it was written and flushed at once.
		assertArrayEquals(barcode.getBytes(), barcodes.get(before));
	}

	@Test
	public void listensOnlyWithBluetoothOn() {
		startService(false);
		assertNull(chat);
		startService(true);
		assertNotNull(ReflectionHelpers.getField(chat, "mAcceptThread"));
	}

	@Test
	public void forwardsBarcodesFromTheScannerItConnectsTo() throws Exception {
		startService(true);
		scan(connectOut(), "4006381333931");
	}

	@Test
	public void listensAgainWhenTheLinkDrops() throws Exception {
		startService(true);
		// Closing the feeder ends the reader's input, which the service reports as a lost link.
		shadowOf(connectIn()).getInputStreamFeeder().close();
		awaitToast("Device connection was lost");
		// This second connection succeeds only if the service is listening again after the loss.
		scan(connectIn(), "12345670");
	}

	@Test
	public void toastsWhenAConnectFails() throws Exception {
		startService(true);
		// the shadow's connect() throws the set exception on a closed socket
		BluetoothSocket socket = scanner.createRfcommSocketToServiceRecord(SPP_UUID);
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		command(scanner.getAddress());
		awaitToast("Unable to connect device");
	}

	@Test
	public void stopEndsTheLink() throws Exception {
		startService(true);
		BluetoothSocket socket = connectOut();
		command("stop");
		assertFalse(socket.isConnected());
		// Writing after stop may fail because the link is closed, so the exception is swallowed.
		// The pause and idle let any stray chunk reach the main looper before the check that
		// nothing was broadcast.
		try {
			shadowOf(socket).getInputStreamFeeder().write(1);
		} catch (IOException readEnded) {
		}
		Thread.sleep(100);
		idle();
		assertTrue(barcodes.isEmpty());
	}

	@Test
	public void ignoresNoMsgAndStopsOnDestroy() {
		startService(true);
		// A broadcast with no msg extra must be ignored without error.
		command(null);
		service.onDestroy();
		assertNull(ReflectionHelpers.getField(chat, "mAcceptThread"));
		command("start");
		// No picker opens, showing that the start command no longer takes effect after onDestroy.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void startOpensThePickerOnlyWithBluetoothOn() {
		startService(false);
		command("start");
		assertNull(shadowOf(app).getNextStartedActivity());
		// Turning Bluetooth on without restarting the service is enough, so the enabled state is
		// checked per command.
		shadowOf(adapter).setEnabled(true);
		command("start");
		assertEquals(DeviceListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickerListsPairedAndFoundDevices() {
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
		// other is bonded, so the found list must later leave it out and show only the unbonded
		// device.
		shadowOf(adapter).setBondedDevices(Set.of(scanner, other));
		DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
		ListAdapter paired = ((ListView) activity.findViewById(R.id.paired_devices)).getAdapter();
		// These are compared as sets because the bonded set gives no order; the unnamed device
		// prints as "null".
		assertEquals(Set.of("Scanner\n00:11:22:33:44:55", "null\n00:11:22:33:44:66"), Set.of(paired.getItem(0), paired.getItem(1)));

		activity.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		for (BluetoothDevice device : List.of(other, adapter.getRemoteDevice("00:11:22:33:44:77")))
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		ListAdapter found = ((ListView) activity.findViewById(R.id.new_devices)).getAdapter();
		assertEquals(1, found.getCount());
		assertEquals("null\n00:11:22:33:44:77", found.getItem(0));

		// A second scan clears the first results, and finishing with nothing found leaves the
		// placeholder row.
		activity.findViewById(R.id.button_scan).performClick();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(app.getString(R.string.none_found), found.getItem(0));
	}

	@Test
	public void tappingADeviceConnectsTheService() throws Exception {
		startService(true);
		shadowOf(adapter).setBondedDevices(Set.of(scanner));
		DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
		// Tapping the first paired row broadcasts its address to the running service and finishes
		// the picker.
		shadowOf((ListView) activity.findViewById(R.id.paired_devices)).performItemClick(0);
		assertTrue(activity.isFinishing());
		awaitToast("Connected to Scanner");
	}
}
