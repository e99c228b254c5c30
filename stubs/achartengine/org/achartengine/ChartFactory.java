/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves: only the members
 * that MeasureChart calls. It keeps the data it is given; it draws nothing (see README).
 */
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	public static final String DATASET = "dataset";
	public static final String RENDERER = "renderer";
	public static final String TYPES = "types";
	public static final String TITLE = "title";

	/** An Intent that opens GraphicalActivity on the given series, one chart type per series. */
	public static Intent getCombinedXYChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String[] types, String activityTitle) {
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(DATASET, dataset);
		intent.putExtra(RENDERER, renderer);
		intent.putExtra(TYPES, types);
		intent.putExtra(TITLE, activityTitle);
		return intent;
	}
}
