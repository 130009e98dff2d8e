/*
 * Builds the Help and Feedback account sub-screen and wires what each of its rows does.
 * addPreferencesImpl asks the base class for link-driven Help rows and adds fixed Feedback rows.
 * Which rows appear depends on allowFeedback(), FeedbackHelper.isFeedbackEnabled(), the build type
 * and demo mode. The string keys in the companion object are the link between the rows created
 * here and the click handlers set in setClickListeners, which the base class runs after every
 * rebuild. onViewCreated separately shows or hides an app-rating prompt in the layout.
 */
package atws.activity.navmenu.accountmenu

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import app.bridge.ConnectionClient
import atws.activity.base.BaseActivity
import atws.activity.navmenu.PrivateLabelNavMenu
import atws.activity.rating.RatingActivity
import atws.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.app.AppController
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import control.ConnectionController
import intro.FeedbackHelper
import links.LinkType
import app.resources2.ResourceStrings

class AccountMenuHelpFeedbackFragment : AccountMenuSubFragment() {

    override fun helper(): PrivateLabelNavMenu = PrivateLabelNavMenu()

    /**
     * The result becomes the links type of this screen's subscription in
     * AccountMenuSubFragment.createSubscription. Debug builds use the fixed "private_label" type;
     * other builds use the ABOUT_NEW link type.
     */
    override fun linksType(): String = if (ConnectionController.isDebugBuild()) "private_label" else LinkType.ABOUT_NEW.linkType()

    override fun layoutResId(): Int = R.layout.account_menu_help_feedback_fragment

    override fun addPreferencesImpl(prefList: java.util.ArrayList<SettingsBuilder.PrefHolder>) {
        // Help
        val childPrefs = ArrayList<SettingsBuilder.PrefHolder>()
        // Fills childPrefs only when the link helper is selectable and has items with keys.
        addItemsFromLinks(childPrefs)
        // A Help header is added only if at least one link row exists, so there is never an empty
        // Help category.
        if (childPrefs.isNotEmpty()) {
            val help = SettingsBuilder.PrefHolder("", ResourceStrings.getString(R.string.HELP), null, null, R.layout.settings_category, SettingsBuilder.SettingType.CATEGORY)
            help.m_childPrefs = childPrefs
            prefList.add(help)
        }

        // Feedback
        val allowFeedback = allowFeedback()
        val feedbackEnabled = FeedbackHelper.isFeedbackEnabled()
        // The category appears if either flag is set, and each child below checks its own flags.
        // For example, allowFeedback true with feedbackEnabled false in a non-demo app gives Send
        // feedback and Request a feature. allowFeedback false with feedbackEnabled true gives at
        // most the Beta tester row.
        if (allowFeedback || feedbackEnabled) {
            val feedback = SettingsBuilder.PrefHolder("", ResourceStrings.getString(R.string.FEEDBACK), null, null, R.layout.settings_category, SettingsBuilder.SettingType.CATEGORY)
            feedback.m_childPrefs = ArrayList<SettingsBuilder.PrefHolder>().apply {
                // Each row's key is a companion constant, so setClickListeners can later find it
                // with findPreference.
                if (allowFeedback) add(SettingsBuilder.PrefHolder(SEND_FEEDBACK, ResourceStrings.getString(R.string.SEND_FEEDBACK), R.drawable.ic_feedback, SettingsBuilder.SettingType.TINTED))
                if (feedbackEnabled && !BaseUIUtil.isAmazonBuild()) add(SettingsBuilder.PrefHolder(BETA_TESTER, ResourceStrings.getString(R.string.BETA_TESTER), R.drawable.ic_beta, SettingsBuilder.SettingType.TINTED))
                if (allowFeedback && !AppController.getInstance().isDemo) add(SettingsBuilder.PrefHolder(REQUEST_A_FEATURE, ResourceStrings.getString(R.string.REQUEST_A_FEATURE), R.drawable.ic_feature_request, SettingsBuilder.SettingType.TINTED))
            }
            prefList.add(feedback)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // App rating prompt
        val container = view.findViewById<View>(R.id.enjoying_the_app_component)
        // The prompt follows the same FeedbackHelper flag that controls the Beta tester row.
        if (FeedbackHelper.isFeedbackEnabled()) {
            container!!.visibility = View.VISIBLE
            container.setOnClickListener {
                // The activity is null when the fragment is detached, and then the tap does
                // nothing.
                activity?.startActivity(BaseUIUtil.createIntentForClass(context, RatingActivity::class.java))
            }
        } else {
            container!!.visibility = View.GONE
        }
    }

    override fun setClickListeners() {
        // Link rows get their handlers first. For each fixed key, findPreference returns null when
        // that row was not added for the current flags, and the handler is then skipped.
        setClicksFromLinks()

        findPreference<Preference>(SEND_FEEDBACK)?.let { preference ->
            preference.setOnPreferenceClickListener {
                // The menu-origin flag is stored before the sheet opens, so it is already set when
                // the feedback flow runs.
                UserPersistentStorage.getInstance()!!.setFeedbackFromMenu(true)
                // The host activity is cast to BaseActivity, and "Navigation Menu" is passed as
                // the sheet's source label.
                activity?.let {
                    (it as BaseActivity<*>).getOrCreateFeedbackLogic().showFeedbackSheet("Navigation Menu")
                }
                // Returning true marks the click as handled.
                true
            }
        }

        findPreference<Preference>(BETA_TESTER)?.let { preference ->
            preference.setOnPreferenceClickListener {
                // Opens the app's testing-program page through ConnectionClient, then logs the
                // "BETA" feedback action.
                ConnectionClient.getInstance().openUrl("https://play.google.com/apps/testing/atws.app", false)
                FeedbackHelper.logFeedbackAction("BETA")
                true
            }
        }

        findPreference<Preference>(REQUEST_A_FEATURE)?.let { preference ->
            preference.setOnPreferenceClickListener {
                // Starts the feature-request screen with the intent prepared by UserVoiceActivity;
                // nothing happens if the fragment is detached.
                activity?.let { it.startActivity(UserVoiceActivity.prepareStartIntent(it)) }
                true
            }
        }
    }

    companion object {
        /**
         * Preference keys shared between addPreferencesImpl and setClickListeners. Renaming one
         * without the other leaves a row without a handler.
         */
        private const val SEND_FEEDBACK = "SEND_FEEDBACK"
        private const val BETA_TESTER = "BETA_TESTER"
        private const val REQUEST_A_FEATURE = "REQUEST_A_FEATURE"
    }
}
