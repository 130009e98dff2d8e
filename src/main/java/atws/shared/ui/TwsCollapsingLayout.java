/*
 * Keeps m_expanded in step with the enclosing AppBarLayout. It turns the bar's scroll into a
 * collapsed fraction from 0 to 1, which fades the source out and the target in. It registers with
 * the bar on attach and unregisters on detach. In between, onOffsetChanged drives the fade, while
 * setExpanded sets the state and the fade at once and asks the bar to follow.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.material.appbar.AppBarLayout;

import atws.app.R;

/**
 * Header that holds an expanded view (R.id.source) and a collapsed toolbar (R.id.target). Inside an
 * AppBarLayout the two cross-fade while the bar scrolls: fully expanded shows only the source, fully
 * collapsed only the target.
 */
public class TwsCollapsingLayout extends FrameLayout implements AppBarLayout.OnOffsetChangedListener {

    private AppBarLayout m_appBar;
    private boolean m_expanded = true;

    public TwsCollapsingLayout(Context context) {
        super(context);
    }

    public TwsCollapsingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwsCollapsingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        m_appBar = findAppBar();
        if (m_appBar != null) {
            m_appBar.addOnOffsetChangedListener(this);
        }
        // Applies the remembered state at once, so the views are right before the bar reports any
        // offset.
        applyFraction(m_expanded ? 0f : 1f);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (m_appBar != null) {
            m_appBar.removeOnOffsetChangedListener(this);
            // Clearing the reference makes setExpanded search the parents again until the next
            // attach.
            m_appBar = null;
        }
        super.onDetachedFromWindow();
    }

    private AppBarLayout findAppBar() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof AppBarLayout) {
                return (AppBarLayout) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    /**
     * Expands or collapses the header; the enclosing app bar scrolls with it when there is one.
     */
    public void setExpanded(boolean expanded, boolean animate) {
        m_expanded = expanded;
        // Before attach, m_appBar is null, so the parents are searched directly. With no app bar,
        // only the fade changes.
        AppBarLayout appBar = m_appBar != null ? m_appBar : findAppBar();
        if (appBar != null) {
            appBar.setExpanded(expanded, animate);
        }
        applyFraction(expanded ? 0f : 1f);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int range = appBarLayout.getTotalScrollRange();
        // The offset is zero or negative as the bar scrolls up. For example, offset -60 over a
        // range of 120 gives 0.5, and both views are half faded. With no scroll range, the stored
        // state decides.
        float fraction = range > 0 ? Math.min(1f, Math.abs(verticalOffset) / (float) range) : (m_expanded ? 0f : 1f);
        if (range > 0) {
            // Only a fully collapsed bar counts as collapsed, and any fraction below 1 keeps
            // m_expanded true.
            m_expanded = fraction < 1f;
        }
        applyFraction(fraction);
    }

    /**
     * @param collapsedFraction 0 when expanded, 1 when collapsed.
     */
    private void applyFraction(float collapsedFraction) {
        View source = findViewById(R.id.source);
        View target = findViewById(R.id.target);
        if (source != null && target != null) {
            source.setAlpha(1f - collapsedFraction);
            target.setAlpha(collapsedFraction);
            // At fraction 0 the target becomes INVISIBLE, so the hidden toolbar takes no touches
            // while the header is fully expanded.
            target.setVisibility(collapsedFraction > 0f ? VISIBLE : INVISIBLE);
        }
    }
}
