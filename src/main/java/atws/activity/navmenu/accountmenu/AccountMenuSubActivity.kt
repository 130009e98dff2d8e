/*
 * Hosts one account-menu sub-fragment, chosen by a string extra in the launching intent.
 * createIntent writes a SubScreenType code name. Both createFragment and onCreateGuarded resolve
 * that name back to the same enum value, which supplies the fragment and the window title. A
 * missing or unknown name falls back to UnknownScreenType, whose placeholder fragment shows
 * nothing and logs an error.
 */
package atws.activity.navmenu.accountmenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import atws.activity.base.BaseSingleFragmentActivity
import atws.activity.navmenu.NavMenuLinksLogic
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import app.resources2.ResourceStrings
import utils.Logger2

class AccountMenuSubActivity: BaseSingleFragmentActivity<AccountMenuSubFragment>() {

    override fun createFragment(): AccountMenuSubFragment {
        // The extra is resolved again here and in onCreateGuarded. A null or unmatched value gives
        // the Unknown placeholder, not a crash.
        return SubScreenType.resolve(intent.getStringExtra(SUB_SCREEN_EXTRA)).createFragment()
    }

    override fun allowShowNavMenu(): Boolean = false

    override fun supportsTheming(): Boolean = true

    override fun customTitleLayoutId(): Int = R.layout.window_title_tws_settings

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val subScreen = intent.getStringExtra(SUB_SCREEN_EXTRA)
        // For HelpAndFeedBack, the title is the help-and-feedback string when allowFeedback() is
        // true and the plain Help string otherwise.
        title = SubScreenType.resolve(subScreen).title(allowFeedback())
        // The toolbar's navigation view acts as back.
        twsToolbar?.getNavigationView()?.setOnClickListener { onBackPressed() }
    }

    /**
     * codeName, not the enum constant name, is what travels in the intent. HelpAndFeedBack uses
     * the code name "HelpAndFeedback".
     */
    enum class SubScreenType(val codeName: String) {
        StatementsAndTax("StatementsAndTax") {
            override fun createFragment(): AccountMenuSubFragment = AccountMenuStatementsTaxFragment()
            override fun title(feedbackAllowed: Boolean): String = ResourceStrings.getString(R.string.STATEMENTS_AND_TAX)
        },
        HelpAndFeedBack("HelpAndFeedback") {
            override fun createFragment(): AccountMenuSubFragment = AccountMenuHelpFeedbackFragment()
            override fun title(feedbackAllowed: Boolean): String = ResourceStrings.getString(if (feedbackAllowed) R.string.HELP_AND_FEEDBACK else R.string.HELP)
        },
        UnknownScreenType("Unknown") {
            override fun createFragment() : AccountMenuSubFragment {
                // Placeholder fragment with an empty links type. It builds no rows, logs an error
                // on each build and sets no click handlers.
                return object : AccountMenuSubFragment() {
                    override fun helper(): NavMenuLinksLogic = NavMenuLinksLogic()
                    override fun layoutResId(): Int = R.layout.simple_setting_fragment
                    override fun linksType(): String { return "" }
                    override fun addPreferencesImpl(prefList: java.util.ArrayList<SettingsBuilder.PrefHolder>) {
                        Logger2.logError("Undefined sub screen for account menu")
                    }
                    override fun setClickListeners() {}
                }
            }
            override fun title(feedbackAllowed: Boolean): String = ""
        };

        abstract fun createFragment(): AccountMenuSubFragment
        abstract fun title(feedbackAllowed: Boolean): String

        companion object {
            fun resolve(codeName: String?) : SubScreenType {
                if (codeName == null) return UnknownScreenType
                // Linear, case-sensitive search on codeName. "HelpAndFeedback" resolves to
                // HelpAndFeedBack, but the enum name "HelpAndFeedBack" matches nothing and
                // resolves to UnknownScreenType.
                return values().find { it.codeName == codeName } ?: UnknownScreenType
            }
        }
    }

    companion object {

        private const val SUB_SCREEN_EXTRA = "SUB_SCREEN"

        /**
         * Stores codeName under SUB_SCREEN_EXTRA, the key that createFragment and onCreateGuarded
         * read back.
         */
        fun createIntent(content: Context, screenType: SubScreenType): Intent {
            val intent = Intent(content, AccountMenuSubActivity::class.java)
            intent.putExtra(SUB_SCREEN_EXTRA, screenType.codeName)
            return intent
        }
    }
}
