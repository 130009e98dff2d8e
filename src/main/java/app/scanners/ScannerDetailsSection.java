/*
 * Handles taps in a scanner's result list and titles the screen. A tap on a valid, expandable,
 * collapsed row collapses every row and then expands that one. A tap on any other valid row opens
 * the chart screen for its contract. createAdapter builds the ScannerQuoteTable that the listener
 * later reads rows from. When the scanner is not found, the host activity is closed.
 */
package app.scanners;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import atws.activity.base.BaseActivity;
import atws.shared.util.RequestCodes;

import app.contract.select.ContractSelectedParcelable;
import app.navigation.NavigationHub;
import app.scanner.ScannerFragmentBase;
import app.scanner.ScannerListFragment;
import app.scanner.ScannerQuoteTableModel;

import quote.ScannerQuoteRow;

import utils.Logger2;

public class ScannerDetailsSection extends ScannerFragmentBase {

    @Override
    public AdapterView.OnItemClickListener createItemClickListener() {
        return new ItemClickListener();
    }

    @Override
    public void onScannerNotFound() {
        getActivity().finish();
    }

    /**
     * Puts the scanner's name in the host activity's toolbar, which requires that activity to be a
     * BaseActivity.
     */
    @Override
    public void bindScanner() {
        ((BaseActivity) fragment.getActivity()).getTwsToolbar().setTitleText(scanner.getName());
    }

    @Override
    public ScannerQuoteTable createAdapter(ScannerQuoteTableModel quoteTableModel) {
        return new ScannerQuoteTable(getActivity(), quoteTableModel, this);
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
            // Any exception raised while handling the tap is logged and swallowed, so a bad row
            // never crashes the list.
            try {

                final int position = pos;
                final ScannerQuoteTable table = (ScannerQuoteTable) getAdapter();

                final ScannerQuoteRow quote = (ScannerQuoteRow) table.getItem(position);
                // Rows whose contract details are not valid ignore taps entirely.
                if (quote.contractDetails().isValid()) {
                    if (quote.isExpandable() && !quote.isExpanded()) {
                        if(quote.isExpanded()) {
                            table.collapseAll();
                            getTableForClick(ScannerDetailsSection.this).getListView().postInvalidate();
                        }else {
                            // Collapsing first means that after this tap only the tapped row is
                            // expanded.
                            table.collapseAll();
                            getTableForRefresh(ScannerDetailsSection.this).getListView().postInvalidate();
                            // The row is expanded after the list view is asked to redraw, so the
                            // expansion is picked up on that pending redraw.
                            table.expandRow(position);
                        }
                    } else {
                        // opening chart
                        openDetails(ScannerDetailsSection.this, quote);
                    }
                }
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Static entry point that simply forwards the row to the section's startDetailsActivity.
     */
    public static void openDetails(final ScannerDetailsSection section, final ScannerQuoteRow quote) {
        section.startDetailsActivity(quote);
    }

    public static ScannerListFragment getTableForRefresh(ScannerDetailsSection section) {
        return section.fragment;
    }

    public static ScannerListFragment getTableForClick(ScannerDetailsSection section) {
        return section.fragment;
    }

    public final void startDetailsActivity(ScannerQuoteRow quote) {

        final Intent intent = new Intent(getActivity(), NavigationHub.getLaunchIntents().getChartClass());

        // Copies the row's quote record data into its contract details before they are wrapped, so
        // the parcel sent to the chart screen carries the current data.
        quote.contractDetails().setRecordData(quote.quoteRecord());

        intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(quote.contractDetails()));
        // The result comes back to the activity under the CONTRACT_DETAILS request code, not to
        // this section.
        getActivity().startActivityForResult(intent, RequestCodes.CONTRACT_DETAILS);
    }
}
