package atws.activity.calendar;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import calendar.CalendarSubscription;

import melneno.WebAppType;

/**
 * The events calendar web app.
 */
public class CalendarFragment extends RestWebAppFragment<CalendarSubscription> {

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public String loggerName() {
        return "CalendarFragment";
    }

    /** The web app gave a title (CalendarSubscription.getTitle()): the toolbar shows it again. */
    public void updateTitle() {
        atws.activity.base.ToolbarHost toolbar = twsToolbarAccessor();
        if (toolbar != null) {
            toolbar.refreshToolbar();
        }
    }

    /** The title that the web app gave, else the one it was opened with. */
    @Override
    public String getTitle() {
        CalendarSubscription subscription = getSubscription();
        String title = subscription != null ? subscription.getTitle() : null;
        return title != null ? title : super.getTitle();
    }

    @Override
    public CalendarSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        return new CalendarSubscription(key, initData);
    }
}
