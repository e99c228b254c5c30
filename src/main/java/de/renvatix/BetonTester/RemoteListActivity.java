/*
 * Lists the measurements held on a Bluetooth-connected tester and drives it with short text
 * commands. Menu items, buttons and dialogs store a command id in lastCommandID and call
 * doCommand, which writes the command through mParent.mChatService. Replies come back as Messages
 * to mHandler, which is registered in onResume. The handler parses the reply text, opens result
 * dialogs, or sends the next step of a multi-row read or delete. Long operations show an AsyncTask
 * progress dialog that spins on volatile flags until the handler sets BTCommEnd or BTCommTimeOut.
 * Firmware images from a download or a local file are parsed by readBol and handed to the chat
 * service.
 */
package de.renvatix.BetonTester;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class RemoteListActivity extends ListActivity {

	// Debugging
	private static final String TAG = "RemoteListActivity";
	private static boolean D = true;
	
    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    /**
     * Bundle key that the handler's case 5 reads the toast text from.
     */
    public static final String TOAST = "toast";
    
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    
	public static final int BT_OFF = 1;

	// dialogs
	public static final int DIALOG_GET_BTTIME_MESSAGE = 1;
	public static final int DIALOG_SET_BTTIME_MESSAGE = 2;
	public static final int DIALOG_SET_TO_MESSAGE = 3;
	public static final int DIALOG_SET_TORQUECONFIRM = 4;
	public static final int DIALOG_SET_SERIALNUM_MESSAGE = 5;
	public static final int DIALOG_SET_SERIALNUMCONFIRM = 6;
	public static final int DIALOG_SET_RADIUS_MESSAGE = 7;
	public static final int DIALOG_SET_RADIUSCONFIRM = 8;
	public static final int DIALOG_SET_CALIBRATION_MESSAGE = 9;
	public static final int DIALOG_SET_CALIBCONFIRM = 10;
	public static final int DIALOG_UNABLE_CONNECT = 11;
	public static final int DIALOG_DELETE_ALL_CONFIRM = 12;
	public static final int DIALOG_DELETE_MEAS_CONFIRM = 13;
	public static final int DIALOG_CONFIRM_DELETE_MEAS = 14;
	public static final int DIALOG_CONFIRM_DELETE_ALL = 15;
	public static final int DIALOG_START_MEASURE_MESSAGE = 16;
	public static final int DIALOG_NOOFFSET = 17;
	public static final int DIALOG_STARTMEAS_CONFIRM = 18;
	public static final int DIALOG_STARTOFFSET_ERR = 20;
	public static final int DIALOG_STARTOFFSET_NOTICE = 21;
	public static final int DIALOG_GET_PASSWORD = 22;
	public static final int DIALOG_GET_PASSWORD_EXT = 23;
	public static final int DIALOG_POWER_MANAGEMENT = 24;
	public static final int DIALOG_SET_COUNTSENSORS = 25;
    public static final int DIALOG_CONFIRM_UPGRADE = 26;
    
	private static final String PASSWORD = "2603";
	private static final String PASSWORD_EXT = "2010";

	/**
	 * Handler message codes for the offset and measurement sequences. They start at 1000 so they
	 * stay apart from the small reply codes handled in the same switch.
	 */
	public static final int MESSAGE_START_OFFSET_OK = 1000;
	public static final int MESSAGE_START_OFFSET_END = 1001;
	public static final int MESSAGE_START_MEASURE_OK = 1002;
	public static final int MESSAGE_START_MEASURE_LAST = 1003;
	public static final int MESSAGE_START_MEASURE_IMP = 1004;
	public static final int MESSAGE_START_MEASURE_END = 1005;
	public static final int MESSAGE_START_MEASURE_ABORT = 1006;
	
	/**
	 * The list shows one adapter entry per stored measurement. The first two characters of each
	 * entry are sent as the measurement number in read and delete commands.
	 */
	private ListView listView;
	private ArrayAdapter<String> arrAd;

	// Java variables
	MeasureTask meTask = null;
	public BetonTester mParent = null;
    /**
     * Firmware image buffer of 256 KiB, filled with 0xFF and then loaded by readBol before it is
     * passed to setHexBuffer.
     */
    public byte[] firmwareData = null;
	
	public final static int CMD_CONTEXT_READ = 200;
	public final static int CMD_CONTEXT_DELETE = 201;
	public final static int CMD_CONTEXT_ERASE = 202;
	public final static int CMD_CONTEXT_SELECT_TODAY = 203;
	
	public final static int COMMAND_TIMEOUT = 1000;
	public final static int COMMAND_CALIB_TIMEOUT = 10000;
	// Volatile variables for communication between threads
	public volatile boolean readAll = false;
	/**
	 * Text of the most recent reply. It is stored before a dialog is shown, so onCreateDialog can
	 * parse or display it.
	 */
	private volatile String returnedText = "";
	/**
	 * While true, each read or delete reply makes the handler call doCommand again for the next
	 * checked row.
	 */
	public volatile boolean loopFlag = false;
	/**
	 * Ends a progress task's wait loop.
	 */
	public volatile boolean BTCommEnd = false;
	/**
	 * Tells a progress loop that BTCommCount holds a new value to show.
	 */
	public volatile boolean BTCommChange = false;
	/**
	 * Set by the handler's timeout case; it stops every progress loop, just as BTCommEnd does.
	 */
	public volatile boolean BTCommTimeOut = false;
	/**
	 * Progress counter and progress maximum shared with the progress dialogs.
	 */
	volatile int BTCommCount;
	volatile int BTCommMax;
	/**
	 * Menu or button id of the command that doCommand sends next. It persists, so a reconnect or a
	 * confirmation dialog can resend it later.
	 */
	public int lastCommandID = 0;
	/**
	 * Row cursor used by the read and delete loops in doCommand and the handler.
	 */
	public int lastListRow = 0;
	/**
	 * Index of the last checked row at the moment a delete starts; reaching it ends the delete
	 * loop.
	 */
	public int lastDeleteRow;
	public String pathFirm;
	public String fileFirm;
	/**
	 * Set by doCommand once the read cursor passes the last row. The next stored measurement then
	 * ends the progress task.
	 */
	public boolean ReadStop = false; 
	/**
	 * Once the matching password has been entered, later opens of the expert or extended menu skip
	 * the password dialog.
	 */
	public boolean passwordMatch = false;
	/**
	 * Selects which context menu is inflated: 0 is the normal menu, 1 the expert menu, any other
	 * value the extended menu.
	 */
	public int expertMenu = 0;
	public boolean passwordExtMatch = false;
	/**
	 * Lets one context-menu close go by without resetting expertMenu; see onContextMenuClosed.
	 */
	public boolean expertExtMenu = false;
	/**
	 * Firmware download address. BTCommTask shows only its host part.
	 */
	private String urlAdr;
	/**
	 * Number of firmware bytes readBol loaded, or -1 when loading failed.
	 */
	public int hexSize = 0;
	
	/**
	 * Runs on the UI thread and receives every message from the Bluetooth service while this
	 * activity is resumed. Every reply case copies msg.obj into returnedText before acting on it.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: // connection state changed
				switch (msg.arg1) {
				// Resends the pending command once the link is up, because doCommand does nothing
				// while the link is not connected.
				case 3: // connected
					mParent.setTitleRight(R.string.bt_statbar_btconnected);
					mParent.BTStatus = BetonTester.BT_STATE_CONNECTED;
					doCommand();
					break;
				}
				break;
			case 3: // data written
				break;
			case 2: // data received
				mParent.setTitleRight(R.string.bt_statbar_btconnected_recv);
				break;
			case 4: // device name
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			case 5: // toast
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			case 6: // timeout
				mParent.setTitleRight(R.string.bt_statbar_bttimeout);
				BTCommTimeOut = true;
				break;
			case 7: // unable to connect
				mParent.setTitleRight(R.string.bt_statbar_btnoconnect);
				showDialog(DIALOG_UNABLE_CONNECT);
				break;
			// arg1 1 marks the end of a transfer, which stops BTCommTask. arg1 2 carries the
			// progress count in arg2.
			case 115: // progress of the running transfer
				if (msg.arg1 == 1)
					BTCommEnd = true;
				if (msg.arg1 == 2) {
					BTCommCount = msg.arg2;
					BTCommChange = true;
				}
				break;
			case 101:
				// Remote read status
				returnedText = (String) msg.obj;
				showDialog(DIALOG_GET_BTTIME_MESSAGE);
				break;
			// The offset run starts only on the exact reply "OK\r\n". The flags are cleared first
			// so OffsetMeasTask does not stop at once on values left from an earlier run.
			case MESSAGE_START_OFFSET_OK:
				// Remote read status
				returnedText = (String) msg.obj;
				if (returnedText.equals("OK\r\n") == true) {
					BTCommEnd = false;
					BTCommTimeOut = false;
					new OffsetMeasTask().execute();
				} else {
					showDialog(DIALOG_STARTOFFSET_ERR);
				}
				break;
			case MESSAGE_START_OFFSET_END:
				BTCommEnd = true;
				break;
			case MESSAGE_START_MEASURE_OK:
				// Remote read status
				returnedText = (String) msg.obj;
				if (returnedText.equals("OK\r\n") == false) {
					showDialog(DIALOG_STARTOFFSET_ERR);
				}
				break;
			// Measurement finished: stop keeping the screen on, end MeasureTask, and reload the
			// list so the new measurement appears.
			case MESSAGE_START_MEASURE_END:
				// Measurement finished
				mParent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				BTCommEnd = true;
				lastCommandID = R.id.GetList;
				doCommand();
				break;
			// arg1 is the total sample count for the progress bar. Clearing the flags before
			// starting MeasureTask keeps stale values from ending it immediately.
			case MESSAGE_START_MEASURE_LAST:
				BTCommMax = msg.arg1;
				BTCommChange = false;
				BTCommEnd = false;
				BTCommTimeOut = false;
				new MeasureTask().execute();
				break;
			case MESSAGE_START_MEASURE_IMP:
				BTCommChange = true;
				BTCommCount = msg.arg1;
				break;
			// Posted by the Abort button of MeasureTask's dialog; sends the stop command to the
			// device.
			case MESSAGE_START_MEASURE_ABORT: {
				String buf = "MEAS STOP\r";
				byte[] send = buf.getBytes();
				mParent.mChatService.write(send, 16);
				break;
			}
			case 102:
				// Remote read status
				returnedText = (String) msg.obj;
				showDialog(DIALOG_SET_BTTIME_MESSAGE);
				break;
			case 103:
				// Remote read status
				returnedText = (String) msg.obj;
				showDialog(DIALOG_SET_TORQUECONFIRM);
				break;
			case 105:
				// Remote read status
				returnedText = (String) msg.obj;
				showDialog(DIALOG_SET_SERIALNUMCONFIRM);
				break;
			case 104:
				// Remote read status
				returnedText = (String) msg.obj;
				showDialog(DIALOG_SET_RADIUSCONFIRM);
				break;
			case 108:
				// Remote read status
				returnedText = (String) msg.obj;
				showDialog(DIALOG_SET_CALIBCONFIRM);
				break;
			// Reply to one delete. When the row just deleted is lastDeleteRow, the loop ends: the
			// list is reloaded, the progress task ends, and the checks are cleared so the deleted
			// rows are not left selected. Otherwise the cursor moves past the deleted row, and the
			// loopFlag test below sends the next delete.
			case 109:
				// Remote read status
				returnedText = (String) msg.obj;
				if (lastDeleteRow == lastListRow) {
					lastCommandID = R.id.GetList;
					doCommand();
					loopFlag = false;
					BTCommEnd = true;					
					// Disable deleting Row
					for (int pos = 0; pos < listView.getCount();pos++) {
						if (listView.isItemChecked(pos)==true){
							listView.setItemChecked(pos, false);
						}
					}
					showDialog(DIALOG_DELETE_MEAS_CONFIRM);
				} else {
					lastListRow++;
				}
				// At the end of the loop this is false, so only GET LIST was sent above.
				if (loopFlag == true) {
					doCommand();
				}
				break;
			case 110:
				// Remote read status
				returnedText = (String) msg.obj;
				// Delete-all reply: the local list is emptied without asking the device for a new
				// list.
				arrAd.clear();
				showDialog(DIALOG_DELETE_ALL_CONFIRM);
				break;
			case 112:
				// Remote read status
				returnedText = (String) msg.obj;
				if (returnedText.equals("OK\r\n")==true) {
					showDialog(DIALOG_STARTMEAS_CONFIRM);
				} else {
					showDialog(DIALOG_NOOFFSET);
				} 	
				break;
			// List reply: each carriage-return-separated piece becomes one row, except the
			// placeholder "No Measure saved" and "OK". The loop stops one short of the last piece,
			// so the text after the final \r is never listed. When the reply ends in \r, split
			// drops the trailing empty string, so the last line is the one skipped instead.
			case 106:
				// Remote read status
				returnedText = (String) msg.obj;
				String[] lines = returnedText.split("\r");
				arrAd.clear();
				for (int i=0;i<lines.length-1;i++) {
					if ((lines[i].equals("No Measure saved") == false) && !lines[i].equals("OK"))
						arrAd.add(lines[i]);					
				}
				// Builds the key from the characters at 10–13, 7–8, 4–5, 15–16, 18–19 and 21–22.
				// For an entry laid out as "NNx DD.MM.YYYY hh:mm:ss" the key is YYYYMMDDhhmmss.
				// obj2.compareTo(obj1) sorts in descending order, newest first. If either entry is
				// shorter than 23 characters, both keys stay empty and the pair compares as equal.
				arrAd.sort(new Comparator<String>() {
					public int compare(final String object1, final String object2) {
						String obj1=""; 
						String obj2="";
						if (object1.length() >= 23 && object2.length() >= 23){
							obj1=object1.substring(10, 14) + object1.substring(7, 9) + object1.substring(4, 6)
							+ object1.substring(15, 17) + object1.substring(18, 20) + object1.substring(21, 23);
							obj2=object2.substring(10, 14) + object2.substring(7, 9) + object2.substring(4, 6) 
							+ object2.substring(15, 17) + object2.substring(18, 20) + object2.substring(21, 23);
						}
						return obj2.compareTo(obj1);
					}
				});
				break;
			// One measurement has arrived. Only its first MeasureDataSize bytes are copied out of
			// the service buffer and saved with its header. lastListRow - 1 is the row that
			// doCommand just requested, because doCommand advances the cursor past a row after
			// sending it.
			case 107:
				byte []tmpdat = new byte[mParent.mChatService.MeasureDataSize];
				System.arraycopy(mParent.mChatService.MeasureData, 0, tmpdat, 0, mParent.mChatService.MeasureDataSize);
				mParent.mDbHelper.createMeasureDB(mParent.mChatService.MeasureHeader, tmpdat);
				listView.setItemChecked(lastListRow - 1, false);
				// ReadStop was set when doCommand found no more rows, so this reply is the last
				// one and the progress task can end.
				if (ReadStop == true) {
					BTCommEnd = true;
				}
				if (loopFlag == true) {
					doCommand();
				}
				break;
			}
		}
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity depends on the static BetonTester.mainApp already being set; every
        // Bluetooth, title and database call goes through it.
        mParent = BetonTester.mainApp;
		D = true;

		urlAdr = "http://firmware.example/eBT2/eBT2.bol";
        // Set GUI
        setContentView(R.layout.remote_list);
		// Colors each row by its third character: yellow when it is 'r', green otherwise. Every
		// entry therefore needs at least three characters.
		arrAd = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				if (arrAd.getItem(position).charAt(2) == 'r')
					tv.setTextColor(Color.YELLOW);
				else
					tv.setTextColor(Color.GREEN);
				return tv;
			}
		};
		
		setListAdapter(arrAd);
        
        
        // ListView of eBTs
		listView = getListView();
		// Multiple choice lets the user check several measurements for one read or delete run.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		registerForContextMenu(listView);	
    
    }

	@Override
	public void onStart() {
		super.onStart();
	}
	

    /**
     * Routes Bluetooth messages to this activity's handler. When the link is connected or idle, it
     * also requests a fresh measurement list.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        mParent.setBTHandler(mHandler);

        if ((mParent.BTStatus == BetonTester.BT_STATE_CONNECTED) || (mParent.BTStatus == BetonTester.BT_STATE_IDLE)) {
        	lastCommandID = R.id.GetList;
        	doCommand();
        }
    }


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Dialogs
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		EditText tempEditText;
		switch (id) {
		// Parses a status reply. Replies under 50 characters count as wrong. Otherwise the 19
		// characters at 14–32 give the time, and the following '\n'-separated lines give radius,
		// constant, torque and serial number. Each substring ends at pos - 1, which drops the
		// character before every '\n'. One line after the serial number is skipped before the
		// battery line is read.
		case DIALOG_GET_BTTIME_MESSAGE:
			LayoutInflater factory0 = LayoutInflater.from(this);
			final View dialogView0 = factory0.inflate(R.layout.remote_status, null);
			tempEditText = (EditText) dialogView0.findViewById(R.id.editTextTimeDate);
			if (returnedText.length() < 50)
				tempEditText.setText(R.string.remstat_wrong_resp);
			else {
				if (returnedText.startsWith("Real Time : ") == true)
					tempEditText.setText(returnedText.substring(14, 33));
				else 
					tempEditText.setText(R.string.remstat_wrong_resp);
				tempEditText = (EditText) dialogView0.findViewById(R.id.editTextRadius);
				int pos,tempPos;
				tempPos = returnedText.indexOf('\n');
				pos = returnedText.indexOf('\n', tempPos + 1);
				// each further line is only parsed while the previous line ends were found
				if ((tempPos != -1) && (pos != -1)) {
					tempEditText.setText(returnedText.substring(tempPos + 1, pos - 1));
					EditText editConstant = (EditText) dialogView0.findViewById(R.id.editTextConstant);
					tempPos = returnedText.indexOf('\n', pos + 1);
					if ((tempPos != -1) && (pos != -1)) {
						editConstant.setText(returnedText.substring(pos + 1, tempPos - 1));
						EditText editTorque = (EditText) dialogView0.findViewById(R.id.editTextTorque);
						pos = returnedText.indexOf('\n', tempPos + 1);
						if ((tempPos != -1) && (pos != -1)) {
							editTorque.setText(returnedText.substring(tempPos + 1, pos - 1));
							EditText editSerialNum = (EditText) dialogView0.findViewById(R.id.editTextSerialNum);
							tempPos = returnedText.indexOf('\n', pos + 1);
							if ((tempPos != -1) && (pos != -1)) {
								editSerialNum.setText(returnedText.substring(pos + 1, tempPos - 1));
								tempEditText = (EditText) dialogView0.findViewById(R.id.editTextVbat);
								pos = returnedText.indexOf('\n', tempPos + 1);
								tempPos = returnedText.indexOf('\n', pos + 1);
								if ((tempPos != -1) && (pos != -1)) {
									String vbatStr = returnedText.substring(pos + 1, tempPos - 1);
									int tempInt = vbatStr.indexOf('=');
									// The battery line holds a hex number after '=' that is scaled
									// by the factor shown. For example, hex 1C0 (448) gives 7.01V,
									// which is above 7.0, so the field turns green.
									float vbat = (float) (0.015658537 * Integer.parseInt(vbatStr.substring(tempInt + 1), 16));
									vbatStr = String.format("%.02fV", vbat);
									tempEditText.setText(vbatStr);
									if (vbat > 7.0f)
										tempEditText.setBackgroundColor(Color.GREEN);
									else if (vbat > 6.5f)
										tempEditText.setBackgroundColor(0xFFFFA500);
									else
										tempEditText.setBackgroundColor(Color.RED);
									
									// Everything after the battery line's '\n' is shown as the
									// software version.
									if (tempPos != -1) {
										tempEditText = (EditText) dialogView0.findViewById(R.id.editTextSWVer);
										tempEditText.setText(returnedText.substring(tempPos + 1, returnedText.length()));
									}
								}
							}
						}
					}
				} else
					tempEditText.setText(R.string.remstat_wrong_resp);
			}
			dialog = new AlertDialog.Builder(RemoteListActivity.this).setTitle(
					R.string.dialog_title_remote_status).setView(dialogView0)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_GET_BTTIME_MESSAGE);
								}
							}).create();
			break;
		case DIALOG_SET_BTTIME_MESSAGE:
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setMessage(R.string.dialog_message_set_time)
					.setTitle(R.string.dialog_title_confirmation)
					.setPositiveButton(android.R.string.ok, null).create();
			break;
		case DIALOG_SET_TO_MESSAGE:
			// create the view from a layout resource
			LayoutInflater factory1 = LayoutInflater.from(this);
			final View dialogView1 = factory1.inflate(R.layout.remote_set_to,
					null);
			EditText editTextTO = (EditText) dialogView1
					.findViewById(R.id.editTextTorque);
			dialog = new AlertDialog.Builder(RemoteListActivity.this).setTitle(
					R.string.bt_set_torque).setView(dialogView1).setNegativeButton(
					android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_SET_TO_MESSAGE);
						}
					})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									EditText edit1 = (EditText) dialogView1
											.findViewById(R.id.editTextTorque);

									// Sends the typed torque as "qTO=<value>\r". The reply (case
									// 103) opens the torque confirmation.
									String buf = "qTO="
											+ edit1.getText().toString()
											+ "\r";
									byte[] send = buf.getBytes();

									// Write
									mParent.mChatService.write(send, 3);
									removeDialog(DIALOG_SET_TO_MESSAGE);
								}
							}).create();
			break;
		case DIALOG_SET_TORQUECONFIRM:
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setMessage(R.string.dialog_message_set_torque)
					.setTitle(R.string.dialog_title_confirmation)
					.setPositiveButton(android.R.string.ok, null).create();
			break;
		case DIALOG_SET_SERIALNUM_MESSAGE:
			// create the view from a layout resource
			LayoutInflater factory2 = LayoutInflater.from(this);
			final View dialogView2 = factory2.inflate(
					R.layout.remote_set_sn, null);
			EditText sNum = (EditText) dialogView2
					.findViewById(R.id.editTextSerialNum);

			dialog = new AlertDialog.Builder(RemoteListActivity.this).setTitle(
					R.string.bt_set_serialnum).setView(
					dialogView2).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_SET_SERIALNUM_MESSAGE);
						}
					}).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EditText edit2 = (EditText) dialogView2
									.findViewById(R.id.editTextSerialNum);

							// Sends "nSN=<value>\r"; case 105 confirms it.
							String buf = "nSN="
									+ edit2.getText().toString()
									+ "\r";
							byte[] send = buf.getBytes();

							// Write
							mParent.mChatService.write(send, 5);
							removeDialog(DIALOG_SET_SERIALNUM_MESSAGE);
						}
					}).create();
			break;
		case DIALOG_SET_SERIALNUMCONFIRM:
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setMessage(R.string.dialog_message_set_serialnum)
					.setTitle(R.string.dialog_title_confirmation)
					.setPositiveButton(android.R.string.ok, null).create();
			break;
		case DIALOG_SET_RADIUS_MESSAGE:
			// create the view from a layout resource
			LayoutInflater factory3 = LayoutInflater.from(this);
			final View dialogView3 = factory3.inflate(
					R.layout.remote_set_radius, null);
			dialog = new AlertDialog.Builder(RemoteListActivity.this).setTitle(
					R.string.bt_set_radius).setView(
					dialogView3).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_SET_RADIUS_MESSAGE);
						}
					}).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EditText editR1 = (EditText) dialogView3
									.findViewById(R.id.editTextR1);
							
							// Radii 10, 20 and 30 produce "bR1=10  R2=20 R3=30\r", with two spaces
							// before R2 because the R1 part already ends in a space.
							String buf = "bR1=" + editR1.getText().toString() + " ";

							EditText editR2 = (EditText) dialogView3
                            	.findViewById(R.id.editTextR2);
							buf = buf + " R2=" + editR2.getText().toString();

							EditText editR3 = (EditText) dialogView3
                            	.findViewById(R.id.editTextR3);
							buf = buf + " R3=" + editR3.getText().toString() + "\r";

							byte[] send = buf.getBytes();

							// Write
							mParent.mChatService.write(send, 4);
							removeDialog(DIALOG_SET_RADIUS_MESSAGE);
						}
					}).create();
			break;
		case DIALOG_SET_RADIUSCONFIRM:
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setMessage(R.string.dialog_message_set_radius)
					.setTitle(R.string.dialog_title_confirmation)
					.setPositiveButton(android.R.string.ok, null).create();
			break;
		case DIALOG_SET_CALIBRATION_MESSAGE:
			CharSequence[] items = getResources().getStringArray(
					R.array.calib_sensor);
			dialog = new AlertDialog.Builder(RemoteListActivity.this).setTitle(
					R.string.dialog_title_calibration).setNegativeButton(
					android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_SET_CALIBRATION_MESSAGE);
						}
					})
					.setSingleChoiceItems(items, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									// The list position is 0-based and the sensor number is
									// 1-based, so the first entry sends "c1\r".
									String buf = "c" + (item + 1) + "\r";
									byte[] send = buf.getBytes();

									// Write
									mParent.mChatService.write(send, 8);
									removeDialog(DIALOG_SET_CALIBRATION_MESSAGE);
								}
							}).create();
			break;
		case DIALOG_SET_CALIBCONFIRM:
			// Shows the device's reply text itself. removeDialog on OK makes the next calibration
			// rebuild the dialog with the new returnedText.
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setTitle(R.string.dialog_title_confirmation)
					.setMessage(returnedText).setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_SET_CALIBCONFIRM);
								}
							}).create();
			break;
		case DIALOG_UNABLE_CONNECT:
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setMessage(R.string.dialog_message_unable)
					.setTitle(R.string.dialog_title_confirmation)
					.setPositiveButton(android.R.string.ok, null).create();
			break;
		case DIALOG_DELETE_ALL_CONFIRM:
			// Alert Dialog
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setMessage(R.string.dialog_message_delete_all_confirm)
					.setTitle(R.string.dialog_title_confirmation)
					.setPositiveButton(android.R.string.ok, null).create();
			break;
		case DIALOG_DELETE_MEAS_CONFIRM:
			// Alert Dialog
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
				.setMessage(R.string.dialog_message_delete_meas_confirm)
				.setTitle(R.string.dialog_title_confirmation)
				.setPositiveButton(android.R.string.ok, null).create();
			break;
		case DIALOG_CONFIRM_DELETE_MEAS:
			// Alert Dialog
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setTitle(R.string.dialog_title_delete_confirm)
					.setMessage(R.string.dialog_message_confirm_delete_meas)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_CONFIRM_DELETE_MEAS);
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
                                    // The progress task starts before the first DELETE is written.
                                    // It runs until case 109 sets BTCommEnd after lastDeleteRow,
                                    // or until a timeout.
                                    new DeleteMeasTask().execute("Delete", "BetonTester");
									doCommand();
									removeDialog(DIALOG_CONFIRM_DELETE_MEAS);
								}
							}).create();
			break;
		case DIALOG_CONFIRM_DELETE_ALL:
			// Alert Dialog
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setTitle(R.string.dialog_title_delete_confirm)
					.setMessage(R.string.dialog_message_confirm_delete_all)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_CONFIRM_DELETE_ALL);
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Erases every measurement on the device; case 110 then clears
									// the local list.
									String buf = "d\r";
									byte[] send = buf.getBytes();
									// Write
									mParent.mChatService.write(send, 10);
									removeDialog(DIALOG_CONFIRM_DELETE_ALL);
								}
							}).create();
			break;
		case DIALOG_START_MEASURE_MESSAGE:
			// create the view from a layout resource
			LayoutInflater factory4 = LayoutInflater.from(this);
			final View dialogView4 = factory4.inflate(
					R.layout.remote_start_measure, null);
			EditText startMeasureSn = (EditText) dialogView4
					.findViewById(R.id.editTextSerialNum);
			dialog = new AlertDialog.Builder(RemoteListActivity.this).setTitle(
					R.string.bt_start_measure).setView(
					dialogView4).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_START_MEASURE_MESSAGE);
						}
					}).setPositiveButton(R.string.dialog_meas_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EditText edit4 = (EditText) dialogView4
									.findViewById(R.id.editTextSerialNum);
							String bufStr = "mm" + edit4.getText().toString() + "\r";

							byte[] send = bufStr.getBytes();

							removeDialog(DIALOG_START_MEASURE_MESSAGE);
						}
					}).create();
			break;
		case DIALOG_NOOFFSET:
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setMessage(R.string.dialog_nooffset)
					.setTitle(R.string.dialog_caption_attention)
					.setPositiveButton(android.R.string.ok, null).create();
			break;
		// Reached when the "mo" check (case 112) returned OK.
		case DIALOG_STARTMEAS_CONFIRM:
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setTitle(R.string.bt_start_measure)
					.setMessage(R.string.dialog_message_startmeas)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_STARTMEAS_CONFIRM);
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Starts the measurement and keeps the screen on;
									// MESSAGE_START_MEASURE_END clears the flag again.
									String buf = "ms\r";
									byte[] send = buf.getBytes();
									// Write
									mParent.mChatService.write(send, 11);
									mParent.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
									removeDialog(DIALOG_STARTMEAS_CONFIRM);
								}
							}).create();
			break;
		case DIALOG_STARTOFFSET_ERR:
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
				.setMessage(R.string.dialog_offset_err)
				.setTitle(R.string.dialog_title_confirmation)
				.setPositiveButton(android.R.string.ok, null).create();
			break;
		case DIALOG_STARTOFFSET_NOTICE:
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
			.setTitle(R.string.dialog_offset_caption)
			.setMessage(R.string.dialog_offset_notice)
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							removeDialog(DIALOG_STARTOFFSET_NOTICE);
						}
					})
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// lastCommandID was set to StartOffset by startOffset, so this sends
							// the offset command.
							doCommand();
							removeDialog(DIALOG_STARTOFFSET_NOTICE);
						}
					}).create();
			break;
		case DIALOG_GET_PASSWORD: {
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_NUMBER);
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setTitle(R.string.rem_getpassword).setView(input)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_GET_PASSWORD);
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The typed text must equal PASSWORD exactly. A match opens
									// the expert context menu and is remembered for later opens
									// through passwordMatch.
									if (input.getText().toString().contentEquals(PASSWORD)) {
										expertMenu = 1;
										passwordMatch = true;
										openContextMenu(listView);
									} else {
										Toast.makeText(RemoteListActivity.this, "Wrong password",
												Toast.LENGTH_SHORT).show();
									}
								    removeDialog(DIALOG_GET_PASSWORD);
								}
							}).create();
			break;
		}
		case DIALOG_GET_PASSWORD_EXT: {
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_NUMBER);
			dialog = new AlertDialog.Builder(RemoteListActivity.this)
					.setTitle(R.string.rem_getpassword).setView(input)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_GET_PASSWORD_EXT);
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Same flow as DIALOG_GET_PASSWORD, but checks PASSWORD_EXT
									// and opens the extended menu (expertMenu 2).
									if (input.getText().toString().contentEquals(PASSWORD_EXT)) {
										expertMenu = 2;
										passwordExtMatch = true;
										openContextMenu(listView);
									} else {
										Toast.makeText(RemoteListActivity.this, "Wrong password",
												Toast.LENGTH_SHORT).show();
									}
								    removeDialog(DIALOG_GET_PASSWORD_EXT);
								}
							}).create();
			break;
		}
		case DIALOG_POWER_MANAGEMENT: {
			// create the view from a layout resource
			LayoutInflater factory5 = LayoutInflater.from(this);
			final View dialogView5 = factory5.inflate(R.layout.remote_power_management, null);
			final ToggleButton toggle1 = (ToggleButton) dialogView5.findViewById(R.id.toggleButton1);
			toggle1.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    // Perform action on clicks, depending on whether it's now checked
			    int stByte = 0;
			    	if (toggle1.isChecked()) {
		    			stByte = 1;
		    		} 
			    	EditText editTimeMin = (EditText) dialogView5
					.findViewById(R.id.editText1);
			    	String buf = "pm" + stByte + " " + editTimeMin.getText().toString() + "\r";
			    	byte[] send = buf.getBytes();
			    	mParent.mChatService.write(send, 11);	
			    }
			});
			final ToggleButton toggle2 = (ToggleButton) dialogView5.findViewById(R.id.toggleButton2);
			toggle2.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	int stByte = 0;
			    	if (toggle2.isChecked()) {
		    			stByte = 1;
		    		} 
		    		// Sends "pa1\r" when the second toggle is on and "pa0\r" when it is off.
		    		String buf = "pa" + stByte + "\r";
		    		byte[] send = buf.getBytes();

		    		// Write
		    		mParent.mChatService.write(send, 11);
			    }
			});
			// The screen stays on while this dialog is open; only Cancel clears the flag here, and
			// onPause also clears it.
			mParent.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			dialog = new AlertDialog.Builder(RemoteListActivity.this).setTitle(
					R.string.bt_start_measure).setView(dialogView5).setNegativeButton(
					android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mParent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							removeDialog(DIALOG_POWER_MANAGEMENT);
						}
					}).create();
			break;
		}
		case DIALOG_SET_COUNTSENSORS:
			CharSequence[] itemsc = getResources().getStringArray(
					R.array.count_sensor);
			dialog = new AlertDialog.Builder(RemoteListActivity.this).setTitle(
					R.string.dialog_title_sensorcount).setNegativeButton(
					android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_SET_COUNTSENSORS);
						}
					})
					.setSingleChoiceItems(itemsc, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									// The first entry sends "SET SENSOR COUNT=1\r".
									String buf = "SET SENSOR COUNT=" + (item + 1) + "\r";
									byte[] send = buf.getBytes();

									// Write
									mParent.mChatService.write(send, 4);
									removeDialog(DIALOG_SET_COUNTSENSORS);
								}
							}).create();
			break;
		case DIALOG_CONFIRM_UPGRADE:
		    dialog = new AlertDialog.Builder(RemoteListActivity.this).setTitle("Confirm Upgrade")
		    .setMessage("Do you want upgrade firmaware with file " + fileFirm)
		    .setNegativeButton(android.R.string.cancel,
			    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
				    int which) {
				    removeDialog(DIALOG_CONFIRM_UPGRADE);
				}
			    }).setPositiveButton(android.R.string.ok,
			    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    // lastCommandID is still FirmwareUpgradeLoc, so doCommand loads
				    // pathFirm/fileFirm and starts the transfer.
				    doCommand();
				    removeDialog(DIALOG_CONFIRM_UPGRADE);
				}
			    }).create();
		    break;	
		}
		return dialog;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		// In the normal menu the action group is disabled while no row is checked, so read and
		// delete always have at least one row to act on.
		if (expertMenu == 0) {
			inflater.inflate(R.menu.remote_list_activity_context, menu);
			menu.setHeaderTitle(R.string.remlistcontexttitle);
			// Enable/Disable actions items
			boolean checkedFlag = false;
			for (int pos = 0; pos < listView.getCount(); pos++) {
				if (listView.isItemChecked(pos))
					checkedFlag = true;
			}
			if (checkedFlag == false) {
				menu.setGroupEnabled(R.id.groupAction, false);
			}
		} else 
			if (expertMenu == 1) {
				inflater.inflate(R.menu.remote_list_activity_expert, menu);
				menu.setHeaderTitle(R.string.remlistcontexttitle);
			} else {
				// Marks the extended menu as open, so the close that precedes a reopen keeps
				// expertMenu (see onContextMenuClosed).
				expertExtMenu = true;
				inflater.inflate(R.menu.remote_list_activity_extend, menu);
				menu.setHeaderTitle(R.string.remlistcontexttitle);
			}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.remote_list_activity, menu);
		return true;
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {

		// remember the selected command
    	lastCommandID = item.getItemId();
    	
    	// remContRead counts the checked rows into BTCommMax, starts the progress task, and then
    	// falls through into doCommand, which sends the first read. Every case listed with it
    	// relies on doCommand to act on lastCommandID.
    	switch (lastCommandID) {
    	case R.id.remContRead:
    		loopFlag = true;
    		readAll = false;
    		BTCommEnd = false;
			BTCommChange = true;
			BTCommTimeOut = false;
			ReadStop = false;
			BTCommMax = 0;
			BTCommCount = -1;
			lastListRow = 0;
			while (lastListRow < listView.getCount()) {
				if (listView.isItemChecked(lastListRow))
					BTCommMax++;
				lastListRow++;
			}
			lastListRow = 0;
			new BTCommTask().execute("Read", "BetonTester");			
    	// None of these set extra state; doCommand either sends a command or opens the dialog that
    	// collects its parameters.
    	case R.id.remContErase:
    	case R.id.FirmwareUpgrade:  // write firmware
    	case R.id.SetTorque:
    	case R.id.SetCalib:
    	case R.id.SetRadius:
    	case R.id.SetSerialNum:
    		doCommand();
    		return true;
   		// Only counts the checked rows and records the last one. Nothing is sent until the
   		// confirmation dialog's OK button is pressed.
   		case R.id.remContDelete:
  			loopFlag = true;
  			BTCommEnd = false;
			BTCommChange = true;
			BTCommTimeOut = false;
			BTCommMax = 0;
			BTCommCount = 0;
			lastListRow = 0;
			while(lastListRow < listView.getCount()) {
				if (listView.isItemChecked(lastListRow) == true) {
					BTCommMax++;
					lastDeleteRow = lastListRow;
				}
				lastListRow++;
			}
			
			lastListRow = 0;
			showDialog(DIALOG_CONFIRM_DELETE_MEAS);
			return true;
    	case R.id.ExtendSetting:
    		// Closing and reopening the menu rebuilds it through onCreateContextMenu with
    		// expertMenu 2, which gives the extended items.
    		if (passwordExtMatch) {
    			expertMenu = 2;
    			expertExtMenu = true;
    			closeContextMenu();
    			openContextMenu(listView);    			
    		} else
    			showDialog(DIALOG_GET_PASSWORD_EXT);
			return true;
    	case R.id.SetCountSensors:
    		showDialog(DIALOG_SET_COUNTSENSORS);
    		return true;
    	case R.id.PowerManage:
    		showDialog(DIALOG_POWER_MANAGEMENT);
    		return true;
       	case R.id.FirmwareUpgradeLoc: {
            //Read Firmware  from Local File
            String ext;
            BTCommEnd = false;
            mParent.setTitleRight(R.string.rem_firmwareuprade);
            firmwareData = new byte[262144];
            // Bytes that the image never writes stay 0xFF.
            Arrays.fill(firmwareData, (byte)0xff);	
            final ArrayList<String> hexName = new ArrayList<String>();
            File dir = new File(Environment.getExternalStorageDirectory(), BetonTester.DATASUBDIRECTORY);
            pathFirm = dir.getPath();
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        String name = f.getName();
                        // The extension is the text after the last '.'. A name without a dot is
                        // compared whole, because lastIndexOf returns -1.
                        ext = name.substring(name.lastIndexOf(".")+1, name.length());
                        if (ext.equals("bol")) hexName.add(name);
                    }
                }
            }

            // With no .bol file, fileFirm is cleared and the break leaves the switch, so the item
            // goes on to super.onContextItemSelected.
            if (hexName.size() == 0) {
                Toast.makeText(getApplicationContext(),
                    "Not Found file for Upgrade", Toast.LENGTH_LONG).show();
                fileFirm = "";
                break;
            } 
            // With several files the user picks one and the confirmation dialog follows. With
            // exactly one file the confirmation dialog opens directly.
            if (hexName.size() > 1) {
                String namesArray[] = new String[hexName.size()];
                for (int i = 0; i <hexName.size(); i++) {
                    namesArray[i] = hexName.get(i);
                }
                new AlertDialog.Builder(this).setTitle("Select source File")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(namesArray,0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int item) {
                    fileFirm =hexName.get(item);
                    showDialog(DIALOG_CONFIRM_UPGRADE);
        			dlg.dismiss();
                }
                }).show();
            } else {
                fileFirm =hexName.get(0);
                showDialog(DIALOG_CONFIRM_UPGRADE);
                return true;
            }
    	}
			return true;	 
		default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		// The first close after the extended menu opens only clears the marker. Any other close
		// resets expertMenu to 0, so the next long press shows the normal menu again.
		if (expertExtMenu) {
			expertExtMenu = false;
		} else {
			if (expertMenu != 0)
				expertMenu = 0;
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Every options action first marks the link idle.
		mParent.BTStatus = BetonTester.BT_STATE_IDLE;
        if (item.getItemId() == R.id.ExpertSetting) {
			if (passwordMatch) {
			    expertMenu = 1;
				openContextMenu(listView);    			
    		} else
    			showDialog(DIALOG_GET_PASSWORD);
        } else {
        	lastCommandID = item.getItemId();
        	// Read-all uses the same read loop as a context read, but with readAll set every row
        	// is requested whether it is checked or not, and BTCommMax is the full row count.
        	if (lastCommandID == R.id.remReadAll) {
        		lastCommandID = R.id.remContRead;
        		readAll = true;
				BTCommEnd = false;
				BTCommChange = true;
				BTCommTimeOut = false;
				ReadStop = false;
				BTCommMax = listView.getCount();
				BTCommCount = 0;
				lastListRow = 0;
				loopFlag = true;
    			new BTCommTask().execute("Read");
            }
        	doCommand();
    	}
        return true;
    }

	@Override
	protected void onPause() {
		// Marks the link idle and stops keeping the screen on, so an unfinished measurement or
		// power dialog does not hold the screen on after leaving.
		mParent.BTStatus = BetonTester.BT_STATE_IDLE;
		super.onPause();
		mParent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void startMeasure(View v) {
		lastCommandID = R.id.StartMeasure;
		doCommand();
	}

	public void startOffset(View v) {
		lastCommandID = R.id.StartOffset;
		showDialog(DIALOG_STARTOFFSET_NOTICE);
	}
	
	
	/**
	 * Loads Intel HEX records into fD. Type 2 sets a segment base (its value shifted left by 4).
	 * Type 0 writes its data at the record address ORed with that base, and startAdr tracks the
	 * highest end address below 126*1024. For example, ":10010000…" writes 16 bytes from 0x100 and
	 * startAdr becomes 0x110. A missing ':', any other record type, or an exception returns -1.
	 */
	public int readHex( BufferedReader buffreader, byte [] fD) {
	        
	    	int i , ij, dataLen, lowLen, type, msbLen, checksum , adrAdd = 0; 
	    	int startAdr = -1 ;
	        String strLine;
	       	        
	        try {
	        while ((strLine = buffreader.readLine()) != null)   {
	       	i = 0;
	        if (strLine.charAt(i++) != ':') break;
	        // The fixed end indices match the cursor i. Length, address and type come from
	        // characters 1–2, 3–6 and 7–8, and the extended address from 9–12.
	        dataLen = Integer.parseInt(strLine.substring(i, 3), 16);
	        i +=2;
	        lowLen = Integer.parseInt(strLine.substring(i,7), 16);
	        i +=4;
	        type = Integer.parseInt(strLine.substring(i,9), 16);
	        i +=2;
	        if (type == 2) {
	        	adrAdd = Integer.parseInt(strLine.substring(i,13), 16) << 4;
	        } else {
	        	// End-of-file record: sums the first 126*1024 bytes as little-endian 16-bit words
	        	// and negates the low 16 bits. It stores the result low byte first in the two
	        	// bytes just below startAdr and returns startAdr. A word sum ending in 0x0001
	        	// stores 0xFF, 0xFF.
	        	if (type == 1) {
	                checksum = 0;
	                for (ij=0; ij < 126 * 1024; ij = ij + 2) {
	                    int tempInt = fD[ij]&0x00ff;
	                    tempInt += (fD[ij+1]&0x00ff )<< 8;
	                    checksum += tempInt;	
	                }
	                
	                checksum = -(checksum & 0xffff);
	               
	                
	                fD[startAdr - 2] = (byte)(checksum & 0xff);
	                fD[startAdr - 1] = (byte)((checksum >> 8) & 0xff);
	                return startAdr;
	            }
	            
	        	if (type != 0) break;
		        msbLen = lowLen;
		        msbLen |= adrAdd;
		  
		        while( dataLen != 0) {
		            fD[msbLen++] = (byte) Integer.parseInt(strLine.substring(i,i+2), 16);
		            i +=2;
		            dataLen--;
		        }
		        if ((msbLen < 126 * 1024) && msbLen > startAdr) {
		        	startAdr = msbLen;
		        }
	        }
	    }
	    return -1;
	        } catch(Exception e) {
	            return -1;
	        }
	}  
	
	/**
	 * Turns each two characters of input into one byte. "0AFF" fills fD with 0x0A, 0xFF and
	 * returns 2, and empty input returns 0. Any character that is not hex, such as a line break,
	 * or more bytes than fD can hold, makes the catch return -1.
	 */
	public int readBol( BufferedReader buffreader, byte []fD) {

	    char [] znaky = new char[3];
	    int i = 0;
	    
	    do {
	    	try {
	           if (buffreader.read(znaky,0,2) == -1) break;
	            fD[i++] = (byte) Integer.parseInt(new String(znaky, 0, 2), 16);
	            
	        } catch(Exception e) {
	        	i = -1;
	        	break;
	        }
	    }   while ( true);
	    return(i);
	} 
	
	// Send the command selected in lastCommandID to the connected device
	private void doCommand() {
		// Sends nothing unless the link is connected. When the connection comes up later, the
		// handler calls doCommand again with the same lastCommandID.
		if (mParent.checkConnectBT() == BetonTester.BT_STATE_CONNECTED) {
			switch (lastCommandID) {
			case R.id.remContErase:
				mParent.setTitleRight(R.string.remlisterase);
				showDialog(DIALOG_CONFIRM_DELETE_ALL);
				break;	
			case R.id.GetStatus: {
				mParent.setTitleRight(R.string.bt_get_status);
				String buf = "t\r";
				byte[] send = buf.getBytes();
				mParent.mChatService.write(send, 1);
				break;
			}
			case R.id.SetTime: {
				mParent.setTitleRight(R.string.bt_set_time);
				Time currentTime = new Time();
				currentTime.setToNow();
				// Sends the phone's current time as "sHH:MM:SS DD.MM.YY\r", where the year keeps
				// only its last two digits.
				String bufStr = currentTime.format("s%H:%M:%S %d.%m.")
						+ currentTime.format("%Y").substring(2, 4) + "\r";
				byte[] send = bufStr.getBytes();
				mParent.mChatService.write(send, 2);
				break;
			}
			case R.id.FirmwareUpgrade: // write Firmware
		        BTCommEnd = false;
		        BTCommTimeOut = false;
				mParent.setTitleRight(R.string.rem_firmwareuprade);
				firmwareData = new byte[262144];
				Arrays.fill(firmwareData, (byte)0xff);
				try
		    	{
		    	    // Checking internet connection
		    		ConnectivityManager connManager = (ConnectivityManager)
		    			getSystemService(Context.CONNECTIVITY_SERVICE);
		    	    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		    	    // Without an active network the break leaves the switch before anything is
		    	    // downloaded or sent.
		    	    if(networkInfo == null || !networkInfo.isConnected()) { 
		    	    	Toast.makeText(getApplicationContext(),
		    	    		"No Internet Access", Toast.LENGTH_LONG).show();
		    		    break;
		    	    }
		    	    URL url = new URL(urlAdr);
		    	    URLConnection connection = url.openConnection();
		    	    connection.connect();
		    	    int fileLength = connection.getContentLength();
		    	    InputStream input = new BufferedInputStream(connection.getInputStream());

		    	    byte[] data = new byte[fileLength];
		    	    InputStreamReader fis  = new InputStreamReader(input);
		            BufferedReader buffreader = new BufferedReader(fis);
		            hexSize = readBol(buffreader, firmwareData);
		            input.close();
		    	} catch(Exception e) {
		    		hexSize = -1;
		    	}
		    	// The image goes to the service before the upgrade command is written. BTCommTask
		    	// then shows the transfer progress reported through case 115, against a maximum of
		    	// the image size.
		    	if (hexSize!=-1) {
		    		String buf = "\rupgrade\r";
		    		byte[] send = buf.getBytes();
		    		mParent.mChatService.setHexBuffer(firmwareData, hexSize);
				    BTCommMax = hexSize;
				    new BTCommTask().execute("Upgrade", "BetonTester");
				    mParent.mChatService.write(send, 15);
		    	}
	            break;
			case R.id.StartMeasure: {
				String buf = "mo\r";
				byte[] send = buf.getBytes();
				mParent.mChatService.write(send, 12);
				break;
			} 
			case R.id.StartOffset: {
				String buf =  "o\r";
				byte[] send = buf.getBytes();
				// Send
				mParent.mChatService.write(send, 13);
				break;
			}
			case R.id.remContRead:
                //Read measures
				// Select Measure
				mParent.setTitleRight(R.string.bt_read_meas);
				// Sends a read for the next checked row (every row under readAll) and moves the
				// cursor past it. Case 107 then calls back here for the following one.
				while (lastListRow < listView.getCount()) {
					if (listView.isItemChecked(lastListRow) == true
							|| readAll == true) {
						BTCommChange = true;
						BTCommCount ++;
						String listItem0 = arrAd.getItem(lastListRow);
						String buf = "x" + listItem0.substring(0, 2) + "\r";
						byte[] send0 = buf.getBytes();
						// Send
						mParent.mChatService.write(send0, 7);
						lastListRow++;
						break;
					}					
					lastListRow++;
				}
				// Once the cursor passes the end, the loop stops. BTCommEnd and ReadStop end the
				// progress task, either now or when the last measurement arrives.
				if (lastListRow >= listView.getCount()) {
					loopFlag = false;
					BTCommEnd = true;
					ReadStop = true;
				}
				break;
			case R.id.remContDelete:
				mParent.setTitleRight(R.string.remlistdelete);
				// Select Measure
				while (lastListRow < listView.getCount()) {
					if (listView.isItemChecked(lastListRow) == true) {
						BTCommChange = true;
						BTCommCount ++;
						String listItem0 = arrAd.getItem(lastListRow);
						String buf = "DELETE MEASURE " + listItem0.substring(0, 2) + "\r";
						byte[] send0 = buf.getBytes();
						// Send
						mParent.mChatService.write(send0, 9);		
						break;
					}
					lastListRow++;
				}
				break;
			case R.id.SetTorque:
				mParent.setTitleRight(R.string.bt_set_torque);
				showDialog(DIALOG_SET_TO_MESSAGE);
				break;
			case R.id.SetCalib:
				mParent.setTitleRight(R.string.bt_set_calibration);
				showDialog(DIALOG_SET_CALIBRATION_MESSAGE);
				break;
			case R.id.GetList: {
				mParent.setTitleRight(R.string.bt_get_list);
				String buf = "GET LIST\r";
				byte[] send = buf.getBytes();
				// Send
				mParent.mChatService.write(send, 6);
				break;
				}
			case R.id.SetRadius:
				mParent.setTitleRight(R.string.bt_set_radius);
				showDialog(DIALOG_SET_RADIUS_MESSAGE);
				break;
			case R.id.SetSerialNum:
				mParent.setTitleRight(R.string.bt_set_serialnum);
				showDialog(DIALOG_SET_SERIALNUM_MESSAGE);
				break; 	
	        case R.id.FirmwareUpgradeLoc: // write Firmware
		        BTCommEnd = false;
		        BTCommTimeOut = false;
				mParent.setTitleRight(R.string.rem_firmwareuprade);
				firmwareData = new byte[262144];
				Arrays.fill(firmwareData, (byte)0xff);
				try
		    	{
		    	    // read the selected local file
		    	    InputStream instream = new FileInputStream(pathFirm + "/" + fileFirm);
		    	    InputStreamReader fis  = new InputStreamReader(instream);
		            BufferedReader buffreader = new BufferedReader(fis);
		            hexSize = readBol(buffreader, firmwareData);
		            instream.close();
		    	} catch(Exception e) {
		    		hexSize = -1;
		    	}
		    	if (hexSize!=-1) {
		    		String buf = "\rupgrade\r";
		    		byte[] send = buf.getBytes();
		    		mParent.mChatService.setHexBuffer(firmwareData, hexSize);
				    BTCommMax = hexSize;
				    new BTCommTask().execute("Upgrade", "BetonTester");
				    mParent.mChatService.write(send, 15);
		    	}
	            break;	
			}
		}
	}	
	
	/**
	 * Progress dialog for reads and firmware transfers. doInBackground busy-waits until the
	 * handler sets BTCommEnd or BTCommTimeOut, copying BTCommCount to the dialog whenever
	 * BTCommChange is raised.
	 */
	private class BTCommTask extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			if (dialog == null)
				dialog = new ProgressDialog(RemoteListActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (lastCommandID == R.id.remContRead) { 
				dialog.setMessage("Reading data from eBT2 ...");
			}
			if (lastCommandID == R.id.remContDelete)
				dialog.setMessage("Deleting data from eBT2 ...");
			
			if (lastCommandID == R.id.FirmwareUpgrade) {
				// Shows only the host part of urlAdr: the text between "//" and the next '/'.
				int posStart = urlAdr.indexOf("//") ;
				int posEnd = urlAdr.indexOf('/', posStart +2) ;
				String urlfrom=urlAdr.substring(posStart + 2, posEnd);
				dialog.setMessage("Upgrade Firmware eBT2 from " + urlfrom);
			}
			dialog.setIndeterminate(false);
			dialog.setMax(BTCommMax);
			dialog.setProgress(0);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			while (BTCommEnd == false && BTCommTimeOut == false) {
				if (BTCommChange && dialog != null) {
					dialog.setProgress(BTCommCount);
					BTCommChange = false;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String errMsg) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// After a read the list is reloaded so it matches the device. After a web firmware
			// upgrade it is not.
			if (lastCommandID != R.id.FirmwareUpgrade) {
				lastCommandID = R.id.GetList;
				doCommand();
			}
		}
	}
	
	/**
	 * Progress dialog for deleting checked rows. Case 109 supplies the progress and the end
	 * signal, and unlike BTCommTask nothing runs afterwards, because case 109 already reloads the
	 * list.
	 */
	private class DeleteMeasTask extends AsyncTask<String, Void, String> {
		
		private ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			if (dialog == null)
				dialog = new ProgressDialog(RemoteListActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
			dialog.setMessage("Deleting data from eBT2, please wait.");
			
			dialog.setIndeterminate(false);
			dialog.setMax(BTCommMax);
			dialog.setProgress(0);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... args) {
			while (BTCommEnd == false && BTCommTimeOut == false) {
				if (BTCommChange && dialog != null) {
					dialog.setProgress(BTCommCount);
					BTCommChange = false;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String errMsg) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}	
	
	/**
	 * Measurement progress. Counts are scaled by 360/2048 with integer division: a maximum of 4096
	 * becomes 720, and a count of 1000 shows 175.
	 */
	private class MeasureTask extends AsyncTask<String, Void, String> {
		
		public ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			if (dialog == null)
				dialog = new ProgressDialog(RemoteListActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
			dialog.setMessage("Measurement in progress:");
			
			dialog.setIndeterminate(false);
			dialog.setMax(BTCommMax * 360 / 2048);
			dialog.setProgress(0);
			dialog.setCancelable(false);
			// Abort goes through the handler, which writes "MEAS STOP\r"; the task itself keeps
			// waiting until the end message or a timeout.
			dialog.setButton(Dialog.BUTTON_NEUTRAL, "Abort", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// abort measure (BT Message)
					mHandler.obtainMessage(MESSAGE_START_MEASURE_ABORT, 0, -1, null).sendToTarget();		
				}
			});
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... args) {
			while (BTCommEnd == false && BTCommTimeOut == false) {
				if (BTCommChange && dialog != null) {
					dialog.setProgress(BTCommCount * 360 / 2048);
					BTCommChange = false;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String errMsg) {
			if (dialog.isShowing())
				dialog.dismiss();
		}
	}

	/**
	 * Offset measurement dialog with no progress value. It waits until MESSAGE_START_OFFSET_END
	 * sets BTCommEnd or a timeout sets BTCommTimeOut.
	 */
	private class OffsetMeasTask extends AsyncTask <String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			if (dialog == null)
				dialog = new ProgressDialog(RemoteListActivity.this);
			dialog.setMessage("Measure Offset, please wait.");
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... args) {
			while (BTCommEnd == false && BTCommTimeOut == false) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String errMsg) {
			if (dialog.isShowing())
				dialog.dismiss();
		}

	}

}
