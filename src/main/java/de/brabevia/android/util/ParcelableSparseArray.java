/*
 * A SparseArray of Serializable values that can be written to a Parcel. writeToParcel writes its
 * entries with writeSparseArray. The private constructor used by CREATOR reads them into a scratch
 * sparse array and copies each key and value into itself.
 */
package de.brabevia.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.Serializable;

public class ParcelableSparseArray<T extends Serializable> extends SparseArray<T> implements Parcelable {

    private SparseArray<Object> _sparseArray;

    public ParcelableSparseArray() {

    }

    private ParcelableSparseArray(Parcel in) {
        _sparseArray = in.readSparseArray(ParcelableSparseArray.class.getClassLoader());
        for (int i = 0; i < _sparseArray.size(); i++) {
            // Unchecked cast: entries come back as Object and are put in as T.
            put(_sparseArray.keyAt(i), (T) _sparseArray.valueAt(i));
        }
    }

    public static final Parcelable.Creator<ParcelableSparseArray> CREATOR =
            new Creator<ParcelableSparseArray>() {

                @Override
                public ParcelableSparseArray createFromParcel(Parcel source) {
                    return new ParcelableSparseArray(source);
                }

                @Override
                public ParcelableSparseArray[] newArray(int size) {
                    return new ParcelableSparseArray[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    // Convert to Array
    public Object[] values() {
        // Values in index order, which for a SparseArray is ascending key order; the keys are
        // dropped.
        Object[] array = new Object[size()];
        for (int i = 0; i < size(); i++) {
            array[i] = valueAt(i);
        }
        return array;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSparseArray(this);
    }
}
