package atws.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import atws.shared.activity.orders.OrderEntryState;

import text.StringUtils;

/**
 * Parcelable UI state for the order edit screen, added on top of OrderEntryState.
 */
public class OrderEditState extends OrderEntryState {

    /**
     * defaultOn and orderPreviewShown start true for a fresh state. The parcel constructor
     * overwrites every field.
     */
    public boolean defaultOn = true;

    public boolean orderPreviewShown = true;

    public boolean cashQuantityAdShown;

    public boolean sharesAdShown;

    public boolean overnightTrading;

    public boolean fractionsAdShown;

    public boolean pricePanelVisible;

    public boolean slidersReset;

    public String messageState;

    public boolean clarificationRequested;

    public boolean brokerCheckEnabled;

    public boolean autoSubmit;

    public OrderEditState() {
    }

    public void setMessageState(String s) {
        messageState = s;
    }

    public void setCashQuantityAdShown(boolean on) {
        cashQuantityAdShown = on;
    }

    public boolean getCashQuantityAdShown() {
        return cashQuantityAdShown;
    }

    public void setSlidersReset(boolean b) {
        slidersReset = b;
    }

    public boolean getSlidersReset() {
        return slidersReset;
    }

    public void setOrderPreviewShown(boolean b) {
        orderPreviewShown = b;
    }

    public boolean getOrderPreviewShown() {
        return orderPreviewShown;
    }

    @Override public int describeContents() {
        return 0;
    }

    public void setFractionsAdShown(boolean b) {
        fractionsAdShown = b;
    }

    public boolean getFractionsAdShown() {
        return fractionsAdShown;
    }

    public void setSharesAdShown(boolean b) {
        sharesAdShown = b;
    }

    public boolean getSharesAdShown() {
        return sharesAdShown;
    }

    public void setBrokerCheckEnabled(boolean b) {
        brokerCheckEnabled = b;
    }

    public void setOvernightTrading(boolean b) {
        overnightTrading = b;
    }

    public boolean getOvernightTrading() {
        return overnightTrading;
    }

    public void setAutoSubmit(boolean b) {
        autoSubmit = b;
    }

    public boolean getAutoSubmit() {
        return autoSubmit;
    }

    public void setPricePanelVisible(boolean b) {
        pricePanelVisible = b;
    }

    public boolean getPricePanelVisible() {
        return pricePanelVisible;
    }

    public void setDefaultOn(boolean b) {
        defaultOn = b;
    }

    public boolean getDefaultOn() {
        return defaultOn;
    }

    public String getMessageState() {
        return messageState;
    }

    public static final Parcelable.Creator<OrderEditState> CREATOR =
            new Parcelable.Creator<OrderEditState>() {

        @Override public OrderEditState createFromParcel(Parcel in) {
            return new OrderEditState(in);
        }

        @Override public OrderEditState[] newArray(int size) {
            return new OrderEditState[size];
        }
    };

    /**
     * Fields must be read in exactly the order writeToParcel writes them, after the superclass
     * data. A new field has to go in the same position in both methods, or every later field will
     * be read wrong.
     */
    public OrderEditState(Parcel in) {
        super(in);
        defaultOn = readBooleanFlag(in);
        cashQuantityAdShown = readBooleanFlag(in);
        sharesAdShown = readBooleanFlag(in);
        overnightTrading = readBooleanFlag(in);
        fractionsAdShown = readBooleanFlag(in);
        pricePanelVisible = readBooleanFlag(in);
        slidersReset = readBooleanFlag(in);
        clarificationRequested = readBooleanFlag(in);
        String state = in.readString();
        // A null messageState is written as "" and read back as null. Empty and null therefore
        // come out the same after a round trip.
        messageState = StringUtils.isEmpty(state) ? null : state;
        brokerCheckEnabled = readBooleanFlag(in);
        orderPreviewShown = readBooleanFlag(in);
        autoSubmit = readBooleanFlag(in);
    }

    @Override public void writeToParcel(Parcel out, int flag) {
        super.writeToParcel(out, flag);
        out.writeInt(booleanToInt(defaultOn));
        out.writeInt(booleanToInt(cashQuantityAdShown));
        out.writeInt(booleanToInt(sharesAdShown));
        out.writeInt(booleanToInt(overnightTrading));
        out.writeInt(booleanToInt(fractionsAdShown));
        out.writeInt(booleanToInt(pricePanelVisible));
        out.writeInt(booleanToInt(slidersReset));
        out.writeInt(booleanToInt(clarificationRequested));
        out.writeString(StringUtils.isNotEmpty(messageState) ? messageState : "");
        out.writeInt(booleanToInt(brokerCheckEnabled));
        out.writeInt(booleanToInt(orderPreviewShown));
        out.writeInt(booleanToInt(autoSubmit));
    }
}
