/*
 * Parcelable base class holding order-entry UI state: the unit character, the enabled flag, a
 * boolean flag array, the order-type drop-down mode and the control type. writeToParcel and the
 * Parcel constructor must keep the same field order: unit char, enabled as an int, flags, mode
 * ordinal, then control type name.
 */
package atws.shared.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import text.StringUtils;

public abstract class OrderEntryState implements Parcelable {

    public BaseOrderEntryDataHolder.ControlType controlType;
    public BaseOrderEntryDataHolder.OrderTypeDropDownMode orderTypeMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;
    public boolean enabled;
    public char unitChar = 0;
    public boolean[] flags;

    public OrderEntryState() {
    }

    public OrderEntryState(Parcel in) {
        // The unit char travels as a one-element char array, matching writeToParcel.
        char[] unitCharArray = new char[1];
        in.readCharArray(unitCharArray);
        unitChar = unitCharArray[0];
        enabled = readBooleanFlag(in);

        boolean[] array = in.createBooleanArray();
        // An empty array leaves flags null. Because writeToParcel writes null flags as an empty
        // array, both null and empty come back as null.
        if (array != null && array.length > 0) {
            flags = array;
        }

        int orderTypeModeOrdinal = in.readInt();
        // Integer.MAX_VALUE keeps the BasicMode default, so a null mode written out is read back
        // as BasicMode.
        if (orderTypeModeOrdinal != Integer.MAX_VALUE) {
            // Reading by ordinal needs the enum's order to be the same when writing and when
            // reading.
            orderTypeMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.values()[orderTypeModeOrdinal];
        }

        String controlTypeName = in.readString();
        if (StringUtils.isNotEmpty(controlTypeName)) {
            // A null or empty name gives a null control type; any other name must match a
            // constant, or valueOf throws.
            controlType = BaseOrderEntryDataHolder.ControlType.valueOf(controlTypeName);
        } else {
            controlType = null;
        }
    }

    /**
     * Booleans are stored as 1 or 0; readBooleanFlag treats every value other than 1 as false.
     */
    public static int booleanToInt(boolean val) {
        return val ? 1 : 0;
    }

    public static boolean readBooleanFlag(Parcel in) {
        return in.readInt() == 1;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return controlType;
    }

    public void setControlType(BaseOrderEntryDataHolder.ControlType controlType) {
        this.controlType = controlType;
    }

    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }

    public boolean[] getFlags() {
        return flags;
    }

    public BaseOrderEntryDataHolder.OrderTypeDropDownMode getOrderTypeMode() {
        return orderTypeMode;
    }

    public void setOrderTypeMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode orderTypeMode) {
        this.orderTypeMode = orderTypeMode;
    }

    public char getUnitChar() {
        return unitChar;
    }

    public void setUnitChar(char unitChar) {
        this.unitChar = unitChar;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeCharArray(new char[]{unitChar});
        out.writeInt(booleanToInt(enabled));
        out.writeBooleanArray(flags != null ? flags : new boolean[]{});
        // Integer.MAX_VALUE marks a missing drop-down mode
        out.writeInt(orderTypeMode != null ? orderTypeMode.ordinal() : Integer.MAX_VALUE);
        out.writeString(controlType != null ? controlType.name() : null);
    }
}
