/*
 * Drives a ListViewModel through a stub subclass that fixes its per-state texts and records every
 * event, checking which message each list state shows and which events row changes raise.
 */
package model2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import amc.table.ListState;

import org.junit.Test;

public class ListViewModelTest {

    private static class Model extends ListViewModel {
        final List<String> events = new ArrayList<>();

        Model() {
            super(new ListFactory());
        }

        @Override public String getEmptyMessage() { return "No rows"; }
        @Override public String getErrorMessage() { return "Failed"; }
        @Override public String getLoadingMessage() { return "Loading..."; }
        @Override public String getLogName() { return "test"; }
        @Override public void onIndicesChanged(int[] indices) { }

        @Override
        public void onEvent(int eventType, int param) {
            // Each event is kept as "type:param" text so the test can compare the whole sequence
            // at once.
            events.add(eventType + ":" + param);
        }
    }

    @Test
    public void aStateShowsItsOwnMessageUnlessOneIsGiven() {
        Model model = new Model();
        model.setState(ListState.EMPTY, null);
        assertEquals("No rows", model.getMessage());
        // An empty string still counts as a given message and is shown as is; only null falls back
        // to the state's own text.
        model.setState(ListState.ERROR, "");
        assertEquals("", model.getMessage());
        model.setListState(ListState.LOADING, null);
        assertEquals("Loading...", model.getMessage());
    }

    @Test
    public void rowsChangeWithTheirEventsAndAnIndexOutOfRangeIsIgnored() {
        Model model = new Model();
        model.getItems().append("a");
        model.getItems().append("b");
        model.removeAt(5);
        model.removeAt(0);
        model.fireDataChanged();
        model.clear();
        // Only three events are expected for five calls: the appends made straight on getItems()
        // and the out-of-range removeAt(5) are expected to raise none.
        assertEquals(List.of("0:0", "1:1", "0:-1"), model.events);
        assertEquals(0, model.getSize());
    }
}
