/*
 * Hosts the contact-us screen as a REST web app fragment. It builds a ContactUsSubscription from
 * the key and web app params and selects the RestApi_JSI web app type. It keeps the same fragment
 * object when the activity is re-created. Once the page is loaded, both a nav menu click and a
 * back press close the screen.
 */
package atws.activity.contactus;

import android.os.Bundle;

import atws.activity.base.BackPressAction;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import contactus.ContactUsSubscription;

import org.json.JSONException;

import melneno.WebAppType;

public class ContactUsFragment extends RestWebAppFragment<ContactUsSubscription> {

    @Override
    public ContactUsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams params) {
        return new ContactUsSubscription(subscriptionKey, params);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_JSI;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // Set after the base setup so this fragment object, with its fields, is kept when the
        // activity is re-created, for example on rotation.
        setRetainInstance(true);
    }

    @Override
    public String loggerName() {
        return "ContactUsFragment";
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.CLOSE;
    }
}
