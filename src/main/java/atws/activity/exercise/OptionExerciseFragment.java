/*
 * Web-based fragment for the option exercise flow, backed by an OptionExerciseWebSubscription
 * built from web-app parameters in the fragment arguments. It loads as an IServer web app, closes
 * on back and on nav-menu clicks, and attaches a snackbar helper to its content view.
 */
package atws.activity.exercise;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BackPressAction;
import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import org.json.JSONException;

import utils.SnackbarHelper;

import melneno.WebAppType;

public class OptionExerciseFragment extends WebDrivenFragment<OptionExerciseWebSubscription> {

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.CLOSE;
    }

    @Override
    public OptionExerciseWebSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... initData) {
        // The arguments must carry the web-app URL data; without it no subscription can be built,
        // so creation fails with an exception.
        WebAppParams webAppParams = WebHtmlUtil.getWebAppUrlData(getArguments());
        if (webAppParams == null) {
            throw new IllegalArgumentException("Webapp init data missed");
        }
        // Keyed by createSubscriptionKey(), and built through createSubsctionInstance so a
        // subclass can override the construction.
        return createSubsctionInstance(createSubscriptionKey(), webAppParams);
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    public OptionExerciseWebSubscription createSubsctionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new OptionExerciseWebSubscription(key, params);
    }

    @Override
    public String loggerName() {
        return "OptionExerciseFragment";
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Attached after the base setup, using the content view that the base class exposes.
        new SnackbarHelper().attach(this, contentView());
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }
}
