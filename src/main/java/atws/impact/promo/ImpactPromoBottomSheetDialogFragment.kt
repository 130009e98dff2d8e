package atws.impact.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.web.WebAppParams
import impact.webapp.ImpactPromoSubscription

/**
 * Sheet showing the promo web app page of one ImpactPromoWebAppType (in its arguments); the promo subscription
 * dismisses the sheet once the page is shown elsewhere or the web app asks to close it.
 */
class ImpactPromoBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.single_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager already holds the web app.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_holder, PromoWebAppFragment().apply { arguments = Bundle(requireArguments()) })
                .commit()
        }
    }

    /** The promo web app of the sheet's type. */
    class PromoWebAppFragment : RestWebAppFragment<ImpactPromoSubscription>() {
        override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, webappInitData: WebAppParams?): ImpactPromoSubscription =
            ImpactPromoSubscription(key, webappInitData).apply {
                setPromoType(ImpactPromoWebAppType.values()[requireArguments().getInt(TYPE_KEY)])
            }

        override fun loggerName(): String = "ImpactPromoWebAppFragment"
    }

    companion object {
        private const val TYPE_KEY = "atws.impact.promo.type"

        @JvmStatic
        fun newInstance(type: ImpactPromoWebAppType) = ImpactPromoBottomSheetDialogFragment().apply {
            arguments = Bundle().apply { putInt(TYPE_KEY, type.ordinal) }
        }
    }
}
