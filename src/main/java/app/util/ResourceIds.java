/*
 * Holds two public static int arrays of ten entries each, in the order listed, so one index picks
 * an entry from both. Only the array references are final; the elements can still be reassigned.
 */
package app.util;

public class ResourceIds {

    public static final int[] iconResIds = new int[]{
            2131296661,
            2131296662,
            2131296663,
            2131296664,
            2131296665,
            2131296666,
            2131296658,
            2131296657,
            2131296660,
            2131296659
    };

    public static final int[] labelResIds = new int[]{
            2131296274,
            2131296275,
            2131296276,
            2131296277,
            2131296278,
            2131296279,
            2131296262,
            2131296261,
            2131296266,
            2131296265
    };
}
