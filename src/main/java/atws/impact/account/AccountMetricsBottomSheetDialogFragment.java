package atws.impact.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.impact2.ImpactAccountMetricsAdapter;

import atws.shared.ui.TwsBottomSheetDialogFragment;

/**
 * The bottom sheet the impact navigation menu opens from its account summary: what each account
 * metric of the summary means (total value, invested, cash, buying power).
 */
public class AccountMetricsBottomSheetDialogFragment extends TwsBottomSheetDialogFragment {

    public static AccountMetricsBottomSheetDialogFragment newInstance() {
        return new AccountMetricsBottomSheetDialogFragment();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new ImpactAccountMetricsAdapter());
        return list;
    }
}
