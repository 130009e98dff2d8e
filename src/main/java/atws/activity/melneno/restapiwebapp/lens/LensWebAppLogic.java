/*
 * Base logic for lens web apps. It loads the page from the fetched params' URL and, when
 * configured to, reloads it whenever a lens user state changes. The current account id is captured
 * once, at construction. Registration with the shared LensStatesManager follows activation: the
 * listener is added in onActivate and removed in onDeactivate.
 */
package atws.activity.melneno.restapiwebapp.lens;

import android.app.Activity;

import account.Account;

import atws.activity.melneno.restapiwebapp.RestWebAppInitLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebAppParams;

import control.ConnectionController;

import text.StringUtils;

import melneno.RestWebAppType;

public abstract class LensWebAppLogic extends RestWebAppInitLogic implements LensStatesManager.UserStateListener {

    /**
     * Fixed at construction; it decides whether activation registers with the lens state manager.
     */
    public final boolean listensToStates;
    /**
     * Null when no account is current at construction; this class does not update it on later
     * account changes.
     */
    public String accountId;

    public LensWebAppLogic(RestWebAppUrlLogic.UrlLogicCallback callback, RestWebAppType webappType,
            boolean lensListensToStates, WebAppParams urlData) {
        super(callback, webappType, urlData);
        Account acc = ConnectionController.getInstance().getCurrentAccount();
        if (acc != null) {
            accountId = acc.getId();
        }
        listensToStates = lensListensToStates;
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // Registration follows the base activation, so state callbacks arrive only while the logic
        // is active.
        if (listensToStates) {
            LensStatesManager.getInstance().addListener(this);
        }
    }

    @Override
    public String buildUrl(Account account) {
        // The URL comes only from the params that the loader fetched (with initData merged in) and
        // the account is ignored. It is an empty string when the params or their URL are absent.
        return webAppParams != null ? StringUtils.notNull(webAppParams.webAppUrl()) : "";
    }

    @Override
    public String buildUrlForAccount(Account account) {
        return buildUrl(account);
    }

    @Override
    public boolean isLensReady() {
        return true;
    }

    public final void refreshWebApp() {
        reloadWebApp(true);
    }

    @Override
    public void onUserStateChanged(String symbolId, LensStatesManager.UserState currentState, LensStatesManager.UserState newState ) {
        // Only a real change reloads; a notification with equal old and new states is ignored.
        if (currentState != newState) {
            Activity activity = callback.activity();
            if (activity != null) {
                // The reload is posted to the activity's UI thread. It is dropped when no activity
                // is attached.
                activity.runOnUiThread(this::refreshWebApp);
            }
        }
    }

    @Override
    public void onDeactivate() {
        // Unregisters before the base deactivation, the reverse of the activation order, so no
        // state callback reloads a deactivated page.
        if (listensToStates) {
            LensStatesManager.getInstance().removeListener(this);
        }
        super.onDeactivate();
    }
}
