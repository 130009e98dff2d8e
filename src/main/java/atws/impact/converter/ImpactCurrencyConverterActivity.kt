/*
 * Hosts the currency-conversion workflow and swaps between the To selector, the From selector, the
 * converter and the post-trade screen, based on the state of one shared
 * ImpactConverterSubscription. That subscription is taken over from an existing one when
 * locateSubscription finds it, and is created otherwise. Two currency-pair listeners can apply a
 * currency passed in the launching intent: the extra "atws.converter.fx_from" decides which side
 * it fills. After a listener applies it, the current fragment refreshes. Lifecycle events are
 * forwarded to ConverterLogic. The companion builds the launch intent.
 */
package atws.impact.converter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.BaseSingleFragmentActivity
import atws.activity.converter.CurrencyPairSubscription
import atws.app.R
import atws.shared.app.AppController
import atws.shared.util.BaseUIUtil
import control.ConnectionController
import currency.Currency2
import app.flags.OrderPreviewModel
import text.Logger
import utils.SnackbarHelper

class ImpactCurrencyConverterActivity : BaseSingleFragmentActivity<ImpactConverterBaseFragment>(), ConverterLogic.ConverterLogicListener {
  /**
   * Cached by getSubscription(); other methods read this field directly and get null until
   * getSubscription() has run.
   */
  private var m_subscription: ImpactConverterSubscription? = null
  /**
   * Receives onCreate, onResume, onPause and onDestroy from the matching lifecycle methods below.
   */
  private val logic: ConverterLogic = ConverterLogic(this)

  fun currencyPairListenerForTo(): BaseCurrencyPairListener {
    return m_currencyPairListenerForTo
  }

  fun currencyPairListenerForFrom(): BaseCurrencyPairListener {
    return m_currencyPairListenerForFrom
  }

  fun currencyPairDataListener(): CurrencyPairSubscription.CurrencyPairDataListener {
    return m_currencyPairDataListener
  }

  private val m_currencyPairListenerForTo = object : BaseCurrencyPairListener(this) {
    override fun findCurrency(currencyId: String?): Currency2? {
      return Currency2.findByCode(currencyId, getSubscription().toCurrenciesSupported())
    }

    override fun shouldApplyIntentCurrency(): Boolean {
      // Applies only when the intent carries fx_from = false. The default true means an intent
      // without the extra never sets the target from it.
      return !intent.getBooleanExtra("atws.converter.fx_from", true)
    }

    override fun currentFragment(): ImpactConverterBaseFragment? {
      return fragment()
    }

    override fun sourceIntent(): Intent {
      return intent
    }

    override fun applyCurrency(currency: Currency2?) {
      getSubscription().setToCurrency(currency)
    }
  }

  private val m_currencyPairListenerForFrom = object : BaseCurrencyPairListener(this) {
    override fun findCurrency(currencyId: String?): Currency2? {
      return Currency2.findByCode(currencyId, getSubscription().fromCurrencies())
    }

    override fun shouldApplyIntentCurrency(): Boolean {
      // Applies only when fx_from is explicitly true. Together with the To listener, at most one
      // side takes the intent currency.
      return intent.getBooleanExtra("atws.converter.fx_from", false)
    }

    override fun currentFragment(): ImpactConverterBaseFragment? {
      return fragment()
    }

    override fun sourceIntent(): Intent {
      return intent
    }

    override fun applyCurrency(currency: Currency2?) {
      getSubscription().setFromCurrency(currency)
    }
  }

  /**
   * Refreshes the current fragment whenever pair data changes, without switching threads.
   */
  private val m_currencyPairDataListener = CurrencyPairSubscription.CurrencyPairDataListener { fragment()?.refreshData() }

  abstract class BaseCurrencyPairListener(val m_activity: Activity) : CurrencyPairSubscription.CurrencyPairListener {
    abstract fun findCurrency(currencyId: String?): Currency2?

    abstract fun shouldApplyIntentCurrency(): Boolean

    abstract fun currentFragment(): ImpactConverterBaseFragment?

    abstract fun sourceIntent(): Intent

    abstract fun applyCurrency(currency: Currency2?)

    /**
     * If the intent names a currency that findCurrency cannot match, nothing is applied and no
     * refresh happens. With no currency extra, or when this side does not apply, it only
     * refreshes.
     */
    fun refreshFromIntent() {
      if (shouldApplyIntentCurrency()) {
        val intent = sourceIntent()
        val bundle = intent.extras
        val value = bundle?.getString("atws.converter.fx_currency")
        val currency: Currency2? = findCurrency(value)
        if (value != null) {
          if (currency != null) {
            applyCurrency(currency)
            currentFragment()?.refreshData()
          }
        } else {
          currentFragment()?.refreshData()
        }
      } else currentFragment()?.refreshData()
    }

    override fun onCurrencyPairChanged() {
      // refreshFromIntent touches fragments, so it is run on the UI thread.
      m_activity.runOnUiThread {
        refreshFromIntent()
      }
    }
  }

  override fun onNavMenuClick(v: View?) {
    onBackPressed()
  }

  override fun customTitleLayoutId(): Int {
    // A single account gets the simple title bar; several accounts get the account-chooser title.
    return if (ConnectionController.getInstance().getAllocationDataHolder().isSingleAccount()) R.layout.window_title_impact_simple_collapsible_noprivacy else R.layout.impact_window_title_account_chooser_no_privacy
  }

  override fun setupHeader() {
    val fragment = fragment()
    if (fragment != null) {
      setTitle(fragment.title())
      if (ConnectionController.getInstance().getAllocationDataHolder().isSingleAccount()) {
        setBehaviors(fragment.toolbarBehavior(), true, fragment.toolbarExpanded())
      } else {
        setBehaviors(BaseFragmentActivity.ToolbarBehavior.NONE, true, null)
      }
    }
  }

  /**
   * Resolution order: cached field, then an existing subscription from locateSubscription, then a
   * new one built from createSubscriptionKey.
   */
  override fun getSubscription(): ImpactConverterSubscription {
    if (m_subscription == null) {
      val sub = locateSubscription()
      if (sub != null) {
        m_subscription = sub as ImpactConverterSubscription
      }
    }

    if (m_subscription == null) {
      m_subscription = ImpactConverterSubscription(createSubscriptionKey())
    }
    return m_subscription!!
  }

  override fun activity(): ImpactCurrencyConverterActivity {
    return this
  }

  override fun onDestroyGuarded() {
    logic.onDestroy()
    super.onDestroyGuarded()
  }

  override fun enableImpactTradeLaunchpad(): Boolean {
    return false
  }

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    setRootContainerType(BaseActivity.ContainerType.IMPACT)
    super.onCreateGuarded(savedInstanceState)

    BaseUIUtil.applyWatermark(findViewById<TextView>(R.id.watermark_text))

    logic.onCreate(savedInstanceState)
  }

  override fun onResumeGuarded() {
    super.onResumeGuarded()
    logic.onResume()
    val fragment: Fragment? = supportFragmentManager.findFragmentByTag("AccountBottomSheetDialogFragment")
    // The snackbar anchors inside the account bottom sheet while it is showing, and otherwise in
    // the activity's coordinator.
    SnackbarHelper().show(this, fragment?.view?.findViewById<View>(R.id.impact_acc_dialog_container) ?: contentView().findViewById<View>(R.id.coordinator))
  }

  override fun onPause() {
    super.onPause()
    logic.onPause()
  }

  fun loadWorkflowElementFragment() {
    runOnUiThread {
      // Post-trade takes priority, then a missing target, then a missing source. For example, with
      // a target set and no source, the From selector is loaded.
      if (getSubscription().isPostTrade()) {
        loadPostTradeFragment()
      } else if (getSubscription().toCurrency() == null) {
        loadToFragment()
      } else if (getSubscription().fromCurrency() == null) {
        loadFromFragment()
      } else {
        loadConverterFragment()
      }
    }
  }

  private fun loadToFragment() {
    val fragment = fragment()
    // Each loader skips the change when that screen type is already showing, so repeated calls do
    // not stack duplicate fragments.
    if (fragment?.type() != ImpactConverterBaseFragment.Type.TO) {
      changeFragment(ImpactConverterToFragment::class.java, null, true)
    }
  }

  private fun loadFromFragment() {
    val fragment = fragment()
    if (fragment?.type() != ImpactConverterBaseFragment.Type.FROM) {
      changeFragment(ImpactConverterFromFragment::class.java, null, true)
    }
  }

  private fun loadPostTradeFragment() {
    val fragment = fragment()
    if (fragment?.type() != ImpactConverterBaseFragment.Type.POST) {
      // Clears the back stack and adds no back-stack entry, so Back cannot return to the earlier
      // workflow screens.
      clearFragmentBackStack()
      changeFragment(ImpactConverterPostTradeFragment::class.java, null, false)
    }
  }

  private fun loadConverterFragment() {
    val fragment = fragment()
    if (fragment?.type() != ImpactConverterBaseFragment.Type.CONVERT) {
      val subs = m_subscription
      // prepareConversion runs before the converter fragment is created; it is skipped when no
      // subscription has been resolved.
      subs?.prepareConversion()

      changeFragment(ImpactConverterFragment::class.java, null, true)
    }
  }

  override fun createFragment(): ImpactConverterBaseFragment {
    // fx_from true or absent starts on the To selector; fx_from false starts on the From selector.
    // The intent currency then fills the other side.
    return if (intent.getBooleanExtra("atws.converter.fx_from", true)) ImpactConverterToFragment() else ImpactConverterFromFragment()
  }

  override fun onCreateDialog(id: Int): Dialog? {
    var dialog: Dialog? = null
    when (id) {
      // Ids 13 and 16 come from the subscription's dialogs; both yield null if no subscription has
      // been resolved yet.
      13 -> {
        val sub = m_subscription
        dialog = sub?.getErrorDialog()
      }

      16 -> {
        val sub = m_subscription
        dialog = sub?.getDialog()
      }

      else -> {
        dialog = super.onCreateDialog(id)
      }
    }
    return dialog
  }

  fun hideAccountSelector() {
    logic.hideAccountSelector()
  }

  fun showPreviewBottomSheet(info: OrderPreviewModel.OrderPreviewInfo?) {
    // Looks up the preview sheet in the current fragment's child manager under the tag the alert
    // dialog uses when showing it; without it, nothing happens.
    val dialog: ImpactConverterPreviewBottomSheetDialog? = fragment()?.childFragmentManager?.findFragmentByTag("atws.impact.converter.ImpactConverterPreviewBottomSheetDialog") as ImpactConverterPreviewBottomSheetDialog?

    if (dialog != null) {
      dialog.updatePreview(info)
    }
  }

  fun showPreviewBottomSheetError(errorMessage: String?) {
    val dialog: ImpactConverterPreviewBottomSheetDialog? = fragment()?.childFragmentManager?.findFragmentByTag("atws.impact.converter.ImpactConverterPreviewBottomSheetDialog") as ImpactConverterPreviewBottomSheetDialog?

    if (dialog != null) {
      dialog.previewFailed(errorMessage)
    }
  }

  override fun clearToolbarToolViews() {
  }

  override fun supportsTheming(): Boolean {
    return true
  }

  override fun allowShowNavMenu(): Boolean {
    return false
  }

  fun accountChanged() {
    // Account changes drop every back-stacked workflow screen.
    clearFragmentBackStack()
  }

  fun closePositionMode(): Boolean {
    return false
  }

  override fun logger(): Logger {
    return super.logger()
  }

  companion object {
    fun createIntent(context: Context, currency: String?, isFrom: Boolean): Intent {
      val intent = Intent(context, ImpactCurrencyConverterActivity::class.java)
      // Both extras are added only with a currency. Without one, createFragment starts on the To
      // selector and neither listener applies anything.
      if (currency != null) {
        intent.putExtra("atws.converter.fx_currency", currency)
        intent.putExtra("atws.converter.fx_from", isFrom)
      }
      return intent
    }

    @JvmStatic
    fun getStartIntent(context: Context, currency: String?, isFrom: Boolean): Intent {
      return Companion.createIntent(context, currency, isFrom)
    }

    @JvmStatic
    fun startActivity(activity: FragmentActivity, currency: String?, isFrom: Boolean) {
      Companion.start(activity, currency, isFrom)
    }

    /**
     * isFrom defaults to false, so a currency passed alone opens the From selector with the
     * currency as target. The launch happens only if AppController supplies a non-null context.
     */
    fun start(activity: FragmentActivity, currency: String? = null, isFrom: Boolean = false) {
      AppController.startActivityFromActivity(activity
      ) { context: Context? ->
        if (context != null) {
          activity.startActivity(
              Companion.createIntent(context, currency, isFrom)
          )
        }
      }
    }
  }
}
