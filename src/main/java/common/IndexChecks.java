package common;

public final class IndexChecks {
    private IndexChecks() {
    }

    /** An index of an element of a list or array of the given size. */
    public static int checkElementIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index < 0
                    ? "index (" + index + ") must not be negative"
                    : "index (" + index + ") must be less than size (" + size + ")");
        }
        return index;
    }

    /** A range [start, end) of positions within a list or array of the given size. */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException(start < 0 || start > size
                    ? "start index (" + start + ") must be between 0 and size (" + size + ")"
                    : end < 0 || end > size
                    ? "end index (" + end + ") must be between 0 and size (" + size + ")"
                    : "end index (" + end + ") must not be less than start index (" + start + ")");
        }
    }
}
