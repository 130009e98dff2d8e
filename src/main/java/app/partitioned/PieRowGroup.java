/*
 * Holds the entries of a pie chart row group, rebuilt from the owning partition's query string.
 * The string splits into records on FixUtils.ENTRY_SEPARATOR, into fields on
 * FixUtils.FIELD_SEPARATOR, and into key and value on "=". Records are merged into entries by id
 * through getOrCreateRow. A record carrying the key "s" first discards the collected entries and
 * totals. The constructor and setPartition both store the partition and then call loadRows, and
 * bindRow links a PartitionRow back to this group.
 */
package app.partitioned;

import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.chart.TextStyle;

import com.connection.fix.FixUtils;

import portfolio.Partition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.StringUtils;

public class PieRowGroup extends PartitionRow.RowGroup {

    public GroupCell headerCell;

    /**
     * Null until the first entry is created and set back to null by a reset record; getOrCreateRow
     * recreates it.
     */
    public List<PieEntry> rows;

    /**
     * Points at the entry from the last record carrying "t", or at a standalone entry made by
     * setTotalsLabel.
     */
    public PieEntry totals;

    public TextStyle chartType;

    public Partition partition;

    @Override
    public CymeRexRowType getType() {
        return CymeRexRowType.PIE;
    }

    @Override
    public void bindRow(PartitionRow row) {
        row.pieRowGroup = this;
    }

    @Override
    public GroupCell getHeaderCell() {
        return headerCell;
    }

    public List<PieEntry> getRows() {
        return rows;
    }

    public void setRows(List<PieEntry> rows) {
        this.rows = rows;
    }

    /**
     * Linear search by id, so entries keep their first-seen order and a repeated id updates the
     * same entry instead of adding a second one.
     */
    public final PieEntry getOrCreateRow(String id) {
        if (rows == null)
            rows = new ArrayList<PieEntry>();
        for (PieEntry pieRow : rows) {
            if (pieRow.getId().equals(id))
                return pieRow;
        }
        PieEntry pieRow = new PieEntry();
        pieRow.setId(id);
        rows.add(pieRow);
        return pieRow;
    }

    /**
     * partition is assigned before loadRows because loadRows reads its query.
     */
    public PieRowGroup(String id, Partition partition) {
        super(id);
        setChartType(TextStyle.lightStyle);
        this.headerCell = new PartitionRow.RowGroup.DefaultGroupCell(id, 1);
        this.partition = partition;
        loadRows();
    }

    /** Parses the partition query into pie entries; a record with "s" resets the collected entries */
    public final void loadRows() {
        // Records are processed in order, and later records overwrite fields set by earlier ones
        // for the same id.
        List<String> strings = StringUtils.split(partition.getQuery(), FixUtils.ENTRY_SEPARATOR);
        for (String pieRowString : strings) {
            Map<String,String> pieRow = new HashMap<String, String>();
            List<String> fieldValues = StringUtils.split(pieRowString, FixUtils.FIELD_SEPARATOR);
            for (String fieldValueStr : fieldValues) {
                // Each field must split into at least two parts, otherwise get(1) throws; text
                // after a second "=" is dropped.
                List<String> fieldValue = StringUtils.split(fieldValueStr, "=");
                pieRow.put(fieldValue.get(0), fieldValue.get(1));
            }
            // The reset happens before this record's own id is handled, so an "s" record starts a
            // fresh list that contains its own entry.
            if (pieRow.containsKey("s")) {
                rows = null;
                totals = null;
            }
            String id = pieRow.get("id");
            // Only records whose id passes isNotEmpty update an entry; any other record can at
            // most trigger the reset above.
            if (text.StringUtils.isNotEmpty(id)) {
                PieEntry existingPieRow = getOrCreateRow(id);
                String color = pieRow.get("c");
                if (color != null)
                    existingPieRow.setColor(color);
                String pricepoint = pieRow.get("pt");
                if (pricepoint != null)
                    existingPieRow.setPricepoint(pricepoint);
                String conidx = pieRow.get("cl");
                // The "cl", "pas" and "pae" values go through Integer.parseInt, so a non-numeric
                // value throws NumberFormatException and aborts the rest of the load.
                if (conidx != null)
                    existingPieRow.setConidx(Integer.parseInt(conidx));
                String pos1 = pieRow.get("pas");
                if (pos1 != null)
                    existingPieRow.setStart(Integer.parseInt(pos1));
                String pos2 = pieRow.get("pae");
                if (pos2 != null)
                    existingPieRow.setEnd(Integer.parseInt(pos2));
                // Only the presence of "t" matters, not its value; if several records carry it,
                // the last one wins.
                String total = pieRow.get("t");
                if (total != null)
                    totals = existingPieRow;
            }
        }
    }

    public TextStyle getChartType() {
        return chartType;
    }

    public void setChartType(TextStyle chartType) {
        this.chartType = chartType;
    }

    /**
     * The totals label is stored as the color of the totals entry.
     */
    public String getTotalsLabel() {
        return totals == null ? null : totals.getColor();
    }

    public void setTotalsLabel(String totalsLabel) {
        // Without totals, this creates an entry that is not in rows. Otherwise it overwrites the
        // color of the existing totals entry, which is also one of the rows.
        if (totals == null)
            totals = new PieEntry();
        totals.setColor(totalsLabel);
    }

    /**
     * Reloading merges into the existing entries; old entries survive unless the new query
     * contains a reset record.
     */
    public void setPartition(Partition partition) {
        this.partition = partition;
        loadRows();
    }
}
