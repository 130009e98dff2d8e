package uportfolio;

import java.util.ArrayList;
import java.util.List;

import portfolio.PositionRecord;

/** Rows of a portfolio that changed together: each new record with the row index it goes to. */
public class PositionsUpdate {

    private final List<PositionRecord> m_records = new ArrayList<>();
    private final List<Integer> m_rowIndices = new ArrayList<>();

    public void add(int rowIndex, PositionRecord record) {
        m_rowIndices.add(rowIndex);
        m_records.add(record);
    }

    public int size() {
        return m_records.size();
    }

    public PositionRecord getRecord(int i) {
        return m_records.get(i);
    }

    public int getRowIndex(int i) {
        return m_rowIndices.get(i);
    }

    /** The row indices of all changes, in order. */
    public int[] getIndices() {
        int[] indices = new int[m_rowIndices.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = m_rowIndices.get(i);
        }
        return indices;
    }

    public boolean isEmpty() {
        return m_records.isEmpty();
    }
}
