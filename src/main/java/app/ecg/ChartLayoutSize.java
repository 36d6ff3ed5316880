package app.ecg;

/**
 * Size of a chart panel fitted to a width: its x range in units, its number of x labels and its
 * width in pixels.
 */
public class ChartLayoutSize {
    private final int xMax;
    private final int xLabels;
    private final int width;

    public ChartLayoutSize(int unitCount, int units, int xLabels, int width) {
        this.xMax = units;
        this.xLabels = xLabels;
        this.width = width;
    }

    public int getXMax() {
        return xMax;
    }

    public int getXLabels() {
        return xLabels;
    }

    public int getWidth() {
        return width;
    }
}
