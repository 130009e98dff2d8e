/*
 * Hosts a single DividendsFragment in the impact container, with a shrinking toolbar titled with
 * the contract's symbol label. The intent extras feed both the fragment, which gets them as its
 * arguments, and a ContractDetailsData that supplies the title. onCreateGuarded sets the container
 * type before running base creation, then sets up the toolbars. The toolbar's expanded state is
 * saved and restored under the "toolbar_expanded" bundle key.
 */
package atws.impact.dividends

import android.os.Bundle
import app.resources2.ResourceStrings
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.BaseSingleFragmentActivity
import atws.activity.contractdetails.ContractDetailsData
import atws.app.R

/**
 * Single fragment activity to keep the Dividends fragment.
 *
 * Toolbar shrink functionality implemented as in the Explore container fragment.
 */
class DividendsActivity : BaseSingleFragmentActivity<DividendsFragment>() {

  override fun createFragment(): DividendsFragment {
    val extras = intent.extras
    // Extras must be present here; the !! throws NullPointerException if the intent carries none.
    return DividendsFragment.newInstance(extras!!)
  }

  override fun enableImpactTradeLaunchpad() = false

  override fun allowShowNavMenu() = false

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    // Set ahead of the base creation step rather than after it.
    setRootContainerType(BaseActivity.ContainerType.IMPACT)
    super.onCreateGuarded(savedInstanceState)

    val extras = intent.extras ?: throw IllegalArgumentException("Activity has no extras in bundle")
    val contractData = ContractDetailsData(extras, false)
    // Each toolbar gets the same back handling and title, e.g. "DIVIDEND_HISTORY_TITLE" formatted
    // with the symbol label.
    twsToolbars.forEach { toolbar ->
      toolbar.navigationView?.setOnClickListener { onBackPressed() }
      toolbar.setTitleText(ResourceStrings.formatString(R.string.DIVIDEND_HISTORY_TITLE, contractData.symbolLabel))
    }

    // On a fresh launch the third argument is null; on restore it is the saved flag, or true if
    // the key is missing.
    setBehaviors(
      BaseFragmentActivity.ToolbarBehavior.SHRINK,
      true,
      savedInstanceState?.getBoolean("toolbar_expanded", true)
    )
  }

  override fun supportsTheming() = true
  override fun customTitleLayoutId() = R.layout.window_title_impact_dividend_collapsible

  override fun onSaveInstanceStateGuarded(outState: Bundle?) {
    super.onSaveInstanceStateGuarded(outState)
    // Nothing is saved when there is no collapser, so restore then falls back to true.
    twsToolbarCollapser?.let { it.isExpanded() }?.let { toolbarExpanded ->
      outState?.putBoolean("toolbar_expanded", toolbarExpanded)
    }
  }
}
