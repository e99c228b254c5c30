package de.renvatix.BetonTester;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The Bluetooth link to one tester: an RFCOMM socket (serial port profile) to the chosen device, a
 * thread that connects and one that reads the tester's bytes and cuts them into replies. Everything
 * goes to the handler set last (setBluetoothHandler) as messages (what =): 1 state (arg1 3 =
 * connected), 2 reply text received, 3 bytes written, 4 device name, 5 toast, 6 timeout, 7 unable
 * to connect; the reply to a command written with cmd N as 100 + N with the text in obj, except:
 * 107 a read measurement (in MeasureHeader, MeasureData, MeasureDataSize), 1000 offset (cmd 13),
 * 1002 measurement / power management (cmd 11), 115 firmware progress (arg1 2 with the bytes sent
 * in arg2, arg1 1 at the end); reports 1001 offset done, 1003 measurement total (arg1), 1004
 * measurement progress (arg1), 1005 measurement end.
 *
 * Wire framing:
 * - App to tester: each command as its caller built it (text ended by '\r'). A firmware image
 *   (setHexBuffer, then the command written with cmd 15) follows the tester's reply to that command
 *   in blocks of FIRMWARE_BLOCK (256) bytes, the last one shorter; the tester replies to each
 *   block.
 * - Tester to app: replies come in the order of the commands. A reply is its text up to and
 *   including the first "OK\r\n", or, without one, what came until the line stayed quiet for
 *   QUIET_GAP (100) ms. The reply to a read (xNN, cmd 7) is the header text up to and including
 *   an empty line ("\r\n\r\n"), then 9-byte samples up to and including the all-0xFF sample.
 * - Lines "MEAS TOTAL=n", "MEAS IMP=n", "MEAS END" and "OFFSET END", each ended by "\r\n", are
 *   reports of a running measurement (impulses in all, impulses so far, end) or offset, not replies.
 * - A command that gets no byte for RemoteListActivity.COMMAND_TIMEOUT ms (COMMAND_CALIB_TIMEOUT
 *   for calibration) ends in a timeout.
 */
public class BluetoothChatService {
	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Connection states, sent as arg1 of message 1
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	// cmd numbers of the callers that are answered other than by 100 + cmd
	private static final int CMD_READ_MEASURE = 7;
	private static final int CMD_CALIBRATION = 8;
	private static final int CMD_MEASURE = 11;
	private static final int CMD_OFFSET = 13;
	private static final int CMD_FIRMWARE = 15;

	private static final int FIRMWARE_BLOCK = 256;
	private static final int QUIET_GAP = 100;
	private static final int POLL = 10;

	// the measurement read last (cmd 7), valid when message 107 arrives
	public String MeasureHeader;
	public byte[] MeasureData;
	public int MeasureDataSize;

	private volatile Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;
	private byte[] mHexBuffer;
	private int mHexSize;
	private int mHexSent;

	public BluetoothChatService(Context context, Handler handler) {
		mHandler = handler;
	}

	/** Messages go to this handler from now on. */
	public void setBluetoothHandler(Handler handler) {
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized boolean isConnected() {
		return mState == STATE_CONNECTED;
	}

	/** Drops any connection or connection attempt. */
	public synchronized void start() {
		cancelThreads();
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString(RemoteListActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		msg.sendToTarget();
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/** Writes a command; its reply comes back routed by cmd (see the class comment). */
	public void write(byte[] out, int cmd) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out, cmd);
	}

	/** The firmware image sent after the reply to the next command written with cmd 15. */
	public synchronized void setHexBuffer(byte[] buffer, int size) {
		mHexBuffer = buffer;
		mHexSize = size;
		mHexSent = 0;
	}

	private void connectionFailed() {
		setState(STATE_NONE);
		mHandler.obtainMessage(7).sendToTarget();
	}

	private void connectionLost() {
		setState(STATE_NONE);
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString(RemoteListActivity.TOAST, "Device connection was lost");
		msg.setData(bundle);
		msg.sendToTarget();
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
			}
			mmSocket = tmp;
		}

		public void run() {
			try {
				mmSocket.connect();
			} catch (IOException e) {
				cancel();
				connectionFailed();
				return;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private volatile boolean mmRunning = true;
		// bytes received and not yet cut, the cmds waiting for their replies (in order), and the
		// time of the last byte, reply or command that began a wait; the firmware block to send
		private final ByteArrayOutputStream mmReceived = new ByteArrayOutputStream();
		private final LinkedList<Integer> mmPending = new LinkedList<Integer>();
		private long mmLast;
		private int mmBlockOff, mmBlockLen;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (mmRunning) {
				try {
					int n = mmInStream.available();
					synchronized (this) {
						long now = System.currentTimeMillis();
						if (n > 0) {
							n = mmInStream.read(buffer, 0, Math.min(n, buffer.length));
							mmReceived.write(buffer, 0, n);
							mmLast = now;
							cut(false);
						} else {
							if (mmReceived.size() > 0 && now - mmLast > QUIET_GAP)
								cut(true);
							if (!mmPending.isEmpty() && now - mmLast > (mmPending.getFirst() == CMD_CALIBRATION
									? RemoteListActivity.COMMAND_CALIB_TIMEOUT : RemoteListActivity.COMMAND_TIMEOUT)) {
								mmPending.removeFirst();
								mmReceived.reset();
								mmLast = now;
								mHandler.obtainMessage(6).sendToTarget();
							}
						}
					}
					if (mmBlockLen > 0) {
						send(mHexBuffer, mmBlockOff, mmBlockLen);
						mmBlockLen = 0;
					}
					if (n <= 0)
						Thread.sleep(POLL);
				} catch (IOException | InterruptedException e) {
					if (mmRunning)
						connectionLost();
					break;
				}
			}
		}

		/** Cuts the bytes received into replies and reports; quiet: no byte for QUIET_GAP ms. */
		private void cut(boolean quiet) {
			while (mmReceived.size() > 0) {
				byte[] b = mmReceived.toByteArray();
				String s = new String(b, StandardCharsets.ISO_8859_1);
				int cmd = mmPending.isEmpty() ? 0 : mmPending.getFirst();
				int end;
				if (s.startsWith("MEAS ") || s.startsWith("OFFSET END")) {
					end = s.indexOf("\r\n");
					if (end < 0)
						return;
					report(s.substring(0, end));
					end += 2;
				} else if (cmd == CMD_READ_MEASURE) {
					int header = s.indexOf("\r\n\r\n");
					if (header < 0)
						return;
					header += 4;
					end = header;
					boolean last = false;
					while (!last) {
						if (end + 9 > b.length)
							return;
						last = true;
						for (int i = end; i < end + 9; i++)
							last &= b[i] == (byte) 0xFF;
						end += 9;
					}
					MeasureHeader = s.substring(0, header);
					MeasureData = Arrays.copyOfRange(b, header, end);
					MeasureDataSize = end - header;
					reply(MeasureHeader);
				} else {
					end = s.indexOf("OK\r\n");
					if (end >= 0)
						end += 4;
					else if (quiet)
						end = b.length;
					else
						return;
					reply(s.substring(0, end));
				}
				mmReceived.reset();
				mmReceived.write(b, end, b.length - end);
			}
		}

		/** Routes a reply to the command waiting longest. */
		private void reply(String text) {
			if (mmPending.isEmpty())
				return;
			int cmd = mmPending.removeFirst();
			mmLast = System.currentTimeMillis();
			mHandler.obtainMessage(2, text).sendToTarget();
			switch (cmd) {
			case CMD_READ_MEASURE:
				mHandler.obtainMessage(107).sendToTarget();
				break;
			case CMD_MEASURE:
				mHandler.obtainMessage(RemoteListActivity.MESSAGE_START_MEASURE_OK, text).sendToTarget();
				break;
			case CMD_OFFSET:
				mHandler.obtainMessage(RemoteListActivity.MESSAGE_START_OFFSET_OK, text).sendToTarget();
				break;
			case CMD_FIRMWARE:
				// the reply to the upgrade command or to a block: the next block, or the end
				if (mHexSent > 0)
					mHandler.obtainMessage(115, 2, mHexSent).sendToTarget();
				if (mHexSent < mHexSize) {
					mmBlockOff = mHexSent;
					mmBlockLen = Math.min(FIRMWARE_BLOCK, mHexSize - mHexSent);
					mHexSent += mmBlockLen;
					mmPending.addFirst(CMD_FIRMWARE);
				} else
					mHandler.obtainMessage(115, 1, mHexSent).sendToTarget();
				break;
			default:
				mHandler.obtainMessage(100 + cmd, text).sendToTarget();
			}
		}

		private void report(String line) {
			if (line.startsWith("MEAS TOTAL="))
				mHandler.obtainMessage(RemoteListActivity.MESSAGE_START_MEASURE_LAST,
						Integer.parseInt(line.substring(11)), 0).sendToTarget();
			else if (line.startsWith("MEAS IMP="))
				mHandler.obtainMessage(RemoteListActivity.MESSAGE_START_MEASURE_IMP,
						Integer.parseInt(line.substring(9)), 0).sendToTarget();
			else if (line.equals("MEAS END"))
				mHandler.obtainMessage(RemoteListActivity.MESSAGE_START_MEASURE_END).sendToTarget();
			else
				mHandler.obtainMessage(RemoteListActivity.MESSAGE_START_OFFSET_END).sendToTarget();
		}

		void write(byte[] buffer, int cmd) {
			synchronized (this) {
				if (mmPending.isEmpty())
					mmLast = System.currentTimeMillis();
				mmPending.add(cmd);
			}
			if (send(buffer, 0, buffer.length))
				mHandler.obtainMessage(3, buffer.length, cmd, buffer).sendToTarget();
		}

		private boolean send(byte[] buffer, int off, int len) {
			try {
				synchronized (mmOutStream) {
					mmOutStream.write(buffer, off, len);
					mmOutStream.flush();
				}
				return true;
			} catch (IOException e) {
				connectionLost();
				return false;
			}
		}

		void cancel() {
			mmRunning = false;
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
