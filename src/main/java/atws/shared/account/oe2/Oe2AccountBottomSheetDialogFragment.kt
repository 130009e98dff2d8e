/*
 * Shows and manages an account chooser as a bottom sheet dialog, with the options carried in a
 * Parcelable ChooserArgs stored in the fragment arguments. The Oe2AccountChooser logic is created
 * lazily from those arguments, so they must be set before the view is built. Each lifecycle
 * callback forwards to the logic: view creation, cancel, state saving and view destruction. The
 * companion functions reuse a sheet already present under a fixed tag, or else create one and show
 * it synchronously. The system-wide chooser starts with the current connection account as the
 * primary account.
 */
package atws.shared.account.oe2

import account.Account
import account.AllocationDataHolder
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import atws.shared.account.AccountSelectionListener
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import control.AllowedFeatures
import control.ConnectionController
import app.navigation.DialogFactory
import resources.LayoutIds
import resources.ThemeIds
import resources.ViewIds
import utils.OptionalValue

class Oe2AccountBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    /**
     * Created on the first getOrCreateLogic call and reused after that, including after
     * onDestroyView has called destroy on it.
     */
    var m_accountChooserLogic: Oe2AccountChooser? = null
    var m_accountChangeListener: AccountSelectionListener? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        inflater.inflate(LayoutIds.oe2_account_bottom_sheet, container).let { view ->
            getOrCreateLogic().apply {
                // Hands the inflated view and the current listener to the logic before
                // onViewCreated forwards to it.
                rootView = view
                accountGroup = m_accountChangeListener
            }
            return view
        }
    }

    /**
     * requireArguments throws if no arguments were set, so newInstance or showIfNeeded must have
     * supplied the ChooserArgs bundle before the first call.
     */
    fun getOrCreateLogic(): Oe2AccountChooser =
        (
                m_accountChooserLogic
                    ?: Oe2AccountChooser(requireArguments())
                        .also { m_accountChooserLogic = it }
                )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getOrCreateLogic().onViewCreated(view, savedInstanceState, parentFragmentManager)
        // The listener runs when the dialog is shown, so the content view has already been
        // measured and measuredHeight can be read.
        dialog?.setOnShowListener { dialogInterface ->

            if (dialogInterface != null) {
                // This cast relies on the dialog being a BottomSheetDialog.
                val bottomSheetDialog = dialogInterface as BottomSheetDialog
                val behavior: BottomSheetBehavior<FrameLayout> = bottomSheetDialog.behavior
                val root = this@Oe2AccountBottomSheetDialogFragment.view
                val scrollView = root?.findViewById<View>(ViewIds.bottom_sheet_content)?.measuredHeight
                val displaySize = BaseUIUtil.getSystemDisplayMetrics().heightPixels.toDouble()
                // Worked example: a 2000 px display with 1900 px of content gives 1.05, which is
                // below 1.1, so the sheet opens at 40% height; with 1000 px of content the ratio
                // is 2 and the default state is kept. A measured height of 0 gives Infinity, which
                // leaves the state unchanged.
                if (scrollView != null && displaySize / scrollView < 1.1) {
                    // Content is nearly as tall as the screen: open the sheet half expanded.
                    behavior.halfExpandedRatio = 0.4f
                    behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                }
            }
        }
    }

    private fun show(manager: FragmentManager) {
        // showNow commits the transaction at once, so the fragment can be found under this tag as
        // soon as the call returns. showIfNeeded and updateListener search by the same tag.
        super.showNow(manager, "AccountBottomSheetDialogFragment")
    }

    override fun onCancel(dialog: DialogInterface) {
        // The logic resumes its selection before the base class handles the cancel.
        getOrCreateLogic().resumeSelection()
        super.onCancel(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The logic object is kept after destroy, so a later getOrCreateLogic call returns this
        // same instance.
        m_accountChooserLogic?.destroy()
    }

    override fun getTheme() = if (AllowedFeatures.isImpactBuild()) ThemeIds.AppBottomSheetDialogThemeImpact else super.getTheme()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The chooser writes its own state into the same bundle the fragment saves.
        getOrCreateLogic().saveState(outState)
    }

    override fun onStop() {
        super.onStop()
        // The sheet never outlives its host leaving the foreground. dismissAllowingStateLoss
        // avoids the IllegalStateException that dismiss throws once the state has already been
        // saved.
        dismissAllowingStateLoss()
    }

    companion object {
        @JvmStatic
        fun showIfNeeded(
            manager: FragmentManager,
            bundleBuilder: ChooserArgs,
            listener: AccountSelectionListener?
        ): Oe2AccountBottomSheetDialogFragment? {
            // Support showing the fragment from the current topmost activity
            // if the fragment manager is destroyed.
            @Suppress("NAME_SHADOWING")
            val manager = if (manager.isDestroyed && DialogFactory.getCurrentActivity() is FragmentActivity) {
                (DialogFactory.getCurrentActivity() as FragmentActivity).supportFragmentManager
            } else {
                manager
            }

            // If even the fallback manager is destroyed, nothing is shown and the caller gets
            // null.
            if (manager.isDestroyed) return null

            val existing = manager.findFragmentByTag("AccountBottomSheetDialogFragment")
            // A sheet already showing is not shown again. Only its listener and arguments are
            // replaced.
            return if (existing == null) {
                newInstance(bundleBuilder.toBundle(), listener).apply { show(manager) }
            } else {
                (existing as Oe2AccountBottomSheetDialogFragment)
                    .also { bs ->
                        bs.m_accountChangeListener = listener
                        bs.arguments = bundleBuilder.toBundle()
                    }
            }
        }

        /**
         * Sets the arguments and listener without showing the sheet. A null bundle makes
         * getOrCreateLogic throw later.
         */
        fun newInstance(
            bundle: Bundle?,
            listener: AccountSelectionListener?
        ) = Oe2AccountBottomSheetDialogFragment().apply {
            arguments = bundle
            m_accountChangeListener = listener
        }

        fun updateListener(
            manager: FragmentManager,
            listener: AccountSelectionListener?
        ) {
            // Does nothing when no sheet is currently registered under the tag.
            manager.findFragmentByTag("AccountBottomSheetDialogFragment")
                ?.let {
                    (it as Oe2AccountBottomSheetDialogFragment).m_accountChangeListener = listener
                }
        }

        /** The account chooser of the whole app (the navigation menu's account switch). */
        fun show(manager: FragmentManager) {
            showSystemAccountChooser(manager)
        }

        @JvmStatic
        fun showSystemAccountChooser(manager: FragmentManager) {
            // Shows the chooser without badges and without a listener.
            showSystemAccountChooser(manager, false, null)
        }

        @JvmStatic
        fun showSystemAccountChooser(manager: FragmentManager, showBadges: Boolean) {
            showSystemAccountChooser(manager, showBadges, null)
        }

        /**
         * The primary account is the connection's current account, which is empty when there is
         * none. The display mode is PRIMARY_CHOOSER, with show-all and the header switched on.
         */
        @JvmStatic
        fun showSystemAccountChooser(
            manager: FragmentManager,
            showBadges: Boolean,
            listener: AccountSelectionListener?
        ) {
            (ChooserArgs()
                .setPrimaryAccounts(OptionalValue.ofNullable(ConnectionController.getInstance().currentAccount))
                .setShowAll(true)
                .setShowHeader(true)
                .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER)
                .setShowBadges(showBadges))
                .let {
                    showIfNeeded(manager, it, listener)
                }
        }
    }

    /**
     * Fluent option holder: each set method returns this for chaining. It is Parcelable so it can
     * travel inside the fragment arguments and survive recreation.
     */
    class ChooserArgs() : Parcelable {
        /**
         * The read order must match writeToParcel exactly: the seven flags, then the display mode
         * name, the primary account string and the secondary account string. Both sides pick the
         * boolean or int form by the same SDK_INT check.
         */
        constructor(source: Parcel) : this() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                showAll = source.readBoolean()
                showHeader = source.readBoolean()
                showBadges = source.readBoolean()
                showHidden = source.readBoolean()
                allowSelection = source.readBoolean()
                allowMultiple = source.readBoolean()
                rememberChoice = source.readBoolean()
            } else {
                // Before Q, flags travel as ints, and any nonzero value reads as true.
                showAll = source.readInt() != 0
                showHeader = source.readInt() != 0
                showBadges = source.readInt() != 0
                showHidden = source.readInt() != 0
                allowSelection = source.readInt() != 0
                allowMultiple = source.readInt() != 0
                rememberChoice = source.readInt() != 0
            }
            displayMode = ExpandableAllocationDisplayMode.modeByName(source.readString())
            // Accounts are not written in full. They are stored by their toString and resolved
            // again through AllocationDataHolder, so the restored account is whatever the holder
            // returns for that string at read time.
            primaryAccounts = OptionalValue.ofNullable(
                AllocationDataHolder.findAccount(source.readString())
            )
            secondaryAccounts = OptionalValue.ofNullable(
                AllocationDataHolder.findAccount(source.readString())
            )
        }

        /**
         * The key is the one under which the chooser logic is given its arguments. The returned
         * bundle is never null despite the nullable type.
         */
        fun toBundle(): Bundle? =
            Bundle().apply {
                putParcelable("impact.account.dialog.data", this@ChooserArgs)
            }

        fun setPrimaryAccounts(primaryAccount: OptionalValue<Account>) = this.apply {
            primaryAccounts = primaryAccount
        }

        fun setSecondaryAccounts(secondaryAccount: OptionalValue<Account>) = this.apply {
            secondaryAccounts = secondaryAccount
        }

        fun setShowAll(showAll: Boolean) = this.apply {
            this.showAll = showAll
        }

        fun setAllowMultiple(allowMultiple: Boolean) = this.apply {
            this.allowMultiple = allowMultiple
        }

        fun setShowHeader(showHeader: Boolean) = this.apply {
            this.showHeader = showHeader
        }

        fun setDisplayMode(displayMode: ExpandableAllocationDisplayMode) = this.apply {
            this.displayMode = displayMode
        }

        fun setShowHidden(showHidden: Boolean) = this.apply {
            this.showHidden = showHidden
        }

        fun setAllowSelection(allowSelection: Boolean) = this.apply {
            this.allowSelection = allowSelection
        }

        fun setRememberChoice(rememberChoice: Boolean) = this.apply {
            this.rememberChoice = rememberChoice
        }

        fun setShowBadges(needShowBadges: Boolean) = apply {
            showBadges = needShowBadges
        }

        /**
         * The two account values have public setters, exposed to Java as assign methods. The flags
         * below change only through the builder methods or isShowHidden.
         */
        var primaryAccounts: OptionalValue<Account> = OptionalValue.empty()
            @JvmName("assignPrimaryAccounts") set
        var secondaryAccounts: OptionalValue<Account> = OptionalValue.empty()
            @JvmName("assignSecondaryAccounts") set
        var showAll = false
            private set
        var showHeader = false
            private set
        var showBadges = false
            private set
        var showHidden = false
            private set
        var allowSelection = false
            private set
        var allowMultiple = false
            private set
        /**
         * This is the only flag that starts as true; all the others start as false.
         */
        var rememberChoice = true //by default it is enabled
            private set

        // The flags under the names the chooser reads them by.
        val isShowAll get() = showAll
        val isShowHeader get() = showHeader
        val isShowBadges get() = showBadges
        /**
         * This is the only flag alias that can also be set; Java sees the setter as
         * assignShowHidden.
         */
        var isShowHidden
            get() = showHidden
            @JvmName("assignShowHidden") set(value) { showHidden = value }
        val isAllowSelection get() = allowSelection
        val isAllowMultiple get() = allowMultiple
        val isRememberChoice get() = rememberChoice

        var displayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER
            private set

        override fun describeContents(): Int {
            // No file descriptors are written, so no content flags are reported.
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dest.writeBoolean(showAll)
                dest.writeBoolean(showHeader)
                dest.writeBoolean(showBadges)
                dest.writeBoolean(showHidden)
                dest.writeBoolean(allowSelection)
                dest.writeBoolean(allowMultiple)
                dest.writeBoolean(rememberChoice)
            } else {
                dest.writeInt(if (showAll) 1 else 0)
                dest.writeInt(if (showHeader) 1 else 0)
                dest.writeInt(if (showBadges) 1 else 0)
                dest.writeInt(if (showHidden) 1 else 0)
                dest.writeInt(if (allowSelection) 1 else 0)
                dest.writeInt(if (allowMultiple) 1 else 0)
                dest.writeInt(if (rememberChoice) 1 else 0)
            }
            // Written by enum name and turned back into a mode by modeByName.
            dest.writeString(displayMode.name)

            // An empty account value is written as a null string. The reading side wraps
            // findAccount's result in ofNullable, so it comes back empty.
            dest.writeString(primaryAccounts.map(Account::toString).orElse(null))
            dest.writeString(secondaryAccounts.map(Account::toString).orElse(null))
        }

        companion object CREATOR : Parcelable.Creator<ChooserArgs> {
            /**
             * Parcelable requires this CREATOR; it rebuilds the args through the Parcel
             * constructor.
             */
            override fun createFromParcel(source: Parcel) = ChooserArgs(source)
            override fun newArray(size: Int): Array<ChooserArgs?> = arrayOfNulls(size)
        }
    }
}
