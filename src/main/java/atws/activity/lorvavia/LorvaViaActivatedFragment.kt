/*
 * Shows the LorvaVia activated alert by mapping the base alert's view ids onto this fragment's
 * layout. The view adds a learn-more button, which is hidden in debug builds. It also adds a
 * notification section: on Android 13 and later the fragment requests the notification permission
 * and hides the section; on older versions the section appears, with a button that opens the
 * system settings, only while this app's notifications are off. createFragment packs the title,
 * message, content text, success image and Continue button into the fragment's arguments.
 */
package atws.activity.lorvavia

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import app.bridge.ConnectionClient
import app.navigation.NavigationHub
import atws.app.R
import atws.shared.util.PermissionsManager
import control.ConnectionController
import app.resources2.ResourceStrings

class LorvaViaActivatedFragment : LorvaViaAlertFragment() {

    /**
     * Ids of the icon, text and button views in this layout, supplied to the base alert class.
     */
    override fun getAlertIvId(): Int = R.id.alert_icon

    override fun getTitleTvId(): Int = R.id.titleTextView

    override fun getContentTvId(): Int = R.id.contentTextView

    override fun getNoteTvId(): Int = R.id.noteTextView

    override fun getPositiveBtnId(): Int = R.id.positiveButton

    override fun getNegativeBtnId(): Int = R.id.negativeButton

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.lorvavia_activated_fragment, container, false)

        val learn = v.findViewById<Button>(R.id.learn_more)
        // Debug builds never show the button; in other builds it opens the FAQ page through
        // openUrl with true as the second argument.
        if (ConnectionController.isDebugBuild()) {
            learn.visibility = View.GONE
        } else {
            learn.visibility = View.VISIBLE
            learn.setOnClickListener {
                ConnectionClient.getInstance2().openUrl(LORVAVIA_FAQ_LINK, true)
            }
        }

        val notificationRequestScreen = v.findViewById<View>(R.id.notification_request)
        when {
            // On Android 13 and later the runtime permission request replaces the in-app section.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                PermissionsManager.requestNotificationPermissions(requireActivity())
                notificationRequestScreen.visibility = View.GONE
            }
            // Below Android 13 the section appears only when notifications are disabled; its text
            // view uses the same id as getContentTvId, looked up inside this section.
            !NotificationManagerCompat.from(requireContext()).areNotificationsEnabled() -> {
                val content = notificationRequestScreen.findViewById<TextView>(getContentTvId())
                notificationRequestScreen.visibility = View.VISIBLE
                // The placeholder argument is passed through unchanged to the resource formatter,
                // and the result is parsed as HTML.
                content.text = Html.fromHtml(ResourceStrings.getFormattedString(R.string.PLEASE_ALLOW_NOTIFICATIONS, "\${mobileTws}"))
                notificationRequestScreen.findViewById<Button>(R.id.open_notif_settings).setOnClickListener {
                    activity?.let {
                        // Opens the system notification settings of this app
                        val intent = Intent().apply {
                            // Sets both the older app_package/app_uid extras and the
                            // EXTRA_APP_PACKAGE key, so the app's notification settings page can
                            // open across Android versions.
                            action = "android.settings.APP_NOTIFICATION_SETTINGS"
                            putExtra("app_package", activity?.packageName)
                            putExtra("app_uid", activity?.applicationInfo?.uid)
                            putExtra("android.provider.extra.APP_PACKAGE", activity?.packageName)
                        }
                        startActivity(intent)
                    }
                }
            }
            else -> { notificationRequestScreen.visibility = View.GONE }
        }
        return v
    }

    companion object {

        @JvmStatic
        fun createFragment(titleResId: Int, msg: String?): LorvaViaActivatedFragment {
            return LorvaViaActivatedFragment().apply {
                arguments = createFragmentBundle(titleResId,
                    0,
                    msg,
                    false, ResourceStrings.getString(R.string.ACTIVATED_CONTENT_1),
                    null,
                    successImage(NavigationHub.getPortfolioIntents().imageMode()), 0,
                    R.string.CONTINUE, 0)
            }
        }

        /**
         * Help page opened by the learn-more button in non-debug builds.
         */
        private const val LORVAVIA_FAQ_LINK = "https://www.broker.example/faq?id=35788356"
    }
}
