package atws.activity.navmenu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.links.LinksCallback
import app.root.UiHelper
import atws.activity.base.BaseActivity
import atws.activity.lorvavia.debitcard.BitmapFragment
import atws.shared.persistent.AppConfig
import atws.shared.util.LinksUtils
import control.AllowedFeatures
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import navigation2.TabPagerAdapter

class NavMenuAdapter {

    class RevertLegacyNavListener(private val adapter: NavMenuAdapter, private val item: NavMenuItem, private val revert: Boolean) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // Helper state is refreshed before the row is rebound, so the rebound item reflects
            // the new state.
            adapter.getHelper().refresh()
            adapter.notifyItemChanged(adapter.indexOfItem(item))
            // Without a revert, only the single row is updated and the activity is kept.
            if (!revert)
                return

            UiHelper.setLegacyMenuVisible(true)
            // Ask for feedback once when the user goes back to the legacy navigation
            if (AllowedFeatures.isAtwsExtendedAllowed() && !AppConfig.instance.isLegacyMenuFeedbackShown && adapter.getActivity() is BaseActivity) {
                (adapter.getActivity() as BaseActivity).orCreateFeedbackLogic.record("RevertLegacyNav")
                // The flag is set only after recording, so feedback is asked at most once across
                // launches.
                AppConfig.instance.setLegacyMenuFeedbackShown(true)
            }
            // Recreation comes last, after the visibility flag and the feedback flag are stored,
            // so the rebuilt activity starts with the legacy menu.
            adapter.getActivity().recreate()
        }

    }

    class LinksLoadCallback(private val key: String?, private val linkValue: String, private val adapter: NavMenuAdapter, private val group: ViewGroup, private val icon: ImageView, private val title: TextView, private val descriptor: NavMenuItemDescriptor) : LinksCallback {
        override fun onError(errMsg: String?) {
            group.setVisibility(View.GONE)
        }

        override fun deliver(linksMap: Map<String?, List<String?>>) {
            // A missing key leaves the row unchanged, while an error hides the whole group.
            linksMap[key]?.apply {
                if (LinksUtils.containsLink(this, linkValue))
                    adapter.showLinkRow(group, icon, title, descriptor)
            }
        }

    }

    class HideOnAnimationEndListener(private val view: View) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
            // Hidden only on a normal end; a cancelled animation leaves the view visible.
            view.visibility = View.GONE
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }

    }

    class NavMenuTabs {

        val firstButton: View get() = TODO()

        val secondButton: View get() = TODO()

        fun rebuildTabs(): Unit = TODO()

        fun refresh(): Unit = TODO()

        /**
         * A null manager throws here, before any tab setup.
         */
        inner class NavMenuTabPagerAdapter(manager: FragmentManager?) : TabPagerAdapter(manager!!) {
            override fun setupButtons() {
                // Tabs are reset before the click listeners are attached.
                resetTabs()
                firstButton.setOnClickListener(this@NavMenuTabPagerAdapter::onFirstButtonClick)
                secondButton.setOnClickListener(this@NavMenuTabPagerAdapter::onSecondButtonClick)
            }

            override fun releaseTabs() = releaseTabsState()

            override fun refreshTabs() {
                resetTabs()
                rebuildTabs()
            }

            // Both buttons fall back to the base button setup
            private fun onFirstButtonClick(v: View) = super.setupButtons()
            private fun onSecondButtonClick(v: View) = super.setupButtons()

        }

        private fun resetTabs(): Unit = TODO()
        private fun releaseTabsState(): Unit = TODO()

    }

    fun indexOfItem(item: NavMenuItem): Int = TODO()

    fun notifyItemChanged(position: Int): Unit = TODO()

    private fun getHelper(): NavMenuTabs = TODO()

    private fun getActivity(): Activity = TODO()

    private fun showLinkRow(group: ViewGroup, icon: ImageView, title: TextView, descriptor: NavMenuItemDescriptor?): Unit = TODO()

    private fun crateBitmapFragment(): BitmapFragment = TODO()

    class ButtonLinksCallback(private val button: Button) : LinksCallback {
        override fun onError(errMsg: String?) {
            button.visibility = View.GONE
        }

        override fun deliver(links: Map<String?, List<String?>>) {

        }
    }

    /**
     * Bound zero-argument reference; the receiver is p, and the name and descriptor strings must
     * match crateBitmapFragment.
     */
    class CrateBitmapFragmentRef(p: NavMenuAdapter) : FunctionReferenceImpl(0, p, NavMenuAdapter::class.java, "crateBitmapFragment", "crateBitmapFragment()Latws/activity/lorvavia/debitcard/BitmapFragment;", 0), Function0<BitmapFragment> {
        override fun invoke(): BitmapFragment {
            return (receiver as NavMenuAdapter).crateBitmapFragment()
        }
    }

}
