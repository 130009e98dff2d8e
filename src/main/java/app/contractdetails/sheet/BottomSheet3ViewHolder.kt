/*
 * Hosts the contract-details section fragments inside the bottom sheet's content container and
 * tracks those that implement ContractDetailsSection. populateSections must run first: it stores
 * the contract details fragment's child FragmentManager, creates or reuses one fragment per
 * bottom-sheet descriptor, remembers the orders fragment's tag and gives each section the initial
 * record. After that, refreshSections passes each record update to every section and reveals
 * hidden sections that the record lists as visible. The collect methods merge the sections'
 * market-data flags, and onOrderItemClicked routes an order row to the orders fragment. Before
 * populateSections runs, the section list is empty and showSection does nothing.
 */
package app.contractdetails.sheet

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails4.BottomSheetViewHolder
import atws.app.R
import atws.impact.contractdetails3.ContractDetailsFragment
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor
import atws.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import atws.impact.contractdetails3.sections.ContractDetailsSection
import contractdetails.SectionView
import control.AppType
import control.Record
import app.jaltavio.table.OrderRow
import app.marketdata.IntFlags
import app.contracts.SecType
import text.StringUtils

class BottomSheet3ViewHolder(
        bottomSheet: ViewGroup) : BottomSheetViewHolder(bottomSheet), SectionView {

    /**
     * Filled only by populateSections, in descriptor order; each entry is a Fragment that also
     * implements ContractDetailsSection.
     */
    private val sections = ArrayList<ContractDetailsSection>()

    /**
     * Set only when a descriptor's code name matches ORDERS; if it stays null, onOrderItemClicked
     * logs an unknown-tag error.
     */
    private var ordersFragmentTag: String? = null
    private var contractDetailsFragment: ContractDetailsFragment? = null
    /**
     * Child manager of the contract details fragment; every show, add and hide transaction in this
     * class goes through it.
     */
    private var fragmentManager: FragmentManager? = null

    override fun title(): String = ""

    override fun loggerName(): String = "BottomSheet3ViewHolder"

    fun refreshSections(record: Record) {
        sections.forEach { section ->
            val fragment = section as Fragment
            section.updateUiFromRecord(record)

            // A null tag set reveals nothing. A section is shown only if it is hidden, its tag is
            // listed and it reports it can be visible. commitNow applies the show before its
            // subscription is activated, so on later calls the fragment is visible and is not
            // shown again.
            record.visibleSectionTags()?.apply {
                if (fragment.isVisible.not() && this.contains(fragment.tag) && section.canBeVisible()) {
                    fragmentManager?.beginTransaction()?.show(fragment)?.commitNow()
                    section.getSubscription()?.setActive(true)
                }
            }
        }
    }

    /**
     * Finds the orders fragment by tag and passes the clicked order row to it for editing.
     */
    open fun onOrderItemClicked(fragmentManager: FragmentManager, orderRow: OrderRow) {
        // The lookup uses the manager passed in, not the stored one; apply returns its non-null
        // receiver, so the elvis branch runs only when no orders tag was recorded.
        ordersFragmentTag?.apply {
            val fragment = fragmentManager.findFragmentByTag(this) as BaseContractDetailsOrdersFragment?

            if (fragment != null) {
                fragment.onLiveOrderClick(orderRow)
            } else {
                logger().err(".onOrderItemClicked can't open Order Edit screen. Order fragment was not found by tag: $ordersFragmentTag")
            }
        } ?: logger().err(".onOrderItemClicked can't open Order Edit screen. Unknown tag for Orders fragment")
    }

    /**
     * Unknown tags and fragments that are already visible are ignored; unlike refreshSections, the
     * commit is asynchronous and no subscription is activated.
     */
    override fun showSection(tag: String) {
        val fragment: Fragment? = fragmentManager?.findFragmentByTag(tag)
        if (fragment != null) {
            if (fragment.isVisible.not()) {
                fragmentManager?.apply {
                    this.beginTransaction()?.apply {
                        show(fragment)?.commit()
                    }
                }
            }
        }
    }

    fun collectMktDataFlags(): IntFlags {
        // Unions the flags of every section; sections that return null add nothing, so with no
        // sections the result is a freshly constructed IntFlags.
        val flags = IntFlags()

        sections.forEach { section ->
            section.mktDataFlags()?.apply {
                flags.addFlags(this)
            }
        }
        return flags
    }


    /**
     * Same merge as collectMktDataFlags, but over the flags each section wants for the underlying
     * contract.
     */
    fun collectUnderlyingMktDataFlags(): IntFlags {
        val flags = IntFlags()

        this.sections.forEach { section ->
            section.underlyingMktDataFlags()?.apply {
                flags.addFlags(this)
            }
        }
        return flags
    }

    fun populateSections(fragment: ContractDetailsFragment, cdData: ContractDetailsData) {
        val record = cdData.record()
        contractDetailsFragment = fragment
        val fragmentManager: FragmentManager = fragment.childFragmentManager.also {
            this.fragmentManager = it
        }
        // A single transaction collects the adds and hides for all descriptors, so they are
        // applied together by one commit.
        val transaction = fragmentManager.beginTransaction()
        val descriptors = ContractDetails3SectionDescriptor.descriptors(
                AppType.currentApp(),
                record,
                SecType.fromCode(cdData.getDataCache().getCode()),
                ContractDetails3SectionDescriptor.SectionPosition.BOTTOM_SHEET)

        descriptors.forEach { config ->
            val fragmentTag = ContractDetails3SectionDescriptor.fragmentTagName(ContractDetails3SectionDescriptor.SectionPosition.BOTTOM_SHEET, config)
            if (StringUtils.areEqual(config.getCodeName(), ContractDetails3SectionDescriptor.ORDERS.codeName())) {
                ordersFragmentTag = fragmentTag
            }

            // A fragment already registered under the tag, such as one restored by the manager, is
            // reused without being added again or given new arguments.
            var fragment = fragmentManager.findFragmentByTag(fragmentTag)

            if (fragment == null) {
                // The fragment class needs a public no-argument constructor; its arguments come
                // from the descriptor and the contract details data.
                fragment = config.getFragmentClass().newInstance() as Fragment
                fragment.arguments = ContractDetails3SectionDescriptor.prepareFragmentBundle(config, cdData)
                transaction.add(R.id.bottom_sheet_content_container, fragment, fragmentTag)

                // Sections flagged to show a separator start hidden, and refreshSections or
                // showSection can reveal them later.
                if (config.isShowSeparator) {
                    transaction.hide(fragment)
                }
            }
            // Fragments that are not sections are still added to the container but are not tracked
            // or updated.
            val section: ContractDetailsSection? = fragment as? ContractDetailsSection
            if (section != null) {
                section.setContainer(this)
                section.updateUiFromRecord(record)
                sections += section
            }
        }

        // The commit is skipped when every fragment was reused and nothing was added or hidden.
        if (transaction.isEmpty.not()) {
            transaction.commit()
        }
    }
}
