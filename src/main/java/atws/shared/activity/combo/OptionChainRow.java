/*
 * Holds one strike of an option chain, with separate call and put data chosen by an isCall flag.
 * Each side has two stores: an AllocationStateStore that the typed setters and getters write and
 * read, and a BaseRequest that setSideModel merges into and that formatCell, getChange and
 * getTimeValue read. A request state tracks loading from NOT_REQUESTED through REQUESTED to
 * partial and then full receipt. A row whose strike StringUtils.isNull accepts acts as the footer
 * and starts as RECEIVED.
 */
package atws.shared.activity.combo;

import app.navigation.ColumnTitleProvider;

import atws.shared.columnchooser.ColumnDescriptor;

import model2.ColumnModelBase;

import text.StringUtils;

import utils.Logger2;

import allocation.AllocationStateStore;

import messages.BaseRequest;

public class OptionChainRow extends ColumnModelBase implements ColumnTitleProvider {
    public static enum STATE {
        NOT_REQUESTED,
        REQUESTED,
        RECEIVED_PARTIALLY,
        RECEIVED
    }

    private final AllocationStateStore callValues;
    private final AllocationStateStore putValues;

    /**
     * Starts as NOT_REQUESTED except for the footer row; it changes only through setState,
     * clearRequested and toggleReceivedState.
     */
    private STATE state = STATE.NOT_REQUESTED;

    public final String strike;

    /**
     * Filled only by setSideModel merges; cell formatting and the change and time-value getters
     * read from these, not from the stores.
     */
    private final BaseRequest callSide = new BaseRequest("");
    private final BaseRequest putSide = new BaseRequest("");

    public OptionChainRow(String strike) {
        this.strike = strike;
        callValues = new AllocationStateStore(strike);
        putValues = new AllocationStateStore(strike);
        if (StringUtils.isNull(strike)) {
            state = STATE.RECEIVED;
        }
    }

    public void setState(STATE state) {
        this.state = state;
    }

    public String getStrike() {
        return strike;
    }

    public void clearRequested() {
        // Only a REQUESTED row goes back to NOT_REQUESTED; rows in any other state are left
        // unchanged.
        if (state == STATE.REQUESTED) {
            state = STATE.NOT_REQUESTED;
        }
    }

    public void setLastPrice(String value, boolean isCall) {
        getSide(isCall).setLastPrice(value);
    }

    public void setSideModel(BaseRequest request, boolean isCall) {
        // When the conidex tag is present, it is copied into the same side's store before the
        // whole request is merged into that side's BaseRequest.
        String conidEx = app.tagging.FieldTags.CONIDEX.getString(request);
        if (conidEx != null) {
            getSide(isCall).setConIdEx(conidEx);
        }
        if (isCall) {
            callSide.merge(request, null, null);
        } else {
            putSide.merge(request, null, null);
        }
    }

    public void setBidPrice(String value, boolean isCall) {
        getSide(isCall).setBidPrice(value);
    }

    public void setBidSize(String value, boolean isCall) {
        getSide(isCall).setBidSize(value);
    }

    public String getBidPrice(boolean isCall) {
        return getSide(isCall).getBidPrice();
    }

    public void setAskSize(String value, boolean isCall) {
        getSide(isCall).setAskSize(value);
    }

    public void setVolume(String value, boolean isCall) {
        getSide(isCall).setVolume(value);
    }

    public void setOpenInterest(String value, boolean isCall) {
        getSide(isCall).setOpenInterest(value);
    }

    public void setDelta(String value, boolean isCall) {
        getSide(isCall).setDelta(value);
    }

    public void setGamma(String value, boolean isCall) {
        getSide(isCall).setGamma(value);
    }

    public void setTheta(String value, boolean isCall) {
        getSide(isCall).setTheta(value);
    }

    public void setVega(String value, boolean isCall) {
        getSide(isCall).setVega(value);
    }

    public void setImpliedVol(String value, boolean isCall) {
        getSide(isCall).setImpliedVol(value);
    }

    @Override
    public String toString() {
        return "OptionChainRow[strike=" + strike + "] [CALL:" + callSide + "] [PUT:" + putSide + "]";
    }

    public void setAskPrice(String value, boolean isCall) {
        getSide(isCall).setAskPrice(value);
    }

    /**
     * Each typed setter and getter goes through here: true picks the call store and false the put
     * store.
     */
    public AllocationStateStore getSide(boolean isCall) {
        return isCall ? callValues : putValues;
    }

    public void toggleReceivedState() {
        // From REQUESTED, two calls go to partial and then to received; a call on a RECEIVED row
        // moves it back to partial, as any state other than partial does.
        if (getRequestState() == OptionChainRow.STATE.RECEIVED_PARTIALLY) {
            setState(OptionChainRow.STATE.RECEIVED);
        } else {
            setState(OptionChainRow.STATE.RECEIVED_PARTIALLY);
        }
    }

    public void setBidText(String text, boolean isCall) {
        getSide(isCall).setBidText(text);
    }

    public void setAskText(String text, boolean isCall) {
        getSide(isCall).setAskText(text);
    }

    public void setUnderlying(Double value, boolean isCall) {
        getSide(isCall).setUnderlying(value);
    }

    public STATE getRequestState() {
        return state;
    }

    /**
     * The same test the constructor uses to start the row as RECEIVED.
     */
    public boolean isFooter() {
        return StringUtils.isNull(strike);
    }

    @Override
    public String formatCell(int cellIndex, ColumnDescriptor params) {
        // A null descriptor is logged and reading still goes on, with isCall defaulting to false,
        // so the put side is used.
        if (params == null) {
            Logger2.err("OptionChainRow.getFixValue: params is undefined.");
        }

        boolean isCall = params != null ? params.isCall() : false;

        BaseRequest side = isCall ? callSide : putSide;
        // cellIndex is used directly as the field key of the chosen side's BaseRequest.
        String result = side.getFieldValue(cellIndex);

        return result;
    }

    public String getUnderlying(boolean isCall) {
        return getSide(isCall).getUnderlying();
    }

    public String getGamma(boolean isCall) {
        return getSide(isCall).getGamma();
    }

    public Double getDelta(boolean isCall) {
        return getSide(isCall).getDelta();
    }

    public String getVolume(boolean isCall) {
        return getSide(isCall).getVolume();
    }

    public String getOpenInterest(boolean isCall) {
        return getSide(isCall).getOpenInterest();
    }

    public String getAskSize(boolean isCall) {
        return getSide(isCall).getAskSize();
    }

    public String getAskPrice(boolean isCall) {
        return getSide(isCall).getAskPrice();
    }

    public String getBidSize(boolean isCall) {
        return getSide(isCall).getBidSize();
    }

    public String getLastPrice(boolean isCall) {
        return getSide(isCall).getLastPrice();
    }

    public String getTheta(boolean isCall) {
        return getSide(isCall).getTheta();
    }

    public String getVega(boolean isCall) {
        return getSide(isCall).getVega();
    }

    public String getImpliedVol(boolean isCall) {
        return getSide(isCall).getImpliedVol();
    }

    /** The option's change since the close (CHANGE of the side's market data); null before it arrives. */
    public String getChange(boolean isCall) {
        return (isCall ? callSide : putSide).getFieldValue(app.marketdata.MarketDataField.CHANGE);
    }

    /** The option's time value in percent (TIME_VALUE_PCT of the side's market data); null before it arrives. */
    public String getTimeValue(boolean isCall) {
        return (isCall ? callSide : putSide).getFieldValue(app.marketdata.MarketDataField.TIME_VALUE_PCT);
    }
}
