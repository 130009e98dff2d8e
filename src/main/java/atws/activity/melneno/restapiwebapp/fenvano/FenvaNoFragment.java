/*
 * Sets up the option analysis web fragment as a single-sign-on JSI REST web app with a
 * FenvaNoSubscription for each subscription key and params. Feedback, global search and toolbar
 * notifications are all turned off for this screen. getInstance is the factory the activity uses,
 * and it passes the bundle through as the fragment's arguments.
 */
package atws.activity.melneno.restapiwebapp.fenvano;

import android.annotation.SuppressLint;
import android.os.Bundle;

import app.fenvano.FenvaNoSubscription;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.WebAppType;

public class FenvaNoFragment extends RestWebAppFragment<FenvaNoSubscription> {

    @Override
    public String loggerName() {
        return "FenvaNoFragment";
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO_JSI;
    }

    @Override
    public FenvaNoSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new FenvaNoSubscription(key, params);
    }

    /**
     * Builds the fragment through the factory so that its arguments are set before the fragment is
     * attached.
     */
    public static FenvaNoFragment getInstance(Bundle bundle) {
        FenvaNoFragment f = new FenvaNoFragment();
        // Arguments set this way are kept by Android when the fragment is recreated, so the
        // url-data params survive configuration changes.
        f.setArguments(bundle);
        return f;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public boolean allowFeedback() {
        return false;
    }

    @Override
    public boolean allowGlobalSearch() {
        return false;
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        return false;
    }
}
