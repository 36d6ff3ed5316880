// Stand-in for the AChartEngine library (org.achartengine), which no registry serves: only the
// members this app calls, written from its callers.
package org.achartengine.model;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * One line of x/y points, kept sorted by x. The map is synchronized on itself, so a writer on
 * another thread and the drawing code that copies it under that lock do not collide.
 */
public class XYSeries {
    private final String title;
    private final SortedMap<Double, Double> points = Collections.synchronizedSortedMap(new TreeMap<>());

    public XYSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void add(double x, double y) {
        points.put(x, y);
    }

    public void clear() {
        points.clear();
    }

    /** The live, mutable point map; callers may putAll into it. */
    public Map<Double, Double> getXYMap() {
        return points;
    }
}
