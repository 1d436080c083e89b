/*
 * Stand-in for the small Bluetooth board that the app drives (a device, not rebuilt here).
 * It plugs into Robolectric's Bluetooth, which plays the phone's: Pair() bonds it under a MAC and
 * a name, and with the Shadow below every RFCOMM socket that the app opens to it is a connection
 * of its own, served on a thread that answers the lines the app writes, as the board would:
 * the first line is the login pin ("kickoff" when it is wrong, and nothing more is answered),
 * DIG<n>? gets DIG<n>0 or DIG<n>1, DIG<n>1 / DIG<n>0 set output n (1 to 8), TEMP? gets the
 * temperature, REST turns every output off, DSVR makes it discoverable, NAME<name> renames it and
 * PINS<pin> sets the pin that holds from then on; out of reach, it answers nothing. Every line
 * received is kept in Received, with the time it came in at the same place in ReceivedAt.
 */
package com.meltevel.bluemote.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Board {

	private static final Map<String, Board> Boards = new ConcurrentHashMap<String, Board>();

	public final String Mac;
	public volatile String Name;
	public volatile String Pin;
	private static final String TEMPERATURE = "P23.5";
	public volatile boolean Reachable = true;
	public volatile boolean Discoverable = false;
	public final List<String> Received = Collections.synchronizedList(new ArrayList<String>());
	private final List<Long> ReceivedAt = Collections.synchronizedList(new ArrayList<Long>());
	private final boolean[] Outputs = new boolean[9];
	private final List<ShadowBluetoothSocket> Links = Collections.synchronizedList(new ArrayList<ShadowBluetoothSocket>());

	private Board(String Mac, String Name, String Pin) {
		this.Mac = Mac;
		this.Name = Name;
		this.Pin = Pin;
	}

	/** Forgets every board: the phone's adapter is on, with nothing bonded. */
	public static void Reset() {
		Boards.clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>());
	}

	/** Bonds a board to the phone's adapter, after those already bonded. */
	public static Board Pair(String Mac, String Name, String Pin) {
		Board board = new Board(Mac, Name, Pin);
		Boards.put(Mac, board);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(Mac);
		shadowOf(device).setName(Name);
		Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return board;
	}

	public synchronized boolean GetOutput(int n) {
		return Outputs[n];
	}

	public synchronized void SetOutput(int n, boolean on) {
		Outputs[n] = on;
	}

	private void Receive(String line) {
		synchronized (Received) {
			ReceivedAt.add(System.currentTimeMillis());
			Received.add(line);
		}
	}

	/** When the first of these lines came in. */
	public long When(String line) {
		synchronized (Received) {
			return ReceivedAt.get(Received.indexOf(line));
		}
	}

	/** The lines received so far, in order. */
	public String[] Lines() {
		synchronized (Received) {
			return Received.toArray(new String[0]);
		}
	}

	/**
	 * Goes out of reach while connected: it answers no more, and each open link breaks mid-line,
	 * so the app's next read fails.
	 */
	public void Drop() throws InterruptedException {
		Reachable = false;
		synchronized (Links) {
			for (final ShadowBluetoothSocket socket : Links) {
				// Written by a thread that then ends: reading past it fails, as on a lost link.
				Thread thread = new Thread(() -> {
					try {
						socket.getInputStreamFeeder().write('P');
					} catch (IOException e) {
						// That link was closed already.
					}
				});
				thread.start();
				thread.join();
			}
		}
	}

	/** The answer to one line after login, or null when the board answers nothing. */
	private synchronized String Answer(String line) {
		if (line.matches("DIG[1-8]\\?")) {
			return line.substring(0, 4) + (Outputs[line.charAt(3) - '0'] ? "1" : "0");
		} else if (line.matches("DIG[1-8][01]")) {
			Outputs[line.charAt(3) - '0'] = line.charAt(4) == '1';
		} else if (line.equals("TEMP?")) {
			return TEMPERATURE;
		} else if (line.equals("REST")) {
			for (int i = 0; i < Outputs.length; i++) {
				Outputs[i] = false;
			}
		} else if (line.equals("DSVR")) {
			Discoverable = true;
		} else if (line.startsWith("NAME")) {
			Name = line.substring(4);
		} else if (line.startsWith("PINS")) {
			Pin = line.substring(4);
		}
		return null;
	}

	/** Serves one connection until the app closes its end. */
	private void Serve(final ShadowBluetoothSocket socket) {
		Links.add(socket);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getOutputStreamSink()));
					OutputStream out = socket.getInputStreamFeeder();
					boolean First = true, LoggedIn = false;
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						Receive(line);
						String reply;
						if (First) {
							First = false;
							LoggedIn = line.equals(Pin);
							reply = LoggedIn ? null : "kickoff";
						} else {
							reply = LoggedIn ? Answer(line) : null;
						}
						if (reply != null && Reachable) {
							out.write((reply + "\r\n").getBytes());
							out.flush();
						}
					}
				} catch (IOException e) {
					// The app has closed its end of the link.
				}
			}
		}, "Board " + Mac);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Hands out a socket of its own for each connection; one to no board, or to a board out of
	 * reach, cannot connect.
	 */
	@Implements(BluetoothDevice.class)
	public static class DeviceShadow extends ShadowBluetoothDevice {

		@RealObject
		private BluetoothDevice Device;

		/**
		 * The uuid is ignored here. On Android this call only makes an unconnected socket, and the
		 * device is reached later in connect(). This stub instead starts serving the link at once
		 * when the board is known and reachable, and otherwise returns the socket already closed.
		 */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			Board board = Boards.get(Device.getAddress());
			if (board != null && board.Reachable) {
				board.Serve(shadowOf(socket));
			} else {
				socket.close();
			}
			return socket;
		}
	}
}
