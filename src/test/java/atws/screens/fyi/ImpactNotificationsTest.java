package atws.screens.fyi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.fyi.ImpactFyiSettingsActivity;
import atws.impact.fyi.ImpactNotificationActivity;
import atws.screens.StandInTest;
import atws.screens.impact.ImpactOrderSubmitTest;
import backendstub.Backend;

/**
 * In the impact build, a user allowed FYI notifications (carol, feature bits FYI and APPLICANT) buys: the toolbar's
 * notification button opens the impact notification screen (the FYI hub's screen of the build), which lists the
 * notification of the fill, whose row opens on its text; its settings icon opens the impact notification settings with the kinds that the backend
 * offers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.fyi.impactnotifications", qualifiers = "w360dp-h1800dp")
public class ImpactNotificationsTest {
    @BeforeClass
    public static void startImpactBackendWithFyi() throws Exception {
        System.setProperty("impactBuild", "true");
        StandInTest.serve(new Backend(0, Map.of("carol", "pass456")).allow("carol", "FYI", "APPLICANT"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
        System.clearProperty("impactBuild");
    }

    @Test
    public void toolbarButtonOpensTheImpactNotificationsWithTheFill() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("carol", "pass456");
        ImpactOrderSubmitTest.buy(root, "5");
        // the buy's limit fills once the stand-in's price, a wave of about 30 ticks of a second, comes back to it: the
        // notifications are opened again until they list the fill
        ImpactNotificationActivity fyi;
        List<String> texts;
        long end = System.currentTimeMillis() + 45_000;
        do {
            StandInTest.idle(3000);
            root.findViewById(R.id.fyi_icon).performClick();
            fyi = StandInTest.open(ImpactNotificationActivity.class, startedOf(root, ImpactNotificationActivity.class));
            StandInTest.idle(2000);
            texts = StandInTest.texts(fyi);
        } while (texts.stream().noneMatch(t -> t.startsWith("Bought 5 ")) && System.currentTimeMillis() < end);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Bought 5 ")));
        // a tap on the row opens it in place on its text
        fyi.findViewById(R.id.FYI_ROW).performClick();
        StandInTest.idle(1000);
        texts = StandInTest.texts(fyi);
        assertTrue("the tapped row shows no text: " + texts, texts.stream().anyMatch(t -> t.startsWith("Bought 5 ") && t.contains(" in account ")));

        clickable(fyi.getWindow().getDecorView().getRootView(), R.id.configure).performClick();
        ImpactFyiSettingsActivity settings = StandInTest.open(ImpactFyiSettingsActivity.class, startedOf(fyi, ImpactFyiSettingsActivity.class));
        StandInTest.idle(1000);
        assertTrue(StandInTest.texts(settings).toString(), StandInTest.texts(settings).contains("Trade notifications"));
    }

    /** The next started intent for that screen (the ones started before it, such as the first login's lens settings, skipped). */
    private static Intent startedOf(android.app.Activity from, Class<?> type) throws InterruptedException {
        Intent next;
        do {
            next = LauncherActivityTest.nextStarted(from);
        } while (next != null && !type.getName().equals(next.getComponent().getClassName()));
        assertNotNull(from.getClass().getSimpleName() + " opened no " + type.getSimpleName(), next);
        return next;
    }

    /** The view of that id that takes clicks (the toolbar's icon, not a placeholder of the same id). */
    private static View clickable(View view, int id) {
        if (view.getId() == id && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
