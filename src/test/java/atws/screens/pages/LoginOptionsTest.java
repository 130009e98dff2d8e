/*
 * Drives the login screen through Robolectric to check the hidden way into the login options and
 * the telemetry switch inside them. The test taps the company name view five times and reads the
 * intent that the login activity started. It then opens the login options activity from that
 * intent, finds the telemetry checkbox preference by its key and clicks it. Finally it compares
 * the order cache's telemetry flag before and after the click.
 */
package atws.screens.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.login.LoginAbstractActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

import control.ConnectionController;

/**
 * The settings before login: five quick taps on the login screen's company name (its logo) open the login options, whose telemetry
 * switch sets the app's telemetry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.pages.loginoptions")
public class LoginOptionsTest extends StandInTest {

    @Test
    public void fiveTapsOnTheLogoOpenTheLoginOptions() throws Exception {
        LoginAbstractActivity login = LauncherActivityTest.openLoginScreen();
        View logo = login.findViewById(R.id.companyName);
        // Five clicks in a row with nothing in between; the test shows only that five are enough,
        // not that fewer would fail.
        for (int i = 0; i < 5; i++) {
            logo.performClick();
        }
        Intent intent = started(login);
        assertNotNull("five taps opened nothing", intent);
        assertEquals(LoginOptionsActivity.class.getName(), intent.getComponent().getClassName());
        LoginOptionsActivity options = open(LoginOptionsActivity.class, intent);
        assertTrue(texts(options).toString(), texts(options).contains("Telemetry"));

        CheckBoxPreference telemetry = ((PreferenceFragmentCompat) options.getFragment()).findPreference("ENABLE_TELEMETRY");
        // The flag is read before the click so the test holds whichever way it starts: false
        // before must become true after, and true must become false.
        boolean before = ConnectionController.getInstance().getOrderCache().isTelemetryEnabled();
        telemetry.performClick();
        assertEquals(!before, ConnectionController.getInstance().getOrderCache().isTelemetryEnabled());
    }
}
