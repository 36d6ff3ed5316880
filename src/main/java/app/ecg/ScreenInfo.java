package app.ecg;

/**
 * Length in samples of the live sweep shown on screen; ChartDataManager sets it and
 * AppUtils.isPositionVisible splits it into the four lead columns.
 */
public class ScreenInfo {
    public static int screenSize = 10000;
}
