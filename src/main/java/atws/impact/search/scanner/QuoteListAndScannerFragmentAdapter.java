package atws.impact.search.scanner;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.contracts.SecType;
import atws.activity.selectcontract.BaseQueryContractActivity;
import atws.app.R;
import atws.impact.search.MostActiveFragment;
import control.AllowedFeatures;

/**
 * The tabs of the contract search's suggestions: first the most active list (a plain search with no recents, as without
 * tabs) or else the quote list container, then one page per scanner type with the user's stored filters.
 */
public class QuoteListAndScannerFragmentAdapter extends FragmentStateAdapter {
    private final BaseQueryContractActivity m_activity;
    private final boolean m_mostActive;
    private final ScannerType[] m_scannerTypes = ScannerType.values();

    public QuoteListAndScannerFragmentAdapter(BaseQueryContractActivity activity, boolean returnOrRedirect,
                                              SecType requiredDerivativeSecType, boolean hasRecents) {
        super(activity);
        m_activity = activity;
        m_mostActive = !AllowedFeatures.hideMostActive() && !hasRecents && !returnOrRedirect && !activity.inlineSearchMode();
    }

    @Override
    public int getItemCount() {
        return 1 + m_scannerTypes.length;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Bundle extras = m_activity.getIntent().getExtras();
        if (position == 0) {
            return m_mostActive ? MostActiveFragment.createFragment(extras, false, false)
                    : m_activity.quoteListContainerFragment(extras);
        }
        Bundle args = ScannerInstrumentsActivity.createStartIntent(m_activity, m_scannerTypes[position - 1], true, false)
                .getBundleExtra(ScannerInstrumentsActivity.ARGUMENTS_KEY);
        ScannerInstrumentsFragment fragment = new ScannerInstrumentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return m_activity.getString(m_mostActive ? R.string.MOST_ACTIVE : R.string.WATCHLISTS);
        }
        return m_activity.getString(m_scannerTypes[position - 1].getTitleStringId());
    }

    /** The page of a scanner type; null gives the first page. */
    public int getPosition(ScannerType type) {
        return type == null ? 0 : 1 + type.ordinal();
    }
}
