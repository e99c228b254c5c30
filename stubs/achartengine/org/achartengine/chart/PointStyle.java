/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves: only the members
 * that MeasureChart calls. It keeps the data it is given; it draws nothing (see README).
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE, TRIANGLE, SQUARE
}
