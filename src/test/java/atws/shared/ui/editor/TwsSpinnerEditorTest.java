/*
 * Checks the spinner editor's handling of typed text, and the numeric adapters behind it. The
 * first test types into the editor's text child and calls commit, which checks the text against
 * the adapter. A miss restores the selected text, unless custom values are enabled: then the text
 * goes to the non-adapter listener and the selection clears. The second test checks how a signed
 * decimal adapter lays out its values.
 */
package atws.shared.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A typed value is taken only when the adapter offers it (or custom values are allowed); decimal
 * values are stepped in the last digit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TwsSpinnerEditorTest {

    @Test
    public void typedValuesAreCheckedAgainstTheAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TwsSpinnerEditor<NumberRangeAdapter> editor = new TwsSpinnerEditor<>(activity);
        editor.setAdapter(new NumberRangeAdapter(activity, 1, 50));
        List<Integer> selected = new ArrayList<>();
        editor.setOnItemSelectedListener((e, position) -> selected.add(position));
        // The first child of the editor is its text field; writing to it directly stands in for
        // typing.
        EditText text = (EditText) editor.getChildAt(0);

        editor.setSelection("20");
        assertEquals(Integer.valueOf(20), editor.getSelection());

        text.setText("99"); // out of range: refused, the selected value shows again
        editor.commit();
        assertEquals("20", text.getText().toString());
        assertEquals(Integer.valueOf(20), editor.getSelection());

        text.setText("7");
        editor.commit();
        assertEquals(Integer.valueOf(7), editor.getSelection());
        // The listener gets adapter positions, not values: in a range that starts at 1, the values
        // 20 and 7 sit at 19 and 6. The refused 99 adds nothing.
        assertEquals(List.of(19, 6), selected);

        List<CharSequence> custom = new ArrayList<>();
        editor.setCustomEnabled(true);
        editor.setOnNonAdapterValueListener(custom::add);
        text.setText("abc");
        editor.commit();
        assertEquals("abc", custom.get(0).toString());
        assertNull(editor.getSelection());
    }

    @Test
    public void decimalValuesStepInTheLastDigit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TwsSpinnerArrayAdapter adapter = new SignedTwsSpinnerArrayAdapter(activity, -1, 1, 0.5, 2);
        // From -1 to 1 in steps of 0.01 there are 200 steps and 201 items; 0.5 lies 150 steps
        // above -1, and position 1 is -0.99. 1.01 is outside the range, so positionOf gives -1.
        assertEquals(201, adapter.getCount());
        assertEquals(150, adapter.positionOf("0.5"));
        assertEquals("-0.99", adapter.getItemText(1).toString());
        assertEquals(-1, adapter.positionOf("1.01"));
    }
}
