/*
 * Presents the slice values[start, end) of a shared int array as a fixed-size List of Integer.
 * Reads and set() go straight to the array, so a subList or another view over the same array sees
 * each write. Indexes passed to and returned by the List methods are relative to start, and
 * IntSearch does the forward scans.
 */
package util.intarray;

import common.IndexChecks;
import common.IntSearch;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class IntArrayView extends AbstractList implements RandomAccess, Serializable {
    public final int[] values;
    public final int start;
    public final int end;

    public IntArrayView(int start, int end, int[] array) {
        this.values = array;
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean contains(Object target) {
        // IntSearch.indexOf scans only [start, end) and returns -1 when the value is absent; a
        // target that is not an Integer is never found.
        return target instanceof Integer && (IntSearch.indexOf(
                ((Integer)target).intValue(), this.start, this.end, this.values) != -1);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // Two views are compared element by element at their own offsets, so a view over {5, 6, 7}
        // from 1 to 3 equals a view over {6, 7} from 0 to 2. Any other object falls back to
        // AbstractList.equals.
        if (object instanceof IntArrayView) {
            IntArrayView that = (IntArrayView)object;
            int size = this.size();
            if (that.size() != size) {
                return false;
            }
            for (int i = 0; i < size; ++i) {
                int a = this.values[this.start + i];
                int b = that.values[that.start + i];
                if (a == b) continue;
                return false;
            }
            return true;
        }
        return super.equals(object);
    }

    @Override
    public Object get(int index) {
        IndexChecks.checkElementIndex(index, this.size());
        // For example, start 2 and index 1 read values[3].
        return this.values[this.start + index];
    }

    @Override
    public int hashCode() {
        // Matches the List.hashCode formula for the boxed values, so the hash agrees with any
        // equal List.
        int hash = 1;
        for (int i = this.start; i < end; ++i) {
            hash = 31 * hash + values[i];
        }
        return hash;
    }

    @Override
    public int indexOf(Object target) {
        int result;
        if (target instanceof Integer && (result = IntSearch.indexOf(
                ((Integer)target).intValue(), this.start, this.end, this.values)) >= 0) {
            // The absolute position is made relative: a match at 5 with start 3 returns 2.
            return result - this.start;
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int lastIndexOf(Object target) {
        if (target instanceof Integer) {
            // Scans backward from end - 1 and stops once it goes below start.
            int i = this.end - 1;
            while (true) {
                if (i < this.start) {
                    i = -1;
                    break;
                }
                if (this.values[i] == ((Integer)target).intValue()) {
                    break;
                }
                --i;
            }
            if (i >= 0) {
                return i - this.start;
            }
        }
        return -1;
    }

    @Override
    public Object set(int index, Object value) {
        // A null value throws NullPointerException when it is unboxed, before the array changes.
        // The old value is returned boxed.
        Integer newValue = (Integer) value;
        IndexChecks.checkElementIndex(index, this.size());
        int i = this.start + index;
        int result = this.values[i];
        this.values[i] = newValue;
        return result;
    }

    @Override
    public int size() {
        return this.end - this.start;
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        // The bounds must satisfy 0 <= from <= to <= size. The new view shares the array, so
        // subList(1, 3) of a view starting at 2 covers values[3, 5).
        IndexChecks.checkPositionIndexes(fromIndex, toIndex, this.size());
        if (fromIndex == toIndex) {
            return Collections.emptyList();
        }
        return new IntArrayView(this.start + fromIndex, this.start + toIndex, this.values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(this.size() * 5);
        sb.append('[').append(this.values[this.start]);
        for (int i = this.start + 1; i < end; ++i) {
            sb.append(", ").append(this.values[i]);
        }
        sb.append(']');
        return sb.toString();
    }

}
