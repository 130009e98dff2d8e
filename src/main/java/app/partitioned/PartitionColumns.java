/*
 * Exposes ten display columns over one account portfolio. Each column is an anonymous Column whose
 * getValue reads one string getter of whatever portfolio partitionData holds at the moment of the
 * call. The portfolio comes from a Partition through setPartition, which the constructor also
 * calls, so swapping the partition changes what every existing column reports without rebuilding
 * the columns. Three helpers also fetch accounts from the portfolio's account map by fixed keys.
 */
package app.partitioned;

import account.Account2;

import portfolio.AccountPortfolio;
import portfolio.Partition;

public class PartitionColumns {

    /**
     * Shared by all ten columns and read on every getValue call rather than copied at
     * construction; setPartition is the only code here that replaces it.
     */
    public AccountPortfolio partitionData;
    /**
     * The getter each column calls is fixed in its body and does not follow the field name; check
     * the body before relying on what a column shows.
     */
    public final Column descriptionColumn = new Column(false) {
        @Override
        public String getValue() {
            return partitionData.getNetLiquidation();
        }
    };
    public final Column symbolColumn = new Column(false) {
        @Override
        public String getValue() {
            return partitionData.getMarketMargin();
        }
    };
    /**
     * One of only two columns built with rightAligned true; the other is unrealizedPnlColumn.
     */
    public final Column quantityColumn = new Column(true) {
        @Override
        public String getValue() {
            return partitionData.getFullUpdatePl();
        }
    };
    public final Column currencyColumn = new Column(false) {
        @Override
        public String getValue() {
            return partitionData.getExcessLiquidity();
        }
    };
    public final Column marketValueColumn = new Column(false) {
        @Override
        public String getValue() {
            return partitionData.getSummaryValue();
        }
    };
    public final Column unrealizedPnlColumn = new Column(true) {
        @Override
        public String getValue() {
            return partitionData.getRealizedPl();
        }
    };
    public final Column positionColumn = new Column(false) {
        @Override
        public String getValue() {
            return partitionData.getIdentifier();
        }
    };
    public final Column costBasisColumn = new Column(false) {
        @Override
        public String getValue() {
            return partitionData.getGainTotal();
        }
    };
    public final Column lastPriceColumn = new Column(false) {
        @Override
        public String getValue() {
            return partitionData.getGrossValue();
        }
    };
    public final Column exchangeColumn = new Column(false) {
        @Override
        public String getValue() {
            return partitionData.getFundsOnHand();
        }
    };

    /**
     * Delegates to setPartition so construction and later updates fill partitionData the same way.
     */
    public PartitionColumns(Partition partition) {
        setPartition(partition);
    }

    /**
     * Alignment is fixed by the constructor argument; each subclass only supplies getValue.
     */
    public abstract static class Column {
        public boolean rightAligned;

        public boolean isRightAligned() {
            return rightAligned;
        }

        public Column(boolean rightAligned) {
            this.rightAligned = rightAligned;
        }

        /**
         * Computed on demand, so the result reflects the portfolio current at call time.
         */
        public abstract String getValue();
    }

    public Column getLastPriceColumn() {
        return lastPriceColumn;
    }

    /**
     * Looks up the "el" entry in the portfolio's account map and casts it to Account2; an entry of
     * another type makes the cast throw ClassCastException.
     */
    public Account2 getElAccount() {
        return (Account2) partitionData.getAccounts().get("el");
    }

    public Account2 getFohAccount() {
        return (Account2) partitionData.getAccounts().get("foh");
    }

    public Account2 getNlAccount() {
        return (Account2) partitionData.getAccounts().get("nl");
    }

    public Column getPositionColumn() {
        return positionColumn;
    }

    public Column getCurrencyColumn() {
        return currencyColumn;
    }

    public Column getExchangeColumn() {
        return exchangeColumn;
    }

    public Column getSymbolColumn() {
        return symbolColumn;
    }

    public Column getDescriptionColumn() {
        return descriptionColumn;
    }

    public Column getUnrealizedPnlColumn() {
        return unrealizedPnlColumn;
    }

    public Column getMarketValueColumn() {
        return marketValueColumn;
    }

    public Column getCostBasisColumn() {
        return costBasisColumn;
    }

    public Column getQuantityColumn() {
        return quantityColumn;
    }

    /**
     * Keeps only partition.data, not the Partition itself; a null partition throws
     * NullPointerException here.
     */
    public void setPartition(Partition partition) {
        partitionData = partition.data;
    }
}
