package shared;

import android.os.Parcel;
import android.os.Parcelable;

import app.sheet.BottomSheetState;

/** Parcel creator; kind 5 makes BottomSheetState. */
public final class DispatchCreator implements Parcelable.ClassLoaderCreator {
    public DispatchCreator(int kind) {
    }

    @Override
    public Object createFromParcel(Parcel in, ClassLoader loader) {
        return new BottomSheetState(in, loader);
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return new BottomSheetState(in, null);
    }

    @Override
    public Object[] newArray(int size) {
        return new BottomSheetState[size];
    }
}
