/*
 * Drives an account chooser sheet: it reads ChooserArgs from the arguments bundle, fills a
 * RecyclerView through Oe2AccountAdapter and handles taps according to a mode that switches
 * between picking an account and choosing a default trade account. In select mode a tap stores
 * primaryAccounts, tells accountGroup and schedules the sheet's dismissal. In default mode a tap
 * only previews the candidate, and the set or clear button sends it to DefaultTradeAccountManager,
 * whose callback writes secondaryAccounts. The adapter and view fields exist only after
 * onViewCreated, and destroy must be called to remove the account listener added in init.
 */
package atws.shared.account.oe2

import account.Account
import account.AccountListener
import accessright.UarDataManager
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.shared.account.AccountAllocationItem
import atws.shared.account.AccountOperationMode
import atws.shared.account.AccountSelectionListener
import atws.shared.account.ExpandableAllocationAdapter
import atws.shared.account.ExpandableAllocationBaseItem
import atws.shared.app.BaseTwsPlatform
import atws.shared.app.DefaultTradeAccountManager
import atws.shared.ui.component.AccountPrivacy
import atws.shared.ui.component.FormattedTextView
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import control.ConnectionController
import app.resources2.ResourceStrings
import navigation2.AssoAuthenticator
import navigation2.BaseDialog
import resources.StringIds
import resources.ViewIds
import ssoserver.ServerRequest
import text.StringUtils
import utils.Logger2
import utils.OptionalValue
import utils.ResultCallback

class Oe2AccountChooser(arguments: Bundle) {
    /**
     * Acts only on a real change: the new mode is pushed to the adapter and the two containers are
     * toggled, so assigning the current mode again does nothing.
     */
    private var mode = AccountOperationMode.SELECT_ACCOUNT
        set(mode) {
            if (mode != field) {
                field = mode
                adapter?.mode = mode
                updateVisibility()
            }
        }

    /**
     * Set by destroy and cleared by onViewCreated; while true, refreshRunnable skips its work, so
     * late account callbacks do not touch the adapter.
     */
    private var destroyed = false
    var accountGroup: AccountSelectionListener? = null
    var adapter: Oe2AccountAdapter? = null
        private set
    var rootView: View? = null
    private var setDefaultContainer: ViewGroup? = null
    private var selectAccountContainer: ViewGroup? = null
    private var accountText: FormattedTextView? = null
    private val defaultAccountCallback = DefaultAccountCallback()
    /**
     * Rebuilds the items from accountGroup and reapplies ConnectionController's current account;
     * the adapter also receives this runnable so it can ask for the same refresh.
     */
    private val refreshRunnable = Runnable {
        if (!destroyed) {
            val adapter = adapter
            adapter?.let {
                it.setItems(buildAccountList())
                it.setCurrentAccount(ConnectionController.getInstance().currentAccount)
                it.notifyDataSetChanged()
            }
        }
    }

    /**
     * Holds the chooser state: primaryAccounts is the picked account, and secondaryAccounts is the
     * default account once it has been applied. It is written to saveState and read back in
     * onViewCreated.
     */
    private var dialogData: Oe2AccountBottomSheetDialogFragment.ChooserArgs

    /**
     * The privacy header is shown only when the arguments ask for it, but the account is stored
     * either way.
     */
    private fun updateSelectedAccount(account: Account?) {
        dialogData.primaryAccounts = OptionalValue.of(account)
        if (dialogData.isShowHeader) {
            AccountPrivacy.show(account, dialogData.isShowAll, rootView?.context)
        }
    }

    /**
     * Switches back to select mode first, which hides the default container. If the candidate
     * differs from the stored default, the text shows the "setting" message in NORMAL privacy and
     * the manager is asked asynchronously, with the result arriving through
     * defaultAccountCallback. If they are equal, no request is made: for example, stored A and
     * selected A go straight to applyDefaultAccount(A).
     */
    private fun chooseAccount(selectAccount: Boolean) {
        mode = AccountOperationMode.SELECT_ACCOUNT
        adapter?.let { adapter ->
            val newAccount = if (selectAccount) adapter.selectedAccount else null
            if (!StringUtils.equalsNullSafe(newAccount, dialogData.secondaryAccounts.orElse(null))) {
                accountText?.let {
                    if (it.privacyDisplayMode() != PrivacyDisplayMode.NORMAL) {
                        it.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
                    }
                    it.setText(StringIds.settingDefaultAccount)
                }
                DefaultTradeAccountManager.getInstance().ifPresent { defaultTradeAccountManager ->
                    defaultTradeAccountManager.setDefaultAccount(
                        OptionalValue.ofNullable(newAccount),
                        OptionalValue.of(defaultAccountCallback)
                    )
                }
            } else {
                defaultAccountCallback.applyDefaultAccount(OptionalValue.ofNullable(newAccount))
            }
        }
    }

    /**
     * The text is masked unless badges are shown or there is no account. A null account shows the
     * noDefaultAccount string in NORMAL mode.
     */
    private fun showAccount(account: Account?) {
        accountText?.let { accountText ->
            val requiredMode =
                if (dialogData.isShowBadges || account == null) PrivacyDisplayMode.NORMAL else PrivacyDisplayMode.MASK
            if (accountText.privacyDisplayMode() != requiredMode) {
                accountText.initPrivacyDisplayMode(requiredMode)
            }
            accountText.setText(if (account != null) account.displayName() else ResourceStrings.getString(StringIds.noDefaultAccount))
        }
        // The adapter selection is updated only when it differs, so repeated calls with the same
        // account cause no extra update.
        adapter?.let {
            if (!StringUtils.equalsNullSafe(it.selectedAccount, account)) {
                it.setSelectedAccount(account)
            }
        }
    }

    /**
     * At most one container is visible at a time, chosen by mode, and both are hidden when
     * isAllowSelection is false.
     */
    private fun updateVisibility() {
        selectAccountContainer?.visibility =
            if (dialogData.isAllowSelection && mode == AccountOperationMode.SELECT_ACCOUNT) View.VISIBLE else View.GONE
        setDefaultContainer?.visibility =
            if (dialogData.isAllowSelection && mode == AccountOperationMode.SET_DEFAULT_ACCOUNT) View.VISIBLE else View.GONE
    }

    /**
     * Runs the refresh on the UI thread so that the adapter is changed only there.
     */
    private val accountListener: AccountListener = object : AccountListener {
        override fun onAccountChanged() {
            BaseTwsPlatform.runOnUiThread {
                refreshRunnable.run()
            }
        }

    }

    /**
     * When accountGroup is unset, null items are passed to the list builder.
     */
    private fun buildAccountList(): List<ExpandableAllocationBaseItem> =
        ExpandableAllocationAdapter.createAccountAllocationGroupList(accountGroup?.items, dialogData.displayMode)

    /**
     * On API 33 and newer the typed getParcelable is used, and the deprecated form is used below
     * that. A missing entry throws IllegalArgumentException. The listener registered here is
     * removed only by destroy.
     */
    init {
        val data = arguments.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                it.getParcelable("impact.account.dialog.data", Oe2AccountBottomSheetDialogFragment.ChooserArgs::class.java)
            else @Suppress("DEPRECATION") it.getParcelable<Oe2AccountBottomSheetDialogFragment.ChooserArgs>("impact.account.dialog.data")
        }
        dialogData = requireNotNull(data) { "Mandatory data missed in arguments: impact.account.dialog.data" }
        ConnectionController.getInstance().addAccountListener(accountListener)
    }

    fun destroy() {
        destroyed = true
        ConnectionController.getInstance().removeAccountListener(accountListener)
    }

    /**
     * If the user left the sheet in default mode, the adapter's current selection is committed as
     * the default, just as the Set button would do.
     */
    fun resumeSelection() {
        if (mode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
            chooseAccount(true)
        }
    }

    /**
     * Uses the same key as the arguments so that onViewCreated can restore the state with the same
     * lookup.
     */
    fun saveState(outState: Bundle) {
        outState.putParcelable("impact.account.dialog.data", dialogData)
    }

    /**
     * Clears destroyed so that a recreated view is refreshed again by account changes.
     */
    fun onViewCreated(view: View, savedInstanceState: Bundle?, childFragmentManager: FragmentManager) {
        destroyed = false
        val recyclerView = view.findViewById<RecyclerView>(ViewIds.accountList).apply { layoutManager = LinearLayoutManager(view.context) }
        val items = buildAccountList()
        if (savedInstanceState != null) {
            val data = savedInstanceState.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    it.getParcelable("impact.account.dialog.data", Oe2AccountBottomSheetDialogFragment.ChooserArgs::class.java)
                else @Suppress("DEPRECATION") it.getParcelable<Oe2AccountBottomSheetDialogFragment.ChooserArgs>("impact.account.dialog.data")
            }
            dialogData = requireNotNull(data) { "Mandatory data missed in arguments: impact.account.dialog.data" }
        }

        // The primary account becomes the initial selection and the secondary account the current
        // default; badges are hidden when isShowBadges is false.
        val newAdapter = Oe2AccountAdapter(
                items,
                dialogData.primaryAccounts.orElse(null),
                dialogData.secondaryAccounts.orElse(null),
                refreshRunnable,
                accountGroup?.items,
                !dialogData.isShowBadges,
        )
        recyclerView.adapter = newAdapter
        adapter = newAdapter

        val search = view.findViewById<SearchView>(ViewIds.accountSearch)
        search.setOnQueryTextListener(SearchQueryListener(newAdapter))
        // The search field appears only when there are more visible rows than SEARCH_THRESHOLD.
        search.visibility = if (newAdapter.countVisibleRows() <= ExpandableAllocationAdapter.SEARCH_THRESHOLD) View.GONE else View.VISIBLE

        newAdapter.setSelectionListener(AccountChooserListener())
        // A selectedPosition of -1 means nothing is selected, so the list is not scrolled.
        newAdapter.selectedPosition.takeIf { it > -1 }?.let { recyclerView.scrollToPosition(it) }
        view.findViewById<View>(ViewIds.accountInfo).apply {
            // The info button needs all three conditions; otherwise it is hidden. A tap opens a
            // dialog whose execute opens SSO in the browser.
            if (dialogData.isRememberChoice && !AllowedFeatures.isRestrictedBuild() && UarDataManager.hasAccountManagementPermission()) {
                setOnClickListener { InfoDialogTask(childFragmentManager, it).show() }
            } else {
                visibility = View.GONE
            }
        }

        // A tap enters default mode, and the mode setter then hides this container and shows
        // setDefaultContainer.
        selectAccountContainer = view.findViewById<ViewGroup>(ViewIds.selectAccountContainer)
            ?.apply { setOnClickListener { mode = AccountOperationMode.SET_DEFAULT_ACCOUNT } }

        setDefaultContainer = view.findViewById<ViewGroup>(ViewIds.setDefaultContainer)

        accountText = view.findViewById<FormattedTextView>(ViewIds.defaultAccountText)
            ?.apply { if (dialogData.isShowBadges) initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL) }

        // Set commits the adapter's selection; clear passes false, which makes the candidate null
        // and so removes the default.
        view.findViewById<View>(ViewIds.setDefaultButton)?.apply { setOnClickListener { chooseAccount(true) } }
        view.findViewById<View>(ViewIds.clearDefaultButton)?.apply { setOnClickListener { chooseAccount(false) } }

        updateVisibility()
        // Starts with the stored default account, which also syncs the adapter's selection to it.
        showAccount(dialogData.secondaryAccounts.orElse(null))
    }

    private class SearchQueryListener(
        private val adapter: Oe2AccountAdapter,
    ) : SearchView.OnQueryTextListener {
        /**
         * Returning false on submit leaves submit handling to SearchView, while every text change
         * filters on trimmed, non-null text.
         */
        override fun onQueryTextSubmit(query: String?): Boolean = false
        override fun onQueryTextChange(s: String?): Boolean {
            adapter.filter?.filter(StringUtils.notNull(s).trim())
            return true
        }

    }

    private class InfoDialogTask(
        childFragmentManager: FragmentManager,
        private val view: View,
    ) : BaseDialog(childFragmentManager) {
        override fun execute() {
            AssoAuthenticator.openSsoByBrowserType(view.context, ServerRequest.SSO)
        }
    }

    /**
     * Handles a tap in select mode: a non-null account is accepted if it differs from the primary
     * one or if multiple selection is allowed. Re-tapping the primary account without multiple
     * selection, or tapping a row with no account, updates nothing but still closes the sheet.
     */
    private inner class AccountChooserListener : ExpandableAllocationAdapter.SelectionListener {
        override fun onSelectionChanged(item: AccountAllocationItem?) {
            val account = item?.account
            if (mode == AccountOperationMode.SELECT_ACCOUNT) {
                val primary = dialogData.primaryAccounts.orElse(null)
                if (account != null && (!StringUtils.equalsNullSafe(
                        primary,
                        account
                    ) || dialogData.isAllowMultiple)
                ) {
                    updateSelectedAccount(account)
                    accountGroup?.onAccountSelected(account)
                    adapter?.refreshSelection()
                }
                val fragment = BaseUIUtil.findAppCompatActivity(rootView?.context)?.supportFragmentManager?.findFragmentByTag("AccountBottomSheetDialogFragment")
                // Close the sheet shortly after the selection
                (fragment as? Oe2AccountBottomSheetDialogFragment)?.let { f -> BaseTwsPlatform.runDelayed({ f.dismissAllowingStateLoss() }, 300L) }
            } else if (mode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
                // Tapping the account that is already selected toggles it off. For example, with B
                // selected, tapping B makes newAccount null and shows noDefaultAccount.
                val newAccount = if (StringUtils.equalsNullSafe(adapter?.selectedAccount, account)) null else account
                // The confirmation appears only while isShowHidden is true. Confirming clears the
                // flag so later taps skip it, and cancelling leaves the display unchanged.
                if (dialogData.isShowHidden) {
                    AlertDialog.Builder(if (rootView != null) rootView!!.context else null)
                        .setTitle(StringIds.defaultAccountDialogTitle)
                        .setMessage(StringIds.defaultAccountDialogMessage)
                        .setPositiveButton(StringIds.defaultAccountDialogConfirm) { _, _ ->
                            showAccount(newAccount)
                            dialogData.isShowHidden = false
                        }
                        .setNegativeButton(StringIds.cancel) { _, _ -> }
                        .create()
                        .show()
                } else {
                    showAccount(newAccount)
                }
            }
        }

    }

    /**
     * On failure the text is emptied and the error is logged, so the "setting" message does not
     * stay on screen. On success the untyped result is cast to OptionalValue of Account.
     */
    private inner class DefaultAccountCallback : ResultCallback<Any?> {
        override fun onFailure(errorMessage: String?) {
            accountText?.setText("")
            Logger2.error("Oe2AccountChooserLogic.defaultAccountSetCallback.fail: $errorMessage")
        }

        override fun onSuccess(result: Any?) {
            @Suppress("UNCHECKED_CAST") applyDefaultAccount(result as OptionalValue<Account>)
        }

        /**
         * Also called directly by chooseAccount when the default is unchanged, so both paths
         * update the text and the adapter the same way.
         */
        fun applyDefaultAccount(result: OptionalValue<Account>) {
            // Stored only once the callback reports its result.
            dialogData.secondaryAccounts = OptionalValue.ofNullable(result.orElse(null))
            showAccount(result.orElse(null))
        }
    }

}
