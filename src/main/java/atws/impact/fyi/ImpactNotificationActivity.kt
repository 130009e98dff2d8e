package atws.impact.fyi

import android.os.Bundle
import atws.activity.fyi.BaseNotificationActivity

/**
 * The impact build's FYI notification center: hosts ImpactNotificationFragment (ImpactFyiSubscription
 * shows its disclaimer sheets over this activity). The FYI hub and the push notifications open it; the
 * fragment reads its intent's extras (log id, expand latest unread) as its arguments.
 */
class ImpactNotificationActivity : BaseNotificationActivity<ImpactNotificationFragment>() {

    override fun createFragment(): ImpactNotificationFragment = ImpactNotificationFragment().apply {
        arguments = intent.extras ?: Bundle()
    }
}
