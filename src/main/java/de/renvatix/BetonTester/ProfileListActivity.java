/*
 * Shows the stored profiles as a checkable list and lets the user create, edit, delete, export,
 * import and upload them. Segment entry uses one reused AlertDialog: each button sets
 * newSegRetValue, the click closes the dialog, and profileSegDismiss converts the fields, writes
 * the segment through mDbHelper and shows the dialog again until the profile ends. Upload loads a
 * profile into profileArr, and doCommand sends one segment per call; mHandler calls it again after
 * each received reply and after the connection comes up. Export and import run as AsyncTasks that
 * post their result to mHandler, which picks the success or error dialog.
 */
package de.renvatix.BetonTester;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Needs BetonTester.mainApp to exist before creation, because onCreate takes the database adapter
 * and the connection from it; goProfile casts getParent() to ProfileGroupActivity, so that path
 * needs such a parent.
 */
public class ProfileListActivity extends ListActivity {
	private static final String TAG = "ProfileListActivity";

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog; most dialogs call
	 * removeDialog when closed, so the next showDialog builds them anew with the current field
	 * values.
	 */
	public static final int DIALOG_NEW_PROFILE_MESSAGE = 1;		
	public static final int DIALOG_NEW_SEGMENT_MESSAGE = 2;
	public static final int DIALOG_SET_PROFILESEGCONFIRM = 3;
	public static final int DIALOG_EDIT_PROFILE_MESSAGE = 4;
	public static final int DIALOG_EDITTEXT_PROFILE_MESSAGE = 5;
	public static final int DIALOG_DELETE_PROFILE_CONFIRM = 6;
	public static final int DIALOG_EXPORT_PROFILE_CONFIRM = 7;
	public static final int DIALOG_EXPORT_PROFILE_OK = 8;
	public static final int DIALOG_EXPORT_PROFILE_ERR = 9;
	public static final int DIALOG_IMPORT_PROFILE_CONFIRM = 10;
	public static final int DIALOG_IMPORT_PROFILE_OK = 11;
	public static final int DIALOG_IMPORT_PROFILE_ERR = 12;	

	/**
	 * Codes the two AsyncTasks post to mHandler; obj is null on success or holds the error text.
	 */
	public final static int MESSAGE_PROFILE_EXPORT_DONE 	= 100;
	public final static int MESSAGE_PROFILE_IMPORT_DONE		= 101;	

	/**
	 * Bits of a segment's flag value: ramp when start and end speed differ, slope when the entered
	 * start speed was the larger one, end on the final segment; doCommand sends them as the
	 * letters r, d and e.
	 */
	public static final int PROFILE_FLAG_SegmentRamp  = 1<<0;
	public static final int PROFILE_FLAG_SegmentSlope = 1<<1;
	public static final int PROFILE_FLAG_SegmentEnd   = 1<<7;
	
	/**
	 * New-profile entry stops after this many segments and marks the last one as the end.
	 */
	public static final int PROFILE_SEGMENTMAX_COUNT = 8;

	/**
	 * File name under external storage DATASUBDIRECTORY, used alike by export, sharing and the
	 * import path.
	 */
	public static final String fileNameProfiles = "BetonTesterProfiles.xml";

	/**
	 * Text of the last failed export or import, shown as the message of the matching error dialog.
	 */
	private String errTxt = "";	

	public long newId = 0;							//ID des eingefuegten Profils
	/**
	 * Values set by the segment dialog buttons: 0 cancel, 1 add or next, 2 end; profileSegDismiss
	 * reads it after the dialog closes.
	 */
	public int newSegRetValue;						//Wenn ein Profilsegment hinzugefügt wird, kann man das aktuelle Profil beenden oder hinzufügen
	public int newSegNo;							//Nummer des hinzugefügten Segments
	public String newSegCap;						//Titelzeile des Dialogs
	/**
	 * Context menu item id of the pending command; doCommand acts only on R.id.profileNewDefault,
	 * and the handler clears it after the last segment.
	 */
	private int lastCommandID = 0;					//zu sendendes Kommando
	public ListView listView;						//ListView, welches die Profile darstellt
	/**
	 * Row id of the long-pressed profile, deleted only when no row is checked.
	 */
	private long clickedItem = -1;

	//Frames fuer Anzeige der Segmente
	public int[][] profileArr = new int[9][6];  //Frame fuer Anzeige der bestehenden Profile
	/**
	 * Number of valid rows in profileArr. Rows are segments indexed by newSegNo - 1; the code
	 * reads column 0 as end position, 1 as time, 2 and 3 as speed times ten, 4 as flags and 5 as
	 * the segment row id used for updates.
	 */
	int profileCount = 0;							//Segmente des aktuellen Profils
	/**
	 * Index of the segment being sent, advanced by the handler on each reply.
	 */
	int profileActualSeg = 0;						//Actuelles Segment
	/**
	 * Each segment's time is computed from the distance since this position; it is reset to 0 when
	 * a profile starts or ends.
	 */
	int oldPosition = 0;							//Position der letzten Kraft-Impulse

	//Ex-Import Strings fuer Profile, Kraefte und Auswertedaten
	public String[] ex_exp_string = null;

	public BetonTester mParent = null;				//Zeiger auf das Hauptprog	
	public BetonTesterDbAdapter mDbHelper = null;	//Datenbank

	public ArrayAdapter<String> arrAd;				//Arrayadapter für das listview

	/**
	 * Holds the layout of whichever segment or text dialog was created last; button handlers and
	 * profileSegDismiss read their fields from it.
	 */
	View dialogView = null;							//Wird bei Bedarf zum Layout der Segmentdialoge
	/**
	 * Kept so profileSegDismiss can retitle and show the same segment dialog again for the next
	 * segment.
	 */
	AlertDialog alertDialog = null;					//Für den Segmentdialog
	/**
	 * Chooses in profileSegDismiss between inserting new segments and updating the loaded ones.
	 */
	private boolean profileSegEdit = false;			//Flag bei true werden vorhandene Profodaten angezeigt

	//In diesem Handler wird auf empfangene gelieferte Daten oder sonstige Ereignisse reagiert 
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Received replies step through the profile upload, the task codes pick success or
			// error dialogs, a connection change retries a pending command, and case 8 reloads the
			// list.
			switch (msg.what) {
			case 114: { //Empfangene Daten
				// Each reply advances to the next segment, so segments go out one at a time; with
				// profileCount 3, replies one and two trigger segments 2 and 3, and the third
				// reply shows the confirmation.
				returnedText = (String)msg.obj;	
				++profileActualSeg;
				if(profileActualSeg < profileCount) {
					doCommand();
				}else {
					// The transfer is done, so a later connect sends nothing.
					lastCommandID = 0;
					showDialog(DIALOG_SET_PROFILESEGCONFIRM);
				}
				break;
			}
			case MESSAGE_PROFILE_EXPORT_DONE : {
				if(msg.obj == null) {
					showDialog(DIALOG_EXPORT_PROFILE_OK);
				}else {
					// Stored before showDialog because onCreateDialog reads errTxt when it builds
					// the error dialog.
					errTxt = (String) msg.obj;
					showDialog(DIALOG_EXPORT_PROFILE_ERR);
				}
				break;
			}
			case MESSAGE_PROFILE_IMPORT_DONE : {
				if(msg.obj == null) {
					showDialog(DIALOG_IMPORT_PROFILE_OK);
				}else {
					errTxt = (String) msg.obj;
					showDialog(DIALOG_IMPORT_PROFILE_ERR);
				}
				// The list is reloaded after both outcomes.
				fillData();
				break;
			}
			case 1: { //Statusaenderung der BT-Verbindung
				switch (msg.arg1) {
				case 3: { //verbunden
					// Retries doCommand, which sent nothing while disconnected; with lastCommandID
					// 0 the retry sends nothing.
					mParent.setTitleRight(R.string.bt_statbar_btconnected);
					mParent.BTStatus = BetonTester.BT_STATE_CONNECTED;
					doCommand();
					break;
				}
				}
				break;
			}
			case 8: { //Liste neu laden
				fillData();
				break;
			}
			}
		}
	};

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taken from the static main app instance, so that instance must exist before this
		// activity starts.
		mParent = BetonTester.mainApp;

		mDbHelper = mParent.mDbHelper;

		setContentView(R.layout.profile_list);

		listView = getListView();

		// Multiple choice lets several rows be checked for delete and export; the ListView keeps
		// the checked positions itself.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			public void onItemClick(AdapterView<?> parent, View view,   
					int position, long id) {  
				// Flips the row's checkbox to match the checked state the ListView toggled on the
				// click; getView restores it when rows are recycled.
				CheckBox ch = (CheckBox)view.findViewById(R.id.checkBoxProfile);
				ch.toggle();
			}  
		});  

		fillData();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Reloads the list and hands mHandler to the parent on every resume.
		fillData();
		mParent.setBTHandler(mHandler);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for ids not handled below. All dialogs use getParent() as their context.
		AlertDialog dialog = null;
		String mesg = "";

		switch (id) {
		case DIALOG_NEW_PROFILE_MESSAGE:
			dialogView = LayoutInflater.from(this)
			.inflate(R.layout.profile_new, null);

			dialog = new AlertDialog.Builder(getParent())
			.setTitle(R.string.profile_new_caption)
			.setView(dialogView)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					EditText textName = (EditText) dialogView.findViewById(R.id.editName);
					EditText textComm = (EditText) dialogView.findViewById(R.id.editComment);

					// The returned id becomes newId, the profile the following segments attach to;
					// a return of -1 skips segment entry.
					newId = mDbHelper.createProfileDB(
							textName.getText().toString(),
							textComm.getText().toString());
					fillData();

					removeDialog(DIALOG_NEW_PROFILE_MESSAGE);

					if(newId != -1) {
						// Segment entry starts at number 1, measured from position 0.
						newSegNo = 1;
						oldPosition = 0;
						showDialog(DIALOG_NEW_SEGMENT_MESSAGE);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_NEW_PROFILE_MESSAGE);
				}
			})
			.create();
			break;

		case DIALOG_NEW_SEGMENT_MESSAGE:
			// Insert mode for profileSegDismiss.
			profileSegEdit = false;

			dialogView = LayoutInflater.from(this)
			.inflate(R.layout.profile_segment_new, null);

			newSegCap = getResources().getString(R.string.profile_newsegment_caption);

			alertDialog = new AlertDialog.Builder(getParent())
			.setTitle(newSegCap + newSegNo)
			.setView(dialogView)
			.setPositiveButton(R.string.profile_button_add,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Leaves the dialog cached so profileSegDismiss can show it again; the button
					// click itself closes it and fires the dismiss listener.
					newSegRetValue = 1;
					// The eighth segment ends the profile, so the dialog is removed as by End.
					if(newSegNo == PROFILE_SEGMENTMAX_COUNT) {
						removeDialog(DIALOG_NEW_SEGMENT_MESSAGE);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					newSegRetValue = 0;
					removeDialog(DIALOG_NEW_SEGMENT_MESSAGE);
				}
			})
			.setNeutralButton(R.string.profile_button_end,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					newSegRetValue = 2;
					removeDialog(DIALOG_NEW_SEGMENT_MESSAGE);
				}
			})
			.create();
			// The dismiss listener saves for every button; cancel is recognised by newSegRetValue
			// 0.
			alertDialog.setOnDismissListener(profileSegDismiss);

			dialog = alertDialog;

			break;
		case DIALOG_SET_PROFILESEGCONFIRM: 
			dialog = new AlertDialog.Builder(getParent())
			.setTitle(R.string.info)
			.setMessage(R.string.profilesetconfirm)
			.setPositiveButton(android.R.string.ok, null)
			.create();
			break;
		case DIALOG_EDIT_PROFILE_MESSAGE:
			dialogView = LayoutInflater.from(this)
			.inflate(R.layout.profile_segment_new, null);

			// Edit mode: fillDialog fills the fields from the profileArr row that
			// onContextItemSelected loaded before showing this dialog.
			profileSegEdit = true;	

			fillDialog();

			newSegCap = getResources().getString(R.string.profile_editsegment_caption);

			alertDialog = new AlertDialog.Builder(getParent())
			.setTitle(newSegCap + newSegNo)
			.setView(dialogView)
			.setPositiveButton(R.string.profile_button_next,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					newSegRetValue = 1;
					// After the last loaded segment the dialog is discarded instead of reused.
					if(newSegNo == profileCount) {
						removeDialog(DIALOG_EDIT_PROFILE_MESSAGE);					
					}
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					newSegRetValue = 0;
					removeDialog(DIALOG_EDIT_PROFILE_MESSAGE);
				}
			})
			.setNeutralButton(R.string.profile_button_end,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					newSegRetValue = 2;
					removeDialog(DIALOG_EDIT_PROFILE_MESSAGE);
				}
			})
			.create();
			alertDialog.setOnDismissListener(profileSegDismiss);

			dialog = alertDialog;

			break;

		case DIALOG_EDITTEXT_PROFILE_MESSAGE: {
			dialogView = LayoutInflater.from(this)
			.inflate(R.layout.profile_new, null);

			String[] getData = new String[2];

			// getData receives the name at index 0 and the comment at index 1, which prefill the
			// fields.
			mDbHelper.getTextProfile(newId, getData);

			EditText editName = (EditText) dialogView.findViewById(R.id.editName);
			editName.setText(getData[0]);

			EditText editComment = (EditText) dialogView.findViewById(R.id.editComment);
			editComment.setText(getData[1]);

			dialog = new AlertDialog.Builder(getParent())
			.setTitle(R.string.profile_edittext_caption)
			.setView(dialogView)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					EditText textName = (EditText) dialogView.findViewById(R.id.editName);
					EditText textComm = (EditText) dialogView.findViewById(R.id.editComment);

					// Writes the edited name and comment back to the same newId.
					mDbHelper.updateProfileDB(newId,
							textName.getText().toString(),
							textComm.getText().toString());
					fillData();

					removeDialog(DIALOG_EDITTEXT_PROFILE_MESSAGE);
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_EDITTEXT_PROFILE_MESSAGE);
				}
			})
			.create();
			break;
		}
		case DIALOG_DELETE_PROFILE_CONFIRM:
			dialog = new AlertDialog.Builder(getParent())
			.setTitle(R.string.dialog_title_delete_confirm)
			.setMessage(R.string.profiledeleteconfirm)
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					removeDialog(DIALOG_DELETE_PROFILE_CONFIRM);
				}
			})
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {

					// Deletes every checked row and falls back to the long-pressed row only when
					// none is checked; checked rows 2 and 5 plus a long press on row 7 delete rows
					// 2 and 5 only.
					boolean isSelected = false;
					for (int i = 0; i < listView.getCount(); i++) {
						if (listView.isItemChecked(i)) {
							mDbHelper.deleteProfile(listView.getItemIdAtPosition(i));
							isSelected = true;
						}
					}

					if(!isSelected) {
						mDbHelper.deleteProfile(clickedItem);
					}

					fillData();
					removeDialog(DIALOG_DELETE_PROFILE_CONFIRM);
				}
			})
			.create();
			break;
		case DIALOG_EXPORT_PROFILE_CONFIRM:
			dialog = new AlertDialog.Builder(getParent())
			.setTitle(R.string.dialog_title_confirmation)
			.setMessage(R.string.profile_confirm_export_excel)
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					removeDialog(DIALOG_EXPORT_PROFILE_CONFIRM);
				}
			})
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// The export runs in a background task that reports back with
					// MESSAGE_PROFILE_EXPORT_DONE.
					removeDialog(DIALOG_EXPORT_PROFILE_CONFIRM);
					new ExportDataAsXmlTask(getParent(), mHandler, mDbHelper, listView).execute(fileNameProfiles);
				}
			})
			.create();
			break;
		case DIALOG_EXPORT_PROFILE_OK:
			dialog = new AlertDialog.Builder(getParent())
			.setTitle(R.string.profile_export_excel_succes)
			.setMessage(R.string.loc_export_excel_share)			
			.setNegativeButton(android.R.string.cancel, //cancel button
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					removeDialog(DIALOG_EXPORT_PROFILE_OK);
					for (int i = 0; i < listView.getCount(); i++) { //uncheck all selected items
						if (listView.isItemChecked(i)) {
							listView.setItemChecked(i, false);
						}
					}
				}
			})
			.setPositiveButton(R.string.loc_sharetxt,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					removeDialog(DIALOG_EXPORT_PROFILE_OK);

					for (int i = 0; i < listView.getCount(); i++) { //uncheck all selected items
						if (listView.isItemChecked(i)) {
							listView.setItemChecked(i, false);
						}
					}

					// Shares the exported file through a chooser; the path is built like the one
					// shown in the import confirmation.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);

					File root = Environment.getExternalStorageDirectory();

					File filelocation = new File(root, BetonTester.DATASUBDIRECTORY);
					File file = new File(filelocation, fileNameProfiles);

					intent.setType("text/xml");
					intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
					intent.putExtra(Intent.EXTRA_SUBJECT, "eBT2 xml profiles export file");
					startActivityForResult(Intent.createChooser(intent, "Share file"),0);
				}
			})
			.create();
			break;
		case DIALOG_EXPORT_PROFILE_ERR:
			// Built with the errTxt the handler stored; removing it on OK lets the next error
			// build a fresh dialog with new text.
			dialog = new AlertDialog.Builder(getParent())
			.setTitle(R.string.profile_export_excel_error)
			.setMessage(errTxt)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					removeDialog(DIALOG_EXPORT_PROFILE_ERR);
				}
			})
			.create();
			break;
		case DIALOG_IMPORT_PROFILE_CONFIRM:
			// The message shows the full path the import reads, between two localized text parts.
			mesg = getString(R.string.profile_confirm_import_profile1);
			mesg += " " + Environment.getExternalStorageDirectory() + "/" + BetonTester.DATASUBDIRECTORY;
			mesg += "/" + fileNameProfiles + " ";
			mesg += getString(R.string.profile_confirm_import_profile2);
			dialog = new AlertDialog.Builder(getParent())
			.setTitle(R.string.dialog_title_confirmation)
			.setMessage(mesg)
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					removeDialog(DIALOG_IMPORT_PROFILE_CONFIRM);
				}
			})
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					removeDialog(DIALOG_IMPORT_PROFILE_CONFIRM);
					// Import runs in a background task that reports back with
					// MESSAGE_PROFILE_IMPORT_DONE.
					new ImportProfileAsXmlTask(getParent(), mHandler, mDbHelper, listView).execute(fileNameProfiles);
				}
			})
			.create();
			break;
		case DIALOG_IMPORT_PROFILE_OK:
			dialog = new AlertDialog.Builder(getParent())
			.setTitle(R.string.profile__import_excel_succes)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					removeDialog(DIALOG_IMPORT_PROFILE_OK);
				}
			})
			.create();
			break;
		case DIALOG_IMPORT_PROFILE_ERR:
			dialog = new AlertDialog.Builder(getParent())
			.setTitle(R.string.profile_import_excel_error)
			.setMessage(errTxt)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					removeDialog(DIALOG_IMPORT_PROFILE_ERR);
				}
			})
			.create();
			break;
		}



		return dialog;
	}

	/**
	 * Copies profileArr row newSegNo - 1 into the fields of dialogView, which must already hold
	 * the segment layout; newSegNo must be between 1 and the row count.
	 */
	public void fillDialog() {
		EditText edit = (EditText) dialogView.findViewById(R.id.editEndImp);		
		String s = Integer.toString(profileArr[newSegNo - 1][0]);
		edit.setText(s);

		EditText editMinPWM = (EditText) dialogView.findViewById(R.id.editMinPWM);
		// The US locale gives a decimal point, which Double.parseDouble in profileSegDismiss
		// accepts back.
		Locale loc = new Locale("US");
		// Speeds are stored times ten, so 25 is shown as 2.5.
		double wert = profileArr[newSegNo - 1][2] / 10D;
		String sMin = String.format(loc, "%.1f",wert);		

		EditText editMaxPWM = (EditText) dialogView.findViewById(R.id.editMaxPWM);
		wert = profileArr[newSegNo - 1][3] / 10D;
		String sMax = String.format(loc, "%.1f",wert);

		// With the slope flag, the values were swapped on save; swapping back shows what was
		// entered, so stored 20 and 40 with slope show 4.0 as min and 2.0 as max.
		if((profileArr[newSegNo - 1][4] & PROFILE_FLAG_SegmentSlope) == 0) {
			editMinPWM.setText(sMin);
			editMaxPWM.setText(sMax);
		}else {
			editMinPWM.setText(sMax);
			editMaxPWM.setText(sMin);
		}
	}

	//Wenn man einem Profil ein Segment hinzufügt, soll ein Dialog angezeigt werden
	DialogInterface.OnDismissListener profileSegDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Cancel leaves newSegRetValue 0, and nothing is saved.
			if(newSegRetValue != 0) { //not cancel
				String s;
				// Empty fields count as 0.
				int endImp = 0, minPwm = 0, maxPwm = 0, speedMin = 0, speedMax = 0, flag = 0;
				double wert;
				// speedMin and speedMax keep the typed speed times ten, minPwm and maxPwm the
				// typed speed times pwmKoff; 2.0 and 4.0 give 20 and 40, and 11 and 22.
				double pwmKoff = 5.688888888888889; //Umrechnung Geschwindigkeit -> PWM

				int mSec = 0;

				EditText editImp = (EditText) dialogView.findViewById(R.id.editEndImp);
				s = editImp.getText().toString();
				if(!TextUtils.isEmpty(s)) 
					endImp = Integer.parseInt(s);		

				EditText editPWM = (EditText) dialogView.findViewById(R.id.editMinPWM);
				s = editPWM.getText().toString();
				if(!TextUtils.isEmpty(s)) {
					wert = Double.parseDouble(s);
					speedMin = (int)(wert * 10);
					minPwm = (int)(wert * pwmKoff);
				}

				editPWM = (EditText) dialogView.findViewById(R.id.editMaxPWM);
				s = editPWM.getText().toString();
				if(!TextUtils.isEmpty(s)) {
					wert = Double.parseDouble(s);
					speedMax = (int)(wert * 10);
					maxPwm = (int)(wert * pwmKoff);
				}

				// Equal values give a flat segment with flag 0; a falling segment is stored
				// ascending with the slope bit, so 4.0 then 2.0 stores 20 and 40 with flags 3.
				if(minPwm != maxPwm) {
					flag |= PROFILE_FLAG_SegmentRamp;

					if(minPwm > maxPwm) { //must be mini --> max
						flag |= PROFILE_FLAG_SegmentSlope;
						int temp = minPwm;
						minPwm = maxPwm;
						maxPwm = temp;
						//swap
						temp = speedMin;
						speedMin = speedMax;
						speedMax = temp;
					}
				} 

				// Time comes from the distance since the previous end and the mean PWM: endImp 100
				// from 0 with PWM 11 and 22 gives 568.9, divided by 16.5 gives 34.48, and divided
				// by 0.0355 gives mSec 971.
				double zeitdiff = ((double)(endImp - oldPosition) * pwmKoff);
				double timme = (zeitdiff / (((double)minPwm + maxPwm)/ 2.0)) / 0.0355;

				mSec = (int) timme;

				// Stored before branching so the next segment measures from this one's end.
				oldPosition =  endImp;				

				if(profileSegEdit == false) { //Neue Segmente hinzufügen
					// The end flag goes on the segment saved with End or on the eighth one.
					if(newSegRetValue == 2 || newSegNo == PROFILE_SEGMENTMAX_COUNT) {
						flag |= PROFILE_FLAG_SegmentEnd;
					}

					mDbHelper.createProfileSegmentDB(newId, endImp, mSec, speedMin, speedMax, flag);

					if (newSegRetValue == 2 || newSegNo == PROFILE_SEGMENTMAX_COUNT){
						oldPosition = 0;
					} else { //Weiter
						if (newSegRetValue == 1) {
							++newSegNo;
							alertDialog.setTitle(newSegCap + newSegNo);
						}
						// Shows the same dialog again; it is not rebuilt between segments.
						alertDialog.show();
					}
				} else { //Vorhandene Segmente überschreiben
					// In edit mode only the last loaded segment gets the end flag; End stops
					// editing early and leaves later segments unchanged.
					if(profileCount == newSegNo) {
						flag |= PROFILE_FLAG_SegmentEnd;
					}

					// Updates by the segment row id in column 5 of the loaded row.
					mDbHelper.updateProfileSegmentDB(profileArr[newSegNo - 1][5],endImp, mSec, speedMin, speedMax, flag);

					if (newSegRetValue == 2 || newSegNo == profileCount){
						oldPosition = 0;
						newSegNo = 1;
					} else { //Weiter
						if (newSegRetValue == 1) {
							++newSegNo;
							alertDialog.setTitle(newSegCap + newSegNo);
							// Refills the fields from the next loaded segment before the dialog
							// shows again.
							fillDialog();
						}
						alertDialog.show();
					}
				}
			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profile_list_activity_context, menu);

		menu.setHeaderTitle(R.string.profileListcontexttitle);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retValue = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		// Loads the segments and, if there are any, starts the upload at segment 0; the handler
		// sends the rest, one per reply.
		case R.id.profileNewDefault: {
			lastCommandID = item.getItemId();
			profileCount = mDbHelper.getProfile(info.id, profileArr);
			if(profileCount != 0) { //is Profile ValueSet
				profileActualSeg = 0; //startSegement
				doCommand();
			}
			break;
		}
		case R.id.profileChange: {
			newId = info.id;
			// Loads the segments so the edit dialog can start with segment 1.
			profileCount = mDbHelper.getProfile(info.id, profileArr);
			newSegNo = 1;
			oldPosition = 0;
			showDialog(DIALOG_EDIT_PROFILE_MESSAGE);
			break;
		}
		case R.id.profileDisp: {
			goProfile(info.id);
			break;
		}
		case R.id.profileEdit: {
			newId = info.id;
			showDialog(DIALOG_EDITTEXT_PROFILE_MESSAGE);
			break;
		}
		case R.id.profileDelete: {
			clickedItem = info.id;
			showDialog(DIALOG_DELETE_PROFILE_CONFIRM);
			break;
		}
		default:
			retValue = false;
		}
		return retValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profile_list_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.NewProfile: {
			showDialog(DIALOG_NEW_PROFILE_MESSAGE);
			break;
		}
		case R.id.profileExportSelected: {
			// Both export and import need external storage; otherwise a toast is the only result.
			if(mDbHelper.isExternalStorageAvail()) {
				showDialog(DIALOG_EXPORT_PROFILE_CONFIRM);
			}else {
				Toast toast = Toast.makeText(this, R.string.loclistnoextmem, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		}
		case R.id.profileImport: {
			if(mDbHelper.isExternalStorageAvail()) {
				showDialog(DIALOG_IMPORT_PROFILE_CONFIRM);
			} else {
				Toast toast = Toast.makeText(this, R.string.loclistnoextmem, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		}
		default:
			retValue = false;
		}
		return retValue;
	}

	/**
	 * Builds a new cursor and adapter on each call; startManagingCursor hands the cursor's
	 * lifecycle to the activity.
	 */
	public void fillData() {
		// Get all of the rows from the database and create the item list
		Cursor notesCursor = mDbHelper.fetchAllProfiles();	
		startManagingCursor(notesCursor);

		// Create an array to specify the fields we want to display in the list
		String[] from = new String[] { BetonTesterDbAdapter.KEY_NAME_PROF, BetonTesterDbAdapter.KEY_COMMENT_PROF };

		// and an array of the fields we want to bind those fields to
		int[] to = new int[] { R.id.profileItemName, R.id.profileItemComment };
		SimpleCursorAdapter notes = new CheckedCursorAdapterProf(this, R.layout.profile_item, notesCursor, from, to);
		setListAdapter(notes);
	}
	
	/**
	 * Binds name and comment like SimpleCursorAdapter and also syncs each row's checkbox with the
	 * ListView's checked state.
	 */
	public class CheckedCursorAdapterProf extends SimpleCursorAdapter {

		public CheckedCursorAdapterProf(Activity context, int layout,
				Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			RelativeLayout row;

			// The row layout must have a RelativeLayout root and parent must be the ListView, or
			// the casts fail.
			row = (RelativeLayout) super.getView(position, v, parent);
			CheckBox ch;
			ch = (CheckBox)row.findViewById(R.id.checkBoxProfile);
			ListView lv = (ListView)parent;
			// Recycled rows would otherwise keep the checkbox state of the row they showed before.
			ch.setChecked(lv.isItemChecked(position));

			ch.setTag(position);

			return row;
		}
	}

	/**
	 * Opens RemoteSetProfileActivity with the row id as the long extra id, through the parent
	 * group instead of startActivity.
	 */
	private void goProfile(long id) {
		Intent i = new Intent(this,
				RemoteSetProfileActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("id", id);
		i.putExtras(bundle);

		((ProfileGroupActivity) getParent()).showProfile(i);
	}

	private volatile String returnedText = "";
	
	/**
	 * Sends profileArr[profileActualSeg] as text: sprof with the 1-based segment number, then end
	 * position, time, min and max PWM and the flag letters, ending in a carriage return.
	 */
	private void doCommand() {
		String setSprofile, kraft, mSec, pwmMin, pwmMax;
		// degKon is pwmKoff divided by 10, so a stored speed times ten gives the PWM
		// profileSegDismiss computed: 20 times 0.5689 gives 11.
		double degKon = 0.5688888888888889; //Umrechnung gespeicherte Geschwindigkeit -> PWM
		int deg;
		// When checkConnectBT() is not BT_STATE_CONNECTED, nothing is sent here. The handler's
		// connected case calls this again.
		if(mParent.checkConnectBT() == BetonTester.BT_STATE_CONNECTED) {
			switch (lastCommandID) {
			case R.id.profileNewDefault: {
				deg = profileActualSeg + 1;
				// Scales column 0 by 2048/360, so 90 becomes 512.
				float floatDeg = profileArr[profileActualSeg][0] * 2048f / 360f;
				
				kraft = Integer.toString((int)floatDeg);
				mSec = Integer.toString(profileArr[profileActualSeg][1]);
				pwmMin = Integer.toString((int)(profileArr[profileActualSeg][2] * degKon));
				pwmMax = Integer.toString((int)(profileArr[profileActualSeg][3] * degKon));

				setSprofile = "sprof" + deg + " " + kraft;
				setSprofile += "," + mSec;
				setSprofile += "," + pwmMin;
				setSprofile += "," + pwmMax;
				setSprofile += ",";
				
				if((profileArr[profileActualSeg][4] & PROFILE_FLAG_SegmentRamp) != 0) {
					setSprofile += "r";
				}
				if((profileArr[profileActualSeg][4] & PROFILE_FLAG_SegmentSlope) != 0) {
					setSprofile += "d";
				}
				if((profileArr[profileActualSeg][4] & PROFILE_FLAG_SegmentEnd) != 0) {
					setSprofile += "e";
				}				
				
				// Segment 0 holding 90, 971, 20, 40 and flags 3 is sent as sprof1 512,971,11,22,rd
				// plus the carriage return.
				setSprofile += '\r';
				
				// Buffer für Ausgehende Nachrichten
				byte[] output = setSprofile.getBytes();
				mParent.mChatService.write(output,14);
				break;
			}
			}
		}
	}

	/**
	 * Runs DataXmlExporter off the UI thread and posts null or the IOException message to the
	 * handler.
	 */
	public class ExportDataAsXmlTask extends AsyncTask<String, Void, String> {

		private BetonTesterDbAdapter mDbHelper;
		private ListView mlistView;
		private Context mContext;
		private ProgressDialog mDialog;
		private Handler mHandler;

		/**
		 * Constructor
		 * @param context
		 * @param dbH Database
		 * @param lv Listview to get columnnames
		 */
		public ExportDataAsXmlTask(Context context, Handler handler, BetonTesterDbAdapter dbH, ListView lv) {
			mContext = context;
			mDbHelper = dbH;
			mlistView = lv;
			mHandler = handler;

			final String msg = mContext.getResources().getString(R.string.exportdata_profile);			
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(msg);
		}

		/*
		 * Display a progress dialog, to inform the user
		 * that we are doing something
		 */
		@Override
		protected void onPreExecute() {
			mDialog.show();
		}

		/*
		 * Here we call the back end method
		 */
		@Override
		protected String doInBackground(String... args) {
			DataXmlExporter dm = new DataXmlExporter(mDbHelper, mContext);
			// Get the file name
			String fileName = args[0];
			String retMesg = null;
			try {
				// Try and write to the file
				dm.export(DataXmlExporter.PROFILE, fileName, mlistView, mContext);
				// If we got here without errors, then return null
			} catch (IOException e) {
				// if we got here it means something went wrong
				// so return the exceptions message and display it
				// to the user
				retMesg = e.getMessage();
			}

			// If no errors occured, return null
			return retMesg;
		}

		/*
		 * When we have written the file let's clean up
		 */
		@Override
		protected void onPostExecute(String result) {

			// Close the progress dialog and call the handler
			if (mDialog.isShowing()) {
				mDialog.dismiss();
				// The done message is sent only while the progress dialog is still showing.
				Message msg = mHandler.obtainMessage(MESSAGE_PROFILE_EXPORT_DONE,0,0,result);
				msg.sendToTarget();
			}

		} // end of  onPostExecute method

	} // End ExportDataAsXmlTask class

	/**
	 * Reads the profile XML through DataXmlImporter off the UI thread; IO and parse errors become
	 * the returned message, and null means success.
	 */
	public class ImportProfileAsXmlTask extends AsyncTask<String, Void, String> {

		private BetonTesterDbAdapter mDbHelper;
		private ListView mlistView;
		private Context mContext;
		private ProgressDialog mDialog;
		private Handler mHandler;

		/**
		 * Constructor
		 * @param context
		 * @param dbH Database
		 * @param lv Listview to get columnnames
		 */
		public ImportProfileAsXmlTask(Context context, Handler handler, BetonTesterDbAdapter dbH, ListView lv) {
			mContext = context;
			mDbHelper = dbH;
			mlistView = lv;
			mHandler = handler;

			String msg = mContext.getResources().getString(R.string.importdata_profile);
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(msg);
		}

		/*
		 * Display a progress dialog, to inform the user
		 * that we are doing something
		 */
		@Override
		protected void onPreExecute() {
			mDialog.show();
		}

		/*
		 * Here we call the back end method
		 */
		@Override    
		protected String doInBackground(String... args) {
			DataXmlImporter dm = new DataXmlImporter(mDbHelper);
			// Get the file name
			String fileName = args[0];
			String retMesg = null;
			try {
				// Try and read the file
				dm.importXml(DataXmlImporter.PROFILE, fileName);
				// If we got here without errors, then return null
			} catch (IOException e) {
				// if we got here it means something went wrong
				// so return the exceptions message and display it
				// to the user
				retMesg = e.getMessage();            
			} catch (XmlPullParserException e) {
				// if we got here it means something went wrong
				// so return the exceptions message and display it
				// to the user
				retMesg = e.getMessage();            
			}

			// If no errors occured, return null 
			return retMesg;
		}

		/*
		 * When we have read the file let's clean up
		 */  
		@Override    
		protected void onPostExecute(String result) {

			// Close the progress dialog
			if (mDialog.isShowing()) 
				mDialog.dismiss();

			//Call the handler
			Message msg = mHandler.obtainMessage(MESSAGE_PROFILE_IMPORT_DONE,0,0,result);
			// Sent whether or not the progress dialog was showing.
			msg.sendToTarget();			
		}  // end of  onPostExecute method

	} // End ImportProfileAsXmlTask class

}
