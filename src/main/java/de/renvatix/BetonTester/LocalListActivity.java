/*
 * Lists the measurement rows of the database that it shares with the main activity, lets the user
 * check several rows and acts either on the checked rows or on the row whose context menu was
 * opened. Comment editing, deletion, export and the database options all go through numbered
 * dialogs, and each confirmed change ends in fillData, which swaps in a fresh cursor and adapter.
 * Import, export and reset close and reopen the shared adapter's database in place, so the other
 * tabs keep the same BetonTesterDbAdapter object. The checked state lives in the ListView, and the
 * row checkbox only mirrors it.
 */
package de.renvatix.BetonTester;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Local tab: the measurements stored in the database, newest first, with comment, delete, charts,
 * Excel export and the database options.
 */
public class LocalListActivity extends ListActivity {
	private static final String TAG = "LocalListActivity";

	/**
	 * Dialog ids for showDialog and onCreateDialog; the import and delete-database ids share one
	 * builder case, which tells them apart by id.
	 */
	public static final int DIALOG_EDIT_COMMENT = 1;
	public static final int DIALOG_DELETE_CONFIRM = 2;
	public static final int DIALOG_EXPORT_CONFIRM = 3;
	public static final int DIALOG_EXPORT_OK = 4;
	public static final int DIALOG_EXPORT_ERR = 5;
	public static final int DIALOG_IMPORT_DB_CONFIRM = 6;
	public static final int DIALOG_DEL_DB_CONFIRM = 7;
	public static final int DIALOG_SWVERSION = 8;

	/**
	 * File names inside the BetonTesterData folder on external storage; fileNameDatabase also
	 * names the app's own database file, found with getDatabasePath.
	 */
	public static final String fileNameMeasure = "BetonTesterMeasure.xml";
	public static final String fileNameDatabase = "BetonTester.db";

	/**
	 * onCreateDialog receives only an id, so the export error text is kept here for
	 * DIALOG_EXPORT_ERR; it is set just before that dialog is shown.
	 */
	private String errTxt = "";
	/**
	 * Set from the context menu's row id before the comment or delete dialog opens; -1 until then.
	 */
	private long clickedItem = -1;					//Datensatz des Kontextmenues
	private Cursor notesCursor = null;				//Cursor der Liste

	public ListView listView;						//ListView, welches die Messungen darstellt
	public BetonTester mParent = null;				//Zeiger auf das Hauptprog
	public BetonTesterDbAdapter mDbHelper = null;	//Datenbank

	// ExportDataAsXmlTask sendet nur nach einem Import an den Handler
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The database adapter is not opened here but taken from the main activity, so this tab
		// and the others use one connection.
		mParent = BetonTester.mainApp;

		mDbHelper = mParent.mDbHelper;

		setContentView(R.layout.local_list);

		listView = getListView();

		// Rows can be checked on their own; the delete and chart actions then act on every checked
		// row and not just the pressed one.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The box mirrors the list's checked state for this row; getView sets it again
				// from the ListView whenever the row is redrawn.
				CheckBox ch = (CheckBox)view.findViewById(R.id.checkBoxLocalTab);
				ch.toggle();
			}
		});

		fillData();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Measurements read on the Remote tab appear when this tab is shown again.
		fillData();
	}

	/**
	 * Dialogs built here are cached by showDialog, so every handler ends with removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
		case DIALOG_EDIT_COMMENT: {
			final View dialogView = LayoutInflater.from(this)
			.inflate(R.layout.local_edit_comment, null);

			// Reads the comment of the clicked row when the dialog is built; column 3 of the row's
			// cursor is taken as the comment, and the cursor is closed once it is read.
			Cursor c = mDbHelper.fetchNote(clickedItem);
			EditText editComment = (EditText) dialogView.findViewById(R.id.editTextComment);
			editComment.setText(c.getString(3));
			c.close();

			dialog = new AlertDialog.Builder(LocalListActivity.this)
			.setTitle(R.string.loclisteditcomment)
			.setView(dialogView)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				// Saves the typed comment for the row remembered in clickedItem, then reloads the
				// list so the new text shows.
				public void onClick(DialogInterface dialog, int whichButton)
				{
					EditText textComm = (EditText) dialogView.findViewById(R.id.editTextComment);
					mDbHelper.updateComment(clickedItem, textComm.getText().toString());
					fillData();
					removeDialog(DIALOG_EDIT_COMMENT);
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_EDIT_COMMENT);
				}
			})
			.create();
			break;
		}
		case DIALOG_DELETE_CONFIRM:
			dialog = new AlertDialog.Builder(LocalListActivity.this)
			.setTitle(R.string.dialog_title_delete_confirm)
			.setMessage(R.string.loclistdeleteconfirm)
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_DELETE_CONFIRM);
				}
			})
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					boolean isSelected = false;
					// Deletes every checked row by its database id; with none checked, only the
					// row whose context menu was opened is deleted.
					for (int i = 0; i < listView.getCount(); i++) {
						if (listView.isItemChecked(i)) {
							mDbHelper.deleteNote(listView.getItemIdAtPosition(i));
							isSelected = true;
						}
					}

					if(!isSelected) {
						mDbHelper.deleteNote(clickedItem);
					}

					fillData();
					removeDialog(DIALOG_DELETE_CONFIRM);
				}
			})
			.create();
			break;
		case DIALOG_EXPORT_CONFIRM:
			dialog = new AlertDialog.Builder(LocalListActivity.this)
			.setTitle(R.string.dialog_title_confirmation)
			.setMessage(R.string.loc_confirm_export_excel)
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_EXPORT_CONFIRM);
				}
			})
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_EXPORT_CONFIRM);
					// The task itself only toasts the result, so the share offer follows it here.
					new ExportDataAsXmlTask(LocalListActivity.this, mHandler, mDbHelper, listView, DataXmlExporter.MEASURE) {
						@Override
						protected void onPostExecute(String errMsg) {
							super.onPostExecute(errMsg);
							if(errMsg == null) {
								showDialog(DIALOG_EXPORT_OK);
							}else {
								errTxt = errMsg;
								showDialog(DIALOG_EXPORT_ERR);
							}
						}
					}.execute(fileNameMeasure);
				}
			})
			.create();
			break;
		case DIALOG_EXPORT_OK:
			dialog = new AlertDialog.Builder(LocalListActivity.this)
			.setTitle(R.string.loc_export_excel_succes)
			.setMessage(R.string.loc_export_excel_share)
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_EXPORT_OK);
					uncheckAll();
				}
			})
			.setPositiveButton(R.string.loc_sharetxt,
					new DialogInterface.OnClickListener() {
				// Shares the file written by the export, from the same folder and under the same
				// name it was written to, through the system chooser.
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_EXPORT_OK);
					uncheckAll();

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);

					File file = new File(dataDir(), fileNameMeasure);

					intent.setType("text/xml");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					intent.putExtra(Intent.EXTRA_SUBJECT, "eBT2 xml measurement export file");
					startActivityForResult(Intent.createChooser(intent, "Share file"), 0);
				}
			})
			.create();
			break;
		case DIALOG_EXPORT_ERR:
			dialog = new AlertDialog.Builder(LocalListActivity.this)
			.setTitle(R.string.loc_export_excel_error)
			.setMessage(errTxt)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_EXPORT_ERR);
				}
			})
			.create();
			break;
		case DIALOG_IMPORT_DB_CONFIRM:
		case DIALOG_DEL_DB_CONFIRM:
			// Copied to a final local so the click listeners can tell import from delete after the
			// switch has ended.
			final int dlgId = id;
			dialog = new AlertDialog.Builder(LocalListActivity.this)
			.setTitle(R.string.loclistconfirm)
			.setMessage(id == DIALOG_IMPORT_DB_CONFIRM ? R.string.loc_import_db : R.string.loc_del_database)
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(dlgId);
				}
			})
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(dlgId);
					// Import overwrites the app's database with the copy from external storage;
					// delete empties it in place.
					if(dlgId == DIALOG_IMPORT_DB_CONFIRM) {
						copyDatabase(false);
					}else {
						// delete() drops the tables but creates none; with version 0 the
						// reopened helper runs onCreate and makes them again.
						mDbHelper.delete();
						mDbHelper.mDb.setVersion(0);
						mDbHelper.close();
						mDbHelper.open();
						fillData();
					}
				}
			})
			.create();
			break;
		case DIALOG_SWVERSION:
			dialog = new AlertDialog.Builder(LocalListActivity.this)
			.setTitle(R.string.loc_swversion_title)
			.setMessage(R.string.loc_swversion)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_SWVERSION);
				}
			})
			.create();
			break;
		}

		return dialog;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.local_list_activity_context, menu);

		menu.setHeaderTitle(R.string.loclistcontexttitle);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retValue = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.locContEditComment: {
			// The row id, not its list position, is remembered, because the dialogs look the row
			// up in the database.
			clickedItem = info.id;
			// Back leaves the dialog cached: build it anew so that it loads this row's comment.
			removeDialog(DIALOG_EDIT_COMMENT);
			showDialog(DIALOG_EDIT_COMMENT);
			break;
		}
		case R.id.locContGraph: {
			// Charts take the list position instead, which showGraph replaces with -1 whenever any
			// row is checked.
			showGraph(info.position, MeasureChart.MOMENT);
			break;
		}
		case R.id.locContGraphSpeed: {
			showGraph(info.position, MeasureChart.SPEED);
			break;
		}
		case R.id.locContGraphMoment: {
			showGraph(info.position, MeasureChart.MOMENT_TIME);
			break;
		}
		case R.id.locContDelete: {
			clickedItem = info.id;
			showDialog(DIALOG_DELETE_CONFIRM);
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
		inflater.inflate(R.menu.local_list_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.ExportExcel: {
			// Each external storage action first checks that storage is available; deleting the
			// database needs none, so it skips the check.
			if(isExtMemAvail()) {
				showDialog(DIALOG_EXPORT_CONFIRM);
			}
			break;
		}
		case R.id.ExportDatabase: {
			if(isExtMemAvail()) {
				copyDatabase(true);
			}
			break;
		}
		case R.id.ImportDatabase: {
			if(isExtMemAvail()) {
				showDialog(DIALOG_IMPORT_DB_CONFIRM);
			}
			break;
		}
		case R.id.DelDatabase: {
			showDialog(DIALOG_DEL_DB_CONFIRM);
			break;
		}
		case R.id.showHelp: {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.loc_help_link))));
			break;
		}
		case R.id.showSwVersion: {
			showDialog(DIALOG_SWVERSION);
			break;
		}
		default:
			retValue = false;
		}
		return retValue;
	}

	/**
	 * With rows checked the checked rows are charted (MeasureChart takes -1 for them), else the
	 * pressed row.
	 */
	private void showGraph(int position, int grType) {
		// For example, with two rows checked and a long press on a third, MeasureChart gets -1 and
		// charts the two checked rows.
		if(listView.getCheckedItemCount() > 0) {
			position = -1;
		}
		Intent intent = new MeasureChart().prepareGraph(this, position, grType);
		startActivity(intent);
	}

	/**
	 * Copies the database file into BetonTesterData (toExt) or back from there. The database is
	 * closed meanwhile and the same adapter object, which the other tabs share, is opened again.
	 */
	private void copyDatabase(boolean toExt) {
		// The database path from the system and its copy in BetonTesterData; toExt picks which one
		// is the source.
		File dbFile = getDatabasePath(fileNameDatabase);
		File extFile = new File(dataDir(), fileNameDatabase);

		// The file is copied only while the database is closed; the finally block reopens it even
		// when the copy throws, so the shared adapter is never left closed.
		mDbHelper.close();
		try {
			if(toExt) {
				copyFile(dbFile, extFile);
				// Only an export toasts success; a failed copy in either direction shows the
				// exception message instead.
				Toast.makeText(this, R.string.loc_export_excel_succes, Toast.LENGTH_SHORT).show();
			}else {
				copyFile(extFile, dbFile);
			}
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		} finally {
			mDbHelper.open();
		}
		// After an import the rows may differ completely, so the list is rebuilt from the reopened
		// database.
		fillData();
	}

	private void copyFile(File src, File dst) throws IOException {
		// Nested finally blocks close each channel that was opened, also when opening the output
		// file or the transfer fails.
		FileChannel in = new FileInputStream(src).getChannel();
		try {
			FileChannel out = new FileOutputStream(dst).getChannel();
			try {
				// Copies from byte 0 for the whole size of the source file.
				in.transferTo(0, in.size(), out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	// Without external storage the loclistnoextmem toast is shown, as ProfileListActivity does.
	private boolean isExtMemAvail() {
		if(mDbHelper.isExternalStorageAvail()) {
			return true;
		}
		Toast toast = Toast.makeText(this, R.string.loclistnoextmem, Toast.LENGTH_LONG);
		toast.show();
		return false;
	}

	private File dataDir() {
		// The folder BetonTesterData lies directly under the external storage root.
		return new File(Environment.getExternalStorageDirectory(), BetonTester.DATASUBDIRECTORY);
	}

	/**
	 * Clears every checked row after an export, whether the user shares the file or not.
	 */
	private void uncheckAll() {
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.isItemChecked(i)) {
				listView.setItemChecked(i, false);
			}
		}
	}

	public void fillData() {
		// Get all of the rows from the database and create the item list
		Cursor oldCursor = notesCursor;
		// A new cursor is made each time instead of requerying the old one, which may belong to a
		// database that has since been closed.
		notesCursor = mDbHelper.fetchAllNotes();
		startManagingCursor(notesCursor);

		// Create an array to specify the fields we want to display in the list
		String[] from = new String[] { BetonTesterDbAdapter.KEY_DATE, BetonTesterDbAdapter.KEY_TIME, BetonTesterDbAdapter.KEY_COMMENT };

		// and an array of the fields we want to bind those fields to
		int[] to = new int[] { R.id.locMeasDate, R.id.locMeasTime, R.id.locMeasComment };
		SimpleCursorAdapter notes = new CheckedCursorAdapterLoc(this, R.layout.local_meas_row, notesCursor, from, to);
		setListAdapter(notes);

		// After the database was reopened the old cursor cannot be requeried, so it is let go.
		if(oldCursor != null) {
			stopManagingCursor(oldCursor);
			oldCursor.close();
		}
	}

	/**
	 * Adapter that binds date, time and comment to each row like SimpleCursorAdapter and also
	 * syncs the row checkbox.
	 */
	public class CheckedCursorAdapterLoc extends SimpleCursorAdapter {

		public CheckedCursorAdapterLoc(Activity context, int layout,
				Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			RelativeLayout row;

			// Row views are recycled, so the checkbox may still show another row's state; it is
			// set from the ListView's checked state for this position every time.
			row = (RelativeLayout) super.getView(position, v, parent);
			CheckBox ch = (CheckBox)row.findViewById(R.id.checkBoxLocalTab);
			ListView lv = (ListView)parent;
			ch.setChecked(lv.isItemChecked(position));

			return row;
		}
	}
}
