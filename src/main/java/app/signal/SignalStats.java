package app.signal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignalStats {

    /**
     * For each value of a, scan b for the first value not smaller than it,
     * and keep the value if both are equal.
     * @param a Vector a
     * @param b Vector b
     * @return Values of a found this way in b.
     */
    public static int[] intersectIndices(List<Integer> a, List<Integer> b) {
        if(a == null || b == null) return null;

        List<Integer> indices = new ArrayList<>();
        // b must be ascending for the first k >= x to decide a match. Each x rescans b from its
        // start, and duplicates in a repeat in the result.
        for(int x : a) {
            for(int k : b) {
                if(k < x) continue;
                if (x == k) {
                    indices.add(x);
                }
                break; // Exit either way once k >= x
            }
        }

        int[] retVal = new int[indices.size()];
        int i = 0;
        for(int index : indices) {
            retVal[i++] = index;
        }

        return retVal;
    }

    /**
     * Return the arithmetic mean of the values.
     */
    public static double mean(double[] values) {
        double sum = 0;
        for (double v : values) sum += v;
        return sum / values.length;
    }

    /**
     * Return the median value of value set.
     * @param values Value set
     * @return Median value
     */
    public static double median(List<Double> values) {
        // Null or empty gives 0, the same as a true median of 0.
        if(values == null || values.size() == 0) return 0;

        // Sorts the caller's list in place.
        Collections.sort(values);
        int pos = values.size() / 2;
        if (values.size() % 2 == 1) {
            return values.get(pos).doubleValue();
        }
        // An even size averages the two middle values: [1, 2, 3, 4] gives 2.5.
        return (values.get(pos-1).doubleValue() + values.get(pos).doubleValue()) / 2.0;
    }

    /**
     * Return the median of a source array.
     *
     * @param arr Source values
     * @return Median value
     */
    public static double medianOf(double[] arr) {
        // Copying into a list keeps the sort in median from reordering arr.
        List<Double> values = new ArrayList<>();
        for (double v : arr) values.add(v);
        return median(values);
    }

    public static double median3(double a, double b, double c) {
        List<Double> values = new ArrayList<>();
        values.add(a);
        values.add(b);
        values.add(c);
        Collections.sort(values);
        return values.get(1);
    }

    public static double[] reverse(double[] arr) {
        int j = arr.length - 1;
        int i = 0;
        // Reverses in place and returns the same array; with odd length the middle element swaps
        // with itself.
        for(; i <= j; i++, j--) {
            double x = arr[i];
            arr[i] = arr[j];
            arr[j] = x;
        }

        return arr;
    }

    /**
     * Return the indices of sortMe in ascending order of their values.
     * Entries of sortMe are overwritten in the process.
     * @param sortMe Values to sort
     * @return Sorted indices
     */
    public static int[] argsort(List<Double> sortMe) {
        List<Double> ary = new ArrayList<>();
        ary.addAll(sortMe);
        Collections.sort(ary);
        int i = 0;
        int indexes[] = new int[sortMe.size()];
        for(Double val : ary) {
            // indexOf finds the first occurrence not yet marked, so equal values get their indices
            // in original order.
            int index = sortMe.indexOf(val);
            if(index < 0) continue;

            indexes[i++] = index;
            sortMe.set(index, Double.MAX_VALUE); // Mark as used so equal values get distinct indices
        }

        return indexes;
    }
}
