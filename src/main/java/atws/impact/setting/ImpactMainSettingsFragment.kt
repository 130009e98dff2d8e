package atws.impact.setting

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.impact.settings.ImpactSettingsAdapter
import atws.activity.base.BaseFragment
import atws.activity.config.SettingsActivity
import atws.activity.config.SettingsAdapter
import atws.activity.main.RootContainerActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.SettingScreen

/**
 * The impact build's settings list (ImpactSettingsAdapter), a page of the main screen that the navigation menu's
 * settings entry opens; a row opens its screen in SettingsActivity. The regular build's list (MainSettingsFragment)
 * is the same page with its own adapter.
 */
open class ImpactMainSettingsFragment : BaseFragment<BaseSubscription>(), SettingsAdapter.SettingScreenListener, RootContainerActivity.RootFragment {

    /** The list shows the settings that the adapter builds: it subscribes to nothing. */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): BaseSubscription =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = createAdapter()
        return list
    }

    /** The list's rows. */
    open fun createAdapter(): RecyclerView.Adapter<*> = ImpactSettingsAdapter(this)

    override fun getTitle(): String = getString(R.string.SETTINGS)

    override fun openSpecificSettingScreen(context: Context, screen: String, isFromQuote: Boolean) {
        SettingsActivity.openSettingsScreenIfAuthorized(activity, SettingScreen.fromId(screen))
    }
}
