/*
 * Defines the instrument column of the related-positions table: a text column that shows each
 * row's label, sorts by string comparison, and declares the last-symbol and local-symbol fields as
 * its data.
 */
package atws.activity.contractdetails2;

import android.content.Context;

import app.marketdata.MarketDataField;

import app.sort.ValueComparator;

import atws.app.R;

import app.resources2.ResourceStrings;

public class MelroViaSymbolColumn extends RelatedPosTextColumn
{
	public static final Integer[] symbolColumnIds = new Integer[]{
			MarketDataField.FIELD_LAST_SYMBOL,
			MarketDataField.FIELD_LOCAL_SYMBOL };

	/**
	 * Read from resources once, when the class loads.
	 */
	public static final int symbolColumnWidth = ResourceStrings.getInteger(R.integer.related_positions_symbol_column_width);

	public MelroViaSymbolColumn()
	{
		super("rp.sy", symbolColumnWidth, 3, ResourceStrings.getString(R.string.INSTRUMENT));
		setCellLayout(R.layout.related_positions_symbol_text_cell);
		setMaxWidth(R.id.TEXT);
		setHeaderLayout(R.layout.table_header_cell);
		setFilter2(ValueComparator.STRING_COMPARATOR);
	}

	@Override
	public String getAutomationId()
	{
		return "SYMBOL";
	}

	@Override
	public CharSequence getText(RelatedPositionRow row, Context context)
	{
		return row.getLabel();
	}

	@Override
	public Integer[] getResourceIds()
	{
		return symbolColumnIds;
	}
}
