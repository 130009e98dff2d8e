package atws.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;

/**
 * Swaps a screen's bottom buttons row for a floating button while the content is scrolled down:
 * beyond one row height the row slides out sideways and the button grows in; back near the top the
 * row returns. The placeholder keeps room under the content for the row.
 */
public class FabAnimation {

    static final long DURATION = 250;

    private final View m_fab;
    private final View m_buttonsPanel;
    private final int m_buttonHeight;
    private final int m_deviceWidth;
    private final View m_placeholder;
    private boolean m_collapsed;

    public FabAnimation(View fab, View buttonsPanel, int buttonHeight, int deviceWidth, View placeholder) {
        m_fab = fab;
        m_buttonsPanel = buttonsPanel;
        m_buttonHeight = buttonHeight;
        m_deviceWidth = deviceWidth;
        m_placeholder = placeholder;
    }

    /**
     * Shows the buttons row and hides the floating button.
     */
    public void start() {
        if (m_placeholder != null) {
            ViewGroup.LayoutParams params = m_placeholder.getLayoutParams();
            if (params != null) {
                params.height = m_buttonHeight;
                m_placeholder.setLayoutParams(params);
            }
        }
        m_collapsed = false;
        apply(false);
    }

    /**
     * @param force animate even when the state stays
     * @param scrollY the content's vertical scroll
     */
    public void onScrollChanged(boolean force, int scrollY) {
        boolean collapse = scrollY > m_buttonHeight;
        if (force || collapse != m_collapsed) {
            m_collapsed = collapse;
            apply(true);
        }
    }

    private void apply(boolean animate) {
        float panelX = m_collapsed ? m_deviceWidth : 0;
        float fabScale = m_collapsed ? 1 : 0;
        if (m_collapsed) {
            m_fab.setVisibility(View.VISIBLE);
        } else if (m_buttonsPanel != null) {
            m_buttonsPanel.setVisibility(View.VISIBLE);
        }
        if (animate) {
            if (m_buttonsPanel != null) {
                m_buttonsPanel.animate().translationX(panelX).setDuration(DURATION).start();
            }
            m_fab.animate().scaleX(fabScale).scaleY(fabScale).setDuration(DURATION)
                    .withEndAction(this::hideCollapsedViews).start();
        } else {
            if (m_buttonsPanel != null) {
                m_buttonsPanel.setTranslationX(panelX);
            }
            m_fab.setScaleX(fabScale);
            m_fab.setScaleY(fabScale);
            hideCollapsedViews();
        }
    }

    private void hideCollapsedViews() {
        if (m_collapsed) {
            if (m_buttonsPanel != null) {
                m_buttonsPanel.setVisibility(View.INVISIBLE);
            }
        } else {
            m_fab.setVisibility(View.GONE);
        }
    }
}
