/*
 * Saves a sparse array of Parcelables alongside the superclass state. Writing puts the entry
 * count, then the keys as an int array, then the values as a Parcelable array, and the parcel
 * constructor reads them back in that same order.
 */
package app.layout;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import app.savedstate.AbsSavedState;
import app.tasks.main.SparseStateCreator;

/** Saved state that stores a SparseArray of Parcelables as a key array followed by a value array. */
public final class SparseArraySavedState extends AbsSavedState {
    public static final Parcelable.Creator<SparseArraySavedState> CREATOR = new SparseStateCreator(8);

    public SparseArraySavedState(Parcelable abs) { super(abs); }

    public SparseArraySavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        int n = source.readInt();
        int[] keys = new int[n];
        // readIntArray needs an array of exactly the written length, which is why the count comes
        // first.
        source.readIntArray(keys);
        Parcelable[] parcelables = source.readParcelableArray(loader);
        values = new SparseArray<>(n);
        // Keys were written in ascending keyAt order, so each append lands at the end without a
        // search.
        for (int i = 0; i < n; i++) values.append(keys[i], parcelables[i]);
    }

    public SparseArray values;

    @Override public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null array is written as zero entries and reads back as an empty array.
        int size = values != null ? values.size() : 0;
        dest.writeInt(size);
        int[] keys = new int[size];
        Parcelable[] parcelables = new Parcelable[size];
        for (int i = 0; i < size; i++) {
            keys[i] = values.keyAt(i);
            parcelables[i] = (Parcelable) values.valueAt(i);
        }
        dest.writeIntArray(keys);
        dest.writeParcelableArray(parcelables, flags);
    }
}
