package atws.screens.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.activity.exercise.OptionExerciseListFragment;

/** The option exercise page, from the main screen's nav menu: no options held, its empty state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.exercise", qualifiers = "w360dp-h1800dp")
public class OptionExerciseScreenTest extends StandInTest {

    @Test
    public void optionExerciseOpensFromTheNavMenu() throws Exception {
        RootContainerActivity root = openMainScreen();
        assertNull(Screens.clickMenu(root, "Option exercise"));
        idle(1000);
        assertEquals("OptionExerciseListFragment", root.fragment().getClass().getSimpleName());
        // Its list of options to exercise, bound to its table, under its current filter.
        OptionExerciseListFragment page = (OptionExerciseListFragment) root.fragment();
        assertNotNull(page.getRecyclerView());
        assertNotNull(page.getRecyclerView().getAdapter());
        assertTrue(Screens.page(root).toString(), Screens.page(root).contains("Long and short positions"));
    }
}
