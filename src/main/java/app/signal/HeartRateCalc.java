package app.signal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeartRateCalc {
    /**
     * Remove the median and spikes from the signal, then run a zero-phase filter over it.
     * @param raw raw data from sensor
     * @return filtered signal
     */
    public static double[] preprocess(double[] raw) {
        // filter b & a coefficients:
        final double b[] = {
                0.001561573815104,
                0.0,
                -0.004684721445311,
                0.0,
                0.004684721445311,
                0.0,
                -0.001561573815104
        };
        // Both arrays are built on each call because zeroPhaseFilter divides b and a by a[0] in
        // place.
        final double a[] = {
                1.0,
                -5.499013814218404,
                12.613110482602313,
                -15.449733155337494,
                10.660682592557281,
                -3.929538575946052,
                0.604492470342749
        };
        // raw is detrended in place, so the caller's array is changed. A null result passes
        // through zeroPhaseFilter as null.
        double detrended[] = detrendAndDespike(raw);
        double result[] = zeroPhaseFilter(detrended, b, a);
        return result;
    }

    private static double medianRrInterval(int[] peaks) {
        // n peaks give n - 1 intervals, and the caller ensures at least two peaks. Peaks 100, 400,
        // 750 give 300 and 350, median 325.
        final int c = peaks.length - 2;
        int i = 0;
        List<Double> rrSet = new ArrayList<>();
        for(; i <= c; i++) {
            double rr = (double)peaks[i+1] - (double)peaks[i];
            rrSet.add(rr);
        }

        return SignalStats.median(rrSet);
    }

    /**
     * Sums the length of the curve over windows of 130 samples, using Pythagoras on each step,
     * and finds the peaks of these sums.
     * @param x array of heart rate samples
     * @return Indices of the peaks with a sum of at least 800
     */
    public static int[] detectPeaks(double[] x) {
        int x_len = x.length;
        // x needs at least 131 samples; fewer gives heights a negative size and throws. With
        // exactly 131 there are no windows and no peaks.
        double y[] = new double[x_len - 1];
        double heights[] = new double[y.length - 130];
        for(int i = 1; i < x_len; i++) {
            // Each step is the hypotenuse of the sample change and a unit time step, so a flat
            // signal adds exactly 1 per step and a flat window sums to 130.
            y[i-1] = Math.sqrt(Math.pow(x[i] - x[i-1], 2) + 1);
        }

        for(int i = 0; i < heights.length; i++) {
            double h = 0;
            for(int j = 0; j < 130; j++) {
                h += y[i + j];
            }
            heights[i] = h;
        }

        /** Now find the peaks */
        List<Integer> indices = findPeakIndices(heights, 300);

        /** Remove low peaks */
        List<Integer> peaks = new ArrayList<>();
        for(int index : indices) {
            // A flat window sums to 130, so only windows with far more movement reach 800.
            if(heights[index] < 800)
                continue;
            peaks.add(index);
        }

        int[] retVal = peaks.stream().mapToInt(Integer::intValue).toArray();
        return retVal;
    }

    /**
     * Convert the length of the RR interval to a bpm. Rounds down to the nearest bpm int.
     * If 29, then round up to 30.
     * @param rrInterval RR interval
     * @return Heart rate in bpm, or -1 on error.
     */
    private static int bpmFromInterval(double rrInterval) {
        // The cast truncates: an interval of 810 gives 74.07, so 74. Intervals up to about 2068.9
        // give 29, which is lifted to the minimum valid 30.
        int bpm = (int)(60000 / rrInterval);
        if(bpm == 29) bpm = 30;
        return isValidBpm(bpm) ? bpm : -1;
    }

    /**
     * If the peak indices contains less than two values,
     * then a heart rate cannot be determined.
     * @param peaks Peak indices
     * @return true if no heart rate can be determined
     */
    private static boolean isTooShort(int[] peaks) {
        return peaks == null || peaks.length < 2;
    }

    /**
     * Determines if the given bpm is within the range of accepted values.
     * @param bpm Heart rate in bpm
     * @return true if the bpm is between 30 and 300
     */
    public static boolean isValidBpm(int bpm) {
        return bpm <= 300 && bpm >= 30; // from 30-300 bpm
    }

    /**
     * Given a waveform, find the peaks, and estimate the heart rate
     * @param values Signal values
     * @return Heart rate in bpm, 0 if too few peaks were found, or -1 if out of range
     */
    public static int estimateHeartRate(double[] values) {
        int[] peaks = detectPeaks(values);
        // 0 means too few peaks, kept apart from -1 for an out-of-range rate.
        if(isTooShort(peaks)) {
            return 0;
        }

        double rr = medianRrInterval(peaks);
        int bpm = bpmFromInterval(rr);
        return bpm;
    }

    /**
     * Implements a transposed Direct Form II filter.
     * @param x Signal values
     * @param b Numerator coefficients
     * @param a Denominator coefficients
     * @return Filtered signal
     */
    public static double[] runRecursiveFilter(double[] x, double[] b, double[] a) {
        if(x == null || x.length == 0 || a == null || a.length == 0) return null;
        // Assumes a[0] is 1 and b has at least a.length entries. The last state slot is never
        // written and stays 0, so the final update has no carry term.
        double[] state = new double[a.length];
        int order = state.length;

        double[] result = new double[x.length];

        for(int i = 0; i < x.length; i++) {
            // The output uses the old state[0]. Updating j upward reads state[j+1] before it is
            // overwritten.
            result[i] = b[0] * x[i] + state[0];
            for(int j = 0; j < order - 1; j++) {
                state[j] = b[j+1] * x[i] - a[j+1] * result[i] + state[j+1];
            }
        }

        return result;
    }

    /**
     * Runs a zero-phase filter over a signal, applying the filter in both directions.
     * The signal is padded with zeros at its end, filtered, reversed, filtered again and reversed back.
     * The first values, as many as in the source signal, are returned.
     * @param x The signal values to filter
     * @param b Numerator coefficients
     * @param a Denominator coefficients
     * @return Zero phase filtered signal
     */
    public static double[] zeroPhaseFilter(double[] x, double[] b, double[] a) {
        if(x == null || x.length == 0 || a == null || a.length == 0) return null;

        int ntaps = a.length;

        /* Normalize a0 coefficients */
        double a0 = a[0];
        // a0 is held in a local because a[0] becomes 1 after the first pass. The caller's b and a
        // change in place, and with a[0] of 0 they stay as given.
        for(int i = 0; i < ntaps; i++) {
            if(a0 == 0) break;
            b[i] /= a0;
            a[i] /= a0;
        }

        // Zero padding of twice the tap count, 14 for 7 taps, lets the forward output ring out
        // before the backward pass starts from its tail.
        int edge = ntaps * 2;
        final int len = x.length + edge;

        /* Pad the end of the signal with zeros */
        int i;
        double[] signal = new double[len];
        for(i = 0; i < x.length; i++) {
            signal[i] = x[i];
        }

        signal = runRecursiveFilter(signal, b, a);
        signal = SignalStats.reverse(signal);
        signal = runRecursiveFilter(signal, b, a);
        signal = SignalStats.reverse(signal);

        // The padded tail is dropped.
        double[] y = new double[x.length];
        for(i = 0; i < y.length; i++) {
            y[i] = signal[i];
        }

        return y;
    }

    /**
     * Find the high values in a set of floating point values
     * @param values Values to search
     * @param minDist Distance within which lower peaks are dropped
     * @return Sorted indices of the peaks
     */
    public static List<Integer> findPeakIndices(double[] values, int minDist) {
        int[] intersection;
        List<Integer> lows = new ArrayList<>();
        List<Integer> highs = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        int v_len = values.length-1;
        for(int i = 0; i < v_len; i++) {
            double delta = values[i+1] - values[i];
            // lows collects i when the next step does not rise, and highs collects i+1 when
            // reached by a rise. An index in both is a peak, including a plateau start after a
            // rise. Both lists are ascending, as intersectIndices needs.
            if(delta <= 0) {
                lows.add(i);
            } else {
                highs.add(i+1);
            }
        }

        // The last sample counts as followed by a fall, so a rising end is a peak.
        lows.add(v_len);
        intersection = SignalStats.intersectIndices(lows, highs);

        for(int i : intersection) {
            weights.add(values[i]);
        }

        // argsort overwrites weights, which is not read afterwards.
        int[] sortedIndices = SignalStats.argsort(weights);

        // Highest peaks first: clear every peak within minDist of it, then restore it
        for(int peakIndex = sortedIndices.length - 1; peakIndex >= 0; peakIndex--) {
            int peak = intersection[sortedIndices[peakIndex]];
            // 0 marks a cleared peak. highs never holds index 0, so no real peak is lost. Cleared
            // peaks are skipped and suppress nothing.
            if(peak > 0) {
                int maxDist = peak + minDist;
                int range = peak - minDist;
                for(int ii = 0; ii < intersection.length; ii++) {
                    // The bounds are strict, so a peak exactly minDist away survives.
                    if(intersection[ii] < maxDist && intersection[ii] > range) {
                        intersection[ii] = 0;
                    }
                }

                intersection[sortedIndices[peakIndex]] = peak;
            }
        }

        List<Integer> retVal = new ArrayList<>();
        for(int z : intersection) {
            if(z <= 0) continue;

            retVal.add(z);
        }

        Collections.sort(retVal);

        return retVal;
    }

    /**
     * Remove the median ("DC") components from the signal array,
     * then despike any major peaks.
     * @param values Signal values, changed in place
     * @return The corrected values
     */
    public static double[] detrendAndDespike(double[] values) {
        if(values == null || values.length == 0) return null;
        int len = values.length;
        int i, j = 0;
        // medianOf sorts a copy, so values keep their order.
        double median = SignalStats.medianOf(values);
        for(i = 0; i < values.length; i++) {
            values[j++] = values[i] - median;
        }

        // Unlike despike, replacements are written back, so a replaced sample becomes va or vd for
        // later tests.
        for(i = 3; i < len; i++) {
            double va = values[i-2];
            double vb = values[i-1];
            double vc = values[i];
            double vd = values[i-3];

            // Samples within 20 of the median are never replaced.
            if(Math.abs(vb) <= 20) continue;

            boolean spuriousA = false;
            boolean spuriousB = false;
            boolean spuriousC = false;
            boolean spuriousD = false;

            // With both neighbours on the same side, vb is a spike if larger than their sum: va
            // 100, vc 150 and vb 300 qualifies.
            if(va*vc > 0) {
                spuriousA = Math.abs(vb) > Math.abs(va+vc);
            } else if (va*vc == 0) {
                // A neighbour exactly at the median needs jumps of over 4000 on both sides.
                spuriousB = (Math.abs(vb - va) > 4000 && Math.abs(vb - vc) > 4000);
            } else if(va*vb > 0) {
                spuriousC = (Math.abs(vb) > Math.abs(va)*2);
            } else if (vc*vb > 0) {
                spuriousD = (Math.abs(vb) > Math.abs(vc)*2);
            }

            if (spuriousA || spuriousB || spuriousC || spuriousD) {
                // median3 ignores argument order.
                values[i-1] = SignalStats.median3(va, vc, vd);
            }

        }
        return values;
    }
}
