/*
 * Hosts the close-currencies fragment. Layout, title layout, root container type and toolbar
 * behavior each depend on whether the allocation data holds a single account. Create, resume,
 * pause and destroy are forwarded to ConverterLogic. Creation also adds a FAQ button below the
 * content, and the toolbar's expanded state is saved so it can be restored after recreation.
 * Callers start the screen through launch, which passes a position key that the fragment later
 * reads.
 */
package atws.impact.converter

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import atws.activity.base.ActivityCollapser
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.converter.BaseCloseCurrenciesActivity
import atws.app.R
import atws.shared.activity.base.RoRwSwitchLogic2
import atws.shared.util.BaseUIUtil
import atws.shared.util.FaqUtils
import atws.shared.util.FeatureUtils
import atws.shared.util.RequestCodes
import control.ConnectionController
import text.Logger

class ImpactCloseCurrenciesActivity : BaseCloseCurrenciesActivity<ImpactCloseCurrenciesFragment>(), ConverterLogic.ConverterLogicListener {
    private val logic = ConverterLogic(this)

    /**
     * Passing the intent extras as arguments lets the fragment read the position key that launch
     * puts under "atws.act.contractdetails.orderOrigin".
     */
    override fun createFragment() = ImpactCloseCurrenciesFragment().apply {
        arguments = intent.extras
    }

    override fun activity() = this@ImpactCloseCurrenciesActivity
    override fun enableImpactTradeLaunchpad() = false
    override fun logger(): Logger = super.logger()
    override fun supportsWideScreen() = true
    override fun allowShowNavMenu() = false
    fun closePositionMode() = true

    override fun layout() = if (ConnectionController.getInstance().getAllocationDataHolder().isSingleAccount()) {
        super.layout()
    } else {
        R.layout.close_currencies_multi_acc
    }

    override fun customTitleLayoutId(): Int {
        return if (ConnectionController.getInstance().getAllocationDataHolder().isSingleAccount()) {
            R.layout.window_title_impact_close_currencies
        } else {
            R.layout.window_title_impact_close_currencies_multi_acc
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The IMPACT container type is set only for a single account, and before the super call,
        // so it is already in effect when base creation runs.
        if (ConnectionController.getInstance().getAllocationDataHolder().isSingleAccount()) {
            setRootContainerType(BaseActivity.ContainerType.IMPACT)
        }
        super.onCreateGuarded(savedInstanceState)
        logic.onCreate(savedInstanceState)
        twsToolbars.forEach { toolbar ->
            toolbar.navigationView?.setOnClickListener {
                onBackPressed()
            }
        }

        // The third argument is null on first creation; after recreation it restores the saved
        // expanded state, and it defaults to true when the key is missing.
        setBehaviors(
            if (ConnectionController.getInstance().getAllocationDataHolder().isSingleAccount()) BaseFragmentActivity.ToolbarBehavior.SHRINK else BaseFragmentActivity.ToolbarBehavior.NONE,
            true,
            savedInstanceState?.getBoolean("toolbar_expanded", true)
        )

        BaseUIUtil.setEnvironmentLabel(findViewById(R.id.watermark_text))

        // Inflate the extra button layout below the content
        val extraBottomViewStub = findViewById<View>(R.id.extraBottomView) as ViewStub
        // layoutResource has to be set before inflate(), or the stub would inflate its default
        // layout.
        extraBottomViewStub.layoutResource = R.layout.impact_close_currencies_extra_button
        extraBottomViewStub.inflate()
        // The !! throws if the inflated extra layout lacks the FAQ button id.
        val faqButton = findViewById<View?>(R.id.convert_currency_faq_source)!!
        faqButton.visibility = if (FeatureUtils.isNotRestricted()) View.VISIBLE else View.GONE
        faqButton.setOnClickListener { FaqUtils.openFaqWithResId("all_close_nominal_fx", R.string.CLOSE_CURRENCIES_FAQ_HEADER) }
    }

    /**
     * ConverterLogic is torn down before the base destroy, while resume and pause reach it only
     * after the base handlers have run.
     */
    override fun onDestroyGuarded() {
        logic.onDestroy()
        super.onDestroyGuarded()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        logic.onResume()
    }

    override fun onPause() {
        super.onPause()
        logic.onPause()
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)
        // Without a toolbar collapser nothing is saved, so the next creation uses the default
        // expanded value of true.
        val isExpanded = twsToolbarCollapser?.isExpanded() ?: return
        outState?.putBoolean("toolbar_expanded", isExpanded)
    }

    companion object {
        fun launch(activity: BaseActivity<*>?, positionKey: String?) {
            // Does nothing when isActivityOf reports that the caller is already this activity.
            // Otherwise activity!! throws on a null caller.
            if (!ActivityCollapser.isActivityOf(activity, ImpactCloseCurrenciesActivity::class.java)) {
                RoRwSwitchLogic2.startActivity(
                    activity!!,
                    Intent(activity, ImpactCloseCurrenciesActivity::class.java).apply {
                        putExtra("atws.act.contractdetails.orderOrigin", positionKey)
                    },
                    RequestCodes.CLOSE_CURRENCIES,
                )
            }
        }
    }
}
