/*
 * Shows the scanner types of one instrument and starts a new-scanner activity for the type that is
 * tapped. bind reads INSTRUMENT_CODE from the host's intent, finds that instrument in
 * DefaultScannerManager's loaded list, and fills the ListView with its types under a two-color
 * header. A tap sends the instrument code, the chosen type code and NEW_SCANNER true, launched for
 * PICK_SCANNER_TYPE. bind must run before createIntent, getIntent or startForResult, since all of
 * them read the stored host.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.navigation.NavigationHub;

import scanner.ScannerTypeHost;

import scannerdata.InstrumentScanners;
import scannerdata.ScannerUtils;
import scannerdata.SubscriptionEntry;

import app.resources2.ResourceStrings;

import resources.DimenIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class ScannerInstrumentPicker {

    public ScannerTypeHost fragment;
    public View rootView;
    public InstrumentScanners instrument;

    public ScannerInstrumentPicker() {
    }

    public Intent createIntent() {
        return new Intent(fragment.getActivity(), NavigationHub.getLaunchIntents().getNewScannerActivity());
    }

    public View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    public final Intent getIntent() {
        return fragment.getIntent();
    }

    public void bind(ScannerTypeHost fragment1, View view) {
        fragment = fragment1;
        rootView = view;
        String instrumentCode = getIntent().getStringExtra("INSTRUMENT_CODE");
        List instrumentList = DefaultScannerManager.getInstance().getInstruments();
        // The instrument list must already be loaded, and the code must match one of its
        // instruments.
        instrument = (InstrumentScanners)instrumentList.get(ScannerUtils.indexOfCode(instrumentList, instrumentCode));
        final ListView listView = (ListView)findView(ViewIds.list);
        listView.setAdapter(new ScannerTypeAdapter(instrument.getScannerTypes(),fragment.getActivity()));
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterview, View view1, int i, long l) {
                // Reads through listView.getAdapter(), which becomes the header-aware wrapper once
                // a header is added, so position i maps to the right type despite the header row.
                SubscriptionEntry scannertype = (SubscriptionEntry)listView.getAdapter().getItem(i);
                Intent intent = createIntent();
                intent.putExtra("INSTRUMENT_CODE", instrument.getCode());
                intent.putExtra("SCANNER_TYPE_CODE", scannertype.getCode());
                intent.putExtra("NEW_SCANNER", true);
                startForResult(intent);
            }
        });
        // The header is attached only when the layout has a header_text view, and it is not
        // selectable.
        View view1 = fragment.getActivity().getLayoutInflater().inflate(LayoutIds.list_header, null);
        TextView textview = (TextView)view1.findViewById(ViewIds.header_text);
        if(textview != null) {
            listView.addHeaderView(view1, null, false);
            // The header shows the instrument label and " / " in the primary color, followed by
            // the section title in the secondary color. Each span covers its whole string.
            SpannableString span = new SpannableString(instrument.getLabel()+" / ");
            span.setSpan(new ForegroundColorSpan(BaseUIUtil.resolveColor(textview.getContext(),DimenIds.header_primary_color)), 0,span.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textview.setText(span);
            SpannableString span2 = new SpannableString(ResourceStrings.getString(StringIds.scanner_types_header));
            span2.setSpan(new ForegroundColorSpan(BaseUIUtil.resolveColor(textview.getContext(),DimenIds.header_secondary_color)), 0,span2.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textview.append(span2);
        }
    }

    public void startForResult(Intent intent) {
        fragment.getActivity().startActivityForResult(intent, RequestCodes.PICK_SCANNER_TYPE);
    }

    /**
     * Labels each row with the type's label. A null type list becomes an empty list, so the
     * adapter always has a list to show.
     */
    public static class ScannerTypeAdapter extends ChartAdapter {

        @Override
        public String getLabel(List list, int i) {
            return ((SubscriptionEntry)list.get(i)).getLabel();
        }

        public ScannerTypeAdapter(List list, Context context) {
            super(list == null ? new CopyOnWriteArrayList() : list, context);
        }
    }
}
