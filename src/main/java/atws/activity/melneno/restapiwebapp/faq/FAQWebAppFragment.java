/*
 * Configures the FAQ page as an SSO REST web app. A loaded page closes on back press and on
 * navigation-menu clicks. Each subscription is a plain RestWebAppLogic built from the key and init
 * params. The fragment also acts as a config menu host, so the activity can read its items.
 */
package atws.activity.melneno.restapiwebapp.faq;

import atws.activity.base.BackPressAction;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.web.WebAppParams;

import app.webapp.RestWebAppLogic;

import melneno.WebAppType;

public class FAQWebAppFragment extends RestWebAppFragment<RestWebAppLogic> implements ConfigMenuHost {
    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.CLOSE;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public String loggerName() {
        return "FAQWebAppFragment";
    }

    @Override
    public RestWebAppLogic newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        return new RestWebAppLogic(key, initData);
    }
}
