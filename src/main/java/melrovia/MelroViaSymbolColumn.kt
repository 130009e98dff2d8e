/*
 * Symbol column for the related-positions table. For a row with an open position, it shows the row
 * label followed by a colored contract header. For a row without one, it shows the label with a
 * closed tag in the secondary text color. The fixed list of market data fields is what the column
 * reports through getResourceIds.
 */
package melrovia

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails2.RelatedPosTextColumn
import atws.activity.contractdetails2.RelatedPositionRow
import atws.activity.contractdetails4.BottomSheetSectionHolder
import atws.app.R
import atws.shared.persistent.AppConfig
import atws.shared.util.BaseUIUtil
import control.Record
import app.resources2.ResourceStrings
import app.marketdata.MarketDataField
import app.sort.ValueComparator

class MelroViaSymbolColumn : RelatedPosTextColumn("rp.sy", 100, Gravity.START, "") {

    /**
     * Returned as-is by getResourceIds, so every row of this column relies on these fields.
     */
    val marketDataFields: Array<Int> = arrayOf(
        MarketDataField.FIELD_ASK,
        MarketDataField.FIELD_ASK_SIZE,
        MarketDataField.FIELD_BID,
        MarketDataField.FIELD_BID_SIZE,
        MarketDataField.FIELD_LAST,
        MarketDataField.FIELD_LAST_SIZE,
        MarketDataField.FIELD_MONEYNESS,
        MarketDataField.FIELD_UNREALIZED_PNL,
        MarketDataField.FIELD_PROFILE_SYMBOL,
    )

    init {
        setCellLayout(R.layout.cd4_related_positions_symbol_text_cell)
        setMaxWidth(R.id.TEXT)
        setHeaderLayout(R.layout.table_header_cell)
        setFilter2(ValueComparator.STRING_COMPARATOR)
    }

    override fun getAutomationId() = "SYMBOL"

    /**
     * The header is built from the record's contract fields. Currency is left empty when the app
     * shows position values in base currency. Example: label "AAPL" with no position gives "AAPL
     * [" plus the CLOSED string plus "]".
     */
    override fun getText(melroViaTableRow: RelatedPositionRow, context: Context): CharSequence {
        return melroViaTableRow.record().let { rec: Record ->
            if (rec.hasPosition()) {
                val headerArgs = BottomSheetToHeaderViewModel.HeaderArgs(
                    rec.underlying(), rec.secType(), rec.expiry(), rec.strike(),
                    rec.right(), rec.multiplier(),
                    BaseUIUtil.getOrderTypeFromRecord(rec, rec.exchange(), false),
                    if (AppConfig.instance.isShowPositionValueInBaseCurrency) "" else rec.currency(),
                    rec.localSymbol(),
                    rec.tradingClass()
                )
                TextUtils.concat(
                    melroViaTableRow.getLabel(),
                    " ",
                    BottomSheetSectionHolder.ColorResolver.resolve(headerArgs, context, true)
                )
            } else {
                "${melroViaTableRow.getLabel()} [${ResourceStrings.getString(R.string.CLOSED)}]"
            }
        }
    }

    override fun getResourceIds(): Array<Int> {
        return marketDataFields
    }

    /**
     * Open positions keep the default color from the parent column; closed ones are dimmed to the
     * theme's secondary text color.
     */
    override fun getTextColor(melroViaTableRow: RelatedPositionRow, context: Context): Int? {
        return melroViaTableRow.record().let { rec: Record ->
            if (rec.hasPosition()) {
                super.getTextColor(melroViaTableRow, context)
            } else {
                BaseUIUtil.resolveColor(context, R.attr.secondary_text)
            }
        }
    }
}
