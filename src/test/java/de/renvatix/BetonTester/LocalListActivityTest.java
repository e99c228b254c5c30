/*
 * Checks the Local tab (tab 0) and its LocalListActivity against a database seeded with two
 * measurements: A with three sensors and B with one. Each is a header string plus packed 9-byte
 * samples. Rows are listed newest first, so position 0 is B and position 1 is A. Clicking a row
 * checks it, and checked rows then decide which rows delete, chart and export act on. The expected
 * chart and export numbers are worked out from the header constants and the sample values.
 */
package de.renvatix.BetonTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocalListActivityTest extends AppTest {
	// Row A: three sensors, comment "mix A"; row B (newer): one sensor, no comment.
	static final int[] A = { 300, -200, 500, 1152, 3, 400, 100, -2, 2304, 5 };
	/**
	 * One sample: forces 800, 0 and 640, time 576 and 2 impulses.
	 */
	static final int[] B = { 800, 0, 640, 576, 2 };
	static final double K = 2 * Math.PI * 115.2;	// 2 pi / 2048 / timerTick, times R = 2048

	/**
	 * Fields are separated by carriage returns. The tests read the C values as hex: C1=40 gives
	 * 0x40 = 64, C2=50 gives 80 and C3=64 gives 100. TO=2.5 is the torque factor. R2 and R3 are a
	 * half and a quarter of R1, matching the sensor 2 and 3 speeds the tests expect.
	 */
	static String head(String date, String time, int sensors) {
		return date + " " + time + " R1=2048 R2=1024 R3=512\rC1=40 C2=50 C3=64 TO=2.5\rSN=4711\rSENSOR=" + sensors + "\r";
	}

	/** Samples of {F1, F2, F3, time, impulses}: forces high byte first, time low byte first, then all 0xFF. */
	static byte[] samples(int[] v) {
		// Holds 9 bytes a sample plus one end sample; for A that is 10 / 5 * 9 + 9 = 27 bytes.
		ByteBuffer b = ByteBuffer.allocate(v.length / 5 * 9 + 9);
		// ByteBuffer is big-endian by default, so putShort writes the high byte first. The time is
		// written byte by byte, low byte first: 1152 = 0x0480 becomes 0x80, 0x04.
		for (int i = 0; i < v.length; i += 5)
			b.putShort((short) v[i]).putShort((short) v[i + 1]).putShort((short) v[i + 2])
					.put((byte) v[i + 3]).put((byte) (v[i + 3] >> 8)).put((byte) v[i + 4]);
		// Fills the last 9 bytes with the all-0xFF end sample.
		while (b.hasRemaining())
			b.put((byte) 0xFF);
		return b.array();
	}

	/**
	 * Rows are written through a separate adapter before startApp, so the list finds them on its
	 * first load. A is inserted first, which makes B the newer row.
	 */
	LocalListActivity start() {
		BetonTesterDbAdapter db = new BetonTesterDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.updateComment(db.createMeasureDB(head("12.03.2024", "10:15:30", 3), samples(A)), "mix A");
		db.createMeasureDB(head("13.03.2024", "11:00:00", 1), samples(B));
		db.close();
		startApp();
		return (LocalListActivity) showTab(0);
	}

	static View row(LocalListActivity act, int pos) {
		// Builds a fresh view from the adapter, so the text reflects the adapter's current data.
		return act.getListAdapter().getView(pos, null, act.listView);
	}

	static String text(LocalListActivity act, int pos, int id) {
		return ((TextView) row(act, pos).findViewById(id)).getText().toString().trim();
	}

	static void check(LocalListActivity act, int pos) {
		// Clicking a row toggles its checked state, which delete and chart then act on.
		act.listView.performItemClick(row(act, pos), pos, act.listView.getItemIdAtPosition(pos));
	}

	@Test
	public void listsNewestFirstAndReloadsWhenShownAgain() {
		LocalListActivity act = start();
		assertEquals(2, act.listView.getCount());
		assertEquals("13.03.2024", text(act, 0, R.id.locMeasDate));
		assertEquals("11:00:00", text(act, 0, R.id.locMeasTime));
		assertEquals("mix A", text(act, 1, R.id.locMeasComment));

		// Switching to tab 1 and back must reload the list from the database, so the row added
		// meanwhile shows up at the top.
		showTab(1);		// a measurement read on the Remote tab
		app.mDbHelper.createMeasureDB(head("14.03.2024", "09:00:00", 1), samples(B));
		showTab(0);
		assertEquals(3, act.listView.getCount());
		assertEquals("14.03.2024", text(act, 0, R.id.locMeasDate));
	}

	@Test
	public void editsComment() {
		LocalListActivity act = start();
		chooseContextItem(act.listView, 0, R.id.locContEditComment);
		// Leaving the first dialog by back must not keep the next edit from showing row 1's stored
		// comment.
		latestDialog().onBackPressed();	// left without OK or Cancel
		idle();
		chooseContextItem(act.listView, 1, R.id.locContEditComment);
		EditText edit = latestDialog().findViewById(R.id.editTextComment);
		assertEquals("mix A", edit.getText().toString());
		edit.setText("slump 12");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("slump 12", text(act, 1, R.id.locMeasComment));
	}

	@Test
	public void deletesCheckedRowsElseThePressedOne() {
		LocalListActivity act = start();
		long newest = act.listView.getItemIdAtPosition(0);
		// With row A checked, deleting from row 0 removes only A; B, the pressed row, stays.
		check(act, 1);
		chooseContextItem(act.listView, 0, R.id.locContDelete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, act.listView.getCount());
		assertEquals(newest, act.listView.getItemIdAtPosition(0));

		// Nothing is checked now, so the pressed row is the one deleted.
		chooseContextItem(act.listView, 0, R.id.locContDelete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, act.listView.getCount());
	}

	/**
	 * Chooses the context item, takes the chart activity's intent, checks its series count and
	 * returns the first series.
	 */
	XYSeries chart(LocalListActivity act, int id, int pos, int seriesCount) {
		chooseContextItem(act.listView, pos, id);
		Intent intent = shadowOf(act).getNextStartedActivity();
		XYMultipleSeriesDataset ds = (XYMultipleSeriesDataset) intent.getSerializableExtra(ChartFactory.DATASET);
		assertEquals(seriesCount, ds.getSeriesCount());
		return ds.getSeriesAt(0);
	}

	@Test
	public void chartsPressedRowOrCheckedRows() {
		LocalListActivity act = start();
		// Torque over speed of row A: three points a sample, v = imp / time * k, M = F * TO / C
		XYSeries s = chart(act, R.id.locContGraph, 1, 2);
		assertEquals("mix A", s.getTitle());
		assertEquals(6, s.getItemCount());
		assertEquals(3.0 / 1152 * K, s.getX(0), 1e-4);
		assertEquals(300 * 2.5 / 0x40, s.getY(0), 1e-4);
		assertEquals(3.0 / 1152 * K / 2, s.getX(1), 1e-4);
		assertEquals(-200 * 2.5 / 0x50, s.getY(1), 1e-4);
		assertEquals(-2 * 2.5 / 0x64, s.getY(5), 1e-4);

		// With row B checked, pressing row A charts B: speed [deg/s] over time [s]
		check(act, 0);
		s = chart(act, R.id.locContGraphSpeed, 1, 1);
		assertTrue(s.getTitle().startsWith("13.03.2024"));
		// Time 576 ticks / 115200 = 0.005 s. Speed 2 / 576 * 115200 = 400 impulses/s, times 360 /
		// 2048 = 70.3125 deg/s.
		assertEquals(576 / 115200.0, s.getX(0), 1e-6);
		assertEquals(2.0 / 576 * 115200 * 360 / 2048, s.getY(0), 1e-3);
	}

	@Test
	public void chartsFiveCheckedRowsOnTheLongestRecordsTimeAxis() {
		LocalListActivity act = start();
		app.mDbHelper.createMeasureDB(head("14.03.2024", "09:00:00", 1), samples(B));
		app.mDbHelper.createMeasureDB(head("14.03.2024", "10:00:00", 1), samples(B));
		// newest, so charted first: two samples of 4608 ticks last 0.08 s, longer than A or B
		app.mDbHelper.createMeasureDB(head("14.03.2024", "11:00:00", 1), samples(new int[] { 9, 0, 0, 4608, 1, 9, 0, 0, 4608, 1 }));
		// Switching tabs reloads the list, so all five rows can be checked.
		showTab(1);
		showTab(0);
		for (int i = 0; i < 5; i++)
			check(act, i);
		chooseContextItem(act.listView, 0, R.id.locContGraphSpeed);
		Intent intent = shadowOf(act).getNextStartedActivity();
		XYMultipleSeriesDataset ds = (XYMultipleSeriesDataset) intent.getSerializableExtra(ChartFactory.DATASET);
		assertEquals(5, ds.getSeriesCount());
		for (int i = 0; i < 5; i++)
			assertTrue(ds.getSeriesAt(i).getItemCount() > 0);
		// The x axis ends at the longest record's total time: 2 * 4608 / 115200 = 0.08 s, against
		// A's (1152 + 2304) / 115200 = 0.03 s.
		assertEquals(0.08, ((XYMultipleSeriesRenderer) intent.getSerializableExtra(ChartFactory.RENDERER)).getXAxisMax(), 1e-9);
	}

	static String cell(String type, String val) {
		// Each cell is followed by CRLF, matching the workbook text the export writes.
		return "<Cell><ss:Data ss:Type=\"" + type + "\">" + val + "</ss:Data></Cell>\r\n";
	}

	static String num(double d) {
		// Locale.US %g gives six significant digits with a dot, e.g. 11.71875 becomes 11.7188; the
		// expected cells depend on this formatting.
		return cell("Number", String.format(Locale.US, "%g", d));
	}

	@Test
	public void exportsWorkbookAndOffersToShare() throws Exception {
		LocalListActivity act = start();
		// row B's samples end with the all-0xFF sample, then filler
		app.mDbHelper.mDb.execSQL("update Measure set measure = ? where _id = ?",
				new Object[] { Arrays.copyOf(samples(B), 27), act.listView.getItemIdAtPosition(0) });
		shadowOf(act).clickMenuItem(R.id.ExportExcel);
		press(AlertDialog.BUTTON_POSITIVE);
		String share = act.getString(R.string.loc_sharetxt);
		// The export finishes later; it counts as done when the dialog's positive button reads the
		// share text.
		waitFor(() -> share.contentEquals(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));

		// None checked: all rows, newest first, so row A is sheet BT2
		String xml = new String(Files.readAllBytes(dataFile(LocalListActivity.fileNameMeasure).toPath()), "UTF-8");
		// Cuts from sheet BT2 onward, so the following checks see only row A's sheet.
		String bt2 = xml.substring(xml.indexOf("ss:Name=\"BT2\""));
		assertTrue(xml.contains("ss:Name=\"BT1\""));
		assertTrue(bt2.contains(cell("String", "Comment") + cell("String", "mix A")));
		assertTrue(xml.contains(cell("String", "Comment") + cell("String", "")));	// row B has none
		// 0xFFFF read as a signed force is -1; a cell with its torque would mean the end sample
		// was exported.
		assertFalse(xml.contains(num(2.5 * -1 / 0x40)));	// no row for the end sample of row B
		assertTrue(bt2.contains(cell("String", "Torque constant") + cell("Number", "2.5")));
		// first sample: velocity and torque of sensors 1, 2, 3
		double v = 3.0 / 1152 * K;
		assertTrue(bt2.contains("<Row>\r\n" + num(v) + num(2.5 * 300 / 64) + num(v / 2) + num(2.5 * -200 / 80)
				+ num(v / 4) + num(2.5 * 500 / 100) + "</Row>"));

		// The second positive press shares: a chooser wrapping a send intent whose stream is the
		// exported file.
		press(AlertDialog.BUTTON_POSITIVE);
		Intent chooser = shadowOf(act).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(dataFile(LocalListActivity.fileNameMeasure)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void databaseExportDeleteImportAndOptions() {
		LocalListActivity act = start();
		shadowOf(act).clickMenuItem(R.id.ExportDatabase);
		assertTrue(dataFile("BetonTester.db").exists());

		shadowOf(act).clickMenuItem(R.id.DelDatabase);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, act.listView.getCount());
		// the tables are there again
		assertNotEquals(-1, app.mDbHelper.createMeasureDB(head("14.03.2024", "09:00:00", 1), samples(B)));

		shadowOf(act).clickMenuItem(R.id.ImportDatabase);
		// The import restores the file exported above: both seeded rows come back, and the row
		// added after the delete is gone.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, act.listView.getCount());
		assertEquals("mix A", text(act, 1, R.id.locMeasComment));

		shadowOf(act).clickMenuItem(R.id.showHelp);
		assertEquals(Uri.parse(act.getString(R.string.loc_help_link)), shadowOf(act).getNextStartedActivity().getData());
		shadowOf(act).clickMenuItem(R.id.showSwVersion);
		assertEquals(act.getString(R.string.loc_swversion), dialogMessage());
	}
}
