/*
 * Builds and refreshes the market-data and margin area of the contract details screen. The
 * constructor resolves theme colours and binds six fixed margin rows to views in the margins
 * panel. It then inflates one row per regular field into the one to three column containers found
 * in the layout. update refreshes the margin header and values; unless the trading-hour type skips
 * it, it also refreshes every market row and recolours it from the state. Rows with price
 * rendering draw pips against a background taken from the symbol's current market data.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.Sized;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;

import control.ConnectionController;
import control.Record;

import app.resources2.ResourceStrings;

import app.contracts.SymbolInfo;

import options.NameValueRow;

import text.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MarketDataPanel
{
	/**
	 * Raw list of MarketDataRow, filled only by addMarketRow; the loops cast each element.
	 */
	public final List marketRows;
	public final List marginRows;

	public final ViewGroup marginsPanel;
	public final TextView marginsTitle;
	/**
	 * Reads the symbol's background colour on each call rather than storing it.
	 */
	public final Sized backgroundSupplier;

	public final int haltedBg;
	public final int delayedBg;
	public final int primaryText;
	public final int haltedFg;
	public final int frozenFg;

	public MarketDataPanel(ContractDetailsHost host, final SymbolInfo symbolInfo, List rowFields, ViewGroup view)
	{
		backgroundSupplier = () -> getDefaultColor(symbolInfo);

		Activity activity = host.activity();

		haltedBg = BaseUIUtil.resolveColor(activity, R.attr.halted_bg);
		delayedBg = BaseUIUtil.resolveColor(activity, R.attr.delayed_bg);
		primaryText = BaseUIUtil.resolveColor(activity, R.attr.primary_text);
		haltedFg = BaseUIUtil.resolveColor(activity, R.attr.halted_fg);
		frozenFg = BaseUIUtil.resolveColor(activity, R.attr.frozen_fg);

		marketRows = new ArrayList();
		FaqUtils.setFaqClickListener(view.findViewById(R.id.infoSign), "android_margin_info");
		marginsPanel = (ViewGroup)view.findViewById(R.id.margins_panel);
		marginsTitle = (TextView)view.findViewById(R.id.marginsTitle);
		// Six margin rows in a fixed order; the list is unmodifiable.
		marginRows = Collections.unmodifiableList(Arrays.asList(
				new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_INITIAL, R.id.label_margin_initial, R.id.value_margin_initial),
				new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_INITIAL_LONG, R.id.label_margin_initial_long, R.id.value_margin_initial_long),
				new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_INITIAL_SHORT, R.id.label_margin_initial_short, R.id.value_margin_initial_short),
				new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.label_margin_maintenance, R.id.value_margin_maintenance),
				new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG, R.id.label_margin_maintenance_long, R.id.value_margin_maintenance_long),
				new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT, R.id.label_margin_maintenance_short, R.id.value_margin_maintenance_short)
		));

		// Only the column containers present in this layout are collected, so the list holds up to
		// three entries.
		List<ViewGroup> columns = new ArrayList<ViewGroup>();
		ViewGroup columnIfc = (ViewGroup)view.findViewById(R.id.mktdata_column1);
		if (columnIfc != null) {
			columns.add(columnIfc);
		}
		columnIfc = (ViewGroup)view.findViewById(R.id.mktdata_column2);
		if (columnIfc != null) {
			columns.add(columnIfc);
		}
		columnIfc = (ViewGroup)view.findViewById(R.id.mktdata_column3);
		if (columnIfc != null) {
			columns.add(columnIfc);
		}
		// Any existing children are removed before the rows are added.
		for (ViewGroup viewGroup : columns) {
			viewGroup.removeAllViews();
		}
		// The gap filler is kept only for a two-column layout; with any other count it is removed
		// from the caller's own list.
		if (columns.size() != 2) {
			rowFields.remove(ContractDetailsMarketField.GAP_FILLER);
		}
		// Only REGULAR fields become rows here.
		List<ContractDetailsMarketField> fields = new ArrayList<>();
		for (Object rowField : rowFields) {
			ContractDetailsMarketField dataField = (ContractDetailsMarketField) rowField;
			if (dataField.fieldType() == ContractDetailsMarketField.FieldType.REGULAR) {
				fields.add(dataField);
			}
		}

		LayoutInflater inflater = host.getLayoutInflater();
		for (int i = 0; i < fields.size(); i++) {
			ContractDetailsMarketField md = (ContractDetailsMarketField)fields.get(i);
			ViewGroup rowContainer;
			if (columns.size() < 2) {
				rowContainer = (ViewGroup)columns.get(0);
			} else if (columns.size() < 3) {
				// Example: 5 fields split at 2.5, so indices 0 to 2 go to the first column and 3
				// to 4 to the second; the double division gives the odd row to the first column.
				rowContainer = i < fields.size() / 2d
						? (ViewGroup)columns.get(0)
						: (ViewGroup)columns.get(1);
			} else {
				// Example: 7 fields split at 2.33 and 4.67, so indices 0 to 2, 3 to 4 and 5 to 6
				// fill the three columns.
				rowContainer = i < fields.size() / 3d
						? (ViewGroup)columns.get(0)
						: i < fields.size() * 2d / 3d
						? (ViewGroup)columns.get(1)
						: (ViewGroup)columns.get(2);
			}
			addMarketRow(inflater, rowContainer, md);
		}
	}

	public static int getDefaultColor(SymbolInfo mySymbol)
	{
		return ConnectionController.getInstance().getMarketData(mySymbol).backgroundColor();
	}

	public final int getTransparentColor()
	{
		return ResourceStrings.getColor(R.color.transparent_black);
	}

	public final void addMarketRow(LayoutInflater inflater, ViewGroup parent, ContractDetailsMarketField field)
	{
		// Inflated with attachToRoot false and added explicitly, so the call returns the row
		// itself while the parent's layout params still apply.
		View rowView = inflater.inflate(R.layout.contract_details_name_value_new, parent, false);
		parent.addView(rowView);
		marketRows.add(new MarketDataRow(rowView, field));
	}

	public final int pickBackground(boolean halted, int serverState)
	{
		// Server state 1 takes priority over halted; any other case gives transparent. Example:
		// halted with state 1 gives the delayed colour.
		if (serverState == 1) {
			return delayedBg;
		} else if (halted) {
			return haltedBg;
		}
		return getTransparentColor();
	}

	public final void setRowsBackground(int color)
	{
		for (Object marketRow : marketRows) {
			MarketDataRow row = (MarketDataRow) marketRow;
			if (row.hasBackgroundColoring()) {
				row.setBackgroundColor(color);
			}
		}
	}

	public final void applyColoring(int currentState)
	{
		// State 5 counts as halted only while the halted feature flag is off; with the flag on,
		// state 5 colours like a normal state.
		boolean halted = currentState == 5
				&& !ConnectionController.getInstance().getFeatures().isAllowHaltedEnabled();
		setRowsBackground(pickBackground(halted, currentState));

		int fieldNameColor = halted ? haltedFg : primaryText;

		// Every row first gets the name colour; below, rows whose field supports colouring are
		// overridden with the value colour when not halted.
		for (Object marketRow : marketRows) {
			((NameValueRow) marketRow).setTextColor(fieldNameColor);
		}

		if (!halted) {
			// State 6 shows values in the frozen colour; any other non-halted state uses primary
			// text.
			int fieldValueColor = currentState == 6
					? frozenFg
					: primaryText;
			for (Object marketRow : marketRows) {
				MarketDataRow row = (MarketDataRow) marketRow;
				if (row.hasColoring()) {
					row.setTextColor(fieldValueColor);
				}
			}
		}
	}

	public static Sized getBackgroundSupplier(MarketDataPanel panel)
	{
		return panel.backgroundSupplier;
	}

	public void update(Record rec, int tradingHourType)
	{
		updateMarginHeader(rec);
		updateMargins(rec);

		// Type 4 skips the market rows entirely, after the margins have been refreshed.
		if (tradingHourType == 4) {
			return;
		}
		// The do-while(false) lets type 2 break out after clearing backgrounds, leaving values and
		// text colours as they were.
		do {
			if (tradingHourType == 2) {
				setRowsBackground(getTransparentColor());
				break;
			}
			updateMarketRows(rec);
			applyColoring(tradingHourType);
		} while (false);
	}

	public final void updateMarginHeader(Record rec)
	{
		String currency = ContractDetailsMarketField.getMarginCurrency(rec);
		// The title changes only when a currency is known; otherwise the previous text stays.
		if (marginsTitle != null && TextUtil.isNotEmpty(currency)) {
			marginsTitle.setText(ResourceStrings.getString(R.string.MARGIN_REQUIREMENTS) + " " + currency);
		}
	}

	public final void updateMargins(Record rec)
	{
		JSONObject margin = rec.margins();
		// Without margins JSON the whole panel is hidden and no row is bound.
		BaseUIUtil.setVisibleOrGone(marginsPanel, margin != null);
		if (margin == null) {
			return;
		}

		// Rows are bound first, because measureValueWidth measures the valueText that bind stores.
		for (Object marginRow : marginRows) {
			((MarginRow)marginRow).bind(rec);
		}

		float maxValueWidth = 0;
		for (Object marginRow : marginRows) {
			float valueWidth = ((MarginRow)marginRow).measureValueWidth();
			if (valueWidth > maxValueWidth) {
				maxValueWidth = valueWidth;
			}
		}

		// right-align the values by padding each one up to the widest
		for (Object marginRow : marginRows) {
			MarginRow row = (MarginRow)marginRow;
			float valueWidth = row.measureValueWidth();
			// A row with empty text measures 0 and keeps its padding. Example: widths 40 and 55
			// give the 40-wide value a start padding of 15.
			if (valueWidth > 0.0f) {
				row.setValuePadding((int)(maxValueWidth - valueWidth));
			}
		}
	}

	public final void updateMarketRows(Record record)
	{
		for (Object marketRow : marketRows) {
			MarketDataRow row = (MarketDataRow)marketRow;
			row.updateFromRecord(record);
		}
	}

	public class MarginRow
	{
		public final ContractDetailsMarketField field;
		public final TextView labelView;
		public final TextView valueView;
		public String valueText;

		/**
		 * Label and value views are looked up inside the margins panel.
		 */
		public MarginRow(ViewGroup defaultRoot, ContractDetailsMarketField field, int labelResourceId, int valueResourceId)
		{
			this.field = field;
			this.labelView = (TextView)defaultRoot.findViewById(labelResourceId);
			this.valueView = (TextView)defaultRoot.findViewById(valueResourceId);
		}

		public void setValuePadding(int pad)
		{
			// Only the start padding changes; top, end and bottom keep their current values.
			valueView.setPaddingRelative(pad, valueView.getPaddingTop(), valueView.getPaddingEnd(), valueView.getPaddingBottom());
		}

		public float measureValueWidth()
		{
			// A null view or empty text measures as 0, which leaves the row out of the max width
			// and out of the padding.
			if (valueView == null || !TextUtil.isNotEmpty(valueText)) {
				return 0.0f;
			}
			return valueView.getPaint().measureText(valueText);
		}

		public void bind(Record record)
		{
			if (record == null) {
				return;
			}

			// The field decides visibility per record; the text is stored so that measurement uses
			// the same string that is shown.
			boolean visible = field.visibleInUI(record);
			BaseUIUtil.setVisibleOrGone(labelView, visible);
			BaseUIUtil.setVisibleOrGone(valueView, visible);
			valueText = field.recordValue(record);
			if (valueView != null) {
				valueView.setText(valueText);
			}
		}
	}

	public class MarketDataRow extends NameValueRow
	{
		public final ContractDetailsMarketField field;

		public MarketDataRow(View valueNameRow, ContractDetailsMarketField field)
		{
			super(valueNameRow, R.id.value, PrivacyDisplayMode.NORMAL);
			this.field = field;
			TextView labelView = BaseUIUtil.findTextView(getView(), R.id.label);
			int labelResourceId = field.labelResourceId();
			// A resource id of zero or below means no label, so the label is blanked.
			if (labelResourceId > 0) {
				labelView.setText(labelResourceId);
			} else {
				labelView.setText("");
			}
		}

		public String getValue(Record record)
		{
			return field.recordValue(record);
		}

		public boolean hasBackgroundColoring()
		{
			return field.supportBackgroundColoring();
		}

		public boolean hasColoring()
		{
			return field.supportColoring();
		}

		public boolean hasPriceRendering()
		{
			return field.supportPriceRendering();
		}

		public void updateFromRecord(Record rec)
		{
			String value = getValue(rec);
			if (hasPriceRendering()) {
				// Pips are applied against the panel's background supplier before the value is
				// set.
				ColumnDecorations.setPips(MarketDataPanel.getBackgroundSupplier(MarketDataPanel.this), getValueView(), value);
			}
			setValue(value);
		}
	}
}
