/*
 * Checks that the ASCII edit text filters appended text and passes each dropped character to the
 * invalid character listener, in input order.
 */
package atws.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The contract search field keeps ASCII input and reports each other character it drops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsciiEditTextTest {

    @Test
    public void nonAsciiCharactersAreDroppedAndReported() {
        AsciiEditText editor = new AsciiEditText(RuntimeEnvironment.getApplication());
        List<Character> refused = new ArrayList<>();
        editor.setInvalidCharacterListener(refused::add);

        editor.setText("IBM");
        // Two non-ASCII characters surround an ASCII T: only the T is kept, giving IBMT, and the
        // other two are reported.
        editor.append("\u00e9T\u20ac");

        assertEquals("IBMT", editor.getText().toString());
        assertEquals(List.of('\u00e9', '\u20ac'), refused);
    }
}
