package atws.impact.fyi

import atws.activity.fyi.BaseNotificationActivity

/**
 * The impact build's FYI notification center: hosts ImpactNotificationFragment (ImpactFyiSubscription
 * shows its disclaimer sheets over this activity).
 */
class ImpactNotificationActivity : BaseNotificationActivity<ImpactNotificationFragment>() {

    override fun createFragment(): ImpactNotificationFragment = ImpactNotificationFragment()
}
