/*
 * Finds the median of a Double array in place by quickselect: partition splits a range around its
 * last element, and findKth recurses into the side holding the wanted index.
 */
package app.util;

public class MedianFinder {

    /**
     * Moves values below the pivot left and those at least equal right, then swaps the pivot into
     * place and returns its index: [3, 1, 2] becomes [1, 2, 3] and returns 1.
     */
    private static int partition(Double[] values, int left, int right) {
        int i = left, j = right;
        Double tmp;
        Double pivot = values[right];

        while (i < j) {
            while (i < j && values[i] < pivot)
                i++;
            while (i < j && values[j] >= pivot)
                j--;
            if (i < j) {
                tmp = values[i];
                values[i] = values[j];
                values[j] = tmp;
            }
        }
        tmp = values[i];
        values[i] = values[right];
        values[right] = tmp;

        return i;
    }

    /**
     * Quickselect that reorders values in place. k must lie within left..right.
     */
    public static Double findKth(Double[] values, int left, int right, int k) {
        int p = partition(values, left, right);

        if (p == k) {
            return values[p];
        } else if (p < k) {
            return findKth(values, p + 1, right, k);
        } else {
            return findKth(values, left, p - 1, k);
        }
    }

    /**
     * Odd length takes the middle index; even length takes len/2, the upper middle value, so [4,
     * 1, 3, 2] gives 3. An empty array throws, since right becomes -1.
     */
    public static Double median(Double[] values) {
        int len = values.length;
        if (len % 2 == 1) {
            int index = (len - 1) / 2;
            return findKth(values, 0, len - 1, index);
        } else {
            int index = len / 2;
            return findKth(values, 0, len - 1, index);
        }
    }
}
