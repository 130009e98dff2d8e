package atws.impact.login

import atws.app.R

/**
 * Login help when the bank's app is missing: the primary button opens its store page, the others
 * log in on the web or start the demo.
 */
class HsbcDownloadAppHelpFragment : ImpactLoginHelpFragment() {
    init {
        arguments = createArguments(
            title = R.string.HSBC_DOWNLOAD_APP_HELP_TITLE,
            primaryActionButton = R.string.HSBC_DOWNLOAD_APP,
            secondaryActionButton = R.string.HSBC_LOG_IN_ON_WEB,
            tertiaryActionButton = R.string.HSBC_TRY_DEMO,
            content = R.layout.impact_hsbc_download_app_help
        )
    }
}
