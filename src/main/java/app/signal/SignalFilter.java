package app.signal;

public class SignalFilter
{
    /**
     * Apply an IIR filter made of two cascaded second-order sections on the despiked values.
     * @param values    Signal values
     * @param bias      Values will be corrected by a fixed bias.
     * @param y0        Starting point y[0] of the first section.
     * @param y1        Starting point y[1] of the first section.
     * @param x0        Starting point x[0] of the second section.
     * @param x1        Starting point x[1] of the second section.
     * @return          Output of the second section, followed by the last two outputs of the first section.
     */
    public static double[] apply(double[] values, double bias, double y0, double y1, double x0, double x1)
    {
        // despike returns null for null or empty input, and arrays shorter than 4 come back
        // despiked but unfiltered.
        double []vals = despike(values, bias);
        if(vals == null || vals.length < 4) { // Not enough values.
            return vals;
        }
        int len = vals.length;
        double []y = new double[len];
        double []x = new double[len + 2];
        System.arraycopy(vals, 0, y, 0, len);
        System.arraycopy(vals, 0, x, 0, len);
        // The first two outputs of each section are the given starting values, not computed, so
        // vals[0] and vals[1] only enter through y[2] and y[3].
        y[0] = y0; // y[0]
        y[1] = y1; // y[1]
        x[0] = x0; // x[0]
        x[1] = x1; // x[1]

        // First section: vals -> y, second section: y -> x
        for(int n = 2; n < len; n++)
        {
            // y[n] = b0 v[n] + b1 v[n-1] + b2 v[n-2] - a1 y[n-1] - a2 y[n-2]; a1 is stored
            // negative, so its term adds.
            y[n] = vals[n] * 0.16471042526868454 + vals[n - 1] * -0.261322539344492
                    + vals[n - 2] * 0.16471042526868462
                    - y[n - 1] * -1.626947947971586 - y[n - 2] * 0.6950462591644632;

            x[n] = y[n] + y[n - 1] * -1.859552971776503 + y[n - 2]
                    - x[n - 1] * -1.8011333922255615 - x[n - 2] * 0.938155107368313;
        }

        // These two, with x[len-2] and x[len-1], are the states this method takes as y0, y1, x0
        // and x1.
        x[len] = y[len - 2];
        x[len + 1] = y[len - 1];

        return x;
    }

    /**
     * Remove any major spikes in the source vector.
     * A point that differs from both neighbours in the same direction by more than 400 is replaced by
     * the median of the two points before it and the point after it, if it is above 2000 in amplitude
     * or if those surrounding points lie close together.
     * @param src Input signal
     * @param bias Bias of the signal
     * @return The despiked signal vector
     */
    public static double[] despike(double[] src, double bias)
    {
        if(src == null || src.length == 0) return null;

        int len = src.length;
        double []x = new double[len];
        double []y = new double[len];
        System.arraycopy(src, 0, x, 0, len);
        for (int i = 0, j = 0; j < len; j++) {
            x[i++] = x[j] - bias; // Fixed bias correction
        }
        System.arraycopy(x, 0, y, 0, len);

        // Point i-1 is tested against two earlier points and one later point, so x[0], x[1] and
        // the last sample are never replaced.
        for (int i = 3; i < len; i++) {
            double va = x[i-2];
            double vb = x[i-1];
            double vc = x[i];
            double vd = x[i-3];

            // vb is above or below both neighbours
            boolean slopeChange = (vb-va)*(vb-vc) > 0;

            if(slopeChange && (Math.abs(vb-va) > 400 && Math.abs(vb-vc) > 400)) {
                if(Math.abs(vb) > 2000) {
                    // Neighbours come from x, not y, so an earlier replacement never affects the
                    // next test.
                    y[i-1] = SignalStats.median3(vd, va, vc);
                } else if(Math.abs(va-vc) < 170 && Math.abs(va-vd) < 85) {
                    y[i - 1] = SignalStats.median3(vd, va, vc);
                }
            }
        }
        return y;
    }


}
