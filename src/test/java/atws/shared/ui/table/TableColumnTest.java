/*
 * Tests a table column that shows one of several values under one header and cycles through them.
 * column builds a column with the given id and the values Change, Change % and Net; selectNext and
 * setSelectedIndex save the choice in AppConfig under that id, so a new column with the same id
 * starts on the saved value. setUp replaces the AppConfig instance before each test, so saved
 * choices do not carry from one test to the next.
 */
package atws.shared.ui.table;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.resources2.ResourceStrings;
import atws.shared.persistent.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A switching column (one header, several values) keeps the value the user picked in the app's
 * config under its column id, so a table built again shows the same value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TableColumnTest {

    private static TableColumn column(int columnId) {
        // createViewHolder returns null because no cells are built; the tests use only the value
        // selection and the header text.
        return new TableColumn("q.chg", columnId, 20, Gravity.END, -1, "Change", "Change %", "Net") {
            @Override
            public ColumnCell createViewHolder(View view) {
                return null;
            }
        };
    }

    @Before
    public void setUp() {
        // The static instance is cleared before initInstance, so each test starts from newly
        // initialised config.
        AppConfig.instance = null;
        AppConfig.initInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void selectedValueIsSavedAndRestoredByColumnId() {
        TableColumn change = column(7);
        assertEquals("Change", change.currentValue());

        change.selectNext();
        change.selectNext();
        assertEquals("Net", change.currentValue());
        // A new column with id 7 reads the saved choice, Net, while id 8 has nothing saved and
        // starts on the first value.
        assertEquals("Net", column(7).currentValue());
        assertEquals("Change", column(8).currentValue());

        change.selectNext(); // wraps to the first value
        assertEquals("Change", column(7).currentValue());
    }

    @Test
    public void selectionRules() {
        TableColumn change = column(7);
        change.setSelectedIndex(1);
        change.setSelectedIndex(3); // past the end: kept
        assertEquals("Change %", change.currentValue());

        change.selectValue("Net"); // shown, not saved
        assertEquals("Net", change.currentValue());
        assertEquals("Change %", column(7).currentValue());

        // Id -1 saves nothing: after selectNext a new column with that id is still on the first
        // value.
        TableColumn unsaved = column(-1);
        unsaved.selectNext();
        assertEquals("Change", column(-1).currentValue());
        // The header shows the selected value in upper case.
        assertEquals("CHANGE %", header(unsaved));
    }

    @Test
    public void calendarDaysColumnTakesTheDefaultWidthShare() {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        // createColumn needs ResourceStrings initialised, as the app does on start; its weight
        // must equal RecordTextColumn2.defaultWidth.
        assertEquals(RecordTextColumn2.defaultWidth, CalendarDaysColumn.createColumn().getWeight());
    }

    private static String header(TableColumn column) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        column.applyTo(view);
        return view.getText().toString();
    }
}
