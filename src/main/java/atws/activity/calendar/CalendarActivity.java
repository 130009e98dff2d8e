package atws.activity.calendar;

import android.content.Context;
import android.content.Intent;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootHost;
import atws.shared.web.WebAppParams;
import melneno.RestWebAppType;
import melneno.WebDrivenManager;

/**
 * The events calendar as a screen of its own (the root container shows the same fragment).
 */
public class CalendarActivity extends BaseSingleFragmentActivity<CalendarContainerFragment> implements NavigationRootHost {

    public static void startCalendarActivity(Context context) {
        // The calendar's web app starts from its init params (CalendarSubscription requires them): the stored ones of
        // the calendar web app where the app has them.
        WebDrivenManager manager = WebDrivenManager.forType(RestWebAppType.CALENDAR);
        Intent intent = new Intent(context, CalendarActivity.class)
                .putExtra(WebAppParams.EXTRA_KEY, manager != null ? manager.initData().clone() : new WebAppParams());
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public CalendarContainerFragment createFragment() {
        CalendarContainerFragment fragment = new CalendarContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
