/*
 * Wraps an int array as a value object that compares, hashes and prints by its elements. The
 * length is captured once at construction, and equality holds only for another instance with the
 * same length and the same ints in the same order.
 */
package app.collect.ints;

import app.launcher.ActivityLauncher;

import java.io.Serializable;

public final class ImmutableIntArray implements Serializable {
    public static final int START;
    public final int[] values;
    public final int size;

    static {
        START = 0;
        // Builds an empty instance and discards it; nothing keeps the result.
        new ImmutableIntArray(new int[0]);
    }

    public ImmutableIntArray(int[] values) {
        // The caller's array is stored, not copied, so later writes to it show through this
        // object.
        this.values = values;
        this.size = values.length;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ImmutableIntArray)) {
            return false;
        }
        ImmutableIntArray other = (ImmutableIntArray) obj;
        if (other.size != this.size) {
            return false;
        }
        for (int i = 0; i < this.size; i++) {
            ActivityLauncher.checkElementIndex(i, this.size);
            int v1 = this.values[i];
            ActivityLauncher.checkElementIndex(i, other.size);
            if (v1 != other.values[i]) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        int result = 1;
        for (int i = 0; i < this.size; i++) {
            // Same recurrence as List.hashCode; for [2, 3] the result is (1*31+2)*31+3 = 1026.
            result = (result * 31) + this.values[i];
        }
        return result;
    }

    public final String toString() {
        if (this.size == 0) {
            return "[]";
        }
        // Sizes the builder at about five characters per element to limit regrowth.
        StringBuilder sb = new StringBuilder(this.size * 5);
        sb.append('[');
        sb.append(this.values[0]);
        for (int i = 1; i < this.size; i++) {
            sb.append(", ");
            sb.append(this.values[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
