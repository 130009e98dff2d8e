/*
 * Holds the order-edit screen's UI state so it can be saved to and restored from an Android
 * Parcel, on top of the fields OrderEntryState saves. Fields are plain values with getters and
 * setters, and the class makes no checks of its own. The parcel constructor reads fields in
 * exactly the order writeToParcel writes them, after the parent's part, and CREATOR lets the
 * framework call that constructor. Any field added, removed or moved must change both methods at
 * the same position, or every later field is read into the wrong slot.
 */
package atws.activity.orders;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntryState;

import text.StringUtils;

public class OrderEditState extends OrderEntryState {

    /**
     * Starts true for a new state; a state rebuilt from a parcel takes the saved value instead.
     */
    public boolean defaultOn = true;

    /**
     * Also starts true and is overwritten when read from a parcel.
     */
    public boolean orderPreviewShown = true;

    public boolean cashQuantityAdShown;

    public boolean sharesAdShown;

    public boolean overnightTrading;

    public boolean fractionsAdShown;

    public boolean pricePanelVisible;

    public boolean slidersReset;

    /**
     * Null and empty are saved the same way and both come back as null.
     */
    public String messageState;

    /**
     * Has no accessors here but is saved and restored with the other flags.
     */
    public boolean clarificationRequested;

    public boolean brokerCheckEnabled;

    public boolean autoSubmit;

    private String m_inputState;
    private String m_warningsState;
    private boolean m_advancedMode;
    private int m_displayState;
    private boolean m_cashQuantity;
    private boolean m_previewExpanded;
    private boolean m_conditionsExpanded;
    private boolean m_legsExpanded;
    private boolean m_performanceDetailsExpanded;
    private boolean m_bondDetailsExpanded;
    private boolean m_comparableBondsExpanded;
    private boolean m_chartTraderShown;
    private char m_side;
    private String m_partitionId;
    /**
     * Restored with this class's class loader so Parcelable values inside the bundle can be
     * rebuilt.
     */
    private Bundle m_savedOrderData;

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
        // No file descriptors are written, so the content flags are 0.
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

    public String inputState() { return m_inputState; }
    public void inputState(String state) { m_inputState = state; }
    public String warningsState() { return m_warningsState; }
    public void warningsState(String state) { m_warningsState = state; }
    public boolean advancedMode() { return m_advancedMode; }
    public void advancedMode(boolean advanced) { m_advancedMode = advanced; }
    public int displayState() { return m_displayState; }
    public void displayState(int state) { m_displayState = state; }
    public boolean cashQuantity() { return m_cashQuantity; }
    public void cashQuantity(boolean cashQuantity) { m_cashQuantity = cashQuantity; }
    public boolean previewExpanded() { return m_previewExpanded; }
    public void previewExpanded(boolean expanded) { m_previewExpanded = expanded; }
    public boolean conditionsExpanded() { return m_conditionsExpanded; }
    public void conditionsExpanded(boolean expanded) { m_conditionsExpanded = expanded; }
    public boolean legsExpanded() { return m_legsExpanded; }
    public void legsExpanded(boolean expanded) { m_legsExpanded = expanded; }
    public boolean performanceDetailsExpanded() { return m_performanceDetailsExpanded; }
    public void performanceDetailsExpanded(boolean expanded) { m_performanceDetailsExpanded = expanded; }
    public boolean bondDetailsExpanded() { return m_bondDetailsExpanded; }
    public void bondDetailsExpanded(boolean expanded) { m_bondDetailsExpanded = expanded; }
    public boolean comparableBondsExpanded() { return m_comparableBondsExpanded; }
    public void comparableBondsExpanded(boolean expanded) { m_comparableBondsExpanded = expanded; }
    public boolean chartTraderShown() { return m_chartTraderShown; }
    public void chartTraderShown(boolean shown) { m_chartTraderShown = shown; }
    public char side() { return m_side; }
    public void side(char side) { m_side = side; }
    public String partitionId() { return m_partitionId; }
    public void partitionId(String partitionId) { m_partitionId = partitionId; }
    public Bundle savedOrderData() { return m_savedOrderData; }
    public void savedOrderData(Bundle data) { m_savedOrderData = data; }
    /**
     * controlType is an inherited field; these accessors do not add it to this class's section of
     * the parcel.
     */
    public BaseOrderEntryDataHolder.ControlType controlType() { return controlType; }
    public void controlType(BaseOrderEntryDataHolder.ControlType type) { controlType = type; }

    /**
     * The Parcelable framework uses this to rebuild states from a parcel and to make typed arrays
     * of them.
     */
    public static final Parcelable.Creator<OrderEditState> CREATOR =
            new Parcelable.Creator<OrderEditState>() {

        @Override public OrderEditState createFromParcel(Parcel in) {
            return new OrderEditState(in);
        }

        @Override public OrderEditState[] newArray(int size) {
            return new OrderEditState[size];
        }
    };

    public OrderEditState(Parcel in) {
        // The parent's fields come first in the parcel, so they must be read first.
        super(in);
        // Each flag is read back with the inherited helper that pairs with booleanToInt in
        // writeToParcel.
        defaultOn = readBooleanFlag(in);
        cashQuantityAdShown = readBooleanFlag(in);
        sharesAdShown = readBooleanFlag(in);
        overnightTrading = readBooleanFlag(in);
        fractionsAdShown = readBooleanFlag(in);
        pricePanelVisible = readBooleanFlag(in);
        slidersReset = readBooleanFlag(in);
        clarificationRequested = readBooleanFlag(in);
        String state = in.readString();
        // writeToParcel writes an empty string for a null or empty message, so this turns it back
        // into null; a saved "Queued" comes back as "Queued", a saved null as null.
        messageState = StringUtils.isEmpty(state) ? null : state;
        brokerCheckEnabled = readBooleanFlag(in);
        orderPreviewShown = readBooleanFlag(in);
        autoSubmit = readBooleanFlag(in);
        // Written as is, so a null string comes back as null without the empty-string step used
        // for messageState.
        m_inputState = in.readString();
        m_warningsState = in.readString();
        m_advancedMode = readBooleanFlag(in);
        m_displayState = in.readInt();
        m_cashQuantity = readBooleanFlag(in);
        m_previewExpanded = readBooleanFlag(in);
        m_conditionsExpanded = readBooleanFlag(in);
        m_legsExpanded = readBooleanFlag(in);
        m_performanceDetailsExpanded = readBooleanFlag(in);
        m_bondDetailsExpanded = readBooleanFlag(in);
        m_comparableBondsExpanded = readBooleanFlag(in);
        m_chartTraderShown = readBooleanFlag(in);
        // The side is stored as an int and cast back: 'B' is written as 66 and read back as 'B'.
        m_side = (char) in.readInt();
        m_partitionId = in.readString();
        // A null bundle written by writeBundle reads back as null.
        m_savedOrderData = in.readBundle(OrderEditState.class.getClassLoader());
    }

    @Override public void writeToParcel(Parcel out, int flag) {
        // Written first so the parent's constructor reads its own fields before this class's.
        super.writeToParcel(out, flag);
        out.writeInt(booleanToInt(defaultOn));
        out.writeInt(booleanToInt(cashQuantityAdShown));
        out.writeInt(booleanToInt(sharesAdShown));
        out.writeInt(booleanToInt(overnightTrading));
        out.writeInt(booleanToInt(fractionsAdShown));
        out.writeInt(booleanToInt(pricePanelVisible));
        out.writeInt(booleanToInt(slidersReset));
        out.writeInt(booleanToInt(clarificationRequested));
        // An empty string stands in for null so the slot always holds a string; the reader maps it
        // back to null.
        out.writeString(StringUtils.isNotEmpty(messageState) ? messageState : "");
        out.writeInt(booleanToInt(brokerCheckEnabled));
        out.writeInt(booleanToInt(orderPreviewShown));
        out.writeInt(booleanToInt(autoSubmit));
        out.writeString(m_inputState);
        out.writeString(m_warningsState);
        out.writeInt(booleanToInt(m_advancedMode));
        // Written as a raw int, with no range check on restore.
        out.writeInt(m_displayState);
        out.writeInt(booleanToInt(m_cashQuantity));
        out.writeInt(booleanToInt(m_previewExpanded));
        out.writeInt(booleanToInt(m_conditionsExpanded));
        out.writeInt(booleanToInt(m_legsExpanded));
        out.writeInt(booleanToInt(m_performanceDetailsExpanded));
        out.writeInt(booleanToInt(m_bondDetailsExpanded));
        out.writeInt(booleanToInt(m_comparableBondsExpanded));
        out.writeInt(booleanToInt(m_chartTraderShown));
        out.writeInt(m_side);
        out.writeString(m_partitionId);
        // Last slot; a field added after it must also be read after the bundle in the constructor.
        out.writeBundle(m_savedOrderData);
    }
}
