/*
 * Portfolio fragment that uses the registry's portfolio column layout and a table whose row
 * indexes run one ahead of position indexes. Scrolling adds one to a position, and the viewport
 * listener subtracts one from the first visible row. The number of viewport rows is derived from
 * the screen size and cached.
 */
package atws.activity.portfolio;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.util.BaseUIUtil;

public abstract class BaseRegularPortfolioFragment<BPFS extends BasePortfolioFragmentSubscription>
		extends BasePortfolioFragment<BPFS>
{

	/**
	 * Recomputed on every call while it is below 12, so a computed value under 12 is never kept.
	 */
	private int m_viewportRowsCount;

	public abstract BasePortfolioTable regularPortfolioAdapter();

	@Override
	public ColumnLayout getColumnLayout()
	{
		return TableLayoutRegistry.getPortfolioLayout();
	}

	@Override
	public void scrollTo( int position )
	{
		// Position 0 scrolls to table row 1.
		super.scrollTo( position + 1 );
	}

	@Override
	public void viewportSynch( boolean isMostPopulatedView )
	{
		final FixedColumnTableLayoutManager llm =
				(FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();

		// Passes the raw first visible row, unshifted, to the table model along with the
		// populated-view flag.
		int firstPos = llm.findFirstVisibleRow();
		regularPortfolioAdapter().getBaseTableModel().applyState( firstPos, isMostPopulatedView );
	}

	@Override
	public int getViewportRowsCount()
	{
		if ( m_viewportRowsCount < 12 ) {
			m_viewportRowsCount =
					BaseUIUtil.getPortfolioRowCount( BaseUIUtil.getScreenMaxDimension( getContext() ), true );
		}

		return m_viewportRowsCount;
	}

	/**
	 * Unlike ListScrollListener, it starts enabled. Scrolls during SCROLL_STATE_SETTLING only mark
	 * a pending report, which is sent once when the state returns to idle.
	 */
	public class RegularScrollListener extends RecyclerView.OnScrollListener
	{
		public int scrollState;
		public boolean scrollPending;
		public boolean suspended = false;

		private void reportViewport( RecyclerView recyclerView )
		{
			// Row 5 being first visible is reported as position 4.
			int firstPos = ( (FixedColumnTableLayoutManager) recyclerView.getLayoutManager() ).findFirstVisibleRow() - 1;
			onViewportPositionChanged( firstPos );
		}

		@Override
		public void onScrollStateChanged( RecyclerView recyclerView, int newState )
		{
			scrollState = newState;
			if ( scrollPending && newState == RecyclerView.SCROLL_STATE_IDLE ) {
				scrollPending = false;
				reportViewport( recyclerView );
			}
		}

		@Override
		public void onScrolled( RecyclerView recyclerView, int dx, int dy )
		{
			if ( suspended ) {
				return;
			}

			if ( scrollState == RecyclerView.SCROLL_STATE_SETTLING ) {
				scrollPending = true;
				return;
			}

			scrollPending = false;
			reportViewport( recyclerView );
		}
	}
}
