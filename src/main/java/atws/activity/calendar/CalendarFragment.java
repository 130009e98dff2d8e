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

    @Override
    public CalendarSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        return new CalendarSubscription(key, initData);
    }
}
