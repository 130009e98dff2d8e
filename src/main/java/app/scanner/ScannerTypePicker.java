/*
 * Lists the loaded instruments. On a tap, it starts the scanner-types activity for
 * PICK_INSTRUMENT, passing the instrument's code as INSTRUMENT_CODE. bind stores the host and root
 * view, which createIntent, findView and startForResult then use, so bind must run first.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.util.RequestCodes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.navigation.NavigationHub;

import scanner.ScannerInstrumentHost;

import scannerdata.InstrumentScanners;
import scannerdata.SubscriptionEntry;

import app.resources2.ResourceStrings;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class ScannerTypePicker {

    public ScannerInstrumentHost fragment;
    public View rootView;

    public ScannerTypePicker() {
    }

    public Intent createIntent() {
        return new Intent(fragment.getActivity(), NavigationHub.getLaunchIntents().getScannerTypesActivity());
    }

    public View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    public void bind(ScannerInstrumentHost fragment1, View view) {
        fragment = fragment1;
        rootView = view;
        final ListView listView = (ListView)findView(ViewIds.list);
        // A null instrument list, as before loading, gives an empty list.
        listView.setAdapter(new InstrumentAdapter(DefaultScannerManager.getInstance().getInstruments(), fragment.getActivity()));
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterview, View view1, int i, long l) {
                // listView.getAdapter() wraps the adapter once the header is added, so position i
                // accounts for the header row.
                SubscriptionEntry instrumentscanners = (InstrumentScanners)listView.getAdapter().getItem(i);
                Intent intent = createIntent();
                intent.putExtra("INSTRUMENT_CODE", instrumentscanners.getCode());
                startForResult(intent);
            }
        });
        // The instruments header is added only when the layout has a header_text view, and it is
        // not selectable.
        View view1 = fragment.getActivity().getLayoutInflater().inflate(LayoutIds.list_header, null);
        TextView textview = (TextView)view1.findViewById(ViewIds.header_text);
        if(textview != null) {
            textview.setText(ResourceStrings.getString(StringIds.instruments_header));
            listView.addHeaderView(view1, null, false);
        }
    }

    public void startForResult(Intent intent) {
        fragment.getActivity().startActivityForResult(intent, RequestCodes.PICK_INSTRUMENT);
    }

    public static class InstrumentAdapter extends ChartAdapter {

        @Override
        public String getLabel(List list, int i) {
            // Each row shows the instrument's label.
            return ((InstrumentScanners)list.get(i)).getLabel();
        }

        public InstrumentAdapter(List list, Context context) {
            super(list == null ? new CopyOnWriteArrayList() : list, context);
        }
    }
}
