/*
 * Checks the Remote tab (tab 1), RemoteListActivity, against a TesterDevice paired before each
 * test. connect() waits for the connected status and for the list to match the tester's
 * measurements. The tests then drive menus, context items and dialogs, and check the tester's
 * fields or the local Measure table. Replies arrive later, so most steps wait for a condition or
 * for the next dialog to show.
 */
package de.renvatix.BetonTester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.FirmwareServer;
import stubs.TesterDevice;

/** The Remote tab's jobs 10 to 19 and sending a profile (25), against the tester stand-in. */
public class RemoteListActivityTest extends AppTest {
	private TesterDevice tester;
	private RemoteListActivity remote;
	private ListView list;

	@Before
	public void pairTester() throws Exception {
		tester = TesterDevice.pair();
	}

	/** Starts the app and shows the Remote tab, which connects and gets the tester's list. */
	private void connect() {
		startApp();
		remote = (RemoteListActivity) showTab(1);
		list = remote.getListView();
		// Waits for both conditions, because the list can still be empty when the status already
		// reads connected.
		waitFor(() -> title().equals(app.getString(R.string.bt_statbar_btconnected_recv))
				&& list.getCount() == tester.measures.size());
	}

	private String title() {
		return ((TextView) app.findViewById(R.id.title_right_text)).getText().toString();
	}

	/** count samples of 9 bytes: forces 100 + i, 200, 300, time 1152, 10 impulses */
	private static byte[] samples(int count) {
		// In each 9-byte sample, force 1 is 100 + i. The time bytes 0x80, 0x04 read low byte first
		// give 1152, followed by 10 impulses.
		ByteBuffer b = ByteBuffer.allocate(count * 9);
		for (int i = 0; i < count; i++)
			b.putShort((short) (100 + i)).putShort((short) 200).putShort((short) 300).put((byte) 0x80).put((byte) 4)
					.put((byte) 10);
		return b.array();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add((String) list.getItemAtPosition(i));
		return rows;
	}

	/** Does what the user does, then waits for the next dialog to show. */
	private static AlertDialog dialogAfter(Runnable action) {
		AlertDialog before = latestDialog();
		action.run();
		// Compares by identity with the dialog from before, so one that is already open is never
		// taken as the new one.
		waitFor(() -> latestDialog() != before && latestDialog().isShowing());
		return latestDialog();
	}

	private void option(int id) {
		shadowOf(remote).clickMenuItem(id);
		idle();
	}

	private void context(int id) {
		// Opens the menu on the list, not on a row; the context items then act on the checked
		// rows.
		remote.openContextMenu(list);
		idle();
		pickContextItem(id);
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void password(String password) {
		((EditText) shadowOf(latestDialog()).getView()).setText(password);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private void expertMenu() {
		option(R.id.ExpertSetting);
	}

	private Cursor stored() {
		// Ordering by _id lists the rows in the order they were stored.
		return app.mDbHelper.mDb.rawQuery("select meas_date, meas_time, r1, r2, r3, c1, c2, c3, torque, sn, sensor,"
				+ " measure from Measure order by _id", null);
	}

	@Test
	public void listShowsTheTestersMeasurementsNewestFirstReadOnesYellow() {
		tester.add("01.02.2024 10:00:00", samples(2));
		tester.add("03.02.2024 09:00:00", samples(2)).read = true;
		tester.add("02.02.2024 11:00:00", samples(2));
		connect();
		// Each row is the tester's two-digit number, 'r' or a space for read, then date and time,
		// with the newest date first. The row already read shows yellow; unread rows show green.
		assertEquals(Arrays.asList("02r 03.02.2024 09:00:00", "03  02.02.2024 11:00:00", "01  01.02.2024 10:00:00"),
				rows());
		assertEquals(Color.YELLOW, ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());
		assertEquals(Color.GREEN, ((TextView) list.getAdapter().getView(1, null, list)).getCurrentTextColor());
	}

	@Test
	public void readCheckedAndReadAllStoreTheMeasurementsLocally() {
		tester.add("01.02.2024 10:00:00", samples(3));
		tester.add("02.02.2024 10:00:00", samples(5));
		tester.add("03.02.2024 10:00:00", samples(1));
		connect();
		// Checks row 2, the oldest measurement; a read then sets 'r' at index 2 of that row.
		list.performItemClick(null, 2, 0);
		context(R.id.remContRead);
		waitFor(() -> rows().get(2).charAt(2) == 'r');
		Cursor c = stored();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Date and time keep a trailing space. C is stored as decimal 31 to 33, which the status
		// shows as hex 1F to 21.
		assertEquals("01.02.2024 |10:00:00 |100|200|300|31|32|33|1.5|4711|3",
				String.join("|", c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
						c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10)));
		// The 3 samples make 27 bytes; a 9-byte 0xFF end sample brings the blob to 36.
		byte[] expected = Arrays.copyOf(samples(3), 36);
		Arrays.fill(expected, 27, 36, (byte) 0xFF);
		assertArrayEquals(expected, c.getBlob(11));
		c.close();

		option(R.id.remReadAll);
		waitFor(() -> rows().equals(Arrays.asList("03r 03.02.2024 10:00:00", "02r 02.02.2024 10:00:00",
				"01r 01.02.2024 10:00:00")));
		// Read all stores all three again, including the one already read, giving 1 + 3 = 4 rows.
		waitFor(() -> DatabaseUtils.queryNumEntries(app.mDbHelper.mDb, "Measure") == 4);
		assertEquals(4, ((ListActivity) showTab(0)).getListView().getCount());
	}

	@Test
	public void readThatTimesOutEndsItsProgress() {
		tester.add("01.02.2024 10:00:00", samples(1));
		tester.add("02.02.2024 10:00:00", samples(1));
		connect();
		// With no replies, the read must time out and still close its progress dialog.
		tester.silent = true;
		list.performItemClick(null, 0, 0);
		ProgressDialog progress = (ProgressDialog) dialogAfter(() -> context(R.id.remContRead));
		waitFor(() -> remote.BTCommTimeOut && !progress.isShowing());
	}

	@Test
	public void deleteCheckedThenEraseAllChangeTheTestersList() {
		tester.add("01.02.2024 10:00:00", samples(1));
		tester.add("02.02.2024 10:00:00", samples(1));
		tester.add("03.02.2024 10:00:00", samples(1));
		connect();
		list.performItemClick(null, 0, 0);
		// Checks rows 0 and 2 (03 and 01), so only 02 remains after the delete.
		list.performItemClick(null, 2, 0);
		context(R.id.remContDelete);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows().equals(Arrays.asList("02  02.02.2024 10:00:00")));
		assertEquals(1, tester.measures.size());

		context(R.id.remContErase);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> tester.measures.isEmpty() && list.getCount() == 0);
	}

	@Test
	public void setTimeThenStatusShowsTheTestersValuesOrWrongResponse() {
		connect();
		assertEquals(app.getString(R.string.dialog_message_set_time), shadowOf(dialogAfter(() -> option(R.id.SetTime)))
				.getMessage());
		Time now = new Time();
		now.setToNow();
		// The tester's clock holds the phone's time in the form dd.mm.20yy HH:MM:SS.
		assertEquals(now.format("%d.%m.20%y %H:%M:%S"), tester.clock);

		AlertDialog status = dialogAfter(() -> option(R.id.GetStatus));
		assertEquals(tester.clock, text(status, R.id.editTextTimeDate));
		assertEquals("R1=100 R2=200 R3=300", text(status, R.id.editTextRadius));
		// The C values appear in hex: 1F, 20 and 21 are the 31, 32 and 33 stored by a read.
		assertEquals("C1=1F C2=20 C3=21", text(status, R.id.editTextConstant));
		assertEquals("TO=1.5", text(status, R.id.editTextTorque));
		assertEquals("SN=4711", text(status, R.id.editTextSerialNum));
		assertEquals("7.27V", text(status, R.id.editTextVbat));
		assertEquals(Color.GREEN, ((ColorDrawable) status.findViewById(R.id.editTextVbat).getBackground()).getColor());
		assertEquals("V2.10", text(status, R.id.editTextSWVer));
		press(DialogInterface.BUTTON_POSITIVE);

		// A lower raw battery reading shows a lower voltage and a different background colour.
		tester.battery = 0x1B0;
		status = dialogAfter(() -> option(R.id.GetStatus));
		assertEquals("6.76V", text(status, R.id.editTextVbat));
		assertEquals(0xFFFFA500, ((ColorDrawable) status.findViewById(R.id.editTextVbat).getBackground()).getColor());
		press(DialogInterface.BUTTON_POSITIVE);

		// A reply in a different form fills the time field with the wrong-response text.
		tester.answer = "Real Time : 12:00\r\n";
		status = dialogAfter(() -> option(R.id.GetStatus));
		assertEquals(app.getString(R.string.remstat_wrong_resp), text(status, R.id.editTextTimeDate));
		press(DialogInterface.BUTTON_POSITIVE);

		tester.silent = true;
		option(R.id.GetStatus);
		waitFor(() -> title().equals(app.getString(R.string.bt_statbar_bttimeout)));
		assertTrue(remote.BTCommTimeOut);
	}

	@Test
	public void offsetRunsUntilDoneOrShowsTheError() {
		connect();
		dialogAfter(() -> remote.findViewById(R.id.button2).performClick());
		press(DialogInterface.BUTTON_POSITIVE);
		// The offset is done once the tester records it and the progress dialog has closed.
		waitFor(() -> tester.offset && latestDialog() instanceof ProgressDialog && !latestDialog().isShowing());

		tester.answer = "ERROR\r\n";
		dialogAfter(() -> remote.findViewById(R.id.button2).performClick());
		dialogAfter(() -> press(DialogInterface.BUTTON_POSITIVE));
		assertEquals(app.getString(R.string.dialog_offset_err), dialogMessage());
	}

	@Test
	public void measurementNeedsOffsetRunsUntilAbortAndIsListed() {
		connect();
		dialogAfter(() -> remote.findViewById(R.id.button1).performClick());
		assertEquals(app.getString(R.string.dialog_nooffset), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);

		tester.offset = true;
		tester.samples = samples(20);
		dialogAfter(() -> remote.findViewById(R.id.button1).performClick());
		assertEquals(app.getString(R.string.dialog_message_startmeas), dialogMessage());
		ProgressDialog progress = (ProgressDialog) dialogAfter(() -> press(DialogInterface.BUTTON_POSITIVE));
		// The maximum is 20 samples * 10 impulses * 360 / 2048 = 72000 / 2048, which integer
		// division makes 35.
		assertEquals(20 * 10 * 360 / 2048, progress.getMax());
		waitFor(() -> progress.getProgress() > 0);
		// Neutral aborts the measurement. It is still listed, with fewer than the 20 * 9 bytes of
		// all samples.
		press(DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> !progress.isShowing() && list.getCount() == 1);
		assertEquals("01  " + tester.clock, list.getItemAtPosition(0));
		int measured = tester.measures.get(0).samples.length;
		assertTrue(measured > 0 && measured < 20 * 9);
	}

	@Test
	public void expertSettingsChangeTheTester() {
		connect();
		dialogAfter(this::expertMenu);
		password("1234");
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

		dialogAfter(this::expertMenu);
		password("2603");
		dialogAfter(() -> pickContextItem(R.id.SetTorque));
		type(R.id.editTextTorque, "2.5");
		dialogAfter(() -> press(DialogInterface.BUTTON_POSITIVE));
		assertEquals("2.5", tester.torque);

		expertMenu();
		dialogAfter(() -> pickContextItem(R.id.SetCalib));
		// Item 1 calibrates sensor 2; the message shows the tester's reply as received.
		dialogAfter(() -> shadowOf(latestDialog()).clickOnItem(1));
		assertEquals("C2=200\r\nOK\r\n", dialogMessage());
		assertEquals(TesterDevice.CALIBRATED, tester.c[1]);

		expertMenu();
		dialogAfter(() -> pickContextItem(R.id.SetRadius));
		type(R.id.editTextR1, "110");
		type(R.id.editTextR2, "220");
		type(R.id.editTextR3, "330");
		dialogAfter(() -> press(DialogInterface.BUTTON_POSITIVE));
		assertArrayEquals(new int[] { 110, 220, 330 }, tester.r);

		expertMenu();
		dialogAfter(() -> pickContextItem(R.id.SetSerialNum));
		type(R.id.editTextSerialNum, "4712");
		dialogAfter(() -> press(DialogInterface.BUTTON_POSITIVE));
		assertEquals("4712", tester.serial);
	}

	/** The hex text of a .bol file and the bytes it holds. */
	private static String bol(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		// Each byte becomes two uppercase hex digits.
		for (byte b : bytes)
			text.append(String.format("%02X", b));
		return text.toString();
	}

	private void extendedMenu() {
		expertMenu();
		pickContextItem(R.id.ExtendSetting);
	}

	/** Opens the extended settings menu the first time, through both passwords. */
	private void unlockExtendedMenu() {
		dialogAfter(this::expertMenu);
		password("2603");
		dialogAfter(() -> pickContextItem(R.id.ExtendSetting));
		password("2010");
	}

	@Test
	public void extendedSettingsSetSensorsPowerAndFirmware() throws Exception {
		connect();
		unlockExtendedMenu();
		dialogAfter(() -> pickContextItem(R.id.SetCountSensors));
		dialogAfter(() -> shadowOf(latestDialog()).clickOnItem(1));
		assertEquals(2, tester.sensors);

		// Later visits reach the extended menu with no passwords, so the unlock lasts for the
		// session.
		extendedMenu();
		dialogAfter(() -> pickContextItem(R.id.PowerManage));
		type(R.id.editText1, "15");
		latestDialog().findViewById(R.id.toggleButton1).performClick();
		latestDialog().findViewById(R.id.toggleButton2).performClick();
		// The power settings reach the tester once the field is 15 and both toggles are switched
		// on.
		waitFor(() -> tester.pm.equals("1 15") && tester.pa.equals("1"));
		press(DialogInterface.BUTTON_NEGATIVE);

		byte[] local = samples(70);
		// The local upgrade reads eBT2.bol from the data directory; 70 samples make 630 bytes.
		Files.write(dataFile("eBT2.bol").toPath(),
				bol(local).getBytes());
		extendedMenu();
		dialogAfter(() -> pickContextItem(R.id.FirmwareUpgradeLoc));
		ProgressDialog progress = (ProgressDialog) dialogAfter(() -> press(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> !progress.isShowing());
		assertArrayEquals(local, tester.firmware.toByteArray());

		// The served file holds the first 500 bytes; try-with-resources stops the server after the
		// download.
		byte[] served = Arrays.copyOf(local, 500);
		try (FirmwareServer server = new FirmwareServer(bol(served))) {
			extendedMenu();
			ProgressDialog download = (ProgressDialog) dialogAfter(() -> pickContextItem(R.id.FirmwareUpgrade));
			waitFor(() -> !download.isShowing());
		}
		// The firmware buffer holds just the downloaded bytes, with the earlier upload gone.
		assertArrayEquals(served, tester.firmware.toByteArray());
	}

	@Test
	public void firmwareDownloadThatFailsSendsNothing() throws Exception {
		connect();
		// Bytes already in the buffer must be left unchanged by a download that fails.
		tester.firmware.write(samples(2));
		unlockExtendedMenu();
		AlertDialog menu = latestDialog();
		pickContextItem(R.id.FirmwareUpgrade);	// no firmware server runs
		// A failed download opens no progress dialog; the menu is still the latest dialog.
		assertSame(menu, latestDialog());
		dialogAfter(() -> option(R.id.GetStatus));	// the tester has taken all that came before
		assertArrayEquals(samples(2), tester.firmware.toByteArray());
	}

	@Test
	public void sendProfileSendsOneSprofPerSegmentThenConfirms() {
		startApp();
		Profile profile = new Profile("ramp", "");
		profile.segments.add(new ProfileSegment(90, 100, 200));
		profile.segments.add(new ProfileSegment(180, 200, 100));
		profile.save(app.mDbHelper);
		ProfileGroupActivity group = (ProfileGroupActivity) showTab(2);
		ProfileListActivity profiles = (ProfileListActivity) group.getLocalActivityManager().getCurrentActivity();
		AlertDialog confirm = dialogAfter(() -> chooseContextItem(profiles.listView, 0, R.id.profileNewDefault));
		assertEquals(app.getString(R.string.profilesetconfirm), shadowOf(confirm).getMessage());
		// The two segments give one sprof line each, and only the last line ends in "rde". The 512
		// and 1024 are the end angles 90 and 180 times 2048 / 360.
		assertEquals(Arrays.asList("sprof1 512,0,56,113,r", "sprof2 1024,0,56,113,rde"), tester.profile);
		press(DialogInterface.BUTTON_POSITIVE);

		// a connect after the transfer sends nothing; the next send sends the profile again
		Handler service = ReflectionHelpers.getField(app.mChatService, "mHandler");
		service.obtainMessage(1, 3, -1).sendToTarget();
		chooseContextItem(profiles.listView, 0, R.id.profileNewDefault);
		// Exact equality after four entries shows the connect message sent nothing more and the
		// second send repeated both lines.
		waitFor(() -> tester.profile.size() >= 4 && confirm.isShowing());
		assertEquals(Arrays.asList("sprof1 512,0,56,113,r", "sprof2 1024,0,56,113,rde", "sprof1 512,0,56,113,r",
				"sprof2 1024,0,56,113,rde"), tester.profile);
	}
}
