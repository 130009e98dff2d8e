package atws.impact.converter

import android.app.Activity
import android.os.Bundle
import android.view.View
import atws.activity.base.ToolbarHost
import control.ConnectionController
import impact.toolbar.ImpactActivityHelper

/**
 * The account chooser in the title bar of the currency screens (converter, close currencies): with
 * several accounts the impact account chooser panel stands in the toolbar while the screen is
 * shown, until a step that can't change the account hides it (hideAccountSelector).
 */
class ConverterLogic(private val listener: ConverterLogicListener) {

    interface ConverterLogicListener {
        fun activity(): Activity
    }

    private var m_selectorHidden = false

    private fun toolbarHost(): ToolbarHost? = listener.activity() as? ToolbarHost

    private fun isMultiAccount(): Boolean = !ConnectionController.getInstance().getAllocationDataHolder().isSingleAccount()

    fun onCreate(savedInstanceState: Bundle?) {
        showAccountSelector()
    }

    /** The toolbar may have been rebuilt while the screen was away; the panel is added once again if missing. */
    fun onResume() {
        showAccountSelector()
    }

    /** The panel stays with the toolbar; nothing is held while paused. */
    fun onPause() {
    }

    /** The panel goes with the activity's toolbar; nothing else to release. */
    fun onDestroy() {
    }

    fun hideAccountSelector() {
        m_selectorHidden = true
        toolbarHost()?.findViewInToolbar(ACCOUNT_CHOOSER_TAG)?.forEach { (it as? View)?.visibility = View.GONE }
    }

    private fun showAccountSelector() {
        if (!m_selectorHidden && isMultiAccount()) {
            ImpactActivityHelper.showAccountChooser(toolbarHost())
        }
    }

    companion object {
        /** The tag ImpactActivityHelper.showAccountChooser gives the panel. */
        private const val ACCOUNT_CHOOSER_TAG = "acc_chooser"
    }
}
