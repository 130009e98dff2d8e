package atws.impact.login

import android.os.Bundle
import atws.activity.login.BaseMainLoginActivity
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtil
import text.LogMessage

/**
 * The partner (HSBC) login screen: the login goes through the bank's app (HsbcLoginLogic).
 */
class HsbcLoginActivity : BaseMainLoginActivity<HsbcLoginLogic>() {

    override fun provideLoginLogic(): HsbcLoginLogic = HsbcLoginLogic(this)

    override fun getThemeId(): Int = ThemeUtil.resolveThemeStyle(this)

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        initToolbar(R.id.impact_login_toolbar)
    }

    override fun setVersion(version: CharSequence?) {
        // the partner screen shows no version
    }

    override fun onLoginError(err: LogMessage) {
        super.onLoginError(err)
        m_logic?.handleLoginReason(err)
    }

    override fun applyBackgroundColorFilter(active: Boolean) {
        // no background to tint
    }

    override fun initStatusBar() {
        tintStatusBar(BaseUIUtil.resolveColor(this, R.attr.impact_content), !ThemeUtil.isDarkTheme(this))
    }

    override fun initUsername() {
        // the bank's app logs in; there is no username to fill
    }

    override fun contentLayoutId(): Int = R.layout.impact_login_activity

    override fun createMaintenanceBottomSheet(): TwsBottomSheetDialogFragment = ImpactMaintenanceBottomSheetFragment.createInstance()

    override fun windowBackground(): Int = 0
}
