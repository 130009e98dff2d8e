/*
 * Runs a REST-driven web app subscription named userVoice. Its URL logic turns on SSO and adds a
 * clientVersion parameter. It also turns off caching, reload on resume, dialog and loading
 * display, full screen and external links, and keeps back navigation and a native header. Incoming
 * actions go first to the shared web app handling. A native_header action is handed on the UI
 * thread to a listener that sets the left icon type from the header, picks the matching navigation
 * drawable and refreshes the toolbar. The left icon type is the state shared between that listener
 * and isCloseIcon.
 */
package app.melneno.uservoice;

import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppInitLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppFlags;
import atws.shared.ui.TwsToolbar;
import atws.shared.web.WebAppParams;

import subscription.SubscriptionListener;

import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Logger2;
import utils.MacAddressProvider;
import utils.UrlParams;

import melneno.RestWebAppType;

public class UserVoiceSubscription extends RestWebAppSubscription {
    /**
     * Written only by the header listener and null until a native header arrives. It may stay null
     * after one arrives, and then the toolbar falls back to the back drawable.
     */
    public WebDrivenSubscription.LeftIconType leftIconType;

    public class UserVoiceUrlLogic extends RestWebAppInitLogic {
        public UserVoiceUrlLogic(WebAppParams wp2) {
            super(UserVoiceSubscription.this, RestWebAppType.CES_and_RATING2, wp2);
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams params) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder sb = super.composeUrl(params);
            // The value reads Android/Nightly/<version> or Android/Prod/<version>. The middle part
            // follows the nightly flag and the version comes from MacAddressProvider.
            UrlParams.appendParam(sb, "clientVersion", "Android/" + (AppFlags.isNightly() ? "Nightly" : "Prod") + "/" +  MacAddressProvider.getInstance().getVersion());
            return sb;
        }

        @Override
        public boolean isSsoEnabled() {
            return true;
        }

        @Override
        public boolean opensLinksExternally() {
            return false;
        }

        @Override
        public boolean reloadsOnResume() {
            return false;
        }

        @Override
        public boolean isCacheable() {
            return false;
        }

        @Override
        public boolean showsInDialog() {
            return false;
        }

        @Override
        public boolean showsLoading() {
            return false;
        }

        @Override
        public boolean supportsBackNavigation() {
            return true;
        }

        @Override
        public boolean isFullScreen() {
            return false;
        }

        @Override
        public boolean supportsNativeHeader() {
            return true;
        }
    }

    public UserVoiceSubscription(BaseSubscription.SubscriptionKey key, WebAppParams wp2) {
        super(key, wp2);
    }

    public static WebDrivenSubscription.LeftIconType getLeftIconType(UserVoiceSubscription subscription) {
        return subscription.leftIconType;
    }

    public static void setLeftIconType(UserVoiceSubscription subscription, WebDrivenSubscription.LeftIconType iconType) {
        subscription.leftIconType = iconType;
    }

    public static void setNavDrawable(UserVoiceSubscription subscription, TwsToolbar.NavDefaultDrawable drawable) {
        subscription.applyNavDrawable(drawable);
    }

    public static void refreshToolbar(UserVoiceSubscription subscription) {
        subscription.updateToolbar();
    }

    /**
     * False while no icon type has been set.
     */
    public boolean isCloseIcon() {
        return this.leftIconType == WebDrivenSubscription.LeftIconType.CLOSE;
    }

    @Override
    public String loggerName() {
        return "UserVoiceSubscription";
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // Fresh params stand in when the subscription has no init data, so a web app name can
        // always be set before the logic is built.
        WebAppParams wp2 = this.initData;
        if (wp2 == null) {
            logger().warning(".newLogicInstance no webapp init data. New one created");
            wp2 = new WebAppParams();
        }
        // When init data exists, this renames that same params object, overwriting any web app
        // name it already had.
        wp2.setWebAppName("userVoice");
        return new UserVoiceUrlLogic(wp2);
    }

    @Override
    public String handleAction(JSONObject jdata, String act) {
        // An action the shared handler accepts ends here. Every path returns null, so no reply
        // goes back to the page.
        if (handleWebAppAction(act)) {
            return null;
        }
        if (Logger2.isEqual("native_header", act)) {
            // Posted to the UI thread because the listener ends by changing the toolbar.
            runOnUiThread(() -> handleNativeHeader(jdata));
        }
        return null;
    }

    private void handleNativeHeader(JSONObject jdata) {
        this.iconChangeListener.processNativeHeader(jdata);
    }

    public final SubscriptionListener iconChangeListener = new SubscriptionListener() {
        @Override
        public void onHeaderChanged(String tag, String codeName, String uuid) {
            super.onHeaderChanged(tag, codeName,  uuid);
            setLeftIconType(UserVoiceSubscription.this, WebDrivenSubscription.LeftIconType.getByCodeName(uuid));
            // The drawable is chosen only after the icon type is stored, and the toolbar is
            // refreshed last so that it shows both.
            setNavDrawable(UserVoiceSubscription.this, getLeftIconType(UserVoiceSubscription.this) != null ? getLeftIconType(UserVoiceSubscription.this).navDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
            refreshToolbar(UserVoiceSubscription.this);
        }
    };
}
