/*
 * Shows portfolio pages in a ViewPager2 whose tabs use a custom toggle button. On selection, the
 * page callback refreshes the launchpad button and raises m_pageSelected. Later scroll callbacks
 * call loadSelectedLens, which clears the flag once the current page's fragment is resumed and
 * tells a lens page to load. Account spinners are built for each toolbar on resume and destroyed
 * on pause and destroy. The current page decides the feedback screen name and whether the
 * launchpad shows.
 */
package atws.impact.portfolio;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.resources2.ResourceStrings;

import atws.activity.base.BaseActivity;
import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import atws.activity.portfolio.BasePortfolioContainerFragment;
import atws.activity.portfolio.PortfolioPages;
import atws.app.R;
import atws.shared.account.oe2.AccountSpinner;
import atws.shared.activity.configmenu.PageConfigContext;

import com.google.android.material.tabs.TabLayoutMediator;

import impact.toolbar.ImpactActivityHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ImpactPortfolioContainerFragment extends BasePortfolioContainerFragment<BasePortfolioContainerFragment.PageType> {

    /**
     * Holds one spinner per activity toolbar; it is filled on resume and emptied on pause, so
     * repeated resumes don't pile up spinners.
     */
    private final List<AccountSpinner> m_accountSpinnerHolder = new ArrayList<>();
    /** A page was selected and the pager has not yet settled on it. */
    private boolean m_pageSelected;
    private final ViewPager2.OnPageChangeCallback m_pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            try {
                // A host that is not a launchpad activity throws here; the exception is caught and
                // logged, so the flag below is still set.
                TradeLaunchpadActivity activity = (TradeLaunchpadActivity) getActivity();
                activity.invalidateTradeLaunchpadFAB();
            } catch (ClassCastException e) {
                logger().err("It looks like we started using ImpactPortfolioContainerFragment in a not " +
                        "TradeLaunchpadActivity as well.", e);
            }
            m_pageSelected = true;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A zero pixel offset means the pager rests exactly on a page, so the selected lens
            // may load now.
            if (positionOffsetPixels == 0) {
                loadSelectedLens();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Both settle signals lead to loadSelectedLens, but the flag is cleared on the first
            // success, so a lens loads once per selection.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                loadSelectedLens();
            }
        }
    };

    /**
     * Once the pager has settled on the selected page and resumed its fragment, a lens page loads:
     * its resume alone doesn't load it.
     */
    private void loadSelectedLens() {
        Fragment page = m_pageSelected ? fragmentForPosition(pager().getCurrentItem()) : null;
        // If the page's fragment is not resumed yet, the flag stays set and a later scroll
        // callback retries.
        if (page != null && page.isResumed()) {
            m_pageSelected = false;
            if (page instanceof ImpLensWebAppFragment) {
                ((ImpLensWebAppFragment<?>) page).onPageSelected();
            }
        }
    }

    private void destroyAccSpinnerHolder() {
        for (AccountSpinner accountSpinner : m_accountSpinnerHolder) {
            accountSpinner.destroy();
        }
        // Cleared after destroying, so a second call on pause and then on destroy finds an empty
        // list.
        m_accountSpinnerHolder.clear();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    @Override
    public ViewPager2.OnPageChangeCallback createPageChangeListener() {
        return m_pageChangeListener;
    }

    @Override
    public TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
        // Run by the mediator once per tab; the custom view is always set, but text and
        // description only when the page adapter exists.
        return (tab, position) -> {
            PageAdapter adapter = pageAdapter();
            tab.setCustomView(R.layout.impact_prominent_toggle_tab_button);

            if (adapter != null) {
                tab.setText(adapter.getPageTitle(position));
                tab.setContentDescription(adapter.getPageContentDescription(position));
            }
        };
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        // No FAB on Impact Dashboard
        return super.enableImpactTradeLaunchpad() && PortfolioPages.IMPACT_LENS != currentSelectedPage();

    }

    @Override
    public int layoutResId() {
        return R.layout.impact_portfolio_container;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Spinners are rebuilt on the next resume, so each visible period has its own set.
        destroyAccSpinnerHolder();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // With no activity attached, no spinners are added.
        final BaseActivity<?> activity = (BaseActivity<?>) getActivity();
        if (activity != null) {
            for (View toolbar: activity.getTwsToolbars()) {
                m_accountSpinnerHolder.add(new AccountSpinner(activity, toolbar));
            }
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        ImpactActivityHelper.Companion.showAccountChooser(accessor());
    }

    @Override
    public String screenNameForFeedback() {
        PortfolioPages portfolioPage = currentSelectedPage();
        if (portfolioPage == PortfolioPages.POSITIONS) {
            return "Portfolio";
        } else if (portfolioPage == PortfolioPages.IMPACT_LENS) {
            return "Impact Dashboard";
        } else if (portfolioPage == PortfolioPages.FIN_LENS) {
            return "Financial Lens";
        }
        // Any page other than the three named gets no feedback screen name.
        return null;
    }

    /** The toolbar title that the activity sets on every resume. */
    public String getTitle() {
        return ResourceStrings.getString(R.string.PORTFOLIO);
    }

    /** 0 keeps the activity's own title layout (customTitleLayoutId). */
    public int getTitleView() {
        return 0;
    }
}
