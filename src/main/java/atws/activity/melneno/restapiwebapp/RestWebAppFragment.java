/*
 * Fragment base for REST web apps. It reads web-app params from its arguments, builds its
 * subscription from them, creates keyboard logic once the view exists and forwards the web app's
 * ready signal to the subscription. Both createSubscription and onCreateGuarded call init, so the
 * params are present whichever of them runs first.
 */
package atws.activity.melneno.restapiwebapp;

import android.os.Bundle;
import android.view.View;

import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebKeyboardLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class RestWebAppFragment<T extends RestWebAppSubscription> extends WebDrivenFragment<T> {
    private WebAppParams m_webappInitData;
    private WebKeyboardLogic m_webKeyboardLogic;


    @Override
    public T createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        init();
        return newSubscriptionInstance(key, m_webappInitData);
    }

    private void init() {
        // Reads the arguments only while no params are cached, so repeated calls keep the first
        // non-null result.
        if (m_webappInitData == null) {
            m_webappInitData = WebHtmlUtil.getWebAppUrlData(getArguments());
        }
    }


    public List<String> displayRules() {
        List<String> displayRules = m_webappInitData != null ? m_webappInitData.getDisplayRules() : null;
        // Returns an unmodifiable view, or null when there are no params or no rules.
        return displayRules != null ? Collections.unmodifiableList(displayRules) : null;
    }


    public abstract T newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams webappInitData);


    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        init();
    }


    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_webKeyboardLogic = new WebKeyboardLogic(view, subscription());
    }


    public void initializeUserInput(boolean userInputOn, final String skinClass, final JSONArray options) {
        // Needs onViewCreatedGuarded to have run first, because the keyboard logic is null before
        // then.
        m_webKeyboardLogic.initialize(userInputOn, skinClass, options);
    }

    @Override
    public void onWebappReady(String url, Integer httpCode) {
        super.onWebappReady(url, httpCode);
        // The subscription hears of the load after the fragment's own handling.
        subscription().onWebappReady(url, httpCode);
    }

    @Override
    public WebAppParams webappInitData() {
        return m_webappInitData;
    }
}
