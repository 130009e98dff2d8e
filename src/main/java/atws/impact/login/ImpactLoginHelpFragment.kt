/*
 * Supplies the shared base for login help pages; subclasses describe a page through
 * createArguments. That gives a title, up to three button labels and a content layout, where 0
 * marks a missing title or optional button. onCreateView inflates the common shell and swaps the
 * content layout into its ViewStub. onViewCreated then fills the title and buttons and hides every
 * element whose id is 0. The buttons only forward clicks to the host's LoginHelpListener: primary
 * to onOpenAppClicked, secondary to onLoginClicked, tertiary to onDemoClicked. Clicks are ignored
 * while no listener is set.
 */
package atws.impact.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import app.resources2.ResourceStrings
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription

abstract class ImpactLoginHelpFragment : BaseFragment<BaseSubscription>() {

    companion object {
        private const val TITLE = "ImpactLoginHelpFragment.title"
        private const val PRIMARY_ACTION_BUTTON = "ImpactLoginHelpFragment.primaryActionButton"
        private const val SECONDARY_ACTION_BUTTON = "ImpactLoginHelpFragment.secondaryActionButton"
        private const val TERTIARY_ACTION_BUTTON = "ImpactLoginHelpFragment.tertiaryActionButton"
        private const val CONTENT = "ImpactLoginHelpFragment.content"

        /**
         * Secondary and tertiary default to 0, meaning hidden; title 0 also hides the title, while
         * primary and content have no hidden state.
         */
        fun createArguments(title: Int, primaryActionButton: Int, secondaryActionButton: Int = 0, tertiaryActionButton: Int = 0, content: Int): Bundle {
            return Bundle().apply {
                putInt(TITLE, title)
                putInt(PRIMARY_ACTION_BUTTON, primaryActionButton)
                putInt(SECONDARY_ACTION_BUTTON, secondaryActionButton)
                putInt(TERTIARY_ACTION_BUTTON, tertiaryActionButton)
                putInt(CONTENT, content)
            }
        }
    }

    /**
     * Plain field set by the host activity and not saved with the fragment state, so the host must
     * set it again after recreation.
     */
    var listener: LoginHelpListener? = null
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
       // empty implementation
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        // The help pages subscribe to no data, so the shared NULL_SUBSCRIPTION is returned.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.impact_login_help_fragment, container, false)
        val contentViewStub = view.findViewById<ViewStub>(R.id.contentViewStub)
        // The layout resource has to be set before inflate(), which replaces the stub with the
        // subclass content.
        contentViewStub.layoutResource = requireArguments().getInt(CONTENT)
        contentViewStub.inflate()
        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
        val title = args.getInt(TITLE)
        if (title != 0) {
            // The dollar sign is escaped, so the literal text ${mobileTws} is passed as the format
            // argument.
            titleTextView.text = ResourceStrings.getFormattedString(title, "\${mobileTws}")
        } else {
            titleTextView.visibility = View.GONE
        }
        val primaryActionButton = view.findViewById<TextView>(R.id.primaryActionButton)
        primaryActionButton.setText(args.getInt(PRIMARY_ACTION_BUTTON))
        // The primary button is always shown and always triggers the open-app action.
        primaryActionButton.setOnClickListener { listener?.onOpenAppClicked() }

        val secondaryActionButton = view.findViewById<TextView>(R.id.secondaryActionButton)
        val secondaryButtonTextId = args.getInt(SECONDARY_ACTION_BUTTON)
        if (secondaryButtonTextId != 0) {
            secondaryActionButton.text = ResourceStrings.getFormattedString(secondaryButtonTextId, "\${mobileTws}")
            // The secondary button triggers login, and the tertiary button below triggers the demo
            // login.
            secondaryActionButton.setOnClickListener { listener?.onLoginClicked() }
        } else {
            secondaryActionButton.visibility = View.GONE
        }

        val tertiaryActionButton = view.findViewById<TextView>(R.id.tertiaryActionButton)
        val tertiaryButtonTextId = args.getInt(TERTIARY_ACTION_BUTTON)
        if (tertiaryButtonTextId != 0) {
            tertiaryActionButton.text = ResourceStrings.getFormattedString(tertiaryButtonTextId, "\${mobileTws}")
            tertiaryActionButton.setOnClickListener { listener?.onDemoClicked() }
        } else {
            tertiaryActionButton.visibility = View.GONE
        }
    }

    interface LoginHelpListener {
        fun onLoginClicked()

        fun onOpenAppClicked()

        fun onDemoClicked()
    }
}
