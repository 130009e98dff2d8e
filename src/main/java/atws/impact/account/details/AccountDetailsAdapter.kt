/*
 * Renders the account details screen as a RecyclerView list with four row kinds: an account
 * header, section titles, label/value data rows and show-more toggles. Each item's type value
 * drives both getItemViewType and the layout inflated in onCreateViewHolder. onBindViewHolder then
 * casts the item to the subtype that matches its holder, so an item whose type and class disagree
 * fails with a ClassCastException. The items list is shared with the fragment: a show-more click
 * flips the item's expanded flag and passes its entries and position to
 * fragment.toggleHiddenEntries, and notifyHeaderChanged redraws the header row.
 */
package atws.impact.account.details

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.account.AccountSelectionListener
import atws.shared.account.oe2.AccountSpinner
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.persistent.AppConfig
import atws.shared.ui.ComplianceAnnotationHelper
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.ui.table.AdjustableTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import account.Account
import app.bridge.ConnectionClient
import control.AllowedFeatures
import control.ConnectionController
import text.StringUtils
import navigation2.AssoAuthenticator
import navigation2.TabPagerAdapter
import ssoserver.ServerRequest
import portfolio.ia.IAPortfolioUtils
import utils.Logger2
import utils.SpannableTextUtils
import app.resources2.ResourceStrings

/**
 * getItemCount and getItemViewType read items directly, so any change to the list must be followed
 * by the matching notify call before the next layout pass.
 */
class AccountDetailsAdapter(
        private val fragment: AccountDetailsFragment,
        var items: MutableList<AccountDetailsItem>
) : RecyclerView.Adapter<AccountDetailsAdapter.BaseViewHolder>() {

    /**
     * Common base type, so that one adapter can create and bind all four holder kinds.
     */
    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class DataRowViewHolder(view: View) : BaseViewHolder(view) {
        private val nameView: TextView = view.findViewById(R.id.dataRowName)
        private val valueView: AdjustableTextView = view.findViewById(R.id.dataRowValue)
        private val warningIcon: ImageView = view.findViewById(R.id.exLiqWarning)

        /**
         * Theme colors are resolved once per holder and reused on every bind.
         */
        private val highlightColor = BaseUIUtil.getColorFromView(view, R.attr.highlight_color_10)
        private val accentColor = BaseUIUtil.getColorFromView(view, android.R.attr.colorAccent)
        private val dividerView: View = view.findViewById(R.id.account_details_divider)

        init {
            // Extend the warning icon's touch area into its parent
            warningIcon.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                val parent = v.parent as View
                val bounds = Rect()
                v.getHitRect(bounds)
                // A negative inset grows the rectangle on all sides. For example, an extension of
                // 12px turns a 24x24 hit rect into 48x48. This is recomputed on every layout
                // change because the icon can move.
                val insetAmount = v.resources.getDimensionPixelSize(R.dimen.impact_logo_touch_extension) * -1
                bounds.inset(insetAmount, insetAmount)
                // A view holds only one TouchDelegate, so this replaces any delegate set earlier
                // on the same parent.
                parent.touchDelegate = TouchDelegate(bounds, v)
            }
        }

        fun bindDataRow(data: AccountDetailsItem.DataRowItem) {
            // Null or empty values become "", so later steps can treat rawValue as a non-null
            // string.
            val rawValue = if (StringUtils.isNotEmpty(data.value)) data.value else ""
            // A null flags value counts as having neither flag.
            val highlighted = data.flags?.contains("GREEN_RED_FG") ?: false
            val isAmount = data.flags?.contains("AMOUNT") ?: false

            nameView.text = data.name

            // Only non-empty AMOUNT values go through price formatting. Every other value is shown
            // as it is.
            val formattedValue = if (isAmount && StringUtils.isNotEmpty(rawValue)) {
                val stripped = StringUtils.normalize(data.rawValue)
                SpannableTextUtils.formatPrice(stripped, rawValue, highlighted)
            } else {
                rawValue
            }
            valueView.text = formattedValue

            Logger2.debug("Bind ${data.name}, highlighted=$highlighted", true)
            if (highlighted) {
                // The sign is read from the displayed text by keeping only digits, '.' and '-'.
                // For example, "-1,234.50 USD" becomes "-1234.50" and gets the negative color.
                // Text that cannot be parsed falls back to 0.0.
                val formattedValue = rawValue.filter { it.isDigit() || it == '.' || it == '-' }.toDoubleOrNull() ?: 0.0
                // Zero, and text that could not be parsed, both get the positive color.
                val valueColor = if (formattedValue >= 0) R.attr.positive else R.attr.negative
                valueView.setTextColor(BaseUIUtil.resolveColor(fragment.context, valueColor))
            } else {
                // Non-highlighted rows reset the color explicitly, because a recycled holder may
                // still carry a positive or negative color from its earlier row.
                valueView.setTextColor(BaseUIUtil.resolveColor(fragment.context, R.attr.impact_fg_strong))
            }
            // Rows whose account type is "af.foh" get a highlighted background and an
            // accent-tinted warning icon. The else branch clears both, so a recycled holder does
            // not keep the highlight.
            if (data.account?.type == "af.foh") {
                itemView.setBackgroundColor(highlightColor)
                warningIcon.imageTintList = ColorStateList.valueOf(accentColor)
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT)
                warningIcon.imageTintList = null
            }

            // Only the last row hides its divider and gets the large bottom margin.
            dividerView.visibility = if (data.isLast) View.GONE else View.VISIBLE
            // The layout params are rewritten only when the last row needs the margin, or when a
            // recycled non-last row still has one from before. Ordinary rows with a zero margin
            // skip the write.
            if (data.isLast || (itemView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin != 0) {
                val params = itemView.layoutParams as ViewGroup.MarginLayoutParams
                params.bottomMargin = if (data.isLast) ResourceStrings.getDimen(R.dimen.impact_xxxl) else 0
                itemView.layoutParams = params
            }
            // Runs for every row, tagged with the "AccountPage" screen name and the row's name.
            ComplianceAnnotationHelper.bindAnnotation(
                data.account,
                warningIcon,
                warningIcon,
                "AccountPage",
                data.name)
        }
    }

    inner class SectionHeaderViewHolder(view: View) : BaseViewHolder(view) {
        private val titleView: TextView = view.findViewById(R.id.sectionTitle)
        fun bindSectionHeader(data: AccountDetailsItem.SectionHeaderItem) {
            titleView.text = data.title
        }
    }

    inner class ShowMoreViewHolder(view: View) : BaseViewHolder(view) {
        private val showMoreView: TextView = view.findViewById(R.id.sectionShowMore)

        fun bindShowMore(data: AccountDetailsItem.ShowMoreItem) {
            setShowMoreText(data.expanded)
            // The listener is set again on every bind, so it always captures the item that is
            // currently bound.
            showMoreView.setOnClickListener {
                // While its row is being removed or rebound, the holder can have no position; a
                // click in that window is ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                // The flag is changed on the item object itself, so a later rebind shows the same
                // state. The label is updated right away instead of waiting for a rebind.
                data.expanded = !data.expanded
                setShowMoreText(data.expanded)
                // The position is read at click time, not at bind time, because rows inserted or
                // removed above can shift it.
                fragment.toggleHiddenEntries(
                    data.expanded,
                    data.entries,
                    adapterPosition)
            }
        }

        fun setShowMoreText(expanded: Boolean) {
            showMoreView.text = if (expanded) {
                ResourceStrings.getString(R.string.SHOW_LESS)
            } else {
                ResourceStrings.getString(R.string.SHOW_MORE)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // viewType values come from AccountDetailsItem.Type, through getItemViewType. Any other
        // value throws.
        return when (viewType) {
            AccountDetailsItem.Type.HEADER.value -> {
                val view = LayoutInflater.from(fragment.context).inflate(R.layout.impact_account_details_header, parent, false)
                HeaderViewHolder(view)
            }
            AccountDetailsItem.Type.SECTION_HEADER.value -> {
                val view = LayoutInflater.from(fragment.context).inflate(R.layout.impact_account_details_section_header, parent, false)
                SectionHeaderViewHolder(view)
            }
            AccountDetailsItem.Type.DATA_ROW.value -> {
                val view = LayoutInflater.from(fragment.context).inflate(R.layout.impact_account_details_data_row, parent, false)
                DataRowViewHolder(view)
            }
            AccountDetailsItem.Type.SHOW_MORE.value -> {
                val view = LayoutInflater.from(fragment.context).inflate(R.layout.impact_account_details_section_show_more, parent, false)
                ShowMoreViewHolder(view)
            }
            else -> {
                throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        // Dispatch is by holder class. The cast assumes the item at this position has the subtype
        // that its type value created the holder for.
        when (holder) {
            is HeaderViewHolder -> {
                holder.bindHeader(item as AccountDetailsItem.HeaderItem)
            }

            is SectionHeaderViewHolder -> {
                holder.bindSectionHeader(item as AccountDetailsItem.SectionHeaderItem)
            }

            is DataRowViewHolder -> {
                holder.bindDataRow(item as AccountDetailsItem.DataRowItem)
            }

            is ShowMoreViewHolder -> {
                holder.bindShowMore(item as AccountDetailsItem.ShowMoreItem)
            }

            else -> {
                throw IllegalArgumentException("onBindViewHolder() called with unknown holder type")
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.value
    }

    fun notifyHeaderChanged() {
        // The header is found by its type, not by assuming it sits at position 0.
        val headerIndex = items.indexOfFirst { it.type == AccountDetailsItem.Type.HEADER }
        notifyItemChanged(headerIndex)
    }

    inner class HeaderViewHolder(view: View) : BaseViewHolder(view) {
        private val iconView: ImageView = view.findViewById(R.id.accountIcon)
        private val primaryTextView: AdjustableTextView =
            view.findViewById(R.id.accountTextPrimary)
        private val secondaryTextView: PrivacyModeTextView =
            view.findViewById(R.id.accountTextSecondary)
        private val manageButton: Button = view.findViewById(R.id.manageAccountButton)
        private val iaButton: Button = view.findViewById(R.id.iaButton)
        private val brandIcon: ImageView = view.findViewById(R.id.ibkrIcon)
        /**
         * These two views are nullable, and updateSpinnerVisibility reaches them only through safe
         * calls.
         */
        private val spinnerIcon: ImageView? = view.findViewById(R.id.SpinnerAccount)
        private val containerView: View? = view.findViewById(R.id.accountInfoContainer)
        /**
         * When the user picks an account in the chooser, only this header's account views are
         * refreshed.
         */
        private val accountListener = object : AccountSelectionListener {
            override fun onAccountSelected(account: Account?) {
                bindAccount(account)
            }

            override fun onDismissed() {}

            override fun accounts(): List<Account> = emptyList()
        }

        init {
            // The manage button is shown only when both feature checks pass.
            manageButton.isVisible = FeatureUtils.isNotRestrictedAlt() && !AllowedFeatures.isLoginRestricted()
            val manager = fragment.parentFragmentManager
            // The sheet decides what the manage button does. setupButtons routes clicks to
            // the sheet, while releaseTabs and refreshTabs fall back to the SSO login.
            ManageAccountSheet(manager).init()
            if (AllowedFeatures.isInteractiveAdvisorsEnabled()) {
                iaButton.visibility = View.VISIBLE
                iaButton.setOnClickListener { onIaButtonClick(iaButton, it) }
            } else {
                iaButton.visibility = View.GONE
            }
            // The brand icon is hidden in debug builds, even when the config allows it.
            if (AppConfig.instance.isLiteProIconAllowed && !ConnectionController.isDebugBuild()) {
                BaseUIUtil.setVisibleOrGone(brandIcon, true)
                brandIcon.setImageResource(BaseUIUtil.getViewTypeLabelRes(view.context))
            } else {
                BaseUIUtil.setVisibleOrGone(brandIcon, false)
            }
        }

        private fun onIaButtonClick(button: Button, v: View) {
            IAPortfolioUtils.openIaPortfolio(button.context)
        }

        private fun onLoginClick(v: View) {
            AssoAuthenticator.openSsoByBrowserType(v.context, ServerRequest.DEFAULT)
        }

        private fun onAccountSettingsClick(v: View) {
            val manager: FragmentManager = fragment.parentFragmentManager
            Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(manager, false, accountListener)
        }

        /**
         * The account shown comes from ConnectionController's current account, not from the header
         * item.
         */
        fun bindHeader(data: AccountDetailsItem.HeaderItem) {
            updateSpinnerVisibility()
            bindAccount(ConnectionController.getInstance().currentAccount)
        }

        fun setManageClickListener() {
            manageButton.setOnClickListener { onLoginClick(it) }
        }

        private fun updateSpinnerVisibility() {
            // The account picker opens only when there are accounts to pick from.
            val shouldShowSpinner = !ConnectionController.getInstance().allocationDataHolder.isSingleAccount
            // When there is only a single account, the container's click listener is cleared, so a
            // recycled holder cannot still open the chooser.
            if (shouldShowSpinner) {
                containerView?.setOnClickListener { onAccountSettingsClick(it) }
            } else {
                containerView?.setOnClickListener(null)
            }
            spinnerIcon?.isVisible = shouldShowSpinner
        }

        private fun bindAccount(account: Account?) {
            // The icon shows whether the connection is read-only; the account text is filled in
            // separately.
            val readOnly = ConnectionClient.instance().isReadOnly
            iconView.setImageResource(
                if (readOnly) {
                    R.drawable.ic_impact_readonly
                } else {
                    R.drawable.ic_impact_account_2
                }
            )
            AccountSpinner.fillAccountViews(secondaryTextView, primaryTextView, account)
            // Privacy mode is applied to the primary text using the account's id, which is null
            // when no account is given.
            PrivacyModeTextView.adjustPrivacyModeForAccount(primaryTextView, account?.accountId)
        }
        private inner class ManageAccountSheet(manager: FragmentManager) : TabPagerAdapter(manager) {
            override fun setupButtons() {
                manageButton.setOnClickListener {
                    onSheetClick(it)
                }
            }
            override fun releaseTabs() {
                setManageClickListener()
            }

            override fun refreshTabs() {
                setManageClickListener()
            }

            private fun onSheetClick(v: View) {
                super.setupButtons()
            }
        }
    }
}
