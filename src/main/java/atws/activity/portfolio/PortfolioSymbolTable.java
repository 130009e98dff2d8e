/*
 * Defines the symbol column of the portfolio table, which sorts with the string comparator. Its
 * view holder fills, for each bound portfolio item, a symbol label, an optional description line
 * and a leg arrow. The default constructor builds the regular column "p.sy". createPartitionTable
 * builds the partition column "pp.sy", with its own width and cell layout. Both widths are read
 * from integer resources once, when the class is initialised.
 */
package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.ColumnCell;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import app.root.UiHelper;

import app.contracts.SecType;

import app.sort.ValueComparator;

import portfolio.PortfolioItem;

import text.StringUtils;

public class PortfolioSymbolTable extends PortfolioInstrumentColumn {

    public static final int SYMBOL_WIDTH = ResourceStrings.getInteger( R.integer.portfolio_symbol_width_port );

    public static final int PARTITION_SYMBOL_WIDTH = ResourceStrings.getInteger( R.integer.partition_portfolio_symbol_width_port );

    public PortfolioSymbolTable() {
        this( "p.sy", SYMBOL_WIDTH, R.layout.table_header_cell, R.layout.contract_and_addinfo_new );
    }

    public PortfolioSymbolTable(String columnId, int width, int headerLayoutId, int cellLayoutId) {
        super( columnId, width, headerLayoutId, cellLayoutId );
        // Each instance, regular or partition, gets the string comparator through setFilter2 at
        // construction.
        setFilter2(ValueComparator.STRING_COMPARATOR);
    }

    @Override
    public ColumnCell createViewHolder( View c ) {
        return new PortfolioSymbolViewHolder( c );
    }

    public static class PortfolioSymbolViewHolder extends PortfolioRowHolder {

        public final View legArrowView;

        /**
         * Resolved once per holder and used as the description colour when the item has no
         * security type.
         */
        public final int grayColor = ResourceStrings.getColor( R.color.GRAY );

        public PortfolioSymbolViewHolder( View view ) {
            super( view );
            // Only one of the two arrow views is driven: the RTL arrow for right-to-left layouts,
            // the regular one otherwise.
            legArrowView = view.findViewById( BaseUIUtil.isRtl() ? R.id.leg_arrow_rtl : R.id.leg_arrow );
        }

        @Override
        public void onPositionBound( PortfolioItem portfolioItem ) {

            SecType secType = portfolioItem.getSecType();

            setSymbolText( portfolioItem.formatLabel( getContext2() ) );

            TextView descriptionTextView = getValueView();
            String descriptionStr = null;
            // The description is handled only when the cell layout has a value view. The item's
            // description comes first. If it is empty and the company-name setting is on, the
            // origin code from the details is used. If both are empty, the view is set to GONE so
            // it takes no space.
            if( descriptionTextView != null ) {
                descriptionStr = portfolioItem.getDescription();
                if( StringUtils.isEmpty( descriptionStr ) && AppConfig.instance.isShowCompanyName() ) {
                    descriptionStr = portfolioItem.getDetails().getOriginCode();
                }
                if( StringUtils.isNotEmpty( descriptionStr ) ) {
                    descriptionTextView.setVisibility( View.VISIBLE );
                    descriptionTextView.setText( descriptionStr );
                } else {
                    descriptionTextView.setVisibility( View.GONE );
                }
                // The colour follows the security type code, falling back to gray when the item
                // has no type.
                descriptionTextView.setTextColor( secType != null ? getColorFor( secType.getCode() ) : grayColor );
            }

            // The arrow is visible only for sub-positions; every other row hides it with GONE.
            UiHelper.setVisibleOrGone( legArrowView, portfolioItem.getDetails().isSubPosition() );
        }
    }

    public static PortfolioSymbolTable createPartitionTable() {
        return new PortfolioSymbolTable( "pp.sy", PARTITION_SYMBOL_WIDTH, R.layout.table_header_cell, R.layout.partition_contract_and_addinfo );
    }
}
