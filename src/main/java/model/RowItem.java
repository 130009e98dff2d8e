package model;

import portfolio.PositionRecord;

/** A table row that may stand for a position (portfolio rows are such rows). */
public interface RowItem {
    /** The row's position, null for a row without one. */
    PositionRecord getDetails();
}
