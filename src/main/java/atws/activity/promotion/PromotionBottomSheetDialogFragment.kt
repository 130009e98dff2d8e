/*
 * Shows a bottom sheet that hosts the promotion web app embedded inside it. showPromotion copies
 * every app-open startup parameter into the sheet's arguments bundle. onViewCreated reads
 * push_type and campaign_params back out of that bundle and builds WebAppParams around the promo
 * URL. It passes them to a child PromotionWebAppFragment under the key
 * "atws.activity.webapp.url.data". The child is added to fragment_holder only while that holder is
 * empty.
 */
package atws.activity.promotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.app.AppStartupParamsMgr
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.LinksUtils
import atws.shared.web.WebAppParams

class PromotionBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.single_fragment, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val params = WebAppParams().apply {
            setUrl(LinksUtils.getPromoUrl())
            // requireArguments throws if the sheet has no arguments; showPromotion always sets
            // them, so any other way of creating the sheet must set them too. A missing key yields
            // null.
            setPushType(requireArguments().getString("push_type"))
            setUrlParams(mapOf("campaign_params" to requireArguments().getString("campaign_params")))
            setEmbedded(true)
        }
        val fragment = PromotionWebAppFragment().apply {
            arguments = Bundle().apply {
                putParcelable("atws.activity.webapp.url.data", params)
            }
        }
        // After recreation the child fragment manager restores the earlier child, so adding again
        // would stack a second web app; in that case the freshly built fragment is simply dropped.
        if (childFragmentManager.findFragmentById(R.id.fragment_holder) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_holder, fragment)
                .commit()
        }
    }

    companion object {

        private const val PROMOTION_TAG = "promotion"

        @JvmStatic
        fun show(fm: FragmentManager) {
            showPromotion(fm)
        }

        fun showPromotion(fm: FragmentManager) {
            val params = Bundle()
            AppStartupParamsMgr.getInstance().appOpenParams().forEach {
                params.putString(it.key, it.value)
            }
            PromotionBottomSheetDialogFragment().apply { arguments = params }.show(fm, PROMOTION_TAG)
        }
    }
}
