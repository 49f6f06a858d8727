/*
 * Wraps one IBinder as a Parcelable: writeToParcel writes it as a strong binder, and CREATOR
 * rebuilds it through the Parcel constructor, which reads that single field back in the same
 * order.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用于在 Parcel 中传递 IBinder。
 */
public final class AcCoreBinderParcelable implements Parcelable {

    public final IBinder binder;

    public AcCoreBinderParcelable(IBinder binder) {
        this.binder = binder;
    }

    public AcCoreBinderParcelable(Parcel in) {
        binder = in.readStrongBinder();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }

    public static final Creator<AcCoreBinderParcelable> CREATOR =
            new Creator<AcCoreBinderParcelable>() {
                @Override
                public AcCoreBinderParcelable createFromParcel(Parcel source) {
                    return new AcCoreBinderParcelable(source);
                }

                @Override
                public AcCoreBinderParcelable[] newArray(int size) {
                    return new AcCoreBinderParcelable[size];
                }
            };
}
