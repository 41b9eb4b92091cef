package common;

public final class IntSearch {
    private IntSearch() {
    }

    /** The first index in [start, end) of array that holds target, or -1. */
    public static int indexOf(int target, int start, int end, int[] array) {
        for (int i = start; i < end; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }
}
