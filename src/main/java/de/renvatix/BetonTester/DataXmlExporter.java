/*
 * Builds a spreadsheet XML workbook in memory and writes it to a file in the app's data
 * subdirectory on external storage. export starts the workbook and fills it with either one sheet
 * of profiles or one sheet per measurement. It then closes the workbook and hands the text to
 * writeToFile. The rows to include are the checked items of the given ListView; each item id is
 * passed to the database adapter as a row id, and with nothing checked every item is exported. The
 * nested XmlBuilder only appends fixed tag fragments to one StringBuilder, so callers must pair
 * each open call with its close, in order.
 */
package de.renvatix.BetonTester;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class DataXmlExporter {
	private static final String TAG = "DataXmlExporter";
	/**
	 * Selector values for export; they differ from DataXmlImporter.PROFILE, which
	 * ExportDataAsXmlTask checks to import instead of export.
	 */
	public static final int MEASURE = 1;
	public static final int PROFILE = 2;
	private BetonTesterDbAdapter mDbHelper;
	private Context mContext;
	private XmlBuilder xmlBuilder;
	private ListView listView;
	/**
	 * Fixed locale for every String.format call, so number cells do not follow the device's
	 * default locale.
	 */
	private Locale loc;

	/**
	 * Divisor in the per-sensor velocity factors k1..k3 computed in exportMeasure.
	 */
	private double timerTick = 0.008680555555555556;


	/**
	 * Only stores the adapter and context; the builder and the list view are set on each export
	 * call.
	 */
	public DataXmlExporter(BetonTesterDbAdapter dbHelper, Context con) {
		mDbHelper = dbHelper;
		mContext = con;
		loc = new Locale("US");
	}

	/**
	 * A fresh XmlBuilder per call means nothing from an earlier export is carried over. start must
	 * run before any sheet is added and end after the last one, since end appends the closing
	 * Workbook tag and returns the whole text. A what value other than MEASURE or PROFILE yields a
	 * workbook with no sheets. IOException comes from writeToFile.
	 */
	public void export(int what, String fileName, ListView lv, Context con) throws IOException {

		listView = lv;
		xmlBuilder = new XmlBuilder();
		xmlBuilder.start();
		if (what == MEASURE) {
			exportMeasure();
		}

		if (what == PROFILE) {
			exportProfile();
		}

		String xmlString = xmlBuilder.end();
		writeToFile(xmlString, fileName);
	}

	private void exportProfile() throws IOException {
		String[] strArr = new String[2];

		mContext.getResources().getStringArray(R.array.excel_profile_export);

		// first check if any item was checked, if not then export all
		boolean ExportAll = false;
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.isItemChecked(i)) {
				ExportAll = true;
				break;
			}
		}

		// The flag is inverted here: after the scan it is true only when no item was checked. For
		// example, three unchecked items give ExportAll true, and all three are written.
		if (ExportAll) {
			ExportAll = false;
		} else {
			ExportAll = true;
		}

		// Every profile goes into one sheet named Profiles. DataXmlImporter rejects any other
		// sheet name and needs this exact header row before it accepts Name: rows or segment
		// numbers.
		xmlBuilder.openSheet("Profiles");
		xmlBuilder.openRow();
		xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, "End Angle");
		xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, "Angular velocity at start");
		xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, "Angular velocity at end");
		xmlBuilder.closeRow();

		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.isItemChecked(i) || ExportAll) {
				long rowId = listView.getItemIdAtPosition(i);
				// Fills strArr; its first two entries go out as the profile name and comment.
				mDbHelper.getTextProfile(rowId, strArr);

				// The name row has four cells: label, name, label, comment. The importer matches
				// the labels in the first and third cells and takes the comment from the fourth.
				xmlBuilder.openRow();
				xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, "Name:");
				xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, strArr[0]);

				xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, "Comment:");
				xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, strArr[1]);
				xmlBuilder.closeRow();

				Cursor c = mDbHelper.fetchSegments(rowId);

				// Each segment row holds cursor column 2 as a whole number, then columns 4 and 5,
				// which are stored as tenths, so 125 becomes "12.5". An empty cursor writes only
				// the name row and the blank row.
				if (c.moveToFirst()) {
					do {
						xmlBuilder.openRow();
						int val1 = c.getInt(2);
						xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.valueOf(val1));

						// FLAG_SegmentSlope swaps the order of the two velocity columns
						if ((c.getInt(6) & Profile.FLAG_SegmentSlope) != 0) {
							double val2 = c.getInt(5) / 10.0;
							xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.format(loc, "%.1f",val2));
							val2 = c.getInt(4) / 10.0;
							xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.format(loc, "%.1f",val2));
						} else {
							double val2 = c.getInt(4) / 10.0;
							xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.format(loc, "%.1f",val2));
							val2 = c.getInt(5) / 10.0;
							xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.format(loc, "%.1f",val2));
						}

						xmlBuilder.closeRow();

					} while (c.moveToNext());
				}
				c.close();

				// An empty row separates profiles; the importer reads it as an empty cell list and
				// skips it.
				xmlBuilder.openRow();
				xmlBuilder.closeRow();

			}
		}
		xmlBuilder.closeSheet();
	}

	private void exportMeasure() throws IOException {
		// Labels for the metadata rows and column headers; indices up to 16 are read below, so the
		// array needs at least 17 entries.
		String[] colNames = mContext.getResources().getStringArray(R.array.excel_export_strings);
		// first check if any item was checked, if not then export all
		boolean ExportAll = false;
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.isItemChecked(i)) {
				ExportAll = true;
				break;
			}
		}

		// Same inversion as in exportProfile: true only when nothing is checked.
		if (ExportAll) {
			ExportAll = false;
		} else {
			ExportAll = true;
		}

		// Advances only when a sheet is written, so sheets are named BT1, BT2, ... without gaps,
		// even when a selected row's cursor is empty.
		int sheetNo = 1;
		for (int j = 0; j < listView.getCount(); j++) {
			if (listView.isItemChecked(j) || ExportAll) {
				long rowId = listView.getItemIdAtPosition(j);
				Cursor c = mDbHelper.fetchMeasureAllFields(rowId);

				// A measurement whose cursor has no row gets no sheet, but its cursor is still
				// closed below.
				if (c.moveToFirst()) {

					xmlBuilder.openSheet("BT" + Integer.toString(sheetNo));
					String val = c.getString(1);

					xmlBuilder.openRow();
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[0]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, val);
					xmlBuilder.closeRow();

					val = c.getString(2);
					xmlBuilder.openRow();
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[1]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, val);
					xmlBuilder.closeRow();

					val = c.getString(3);
					xmlBuilder.openRow();
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[2]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, val);
					xmlBuilder.closeRow();

					// r1..r3 feed the velocity factors below and C1..C3 are the mass divisors, one
					// of each per sensor.
					xmlBuilder.openRow();
					int r1 = c.getInt(4);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[3]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.valueOf(r1));

					int r2 = c.getInt(5);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[4]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.valueOf(r2));

					int r3 = c.getInt(6);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[5]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.valueOf(r3));
					xmlBuilder.closeRow();

					xmlBuilder.openRow();
					int C1 = c.getInt(7);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[6]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.valueOf(C1));

					int C2 = c.getInt(8);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[7]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.valueOf(C2));

					int C3 = c.getInt(9);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[8]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.valueOf(C3));
					xmlBuilder.closeRow();

					xmlBuilder.openRow();

					// Column 10 is parsed as a double for the mass formula but written out as the
					// original text; a value that does not parse throws NumberFormatException.
					val = c.getString(10);
					double to = Double.parseDouble(val);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[9]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, val);
					xmlBuilder.closeRow();

					xmlBuilder.openRow();
					val = c.getString(11);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[10]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, val);
					xmlBuilder.closeRow();

					xmlBuilder.openRow();
					// sensorCount decides below whether the middle velocity and mass pair is
					// filled or left blank.
					int sensorCount = c.getInt(12);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, "Sensors count");
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.valueOf(sensorCount));
					xmlBuilder.closeRow();

					// Header for the six data columns written per record below.
					xmlBuilder.openRow();
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[11]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[12]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[13]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[14]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[15]);
					xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, colNames[16]);
					xmlBuilder.closeRow();

					// Each factor is 2π times r, over 2048, divided by timerTick. With r = 0 the
					// factor is 0, so that sensor's velocity is 0, or NaN when sp1 is also 0.
					double k1 = 2.0 * Math.PI * r1 / 2048.0 / timerTick;
					double k2 = 2.0 * Math.PI * r2 / 2048.0 / timerTick;
					double k3 = 2.0 * Math.PI * r3 / 2048.0 / timerTick;

					// each record is 9 bytes: three signed 16-bit sensor values,
					// an unsigned 16-bit time and an 8-bit impulse count
					byte[] blb = c.getBlob(13);
					short t1, t2, t3;
					int sp1, i, imp;
					i = 0;
					// A record is read only while at least nine bytes remain and its bytes at
					// offsets 0, 4 and 8 are not all 0xff; that triple marks the end of the data.
					// With a 20-byte blob, records start at 0 and 9, and at i = 18 the check 18 <=
					// 11 fails, so the last two bytes are ignored.
					while (i <= blb.length - 9 && (blb[i] != (byte) 0xff || blb[i + 4] != (byte) 0xff || blb[i + 8] != (byte) 0xff)) {

						xmlBuilder.openRow();
						// Java evaluates the two i++ left to right, so the first byte is the high
						// one. The cast to short keeps the sign: bytes 0xFF 0x38 give -200.
						t1 = (short) (((blb[i++] & 0xff) << 8) | (blb[i++] & 0xff));
						t2 = (short) (((blb[i++] & 0xff) << 8) | (blb[i++] & 0xff));
						t3 = (short) (((blb[i++] & 0xff) << 8) | (blb[i++] & 0xff));
						// Low byte first, as MeasureChart reads it: 0xFE 0xFF gives 65534 here. sp1 = 0
						// makes v1..v3 Infinity or NaN in double arithmetic rather than throwing.
						sp1 = (blb[i++] & 0xff) | ((blb[i++] & 0xff) << 8);
						// imp is unsigned, 0 to 255.
						imp = blb[i++] & 0xff;

						// v2 uses k3 and m2 uses t3/C3, so both belong to the third sensor and
						// fill the last two columns; the middle pair comes from k2, t2 and C2.
						// Because to is a double, to * t1 / C1 is floating point: to = 2.0, t1 =
						// 500, C1 = 1000 give m1 = 1.0, and C1 = 0 gives Infinity or NaN instead
						// of an exception.
						double v1 = k1 * imp / sp1;
						double v2 = k3 * imp / sp1;
						double m1 = to * t1 / C1;
						double m2 = to * t3 / C3;

						// %g keeps six significant digits, so 12.3456789 becomes "12.3457".
						xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.format(loc, "%g", v1));		// vel1
						xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.format(loc, "%g", m1));		// mass1

						// Any count other than 3 writes two empty string cells in the middle,
						// which keeps the third sensor's pair in the same columns.
						if (sensorCount == 3) {
							double v3 = k2 * imp / sp1;
							double m3 = to * t2 / C2;

							xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.format(loc, "%g", v3));	// vel2
							xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.format(loc, "%g", m3));	// mass2
						} else {
							xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, "");
							xmlBuilder.Cell(xmlBuilder.EX_TYPE_STRING, "");

						}

						xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.format(loc, "%g", v2));		// vel3
						xmlBuilder.Cell(xmlBuilder.EX_TYPE_NUMBER, String.format(loc, "%g", m2));		// mass3
						xmlBuilder.closeRow();

					}

					xmlBuilder.closeSheet();
					sheetNo++;
				}
				c.close();
			}
		}
	}

	/**
	 * Creates the data subdirectory under external storage if needed and writes the whole string
	 * as one buffer through a FileChannel. getBytes uses the platform default charset, and the XML
	 * declaration names no encoding. FileOutputStream truncates an existing file of the same name.
	 */
	private void writeToFile(String xmlString, String exportFileName) throws IOException {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, BetonTester.DATASUBDIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File file = new File(dir, exportFileName);

		file.createNewFile();

		FileChannel fc = null;
		ByteBuffer buff = ByteBuffer.wrap(xmlString.getBytes());
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fc = fos.getChannel();
			fc.write(buff);
		} finally {
			if (fc != null)
				fc.close();
		}
	}

	/*
	*		   <?xml version="1.0"?>
	* 		   <?mso-application progid="Excel.Sheet"?>
	*   	   <Workbook
	*    		xmlns="urn:schemas-microsoft-com:office:spreadsheet"
	*    		xmlns:ss="urn:schemas-microsoft-com:office:spreadsheet">
	*
	*    		  <Worksheet ss:Name="Metadata">
	*       		   <Table>
	*           		   <Row>
	*            			   <Cell><ss:Data ss:Type="String">what</ss:Data></Cell>
	*           		  </Row>
	*       	   </Table>
	*   		</Worksheet>
	*
	*   		<Worksheet ss:Name="Data">
	*       		<Table>
	*       			    <Row>
	*            				<Cell><ss:Data ss:Type="String">time</ss:Data></Cell>
	*            				<Cell><ss:Data ss:Type="String">data</ss:Data></Cell>
	*        			   </Row>
	*      				   <Row>
	*            				<Cell><ss:Data ss:Type="Number">777.0</ss:Data></Cell>
	*            				<Cell><ss:Data ss:Type="Number">42.0</ss:Data></Cell>
	*       			   </Row>
	*        		</Table>
	*    		</Worksheet>
	*	</Workbook>
	*/
	class XmlBuilder {

		/**
		 * Values for a cell's ss:Type attribute; the importer compares against the literal
		 * "Number".
		 */
		public static final String EX_TYPE_NUMBER = "Number";
		public static final String EX_TYPE_STRING = "String";

		private final StringBuilder sb = new StringBuilder();

		/**
		 * Declaration plus the processing instruction that marks the file as a spreadsheet; every
		 * fragment ends its lines with CRLF.
		 */
		private static final String OPEN_XML_STANZA = "<?xml version=\"1.0\"?>\r\n"
				+ "<?mso-application progid=\"Excel.Sheet\"?>\r\n";

		private static final String WORKBOOK_OPEN = "<Workbook\r\n"
				+ "    xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"\r\n"
				+ "    xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\r\n";

		/**
		 * WORKSHEET_OPEN leaves the Name attribute open and TABLE_OPEN starts by closing it, so
		 * openSheet joins the two around the sheet name, which is not escaped.
		 */
		private static final String WORKSHEET_OPEN = "<Worksheet ss:Name=\"";

		private static final String TABLE_OPEN = "\">\r\n<Table>\r\n";

		private static final String ROW_OPEN = "<Row>\r\n";

		/**
		 * As with sheets, EX_CELL_OPEN leaves the Type attribute open and EX_CELL_OPEN1 closes it
		 * around the type string.
		 */
		private static final String EX_CELL_OPEN = "<Cell><ss:Data ss:Type=\"";

		private static final String EX_CELL_OPEN1 = "\">";

		private static final String EX_CELL_CLOSE = "</ss:Data></Cell>\r\n";

		private static final String ROW_CLOSE = "</Row>\r\n";

		/**
		 * Closes both Table and Worksheet, matching the two tags that openSheet opens.
		 */
		private static final String WORKSHEET_CLOSE = "</Table>\r\n" + "</Worksheet>\r\n\r\n";

		private static final String WORKBOOK_CLOSE = "</Workbook>\r\n";

		void start() {
			sb.append(OPEN_XML_STANZA);
			sb.append(WORKBOOK_OPEN);
		}

		/**
		 * Must follow the last closeSheet, since it closes the root element and returns the full
		 * document.
		 */
		String end() {
			sb.append(WORKBOOK_CLOSE);
			return sb.toString();
		}

		/**
		 * type is inserted unescaped, and callers pass the EX_TYPE constants; only val is escaped.
		 */
		void Cell(String type, String val) {
			sb.append(EX_CELL_OPEN + type + EX_CELL_OPEN1 + escape(val) + EX_CELL_CLOSE);
		}

		/**
		 * & is replaced first, so the entities added for < and > are not escaped again: "a<b&c"
		 * becomes "a&lt;b&amp;c". Quotes are left as they are, which element text allows.
		 */
		private String escape(String val) {
			// A null value gives an empty cell.
			if (val == null) {
				return "";
			}
			return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		void openSheet(String name) {
			sb.append(WORKSHEET_OPEN + name + TABLE_OPEN);
		}

		void closeSheet() {
			sb.append(WORKSHEET_CLOSE);
		}

		void openRow() {
			sb.append(ROW_OPEN);
		}

		void closeRow() {
			sb.append(ROW_CLOSE);
		}

	}

}
