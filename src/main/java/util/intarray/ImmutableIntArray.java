/*
 * Wraps an int array as a serializable value with element-wise equality, a hash and list-style
 * text.
 */
package util.intarray;

import common.IndexChecks;

import java.io.Serializable;

public final class ImmutableIntArray implements Serializable {
    public static final ImmutableIntArray EMPTY = new ImmutableIntArray(new int[0]);
    public final int[] values;
    public final int length;

    /**
     * Keeps the given array itself, not a copy, so changing the array later changes what equals,
     * hashCode and toString return.
     */
    public ImmutableIntArray(int[] array) {
        this.length = array.length;
        this.values = array;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ImmutableIntArray)) {
            return false;
        }
        ImmutableIntArray that = (ImmutableIntArray) object;
        // Lengths are compared first, so each index checked below is in range for both arrays.
        if (this.length != that.length) {
            return false;
        }
        for (int i = 0; i < this.length; i++) {
            IndexChecks.checkElementIndex(i, this.length);
            int value = this.values[i];
            IndexChecks.checkElementIndex(i, that.length);
            if (value != that.values[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (int i = 0; i < length; i++) {
            // Uses the same 31-based formula as Arrays.hashCode: {1, 2} gives (1*31+1)*31+2 = 994.
            hash *= 31;
            hash += values[i];
        }
        return hash;
    }

    @Override
    public String toString() {
        if (length == 0) {
            return "[]";
        }
        // The capacity allows about five characters per element; {1, 2} prints as [1, 2].
        StringBuilder builder = new StringBuilder(length * 5);
        builder.append('[').append(values[0]);
        for (int i = 1; i < length; i++) {
            builder.append(", ").append(values[i]);
        }
        builder.append(']');
        return builder.toString();
    }

}
