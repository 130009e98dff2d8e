/*
 * Hosts the calendar web app as a child fragment. The view is an empty FrameLayout with a fixed
 * id. Once the view exists, a CalendarFragment is added into it under a tag, with this fragment's
 * own arguments, and committed at once. The title comes from a string resource.
 */
package atws.activity.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.resources2.ResourceStrings;

import atws.activity.base.BaseFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * The calendar as a root screen: it holds the calendar web app as its child.
 */
public class CalendarContainerFragment extends BaseFragment<BaseSubscription> implements RootContainerActivity.RootFragment {

    private static final String CALENDAR_TAG = "calendar";

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // No subscription is needed here, because the child web-app fragment handles the
        // calendar's data.
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // The fixed id is the target container for the child transaction in onViewCreatedGuarded.
        root.setId(R.id.calendar_webapp_frag_container);
        return root;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // After recreation the child manager restores the tagged fragment, so adding another would
        // stack two calendars.
        if (getChildFragmentManager().findFragmentByTag(CALENDAR_TAG) == null) {
            Fragment calendar = new CalendarFragment();
            calendar.setArguments(getArguments());
            // commitNow adds the child before this method returns.
            getChildFragmentManager().beginTransaction().add(R.id.calendar_webapp_frag_container, calendar, CALENDAR_TAG).commitNow();
        }
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.CALENDAR);
    }

    @Override
    public String loggerName() {
        return "CalendarContainerFragment";
    }
}
