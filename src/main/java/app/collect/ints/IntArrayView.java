/*
 * Presents the slice values[start, end) of a shared int array as a fixed-size, random-access List
 * of Integer. Every public index is relative to start and is shifted by start before the array is
 * touched. set writes straight into the shared array, and subList returns a new view over the same
 * array rather than a copy, so every view over that array sees the change.
 */
package app.collect.ints;

import app.launcher.ActivityLauncher;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class IntArrayView extends AbstractList implements RandomAccess, Serializable {
    /**
     * Backing array, shared with the creator and with any sub-views.
     */
    public final int[] values;
    public final int start;
    /**
     * Exclusive bound; size() is end - start, so start must not exceed end.
     */
    public final int end;

    public IntArrayView(int start, int end, int[] values) {
        this.values = values;
        this.start = start;
        this.end = end;
    }

    /**
     * Scans forward from start and converts the absolute hit to a view index; with start=2 and a
     * match at values[4] it returns 2. Anything that is not an Integer, including null, gives -1.
     */
    public final int indexOf(Object obj) {
        if (obj instanceof Integer) {
            int value = ((Integer) obj).intValue();
            int i = this.start;
            while (true) {
                if (i >= this.end) {
                    i = -1;
                    break;
                } else if (this.values[i] == value) {
                    break;
                } else {
                    i++;
                }
            }
            if (i >= 0) {
                return i - this.start;
            }
        }
        return -1;
    }

    public final boolean contains(Object obj) {
        if (obj instanceof Integer) {
            int value = ((Integer) obj).intValue();
            for (int i = this.start; i < this.end; i++) {
                if (this.values[i] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two views are compared window by window, ignoring whatever lies outside start and end. Any
     * other object goes to AbstractList.equals, which walks both lists element by element.
     */
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntArrayView)) {
            return super.equals(obj);
        }
        IntArrayView that = (IntArrayView) obj;
        int size0 = size();
        if (that.size() != size0) {
            return false;
        }
        for (int i = 0; i < size0; i++) {
            int v1 = this.values[this.start + i];
            int v2 = that.values[that.start + i];
            if (v1 != v2) {
                return false;
            }
        }
        return true;
    }

    public final Object get(int i) {
        ActivityLauncher.checkElementIndex(i, size());
        return this.values[this.start + i];
    }

    /**
     * Uses the List.hashCode recurrence over the window, and Integer.hashCode is the int itself,
     * so equal lists of any List type get equal hashes.
     */
    public final int hashCode() {
        int result = 1;
        for (int i = this.start; i < this.end; i++) {
            result = (result * 31) + this.values[i];
        }
        return result;
    }

    public final boolean isEmpty() {
        return false;
    }

    /**
     * Scans backward from end - 1. When nothing matches, the loop stops at start - 1, so i - start
     * is still -1; for example, start=3 stops at i=2 and returns -1.
     */
    public final int lastIndexOf(Object obj) {
        int i;
        if (obj instanceof Integer) {
            int object = ((Integer) obj).intValue();
            i = this.end - 1;
            while (true) {
                if (i < this.start) {
                    break;
                } else if (this.values[i] == object) {
                    break;
                } else {
                    i--;
                }
            }
        } else {
            i = -1;
        }
        if (i >= 0) {
            return i - this.start;
        }
        return -1;
    }

    /**
     * A non-Integer argument fails the cast with ClassCastException. The old value is read before
     * the write so it can be returned boxed.
     */
    public final Object set(int index, Object obj) {
        Integer value = (Integer) obj;
        ActivityLauncher.checkElementIndex(index, size());
        int[] iArr = this.values;
        int i = this.start + index;
        int i2 = iArr[i];
        value.intValue();
        this.values[i] = value.intValue();
        return Integer.valueOf(i2);
    }

    public final int size() {
        return this.end - this.start;
    }

    /**
     * fromIndex and toIndex are view-relative; with start=2, subList(1, 3) covers values[3, 5). An
     * empty range returns the shared immutable empty list, which is not backed by the array.
     */
    public final List subList(int fromIndex, int toIndex) {
        ActivityLauncher.checkPositionIndexes(fromIndex, toIndex, size());
        if (fromIndex == toIndex) {
            return Collections.emptyList();
        }
        return new IntArrayView(this.start + fromIndex, this.start + toIndex, this.values);
    }

    public final String toString() {
        // Sizes the builder at about five characters per element.
        StringBuilder sb = new StringBuilder(size() * 5);
        sb.append('[');
        sb.append(this.values[this.start]);
        for (int i = this.start + 1; i < this.end; i++) {
            sb.append(", ");
            sb.append(this.values[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
