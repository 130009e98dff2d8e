/*
 * Shows a bottom-sheet dialog for choosing the portfolio orders sort and for toggling whether
 * filled and cancelled orders are shown. The constructor inflates the layout and builds the
 * content at once. It adds one radio row per PortfolioOrdersSortType, checked against the sort
 * type read from AppSettings, and two switch rows reflecting UserPersistentStorage. Choosing a
 * sort writes it to AppSettings and dismisses the sheet. Toggling a switch flips it on screen and
 * forwards the event to the optional listener; the sheet itself never writes the filled or
 * cancelled settings.
 */
package atws.activity.portfolio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import atws.app.R
import atws.shared.orders.PortfolioOrdersSortType
import atws.shared.persistent.AppSettings
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.WrappedBottomSheetDialog
import atws.shared.util.ThemeUtil
import app.resources2.ResourceStrings

class PortfolioOrdersSortBottomSheet(
    @JvmField val listener: PortfolioOrdersSortListener?,
    ownerActivity: Activity,
    allowDarkTheme: Boolean
) : WrappedBottomSheetDialog(
    ownerActivity,
    if (ThemeUtil.isDarkTheme(ownerActivity) && allowDarkTheme) {
        R.style.TwsBottomSheetConfigDialogDark
    } else {
        R.style.TwsBottomSheetConfigDialog
    }
) {

    @JvmField
    var contentView: ViewGroup? = null

    init {
        setOwnerActivity(ownerActivity)

        // contentView must be assigned before populateContent runs, since that method looks up its
        // containers through it.
        contentView = layoutInflater.inflate(R.layout.portfolio_orders_sort_bottom_sheet, null) as ViewGroup
        setContentView(contentView!!)

        populateContent()
    }

    interface PortfolioOrdersSortListener {
        fun onShowFilledToggled()

        fun onShowCancelledToggled()
    }

    private fun populateContent() {
        // The sort type is read once; every row's click handler captures this snapshot, so it
        // stays fixed while the sheet is open.
        val currentSortType = AppSettings.instance.getPortfolioOrdersSortType()
        val content = contentView

        val itemsContainer = content?.findViewById<ViewGroup>(R.id.page_items_container)
        PortfolioOrdersSortType.values().forEach { sortType ->
            val item = layoutInflater.inflate(R.layout.portfolio_orders_sort_item, itemsContainer, false)
            val title = item.findViewById<TextView>(R.id.item_title)
            val radioButton = item.findViewById<RadioButton>(R.id.item_radio_button)
            title?.setText(sortType.displayName())
            // Checking is posted to the radio's queue so it runs after the view is attached, and
            // jumpDrawablesToCurrentState then skips the check animation.
            radioButton?.post {
                syncSortRadio(radioButton, sortType, currentSortType)
            }
            item.setOnClickListener { view ->
                onSortOptionSelected(sortType, radioButton, currentSortType, this, view)
            }
            itemsContainer?.addView(item)
        }

        // Without user storage the sort rows remain but both switch rows are left out.
        val userPersistentStorage = UserPersistentStorage.getInstance() ?: return
        val additionalSettingsContainer = content?.findViewById<ViewGroup>(R.id.container_additional_settings)
        addSettingSwitch(
            R.string.SHOW_FILLED_ORDERS,
            userPersistentStorage.showFilledOrders(),
            additionalSettingsContainer
        ) {
            notifyShowFilledToggled(this)
        }
        addSettingSwitch(
            R.string.SHOW_CANCELLED_ORDERS,
            userPersistentStorage.showCancelledOrders(),
            additionalSettingsContainer
        ) {
            notifyShowCancelledToggled(this)
        }
    }

    private fun addSettingSwitch(
        titleRes: Int,
        isChecked: Boolean,
        container: ViewGroup?,
        onClick: Runnable
    ) {
        val item = layoutInflater.inflate(R.layout.page_config_item, container, false)
        val switchCompat = item.findViewById<SwitchCompat>(R.id.item_switch)
        switchCompat?.visibility = View.VISIBLE
        val title = item.findViewById<TextView>(R.id.item_title)
        title?.text = ResourceStrings.f(titleRes)
        switchCompat?.isChecked = isChecked
        item.setOnClickListener { toggleSwitchAndRun(switchCompat, onClick, it) }
        container?.addView(item)
    }

    companion object {
        private fun syncSortRadio(
            radioButton: RadioButton,
            sortType: PortfolioOrdersSortType,
            currentSortType: PortfolioOrdersSortType
        ) {
            radioButton.isChecked = sortType == currentSortType
            radioButton.jumpDrawablesToCurrentState()
        }

        private fun onSortOptionSelected(
            sortType: PortfolioOrdersSortType,
            radioButton: RadioButton?,
            currentSortType: PortfolioOrdersSortType,
            dialog: PortfolioOrdersSortBottomSheet,
            view: View
        ) {
            AppSettings.instance.setPortfolioOrdersSortType(sortType)
            // Only the tapped radio is checked; the others are not cleared because the sheet is
            // dismissed right after.
            radioButton?.isChecked = true
            dialog.dismiss()
        }

        private fun notifyShowFilledToggled(dialog: PortfolioOrdersSortBottomSheet) {
            // With a null listener the toggle changes only the on-screen switch.
            dialog.listener?.onShowFilledToggled()
        }

        private fun notifyShowCancelledToggled(dialog: PortfolioOrdersSortBottomSheet) {
            dialog.listener?.onShowCancelledToggled()
        }

        private fun toggleSwitchAndRun(
            switchCompat: SwitchCompat?,
            onClick: Runnable,
            view: View
        ) {
            if (switchCompat != null) {
                // The switch is flipped by hand because the whole row, not the switch, receives
                // the click; with no switch found the callback still runs.
                switchCompat.isChecked = !switchCompat.isChecked
            }
            onClick.run()
        }
    }
}
