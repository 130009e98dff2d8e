package atws.activity.contractdetails4;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Keeps a TabLayout used as the page indicator of a ViewPager2 in step with it: one tab per page,
 * the current page's tab selected. The strategy sets up each tab as it is made.
 */
public class IndicatorTabMediator {

    private final TabLayoutMediator m_mediator;

    public IndicatorTabMediator(TabLayout indicator, ViewPager2 viewPager, TabLayoutMediator.TabConfigurationStrategy strategy) {
        m_mediator = new TabLayoutMediator(indicator, viewPager, strategy);
    }

    public void attach() {
        m_mediator.attach();
    }

    public void detach() {
        m_mediator.detach();
    }
}
