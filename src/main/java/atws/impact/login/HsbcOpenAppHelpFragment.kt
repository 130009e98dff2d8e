package atws.impact.login

import atws.app.R

/**
 * Login help when the bank's app is installed: the primary button opens it, the others log in on
 * the web or start the demo.
 */
class HsbcOpenAppHelpFragment : ImpactLoginHelpFragment() {
    init {
        arguments = createArguments(
            title = R.string.HSBC_OPEN_APP_HELP_TITLE,
            primaryActionButton = R.string.HSBC_OPEN_APP,
            secondaryActionButton = R.string.HSBC_LOG_IN_ON_WEB,
            tertiaryActionButton = R.string.HSBC_TRY_DEMO,
            content = R.layout.impact_hsbc_open_app_help
        )
    }
}
