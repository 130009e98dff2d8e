/*
 * Resolves the web app's params before loading its URL. Cached params for the web-app type are
 * used when present; otherwise links are fetched asynchronously and the first link's params are
 * cached for later loads. Either way a clone passes through the prepareInitData2 hook chain and is
 * stored in webAppParams, and only then does finishLoad start the inherited URL load.
 */
package atws.activity.melneno.restapiwebapp;

import android.app.Activity;

import atws.app.R;
import atws.shared.web.WebAppParams;

import app.links.LinkItem;
import app.links.LinksCallback;
import control.LinksCache;

import java.util.Map;

import app.resources2.ResourceStrings;

import utils.Logger2;

import melneno.RestWebAppType;
import melneno.WebDrivenManager;

public class RestWebAppLoader extends RestWebAppUrlLogic {
    public final RestWebAppType webAppType;

    public RestWebAppLoader(final RestWebAppUrlLogic.UrlLogicCallback callback, final RestWebAppType webAppType) {
        super(callback);
        this.webAppType = webAppType;
    }

    public void reportError(final int errorCode, final String errorMsg) {
        final Activity a = callback.activity();
        if (a != null) {
            // Error display is posted to the UI thread; with no activity the error is only logged.
            a.runOnUiThread(() -> showErrorOnUi(errorCode, errorMsg));
        } else {
            Logger2.error("Can't handle error processing. Activity is null. Error message: " + errorMsg);
        }
    }

    public final void showErrorOnUi(final int errorCode, final String errorMsg) {
        callback.showError(errorCode, errorMsg);
    }

    /**
     * This is a hook chain: subclasses such as RestWebAppInitLogic adjust the params here and then
     * call super, which ends in prepareInitData.
     */
    public WebAppParams prepareInitData2(WebAppParams initData) {
        return prepareInitData(initData);
    }

    public WebAppParams prepareInitData(WebAppParams initData) {
        return initData;
    }

    public void finishLoad() {
        super.load();
    }

    @Override
    public void load() {
        WebDrivenManager webAppUrlInfo = WebDrivenManager.find(webAppType);
        if (webAppUrlInfo == null) {
            LinksCache.getInstance().requestLinksForType(webAppType, new LinksCallback() {
                @Override
                public void onError(String errMsg) {
                    reportError(300, errMsg);
                }

                @Override
                public void deliver(Map routingExceptions) {
                    LinkItem link = LinksCache.firstLinkForType(webAppType, routingExceptions);
                    if (link != null) {
                        WebAppParams initData = WebAppParams.fromLink(link);
                        WebDrivenManager.put(webAppType, initData);
                        // The clone keeps hook changes out of the cached copy stored just above.
                        webAppParams = prepareInitData2(initData.clone());
                        finishLoad();
                    } else {
                        // A delivery without a link for this type is reported with the same code
                        // 300 as a request error.
                        reportError(300, ResourceStrings.getString(R.string.NO_LINK_FOR_WEBAPP_ERROR));
                    }
                }
            });
        } else {
            webAppParams = prepareInitData2(webAppUrlInfo.getParams().clone());
            finishLoad();
        }
    }


}
