package app.items;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import portfolio.PositionData;
import portfolio.PositionInfo;
import portfolio.PositionRecord;

import java.util.List;

public abstract class PortfolioRowItem extends InstrumentItem {
    /**
     * Only the record constructor keeps this default holder. The other constructor replaces it
     * with the passed one.
     */
    public PositionData dataHolder = new PositionData();

    public PortfolioRowItem(PositionData dataHolder) {
        this.dataHolder = dataHolder;
    }

    public PortfolioRowItem(PositionRecord contract) {
        dataHolder.setPosition(contract);
    }

    /** What is known of a position that has no contract id; null for a row with a contract. */
    public PositionInfo getPositionInfo() {
        return null;
    }

    @Override
    public String getSymbol() {
        return dataHolder.getName();
    }

    @Override
    public String getAccountId() {
        return dataHolder.getLabel();
    }

    @Override
    public String selectNext() {
        // Null when no conid/exchange pair is set.
        return dataHolder.getConidEx() == null
                ? null
                : String.valueOf(dataHolder.getConidEx().getConid());
    }

    @Override
    public boolean hasMultipleValues() {
        // False without a position. isFutureLike and isExpired use the same null guard.
        return dataHolder.getPosition() != null &&
                dataHolder.getPosition().isSpecialStatus();
    }

    @Override
    public SecType getSecType() {
        return dataHolder.getSecType();
    }

    @Override
    public ConidExchange getMaxSize() {
        // Returns the same conid/exchange pair that selectNext reads.
        return dataHolder.getConidEx();
    }

    @Override
    public String getExchange() {
        return dataHolder.getSource();
    }

    public boolean isFutureLike() {
        return dataHolder.getPosition() != null &&
                dataHolder.getPosition().hasConid334();
    }

    @Override
    public PositionRecord getDetails() {
        return dataHolder.getPosition();
    }

    public boolean isExpired() {
        return dataHolder.getPosition() != null &&
                dataHolder.getPosition().isExpired();
    }

    public void setContract(PositionRecord contract) {
        dataHolder.setPosition(contract);
    }

    @Override
    public String getCurrencyCode() {
        return dataHolder.getDisplayType();
    }

    public PositionData getData() {
        return dataHolder;
    }

    /** True when the child rows hold the position's sub-positions: the same records, in order. */
    public static boolean holdsSubPositions(List childRows, PositionRecord position) {
        if (childRows.size() != position.getSubPositions().size()) {
            return false;
        }
        int i = 0;
        for (Object subPosition : position.getSubPositions().values()) {
            if (((PortfolioRowItem) childRows.get(i++)).getData().getPosition() != subPosition) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text of a web app column's cell: the market data field of that tag from the position's record, as it ticks,
     * else the position's own field as the portfolio sent it.
     */
    @Override
    public String formatCell(int field, atws.shared.columnchooser.ColumnDescriptor column) {
        PositionRecord position = dataHolder.getPosition();
        String value = position != null && position.getRecord() != null ? position.getRecord().marketDataValue(field) : null;
        return value != null || position == null ? value : position.getFieldValue(field);
    }
}
