/*
 * Defines a headerless icon column that shows three icons per quote row: an effect icon, a flag
 * icon and a market data status indicator. The column reads the effect and flag names from the
 * Record. The cell turns them into drawables and remembers the last name or resource id shown for
 * each icon, so an unchanged value does no work. When the row's record changes, bind clears
 * everything and then applies all three icons. It asks the parent group to remeasure whenever any
 * icon or the record changed. A row without a record clears all icons.
 */
package impact

import amc.table.BaseQuotesTableRow
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.marketdata.MarketDataField
import atws.app.R
import atws.shared.columnchooser.IconResolver
import atws.shared.ui.component.MeasureCacheInvalidator
import atws.shared.ui.table.BaseColumn
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import control.OrderEntryBase
import control.Record
import app.resources2.ResourceStrings
import model2.ColumnModelBase

class MarketDataIconsColumn : BaseColumn(
    "no",
    95,
    Gravity.START,
    R.id.COLUMN_0,
    ""
) {
    override fun applyTo(tv: TextView?) {
        if (tv != null) {
            tv.setText(text)
            tv.setGravity(gravity)
        }
    }

    override val iconIds: Array<Int>
        get() = arrayOf(MarketDataField.FIELD_448, MarketDataField.FIELD_450)

    override fun formatValue(record: OrderEntryBase): String? {
        return (record as Record).impactEffect()
    }

    fun getSecondaryValue(record: OrderEntryBase): String? {
        return (record as Record).impactFlag()
    }

    override fun createViewHolder(rowView: View?): CellHolder {
        return MarketDataIconsCell(rowView, this)
    }

    internal open class MarketDataIconsCell(rowView: View?, val column: TableColumn) : CellHolder(rowView) {
        /**
         * Names start at a non-null value, so a first null name still counts as a change and hides
         * the view.
         */
        private var effectName: String? = ""
        private var flagName: String? = ""
        /**
         * -1 means no indicator applied yet, so any id returned on the first bind, 0 included,
         * counts as a change.
         */
        private var indicatorRes: Int = -1
        private val effectView: ImageView? = rowView?.findViewById(R.id.impact_effect)
        private val flagView: ImageView? = rowView?.findViewById(R.id.impact_flag)
        private val marketDataIndicator: ImageView? = rowView?.findViewById(R.id.mkt_data_indicator)
        /**
         * Null when the indicator's parent is not a MeasureCacheInvalidator; in that case the
         * remeasure calls are skipped.
         */
        val indicatorGroup: MeasureCacheInvalidator? = marketDataIndicator?.parent as? MeasureCacheInvalidator
        /**
         * Record from the previous bind, compared by equality to detect that this holder now shows
         * a different record.
         */
        private var lastRecord: OrderEntryBase? = null

        /**
         * Returns true only when the view changed; if effectView is missing, the name is not
         * stored and every call returns false.
         */
        fun setEffectIcon(iconName: String?): Boolean {
            if (iconName != effectName) {
                if (effectView != null) {
                    var d: Drawable? = null
                    if (iconName != null) {
                        val context = effectView.context
                        // The neutral effect is shown with its small icon.
                        val icon = if ("impact_neutral" != iconName) iconName else "impact_neutral_small"
                        d = IconResolver.resolve(context, icon)
                    }
                    effectView.setImageDrawable(d)
                    // Visibility follows the resolved drawable, so a null result hides the view
                    // whatever the name was.
                    effectView.setVisibility(if (d == null) View.GONE else View.VISIBLE)
                    effectName = iconName
                    return true
                }
            }
            return false
        }

        fun setFlagIcon(iconName: String?): Boolean {
            if (iconName != flagName) {
                if (flagView != null) {
                    var d: Drawable? = null
                    if (iconName != null) {
                        val context = flagView.context
                        d = IconResolver.resolve(context, iconName)
                    }
                    flagView.setImageDrawable(d)
                    flagView.setVisibility(if (d == null) View.GONE else View.VISIBLE)
                    flagName = iconName
                    return true
                }
            }
            return false
        }

        /**
         * Resets the cached values to their starting values, so the next call to each setter
         * counts as a change and applies its icon again.
         */
        fun clearIcons() {
            effectName = ""
            flagName = ""
            indicatorRes = -1
            effectView?.setImageDrawable(null)
            effectView?.setVisibility(View.GONE)
            flagView?.setImageDrawable(null)
            flagView?.setVisibility(View.GONE)
            marketDataIndicator?.setImageDrawable(null)
            marketDataIndicator?.setVisibility(View.GONE)
        }

        fun setMarketDataIcon(mdType: Int): Boolean {
            val mDataIndRes = BaseUIUtil.getStatusIconRes(mdType)
            // Example: with indicatorRes at -1 and a returned id of 0, the ids differ, so the view
            // is hidden and true is returned; a second call that again gets 0 returns false.
            if (mDataIndRes != indicatorRes) {
                indicatorRes = mDataIndRes
                // Zero or negative ids mean no indicator is shown.
                if (mDataIndRes <= 0) {
                    marketDataIndicator?.setImageDrawable(null)
                    marketDataIndicator?.setVisibility(View.GONE)
                } else {
                    marketDataIndicator?.setImageDrawable(ResourceStrings.getDrawable(mDataIndRes))
                    marketDataIndicator?.setContentDescription(ResourceStrings.getString(BaseUIUtil.getOrderTypeIconId(mdType)))
                    marketDataIndicator?.setVisibility(View.VISIBLE)
                }
                indicatorRes = mDataIndRes
                return true
            }
            return false
        }

        override fun bind(tableRow: ColumnModelBase?) {
            val anchor = BaseColumn.recordOf(tableRow)
            if (anchor != null) {
                // A different record resets every cached icon first, so the new row never keeps
                // icons from the old one.
                var invalidateCache = anchor != lastRecord
                if (invalidateCache) {
                    clearIcons()
                }
                val impactColumn = column as MarketDataIconsColumn
                // Each setter call comes before the ||, so all three setters always run; with
                // invalidateCache first, short-circuiting would skip them.
                invalidateCache = setEffectIcon(impactColumn.formatValue(anchor)) || invalidateCache
                invalidateCache = setFlagIcon(impactColumn.getSecondaryValue(anchor)) || invalidateCache

                invalidateCache = setMarketDataIcon(
                    BaseUIUtil.getOrderTypeFromRecord(
                        (tableRow as BaseQuotesTableRow).record(),
                        tableRow.source.market, true
                    )
                ) || invalidateCache
                if (invalidateCache) {
                    indicatorGroup?.invalidateMeasureCache()
                }
            } else {
                // With no record, the icons are cleared and a remeasure is requested on every
                // bind, unlike the record path, which requests one only on change.
                clearIcons()
                indicatorGroup?.invalidateMeasureCache()
            }

            // Stored even when null, so a later bind with any record counts as a change.
            lastRecord = anchor
        }
    }
}
