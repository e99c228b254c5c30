package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the BetonTester, the Bluetooth concrete tester the app drives, which cannot be had
 * here; a plain stand-in, not a rebuilt device. pair() puts it into Robolectric's BluetoothAdapter
 * as bonded device(s) and switches Bluetooth on; a thread of its own then answers the app's
 * commands over Robolectric's one BluetoothSocket (its shadow's output stream sink holds what the
 * app wrote, its input stream feeder what the app reads), in the framing that BluetoothChatService
 * describes, from the state below. A measurement (ms) sends one sample of the given samples per
 * STEP ms until the end or MEAS STOP, then stores what it measured; a calibration (cN) sets
 * constant N to CALIBRATED; a firmware block ends at 256 bytes or after a quiet gap, which also
 * ends the upgrade.
 */
public class TesterDevice {
	public static final int CALIBRATED = 0x200;
	private static final int STEP = 100;
	private static final int GAP = 100;
	private static final String OK = "OK\r\n";
	private static TesterDevice last;

	/** A stored measurement: number, read flag, date "DD.MM.YYYY HH:MM:SS", header, samples. */
	public static class Measure {
		public final int no;
		public boolean read;
		public final String date;
		public final String header;
		public final byte[] samples;

		Measure(int no, String date, String header, byte[] samples) {
			this.no = no;
			this.date = date;
			this.header = header;
			this.samples = samples;
		}
	}

	public final List<Measure> measures = new ArrayList<>();
	public String clock = "01.01.2024 12:00:00";
	public int[] r = { 100, 200, 300 };
	public int[] c = { 0x1F, 0x20, 0x21 };
	public String torque = "1.5";
	public String serial = "4711";
	public int sensors = 3;
	public int battery = 0x1D0;
	public String version = "V2.10";
	public boolean offset;
	/** power management: what followed "pm" and "pa" in the last such commands */
	public String pm = "", pa = "";
	/** the sprof commands received, and the firmware bytes of the last upgrade */
	public final List<String> profile = new ArrayList<>();
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	/** 9-byte samples (without the end sample) for the next measurement */
	public byte[] samples = new byte[0];
	/** silent: no answers at all; answer: the text that answers the next command instead */
	public volatile boolean silent;
	public volatile String answer;

	private final InputStream in;
	private final OutputStream out;
	private volatile boolean on = true;
	private boolean upgrading;
	private int block;
	private long lastByte, offsetAt, stepAt;
	private ByteArrayOutputStream measuring;
	private int step, imp;

	/**
	 * Pairs devices with these names (none given: one named BetonTester01), switches Bluetooth on
	 * and starts the stand-in behind them; a stand-in started before stops.
	 */
	public static TesterDevice pair(String... names) throws IOException {
		if (names.length == 0)
			names = new String[] { "BetonTester01" };
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<>();
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", i));
			shadowOf(device).setName(names[i]);
			bonded.add(device);
		}
		shadowOf(adapter).setBondedDevices(bonded);
		shadowOf(adapter).setEnabled(true);
		ShadowBluetoothSocket socket = shadowOf(bonded.iterator().next()
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		if (last != null)
			last.on = false;
		last = new TesterDevice(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		return last;
	}

	private TesterDevice(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		Thread thread = new Thread(this::run, "TesterDevice");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stores a measurement under the next number, with a header from the present state. */
	public synchronized Measure add(String date, byte[] samples) {
		int no = measures.isEmpty() ? 1 : measures.get(measures.size() - 1).no + 1;
		String header = "Measure " + date + " \r\nR1=" + r[0] + " R2=" + r[1] + " R3=" + r[2] + "\r\n"
				+ String.format("C1=%X C2=%X C3=%X \r\n", c[0], c[1], c[2]) + "TO=" + torque + "\r\nSN=" + serial
				+ "\r\nSENSOR=" + sensors + "\r\n\r\n";
		Measure m = new Measure(no, date, header, samples);
		measures.add(m);
		return m;
	}

	private void run() {
		byte[] buf = new byte[1024];
		StringBuilder line = new StringBuilder();
		try {
			while (on) {
				int n = in.available();
				if (n == 0) {
					tick(System.currentTimeMillis());
					Thread.sleep(10);
					continue;
				}
				n = in.read(buf, 0, Math.min(n, buf.length));
				lastByte = System.currentTimeMillis();
				for (int i = 0; i < n; i++) {
					if (upgrading) {
						firmware.write(buf[i]);
						if (++block == 256)
							endBlock();
					} else if (buf[i] != '\r')
						line.append((char) (buf[i] & 0xFF));
					else if (line.length() > 0) {
						command(line.toString());
						line.setLength(0);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	private void endBlock() throws IOException {
		block = 0;
		send(OK);
	}

	private synchronized void tick(long now) throws IOException {
		if (upgrading && now - lastByte > GAP) {
			upgrading = false;
			if (block > 0)
				endBlock();
		}
		if (offsetAt != 0 && now >= offsetAt) {
			offsetAt = 0;
			offset = true;
			send("OFFSET END\r\n");
		}
		if (measuring != null && now >= stepAt) {
			if (step * 9 < samples.length) {
				measuring.write(samples, step * 9, 9);
				imp += samples[step * 9 + 8] & 0xFF;
				step++;
				stepAt = now + STEP;
				send("MEAS IMP=" + imp + "\r\n");
			} else
				endMeasure();
		}
	}

	private void endMeasure() throws IOException {
		if (measuring == null)
			return;
		add(clock, measuring.toByteArray());
		measuring = null;
		send("MEAS END\r\n");
	}

	private Measure find(String no) {
		for (Measure m : measures)
			if (m.no == Integer.parseInt(no.trim()))
				return m;
		return null;
	}

	private synchronized void command(String cmd) throws IOException {
		if (silent)
			return;
		if (answer != null) {
			send(answer);
			answer = null;
			return;
		}
		Measure m;
		if (cmd.equals("GET LIST")) {
			StringBuilder list = new StringBuilder(measures.isEmpty() ? "No Measure saved\r" : "");
			for (Measure e : measures)
				list.append(String.format("%02d%c %s\r", e.no, e.read ? 'r' : ' ', e.date));
			send(list + OK);
		} else if (cmd.startsWith("x") && (m = find(cmd.substring(1))) != null) {
			m.read = true;
			out.write(m.header.getBytes(StandardCharsets.ISO_8859_1));
			out.write(m.samples);
			send("\377\377\377\377\377\377\377\377\377");
		} else if (cmd.startsWith("DELETE MEASURE ") && (m = find(cmd.substring(15))) != null) {
			measures.remove(m);
			send(OK);
		} else if (cmd.equals("d")) {
			measures.clear();
			send(OK);
		} else if (cmd.equals("t")) {
			send("Real Time :   " + clock + "\r\nR1=" + r[0] + " R2=" + r[1] + " R3=" + r[2] + "\r\n"
					+ String.format("C1=%X C2=%X C3=%X\r\n", c[0], c[1], c[2]) + "TO=" + torque + "\r\nSN=" + serial
					+ "\r\nSENSOR=" + sensors + String.format("\r\nVBAT=%X\r\n", battery) + version);
		} else if (cmd.startsWith("sprof")) {
			profile.add(cmd);
			send(OK);
		} else if (cmd.startsWith("s")) {
			// sHH:MM:SS DD.MM.YY
			clock = cmd.substring(10, 16) + "20" + cmd.substring(16, 18) + " " + cmd.substring(1, 9);
			send(OK);
		} else if (cmd.startsWith("qTO=")) {
			torque = cmd.substring(4);
			send(OK);
		} else if (cmd.matches("c[123]")) {
			int i = cmd.charAt(1) - '1';
			c[i] = CALIBRATED;
			send(String.format("C%d=%X\r\n", i + 1, c[i]) + OK);
		} else if (cmd.startsWith("bR1=")) {
			String[] v = cmd.substring(1).split(" +");
			for (int i = 0; i < 3; i++)
				r[i] = Integer.parseInt(v[i].substring(3));
			send(OK);
		} else if (cmd.startsWith("nSN=")) {
			serial = cmd.substring(4);
			send(OK);
		} else if (cmd.startsWith("SET SENSOR COUNT=")) {
			sensors = Integer.parseInt(cmd.substring(17));
			send(OK);
		} else if (cmd.startsWith("pm")) {
			pm = cmd.substring(2);
			send(OK);
		} else if (cmd.startsWith("pa")) {
			pa = cmd.substring(2);
			send(OK);
		} else if (cmd.equals("upgrade")) {
			firmware.reset();
			upgrading = true;
			block = 0;
			send(OK);
		} else if (cmd.equals("mo")) {
			send(offset ? OK : "NO OFFSET\r\n");
		} else if (cmd.equals("o")) {
			offsetAt = System.currentTimeMillis() + 50;
			send(OK);
		} else if (cmd.equals("ms")) {
			int total = 0;
			for (int i = 8; i < samples.length; i += 9)
				total += samples[i] & 0xFF;
			measuring = new ByteArrayOutputStream();
			step = imp = 0;
			stepAt = System.currentTimeMillis() + STEP;
			send(OK + "MEAS TOTAL=" + total + "\r\n");
		} else if (cmd.equals("MEAS STOP")) {
			send(OK);
			endMeasure();
		} else
			send("ERROR\r\n");
	}

	private void send(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
