/*
 * Builds the filter screen: a list of security types the user can toggle, handled by
 * SecTypeFilterAdapter over FilterLogic backed by user persistent storage, plus a button that
 * wipes the recent-search history and confirms with a toast. It needs no data subscription, so
 * createSubscription hands back the NO_SUBSCRIPTION marker.
 */
package atws.activity.selectcontract;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.impact.search.ImpactRecentSearch;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.List;

import app.contracts.SecType;

public class FilterResultFragment extends BaseFragment {

    private RecyclerView m_list;
    private SecTypeFilterAdapter m_adapter;

    public FilterResultFragment() {}

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subsKey, Object... params) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.filter_result, container, false);
        m_list = (RecyclerView) layout.findViewById(R.id.list);
        // The secondary types are copied into a new list so that removing the optional types
        // changes only this copy; the optional types never appear as filter rows.
        List<SecType> types = new ArrayList<>(SecType.getSecondaryTypes());
        types.removeAll(SecType.getOptionalTypes());
        m_adapter = new SecTypeFilterAdapter(new FilterLogic(types, UserPersistentStorage.getInstance()));
        m_list.setAdapter(m_adapter);

        View clearButton = layout.findViewById(R.id.clear_recently_searched);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recent-search store looked up with a null key is cleared, using the
                // application context rather than the activity.
                ImpactRecentSearch.Companion.forKey(requireActivity().getApplicationContext(), null).clear();
                Toast.makeText(requireActivity(), R.string.CLEAR_RECENTLY_SEARCHED_TOAST, Toast.LENGTH_LONG).show();
            }
        });
        return layout;
    }
}
