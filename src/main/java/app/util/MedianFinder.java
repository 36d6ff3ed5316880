package app.util;

public class MedianFinder {

    /**
     * Lomuto-style partition around the last element. Returns the pivot's final index, with
     * smaller values to its left and values at or above it to its right.
     */
    private static int partition(Double[] intArr, int left, int right) {
        int i = left, j = right;
        Double tmp;
        Double pivot = intArr[right];

        while (i < j) {
            while (i < j && intArr[i] < pivot)
                i++;
            while (i < j && intArr[j] >= pivot)
                j--;
            if (i < j) {
                tmp = intArr[i];
                intArr[i] = intArr[j];
                intArr[j] = tmp;
            }
        }
        tmp = intArr[i];
        intArr[i] = intArr[right];
        intArr[right] = tmp;

        return i;
    }

    /**
     * Quickselect that reorders intArr in place. k must lie within left..right.
     */
    public static Double findKth(Double[] intArr, int left, int right, int k) {
        int p = partition(intArr, left, right);

        if (p == k) {
            return intArr[p];
        } else if (p < k) {
            return findKth(intArr, p + 1, right, k);
        } else {
            return findKth(intArr, left, p - 1, k);
        }
    }

    /**
     * For even lengths this returns the upper middle value, not an average. For example, length 4
     * gives index 2. The input array gets reordered.
     */
    public static Double median(Double[] double1) {
        int len = double1.length;
        if (len % 2 == 1) {
            int index2 = (len - 1) / 2;
            return findKth(double1, 0, len - 1, index2);
        } else {
            int index2 = len / 2;
            return findKth(double1, 0, len - 1, index2);
        }
    }
}
