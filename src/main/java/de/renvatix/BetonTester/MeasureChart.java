/*
 * Builds an AChartEngine combined XY chart intent from measurement records read through the
 * activity's database helper. prepareGraph empties the reused dataset, renderer and type list,
 * then passes either one list row or every checked row to SetData, which decodes the record's byte
 * blob into points and, for MOMENT, adds a least-squares regression line. Each added series gets
 * one renderer and one type string in the same order, because the chart pairs them by index. Chart
 * titles and axis ranges are then set from the chart kind and the maxt and first_a/first_b values
 * that SetData leaves behind.
 */
package de.renvatix.BetonTester;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.ListAdapter;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MeasureChart {
    private static final String TAG = "MeasureChart";
    /**
     * Set from the context on each prepareGraph call; the cast throws ClassCastException unless
     * the context is a LocalListActivity.
     */
    private LocalListActivity mAct;
    /**
     * SetData overwrites this for every record, so after a multi-record call it reflects only the
     * last record's sensor count.
     */
    public boolean S2 = false;
    // Dataset-container
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    // Renderer-container
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    /**
     * Intercept and slope of the first record's regression in the current call; NaN in first_a
     * marks them as not yet captured.
     */
    double first_a;
    double first_b; // erste Regressionsline
    XYSeries errSer = null;
    ArrayList<String> listTypes = new ArrayList<String>();
    /**
     * Colours come in pairs so a record's scatter series and its regression line share one colour.
     */
    int[] seriesColor = {Color.YELLOW, Color.YELLOW, Color.MAGENTA, Color.MAGENTA, Color.CYAN, Color.CYAN,
            Color.GREEN, Color.GREEN};
    int selIndex = 1;
    /**
     * Largest elapsed time seen across all records of the call, used as the X-axis maximum for the
     * time-based charts.
     */
    double maxt = 0; // max. Zeit

    /**
     * MOMENT plots torque against linear speed with a regression line, SPEED plots angular
     * velocity of sensor 1 against time, MOMENT_TIME plots torque against time.
     */
    final static public int MOMENT = 0;
    final static public int SPEED = 1;
    final static public int MOMENT_TIME = 2;

    /**
     * A position inside the list range charts just that row; any other value, such as -1, charts
     * every checked row in list order.
     */
    public Intent prepareGraph(Context context, int position, int grType) {
        mAct = (LocalListActivity) context;
        ListAdapter mLa = mAct.getListAdapter();
        S2 = true;
        // Serie(n) loeschen
        while (dataset.getSeriesCount() != 0) {
            dataset.removeSeries(0);
        }
        // Render-Container loeschen
        while (renderer.getSeriesRendererCount() != 0) {
            renderer.removeSeriesRenderer(renderer.getSeriesRendererAt(0));
        }
        listTypes.clear();

        selIndex = 1;
        maxt = 0; // max. Zeit
        // Reset to NaN so the first SetData of this call captures its regression for the title.
        first_a = Float.NaN;

        errSer = new XYSeries("ErrPoints", 0);

        if (position < 0 || position >= mAct.listView.getCount()) {
            for (int i = 0; i < mAct.listView.getCount(); i++) {
                if (mAct.listView.isItemChecked(i)) {
                    long recordID = mLa.getItemId(i);
                    Cursor c = mAct.mDbHelper.fetchMeasureAllFields(recordID);
                    SetData(c, grType);
                    // SetData reads columns from the cursor's current row without moving it, and
                    // the cursor is closed right after.
                    c.close();
                }
            }
        } else {
            long recordID = mLa.getItemId(position);
            Cursor c = mAct.mDbHelper.fetchMeasureAllFields(recordID);
            SetData(c, grType);
            c.close();
        }
        // grErrPoints
        if (errSer.getItemCount() != 0) {
            dataset.addSeries(errSer);
            XYSeriesRenderer re = new XYSeriesRenderer();
            re.setColor(Color.RED);
            re.setPointStyle(PointStyle.TRIANGLE);
            re.setFillPoints(true);
            renderer.addSeriesRenderer(re);
            listTypes.add("Scatter");
        }

        // The types array follows listTypes, whose order matches the dataset's series order.
        String[] types = new String[listTypes.size()];
        listTypes.toArray(types);

        String stitle1 = "";
        if (grType == MOMENT) {
            // stitle1 becomes the chart activity's title; "%1$,.1f" uses locale grouping, so
            // 1234.56 shows as "1,234.6" in an English locale.
            stitle1 = "rel. viscosity=" + String.format("%1$,.1f", first_b);
            String stitle2 = " yield stres=" + String.format("%1$,.1f", first_a);
            renderer.setChartTitle(stitle2);
            renderer.setXTitle("speed [m/s]");
            renderer.setYTitle("Torque [Nmm]");
            renderer.setXAxisMin(0);
            renderer.setXAxisMax(0.06);
            renderer.setYAxisMin(0);
            renderer.setYAxisMax(1500);
            renderer.setAxesColor(Color.LTGRAY);
            renderer.setLabelsColor(Color.LTGRAY);
            renderer.setPointSize(4);
        }
        if (grType == SPEED) {
            stitle1 = "Speed";
            String stitle2 = "Angular velocity vs. time";
            renderer.setChartTitle(stitle2);
            renderer.setXTitle("time [sec]");
            renderer.setYTitle("speed [deg/s]");
            renderer.setXAxisMin(0);
            // Time axis runs from 0 to the longest elapsed time found by SetData.
            renderer.setXAxisMax(maxt);
            renderer.setYAxisMin(0);
            renderer.setYAxisMax(30);
            renderer.setAxesColor(Color.LTGRAY);
            renderer.setLabelsColor(Color.LTGRAY);
            renderer.setPointSize(8);
        }
        if (grType == MOMENT_TIME) {
            stitle1 = "Torque";
            String stitle2 = "Torque vs. time";
            renderer.setChartTitle(stitle2);
            renderer.setXTitle("time [sec]");
            renderer.setYTitle("torque [Nmm]");
            renderer.setXAxisMin(0);
            renderer.setXAxisMax(maxt);
            renderer.setYAxisMin(0);
            renderer.setYAxisMax(1500);
            renderer.setAxesColor(Color.LTGRAY);
            renderer.setLabelsColor(Color.LTGRAY);
            renderer.setPointSize(8);
        }

        // Label counts, text sizes, grid and margins are shared by all three chart kinds.
        renderer.setXLabels(6);
        renderer.setYLabels(5);
        renderer.setShowGrid(true);
        renderer.setAxisTitleTextSize(32);
        renderer.setChartTitleTextSize(40);
        renderer.setLabelsTextSize(32);
        renderer.setLegendTextSize(34);
        renderer.setMargins(new int[]{20, 30, 15, 20});
        renderer.setZoomButtonsVisible(true);

        return ChartFactory.getCombinedXYChartIntent(context, dataset, renderer, types, stitle1);
    }

    /**
     * Reads columns 1 to 13 of the current cursor row and adds one scatter series plus, for
     * MOMENT, one regression line, each with its renderer and type string.
     */
    void SetData(Cursor c, int grType) {
        float dvePi = (float) (2.0 * Math.PI);
        float Sx = 0;
        float Sxqu = 0;
        float Sy = 0;
        float Sxy = 0; // fuer Regression
        short maximalF = 0;
        int N = 0;

        // The legend label is column 3, or columns 1 and 2 joined by a space when column 3 is null
        // or empty.
        String comment = c.getString(3);
        if (comment == null || comment.isEmpty())
            comment = c.getString(1) + " " + c.getString(2);
        XYSeries ser = new XYSeries(comment, 0);
        int R1 = c.getInt(4);
        int R2 = c.getInt(5); // Sensorradien
        int R3 = c.getInt(6);
        int C1 = c.getInt(7);
        int C2 = c.getInt(8);
        int C3 = c.getInt(9); // Kordinaten
        int sensorCount = c.getInt(12);
        S2 = false;
        // Only a count of exactly 3 adds the second sensor's points; any other count skips F2.
        if (sensorCount == 3) // 3 Sensoren
            S2 = true;
        float c1, c2, c3, to;
        c1 = C1;
        c2 = C2;
        c3 = C3; // Real zum Dividieren!
        // Float.parseFloat throws NumberFormatException if column 10 is not numeric text.
        to = Float.parseFloat(c.getString(10)); // Torsionskonstante
        float f, f1, f2;
        f = R1 * dvePi; // d*pi
        f1 = R2 * dvePi;
        f2 = R3 * dvePi;
        double timerTick = 1.0 / 115.2;
        double timerTick2 = timerTick / 1000; // msec
        // divisor to convert from to linear velocity m/sec
        float k1 = (R1 * dvePi / 2048 / (float) timerTick); // ()/sec
        float k2 = (R2 * dvePi / 2048 / (float) timerTick); // ()/sec
        float k3 = (R3 * dvePi / 2048 / (float) timerTick);
        byte[] data = c.getBlob(13);
        int i;
        for (i = 0; i < data.length - 9; ) {
            if (data[i] == 0 && data[i + 4] == 0 && data[i] == 0)
                break;
            i += 9;
        }
        i = 0;
        int sumImpulz = 0;
        int sumTime = 0;
        // Each 9-byte record holds three big-endian signed 16-bit forces, a little-endian unsigned
        // 16-bit time and one unsigned impulse byte; the loop stops when fewer than 9 bytes
        // remain, so trailing bytes are ignored.
        for (; i <= data.length - 9; ) {
            // Example: bytes 0x01 0x02 give 258, bytes 0xFF 0xFF give -1 after the short cast.
            short F1 = (short) (((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF));
            short F2 = (short) (((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF));
            short F3 = (short) (((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF));
            if (F3 > maximalF)
                maximalF = F3;
            // Little-endian, unlike the forces: bytes 0x10 0x00 give 16.
            int time = ((data[i++] & 0xFF) | ((data[i++] & 0xFF) << 8));
            int impulz = (data[i++] & 0xFF);
            // A record of nine 0xFF bytes ends the data, and its values are not accumulated or
            // plotted.
            if (F1 == -1 && F2 == -1 && F3 == -1 && time == 65535
                    && impulz == 255)
                break;
            // Each record's time is a delta, so the running sum gives the elapsed time t.
            sumTime += time;
            sumImpulz += impulz;
            double t = timerTick2 * sumTime;
            if (t > maxt)
                maxt = t;
            float v;
            float M;
            float temp;
            // A zero time delta yields speed 0 and places the point at t = 0, which avoids
            // dividing by zero.
            if (time != 0)
                temp = ((float) impulz / time); // Impulz/ms
            else {
                temp = 0;
                t = 0;
            }
            v = temp * k1;
            // Torque scales the raw force by the torsion constant from column 10 and divides by
            // that sensor's coordinate column.
            M = F1 * to / c1; // *Torsion
            if (grType == MOMENT)
                ser.add(v, M);
            if (grType == SPEED) {
                // SPEED plots only sensor 1; the other sensors still feed the regression sums.
                double vdeg = temp / (float) timerTick2 * 360.0 / 2048.0;
                ser.add(t, vdeg);
            }
            if (grType == MOMENT_TIME)
                ser.add(t, M);
            // The regression sums gather every sensor's (v, M) pair for all chart kinds, though
            // only MOMENT uses them.
            Sx += v;
            Sxqu += (v * v);
            Sy += M;
            Sxy += (v * M);
            N++;
            if (S2) {
                v = temp * k2;
                M = F2 * to / c2; // *Torsion
                if (grType == MOMENT)
                    ser.add(v, M);
                if (grType == MOMENT_TIME)
                    ser.add(t, M);
                Sx += v;
                Sxqu += (v * v);
                Sy += M;
                Sxy += (v * M);
                N++;
            }
            v = temp * k3;
            M = F3 * to / c3; // *Torsion
            if (grType == MOMENT)
                ser.add(v, M);
            if (grType == MOMENT_TIME)
                ser.add(t, M);
            Sx += v;
            Sxqu += (v * v);
            Sy += M;
            Sxy += (v * M);
            N++;
        }
        // The scatter series is added before the line so renderer colours and types pair up in
        // order.
        dataset.addSeries(ser);
        XYSeriesRenderer r = new XYSeriesRenderer();
        // selIndex advances twice per record, so a record's scatter and its line take the paired
        // colours. The 8 colours repeat after four records.
        r.setColor(seriesColor[(selIndex - 1) % seriesColor.length]);
        selIndex++;
        r.setPointStyle(PointStyle.CIRCLE);
        r.setFillPoints(true);
        renderer.addSeriesRenderer(r);
        listTypes.add("Scatter");

        if (grType == MOMENT) {
            // Werte regression für Linie (y,x)
            float b = (N * Sxy - Sx * Sy) / (N * Sxqu - Sx * Sx); // Steigung
            float a = (Sy - b * Sx) / (N); // Ordinatenabschnitt
            // Only the first record of a call sets the title values; later records keep their own
            // lines but do not change them.
            if (Double.isNaN(first_a)) {
                first_a = a;
                first_b = b;
            }
            XYSeries regSer = new XYSeries("Lin reg 1", 0);
            // The line spans x = 0 to 0.06, the same X range that prepareGraph sets for MOMENT.
            regSer.add(0, a);
            regSer.add(0.06, a + b * 0.06);
            dataset.addSeries(regSer);
            XYSeriesRenderer rr = new XYSeriesRenderer();
            rr.setColor(seriesColor[(selIndex - 1) % seriesColor.length]);
            selIndex++;
            rr.setPointStyle(PointStyle.SQUARE);
            rr.setFillPoints(true);
            rr.setLineWidth(3);
            renderer.addSeriesRenderer(rr);
            listTypes.add("Line");
        } else
            selIndex++;


    }
}
