/*
 * Base for account-menu sub-screens. It builds a preference screen from a links subscription plus
 * subclass-supplied rows. The subscription is created from the subclass's helper() and
 * linksType(), and its helper drives both addItemsFromLinks and setClicksFromLinks through
 * matching item keys. Each build first collects PrefHolders from addPreferencesImpl, installs a
 * fresh screen, and only then calls setClickListeners, since handlers attach to preferences looked
 * up by key. A subscription-manager feature listener, registered only while the fragment is
 * resumed, triggers that rebuild when a feature becomes enabled.
 */
package atws.activity.navmenu.accountmenu

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.preference.Preference
import atws.activity.config.CommonSettingFragmentWithSubscription
import atws.activity.navmenu.NavMenuConfigProvider
import atws.activity.navmenu.NavMenuLinksLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.SettingsBuilder
import atws.shared.activity.links.BaseLinksLogic
import atws.shared.activity.links.LinksHost
import atws.shared.util.BaseUIUtil
import control.ConnectionController
import control.FeatureListener

abstract class AccountMenuSubFragment : CommonSettingFragmentWithSubscription<AccountMenuLinksSubscription>(), LinksHost {

    abstract fun helper(): NavMenuLinksLogic

    abstract fun linksType(): String

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): AccountMenuLinksSubscription {
        // helper() and linksType() are called once per subscription creation, so each subclass
        // should return a new helper and a fixed type.
        return AccountMenuLinksSubscription(key, helper(), linksType())
    }

    open fun state(): BaseLinksLogic.STATE = BaseLinksLogic.STATE.OK

    override fun hasBulletins(): Boolean = false

    public override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so feature changes rebuild the screen only while
        // it is resumed.
        ConnectionController.getInstance().subscriptionManager.addListener(listener)
    }

    public override fun onPause() {
        ConnectionController.getInstance().subscriptionManager.removeListener(listener)
        super.onPause()
    }

    /**
     * Only enable events cause a rebuild, and only when the lifecycle is at least STARTED. The
     * rebuild is posted to the UI thread.
     */
    private val listener = FeatureListener { _, enabled ->
        if (enabled && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            BaseUIUtil.runOnUiThreadOrPlatform { notifyChange() }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferences()
        setClickListeners()
    }

    override fun notifyChange() {
        // The old screen is dropped first, and the rebuild then repeats the same build-then-wire
        // order as onCreatePreferences.
        preferenceScreen = null
        addPreferences()
        setClickListeners()
    }

    abstract fun setClickListeners()

    private fun addPreferences() {
        // Every build uses a brand-new screen, so rows from the previous build never linger.
        val screen = preferenceManager.createPreferenceScreen(preferenceManager.context)
        val prefList = ArrayList<SettingsBuilder.PrefHolder>()
        addPreferencesImpl(prefList)
        SettingsBuilder.factory.addPreferences(preferenceManager.context, screen, prefList)
        preferenceScreen = screen
    }

    /**
     * Uses the same helper and item keys as addItemsFromLinks, so each link row gets a handler
     * that opens its own link item.
     */
    fun setClicksFromLinks() {
        val helper = getOrCreateSubscription().getHelper()
        // A non-selectable helper yields no handlers, just as addItemsFromLinks yields no rows.
        if (helper.isSelectable()) {
            for (i in 0 until helper.getItemCount()) {
                // Null items, null keys and keys with no matching preference are skipped.
                helper.getItem(i)?.let { linkItem ->
                    linkItem.getKey()?.let { id ->
                        findPreference<Preference?>(id)?.setOnPreferenceClickListener {
                            helper.openLink(it.context, linkItem)
                            true
                        }
                    }
                }
            }
        }
    }

    fun addItemsFromLinks(list: java.util.ArrayList<SettingsBuilder.PrefHolder>) {
        val helper = getOrCreateSubscription().getHelper()
        if (helper.isSelectable()) {
            for (i in 0 until helper.getItemCount()) {
                helper.getItem(i)?.let { linkItem ->
                    linkItem.getKey()?.let { id ->
                        val iconId = NavMenuConfigProvider.getFeatureValue(linkItem.getKey())
                        // The key becomes the preference key that setClicksFromLinks later
                        // searches for.
                        list.add(SettingsBuilder.PrefHolder(id, linkItem.getText(), iconId, SettingsBuilder.SettingType.TINTED))
                    }
                }
            }
        }
    }

    abstract fun addPreferencesImpl(prefList: java.util.ArrayList<SettingsBuilder.PrefHolder>)
}
