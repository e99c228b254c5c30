/*
 * Runs a profile import, or a measurement or profile export, off the UI thread while a progress
 * dialog shows. The what value passed to the constructor picks both the dialog text and the job:
 * DataXmlImporter.PROFILE imports, and any other value goes to DataXmlExporter.export.
 * doInBackground returns null on success or the caught exception's message, and onPostExecute
 * turns that into a toast. After an import it also notifies the handler.
 */
package de.renvatix.BetonTester;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ExportDataAsXmlTask extends AsyncTask<String, Void, String> {
	private Context mContext;
	private BetonTesterDbAdapter mDbHelper;
	private Handler mHandler;
	private ListView mlistView;
	private ProgressDialog mDialog;
	private int mWhat;

	/**
	 * The dialog is built here, on the thread that creates the task, so onPreExecute only has to
	 * show it.
	 */
	public ExportDataAsXmlTask(Context context, Handler handler, BetonTesterDbAdapter dbH, ListView lv, int what) {
		this.mContext = context;
		this.mDbHelper = dbH;
		this.mlistView = lv;
		this.mWhat = what;
		this.mHandler = handler;

		String msg = "";

		if (what == DataXmlExporter.MEASURE)
			msg = mContext.getResources().getString(R.string.exportdata_local);

		if (what == DataXmlExporter.PROFILE)
			msg = mContext.getResources().getString(R.string.exportdata_profile);

		if (what == DataXmlImporter.PROFILE)
			msg = mContext.getResources().getString(R.string.importdata_profile);

		mDialog = new ProgressDialog(mContext);
		mDialog.setMessage(msg);

	}

	@Override
	protected void onPreExecute() {
		mDialog.show();
	}

	/**
	 * args[0] is the file name inside the data subdirectory, for both import and export.
	 */
	@Override
	protected String doInBackground(String... args) {
		if (mWhat == DataXmlImporter.PROFILE) {
			DataXmlImporter dm = new DataXmlImporter(mDbHelper);
			try {
				String exportFileName = args[0];
				dm.importXml(mWhat, exportFileName);
			} catch (IOException e) {
				return e.getMessage();
			} catch (XmlPullParserException e) {
				return e.getMessage();
			}
		} else {
			DataXmlExporter dm = new DataXmlExporter(mDbHelper, mContext);
			try {
				String exportFileName = args[0];
				dm.export(mWhat, exportFileName, mlistView, mContext);
			} catch (IOException e) {
				return e.getMessage();
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(String errMsg) {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}

		if (mWhat == DataXmlImporter.PROFILE) {
			if (errMsg == null) {
				Toast.makeText(mContext, "Import successfull", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "Import fail " + errMsg, Toast.LENGTH_LONG).show();
			}
			// Message 8 with arg1 0 and arg2 -1 is sent after every import, whether it failed or
			// not.
			mHandler.obtainMessage(8, 0, -1, null).sendToTarget();

		} else {
			if (errMsg == null) {
				Toast.makeText(mContext, R.string.exportdata_succes, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, mContext.getString(R.string.exportdata_fail) + errMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
