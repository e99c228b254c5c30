/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves: only the members
 * that MeasureChart calls. It keeps the data it is given; it draws nothing (see README).
 */
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** The chart screen's stand-in: it lists the chart title and, per series, its title and points. */
public class GraphicalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) getIntent().getSerializableExtra(ChartFactory.DATASET);
		XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) getIntent().getSerializableExtra(ChartFactory.RENDERER);
		String[] types = getIntent().getStringArrayExtra(ChartFactory.TYPES);
		setTitle(getIntent().getStringExtra(ChartFactory.TITLE));

		StringBuilder sb = new StringBuilder(renderer.getChartTitle()).append('\n')
				.append(renderer.getXTitle()).append(" / ").append(renderer.getYTitle()).append('\n');
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			sb.append('\n').append(series.getTitle()).append(" (").append(types[i]).append(")\n");
			for (int j = 0; j < series.getItemCount(); j++) {
				sb.append(String.format("%g; %g\n", series.getX(j), series.getY(j)));
			}
		}
		TextView text = new TextView(this);
		text.setText(sb);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
