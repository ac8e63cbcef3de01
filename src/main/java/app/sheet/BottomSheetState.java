/*
 * Saved view state for a bottom sheet. It captures the state, peek height and three flags of a
 * BottomSheetBehavior, writes them to a Parcel and reads them back in the same order.
 */
package app.sheet;

import shared.DispatchCreator;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetState extends AbsSavedState {
    public static final Parcelable.Creator<BottomSheetState> CREATOR = new DispatchCreator(5);
    public final int state;
    public final int peekHeight;
    public final boolean fitToContents;
    public final boolean hideable;
    public final boolean skipCollapsed;

    /**
     * Reads must follow the order of writeToParcel exactly: state, peekHeight, then the three
     * flags. Each flag is stored as 1 for true, and any other int reads back as false.
     */
    public BottomSheetState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        this.state = parcel.readInt();
        this.peekHeight = parcel.readInt();
        this.fitToContents = parcel.readInt() == 1;
        this.hideable = parcel.readInt() == 1;
        this.skipCollapsed = parcel.readInt() == 1;
    }

    public BottomSheetState(BottomSheetBehavior behavior) {
        // The superclass part is EMPTY_STATE, so only the five fields here carry data.
        super(AbsSavedState.EMPTY_STATE);
        this.state = behavior.getState();
        this.peekHeight = behavior.getPeekHeight();
        this.fitToContents = behavior.isFitToContents();
        this.hideable = behavior.isHideable();
        this.skipCollapsed = behavior.getSkipCollapsed();
    }

    /**
     * A new field must be written here and read in the Parcel constructor at the same position.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.state);
        parcel.writeInt(this.peekHeight);
        parcel.writeInt(this.fitToContents ? 1 : 0);
        parcel.writeInt(this.hideable ? 1 : 0);
        parcel.writeInt(this.skipCollapsed ? 1 : 0);
    }
}
