/*
 * Walks one ActivityStateMask through an activity's life cycle. Init becomes valid after create
 * and resume, is refused once state is saved, and is valid again after the next resume. After
 * finishing, check fails until destruction is reported.
 */
package atws.shared.activity.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityStateMaskTest {

    @Test
    public void dialogsMaySetUpOnlyBetweenCreationAndSavedState() {
        ActivityStateMask m = new ActivityStateMask(null);
        assertFalse(m.isValidForInit());
        m.setCreated();
        m.setResumed();
        assertTrue(m.isValidForInit());
        assertTrue(m.isActive());
        m.setPaused();
        assertTrue(m.isBackground());
        // After setSaved the mask still reports valid but refuses init, so dialog set-up has to
        // wait for the following resume.
        m.setSaved();
        assertTrue(m.isValid());
        assertFalse(m.isValidForInit());
        m.setResumed();
        assertTrue(m.isValidForInit());
        m.setFinishing();
        assertFalse(m.check());
        m.setDestroyed();
        assertTrue(m.isDestroyed());
    }
}
