/*
 * Checks AppStartupParamsMgr's static startup state around an app-open link. No mode is set at
 * first and default logout is on. The email-verification link sets a mode that needs no login,
 * turns default logout off and keeps the extra params it came with. The state counts as handled
 * only once startup completes. Clearing after each test keeps this static state from reaching
 * other tests.
 */
package atws.shared.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppStartupParamsMgrTest {

    @After
    public void clear() {
        AppStartupParamsMgr.clearStartupParams();
    }

    @Test
    public void appOpenLinkSelectsItsStartupMode() {
        assertNull(AppStartupParamsMgr.getStartupMode());
        assertTrue(AppStartupParamsMgr.isDefaultLogoutEnabled());
        Map<String, String> params = new HashMap<>();
        params.put("emailVerification", "1");
        params.put("push_type", "promo");
        // push_type is passed only in the params map, not in the link's query, and appOpenParams
        // returns it as given.
        AppStartupParamsMgr.getInstance().onAppOpen(Uri.parse("mobiletws://open?emailVerification=1"), params);

        assertTrue(AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION));
        assertEquals(AppStartupParamsMgr.LoginMode.NO_LOGIN_REQUIRED, AppStartupParamsMgr.getStartupMode().loginMode());
        assertTrue(AppStartupParamsMgr.params().isEmailVerificationActive());
        assertFalse(AppStartupParamsMgr.isDefaultLogoutEnabled());
        assertEquals("promo", AppStartupParamsMgr.getInstance().appOpenParams().get("push_type"));
        assertFalse(AppStartupParamsMgr.isHandled());
        // handled stays false until onStartupComplete is called, here with null.
        AppStartupParamsMgr.onStartupComplete(null);
        assertTrue(AppStartupParamsMgr.isHandled());

        // After the mode is cleared, currentMode is null again.
        AppStartupParamsMgr.clearStartupMode();
        assertNull(AppStartupParamsMgr.currentMode());
        // A promotion type of "bad type" is refused.
        assertFalse(AppStartupParamsMgr.isValidPromotion("bad type"));
    }
}
