/*
 * Hosts the feedback web app in a bottom sheet, adding it as a child fragment with the screen name
 * passed to showFeedback. While the sheet is resumed, a global layout listener watches the
 * keyboard. When the keyboard appears, it fully expands the sheet and scrolls its content to the
 * end. The child web app closes the sheet through onFinishWebApp.
 */
package atws.activity.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.web.WebAppParams
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import control.AllowedFeatures
import java.util.concurrent.atomic.AtomicBoolean

class FeedbackBottomSheet : TwsBottomSheetDialogFragment() {

    /**
     * Last keyboard visibility seen, so that only a change from hidden to shown triggers
     * expansion.
     */
    private val keyboardVisible = AtomicBoolean(false)
    private var nestedScroll: NestedScrollView? = null

    /**
     * Does nothing until onViewCreated has found the scroll view.
     */
    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        nestedScroll?.let { scrollView ->
            val isShown = isKeyboardVisible()
            // compareAndSet succeeds only when visibility has changed. Repeated layout passes with
            // the keyboard open therefore do not expand or scroll again.
            if (keyboardVisible.compareAndSet(!isShown, isShown) && isShown) {
                (dialog as BottomSheetDialog)
                    .findViewById<View>(R.id.design_bottom_sheet)!!
                    .let { BottomSheetBehavior.from(it).apply {
                        // Skipping the collapsed state keeps the sheet from settling half open
                        // above the keyboard.
                        skipCollapsed = true
                        state = BottomSheetBehavior.STATE_EXPANDED
                    }}
                // The 100 ms delay lets the expanded layout settle, so the child's height is final
                // before scrolling to its bottom.
                scrollView.postDelayed({
                    scrollView.smoothScrollTo(0, scrollView.getChildAt(0).height)
                }, 100)
            }
        }
    }

    /**
     * Impact builds use a theme overlay with its own soft input mode.
     */
    override fun getTheme(): Int =
        if (AllowedFeatures.isImpactBuild()) R.style.ThemeOverlay_Impact_BottomSheetDialog_SoftInputMode
        else super.getTheme()

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
        = inflater.inflate(R.layout.scrollable_single_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The child is added only on first creation. After recreation the child fragment manager
        // restores it, so adding again would duplicate it.
        if (savedInstanceState == null) {
            val screenName = requireArguments().getString(SCREEN_NAME)
            val fragment: Fragment = FeedbackWebAppFragment()
            val data = WebAppParams().withScreenName(screenName)
            fragment.arguments = Bundle().also { it.putParcelable("atws.activity.webapp.url.data", data) }
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_holder, fragment, CHILD_TAG)
                .commit()
        }
        nestedScroll = view.findViewById(R.id.nested_scroll)
    }

    /**
     * Registered on resume and removed on pause, so the listener runs only while the sheet is in
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        rootView().viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    override fun onPause() {
        super.onPause()
        rootView().viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    /**
     * Allows state loss, so the web app can close the sheet even after its state has been saved.
     */
    fun onFinishWebApp() = dismissAllowingStateLoss()

    companion object {
        private const val TAG = "FeedbackBottomSheet"
        private const val SCREEN_NAME = "$TAG.ScreenName"
        private const val CHILD_TAG = "FeedbackWebAppFragment"

        @JvmStatic
        fun showFeedback(fragmentManager: FragmentManager, screenName: String?) {
            FeedbackBottomSheet().apply {
                arguments = Bundle().apply { putString(SCREEN_NAME, screenName) }
                show(fragmentManager, TAG)
            }
        }
    }
}
