/*
 * Full-access login screen that uses DemoLoginPanel as its login logic on the login_rtao layout,
 * sends toolbar navigation taps to back handling and shows the version text.
 */
package atws.activity.login

import android.os.Bundle
import android.widget.TextView
import atws.app.R
import atws.shared.activity.login.DemoLoginPanel
import atws.shared.ui.TwsToolbar

class FullAccessLoginActivity : BaseFullAccessLoginActivity<DemoLoginPanel>() {

    override fun provideLoginLogic(): DemoLoginPanel =
        DemoLoginPanel(this, R.id.paperFaqButton, R.id.paperFaqDivider)

    override fun contentLayoutId() = R.layout.login_rtao

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        findViewById<TwsToolbar>(R.id.twsToolbar0).navigationView?.setOnClickListener { onBackPressed() }
    }

    override fun setVersion(version: CharSequence?) {
        findViewById<TextView>(R.id.text_version)!!.text = version
    }
}
