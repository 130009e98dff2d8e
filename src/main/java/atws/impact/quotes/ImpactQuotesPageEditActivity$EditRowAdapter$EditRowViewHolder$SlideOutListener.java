/*
 * Finishes a row's slide-out on the quotes edit screen: when the animation ends, the row view is
 * hidden, the holder drops its animation, and the row is passed to the edit adapter's swipe
 * handling at its current position, the same path a swipe takes.
 */
package atws.impact.quotes;

import android.view.View;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Ends the slide-out of a row whose delete button was pressed: the row leaves the list as if swiped (the adapter
 * keeps it for an undo).
 */
public class ImpactQuotesPageEditActivity$EditRowAdapter$EditRowViewHolder$SlideOutListener implements Animation.AnimationListener {
    private final ImpactQuotesPageEditActivity.EditRowAdapter.EditRowViewHolder m_holder;
    private final View m_rowView;

    public ImpactQuotesPageEditActivity$EditRowAdapter$EditRowViewHolder$SlideOutListener(
            ImpactQuotesPageEditActivity.EditRowAdapter.EditRowViewHolder holder, View rowView) {
        m_holder = holder;
        m_rowView = rowView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        m_rowView.setVisibility(View.INVISIBLE);
        m_holder.slideAnimation = null;
        RecyclerView.Adapter<?> adapter = m_holder.getBindingAdapter();
        int position = m_holder.getBindingAdapterPosition();
        // The holder may be unbound, or the list may have changed, while the animation ran;
        // NO_POSITION or another adapter then skips the swipe handling, and the view just stays
        // hidden.
        if (adapter instanceof ImpactQuotesPageEditActivity.EditRowAdapter && position != RecyclerView.NO_POSITION) {
            ((ImpactQuotesPageEditActivity.EditRowAdapter) adapter).onSwiped(position, m_holder);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
