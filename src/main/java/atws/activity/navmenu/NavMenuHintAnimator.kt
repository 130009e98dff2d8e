/*
 * Swaps the bottom navigation labels for a hint view for a few seconds. It gathers each menu
 * child's small and large label views and slides them up by one hint height. At the same time it
 * slides the hint view into place, and later it reverses both moves. Everything runs from a single
 * call with fixed delays, and it needs no state besides the hint height.
 */
package atws.activity.navmenu

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.shared.util.BaseUIUtil
import app.resources2.ResourceStrings

/**
 * Animates the label views of the bottom navigation menu and the hint view
 */
abstract class NavMenuHintAnimator {
    companion object {
        /**
         * Read once from resources when the companion is first used, then truncated to an Int
         * before conversion.
         */
        private val hintHeight = ResourceStrings.getDimension(R.dimen.bottom_nav_hint_height)

        fun animateHints(menuView: ViewGroup, view: View?) {
            // Collects two entries per child, one for each label size; a child lacking a label
            // contributes null.
            val childrenHintsRoots = ArrayList<View?>()
            (0..menuView.childCount).forEach { item ->
                childrenHintsRoots.addAll(
                    listOf(
                        menuView.getChildAt(item)?.findViewById(R.id.navigation_bar_item_small_label_view),
                        menuView.getChildAt(item)?.findViewById(R.id.navigation_bar_item_large_label_view)
                    )
                )
            }

            val hints = childrenHintsRoots.toList()

            // The labels move up by this distance and the hint view moves down by it.
            val itemHeight = BaseUIUtil.convertDimension(hintHeight.toInt())
            // Each animator is started inside its own apply, so the start delays set the timing.
            // Labels rise between 500 and 800 ms and return between 5800 and 6100 ms, which leaves
            // them raised about five seconds.
            hints.forEach { hint ->
                AnimatorSet().playSequentially(
                    ObjectAnimator.ofFloat(
                        hint,
                        "translationY",
                        -itemHeight
                    ).apply {
                        startDelay = 500
                        duration = 300
                        start()
                    },
                    ObjectAnimator.ofFloat(
                        hint,
                        "translationY",
                        0f
                    ).apply {
                        startDelay = 5800
                        duration = 300
                        start()
                    }
                )
            }

            // The hint view follows the same timeline as the labels: it reaches translation 0 by
            // 800 ms and drops back by itemHeight from 5800 ms.
            AnimatorSet().playSequentially(
                ObjectAnimator.ofFloat(
                    view,
                    "translationY",
                    0f
                ).apply {
                    startDelay = 500
                    duration = 300
                    start()
                },
                ObjectAnimator.ofFloat(
                    view,
                    "translationY",
                    itemHeight
                ).apply {
                    startDelay = 5800
                    duration = 300
                    start()
                }
            )
        }
    }
}
