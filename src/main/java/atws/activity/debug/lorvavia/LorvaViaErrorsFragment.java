/*
 * Shows the error list in a RecyclerView backed by LorvaViaErrorsAdapter. Taps on adapter rows
 * reach the controller through the LorvaViaErrorsListener interface.
 */
package atws.activity.debug.lorvavia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaErrorInfo;
import atws.shared.ui.SelectionAdapter;

import app.lorvavia.errors.LorvaViaErrorsAdapter;

/**
 * Shows the IB Key error list. A tapped row is passed to the listener set with
 * setOnLorvaViaErrorsFragmentListener.
 */
public class LorvaViaErrorsFragment extends LorvaViaBaseFragment {

    private LorvaViaErrorsListener m_listener;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_errors_fragment, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.errorsRecyclerView);
        // Lets RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        final SelectionAdapter adapter = new LorvaViaErrorsAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(new SelectionAdapter.ItemClickListener<LorvaViaErrorInfo>() {

            @Override
            public void handleItemClicked(SelectionAdapter adapter, LorvaViaErrorInfo lorvaViaErrorInfo, View v) {
                // A tap that arrives before a listener is set, for example on a restored instance
                // that was not rewired, is dropped.
                if (m_listener != null) {
                    m_listener.onErrorSelected(lorvaViaErrorInfo);
                }
            }
        });
        return view;
    }

    /**
     * Replaces any earlier listener. The listener is held only in a field, so it must be set again
     * whenever the fragment is recreated.
     */
    public void setOnLorvaViaErrorsFragmentListener(LorvaViaErrorsListener errorsListener) {
        m_listener = errorsListener;
    }

    public interface LorvaViaErrorsListener {

        void onErrorSelected(LorvaViaErrorInfo LorvaViaErrorInfo);

    }

}
