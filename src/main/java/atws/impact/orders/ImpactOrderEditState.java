package atws.impact.orders;

import android.os.Parcel;
import android.os.Parcelable;

import atws.shared.activity.orders.OrderEntryState;

/**
 * Adds the order-status-mode flag to the parceled order-entry state. A freshly built state starts
 * in status mode.
 */
public class ImpactOrderEditState extends OrderEntryState {
    public boolean orderStatusMode = true;

    public ImpactOrderEditState() {
    }

    public ImpactOrderEditState(Parcel source) {
        super(source);
        // Read after the base fields, in the same order writeToParcel writes them. Changing either
        // order misreads the parcel.
        orderStatusMode = readBooleanFlag(source);
    }

    /** The order side is kept as the state's unit char. */
    public void setSide(char side) {
        setUnitChar(side);
    }

    /** The cash-order flag is kept as the state's enabled flag. */
    public void setCashOrder(boolean cashOrder) {
        setEnabled(cashOrder);
    }

    public void setOrderStatusMode(boolean enabled) {
        orderStatusMode = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isOrderStatusMode() {
        return orderStatusMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written as an int via booleanToInt and read back with readBooleanFlag.
        dest.writeInt(booleanToInt(orderStatusMode));
    }

    public static final Parcelable.Creator<ImpactOrderEditState> CREATOR = new Parcelable.Creator<ImpactOrderEditState>() {
        @Override
        public ImpactOrderEditState createFromParcel(Parcel source) {
            return new ImpactOrderEditState(source);
        }

        @Override
        public ImpactOrderEditState[] newArray(int size) {
            return new ImpactOrderEditState[size];
        }
    };
}
