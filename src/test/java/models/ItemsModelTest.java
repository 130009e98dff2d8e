/*
 * Builds an ItemsModel from a shown and a hidden item list and checks the flat row list it
 * exposes, the range of rows that may be dragged, how that range follows edits and reset, and that
 * a stored configuration survives serialize and deserialize.
 */
package models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import atws.shared.ui.manageitems.IManageableItem;
import atws.shared.ui.manageitems.ManageableHeaderItem;
import atws.shared.ui.manageitems.ManageableItemConfig;
import atws.shared.ui.manageitems.ManageableRegularItem;
import atws.shared.ui.manageitems.ManageableResetItem;

public class ItemsModelTest {

    private static ManageableRegularItem item(String id) {
        // The id doubles as the upper-cased display text, and all three flags start true.
        return new ManageableRegularItem(id, id.toUpperCase(), true, true, true);
    }

    @Test
    public void onlyTheShownItemsCanBeDraggedAndTheHiddenOnesFollowTheirHeader() {
        ItemsModel model = new ItemsModel("Shown", "Hidden", Arrays.asList(item("a"), item("b")), Arrays.asList(item("c")));

        List<IManageableItem> rows = model.getState().items();
        // Six rows are the "Shown" header, a, b, the "Hidden" header, c and the reset row, so
        // headers and the reset row sit in the same list as the items.
        assertEquals(6, rows.size());
        assertEquals(new ManageableHeaderItem("Shown"), rows.get(0));
        assertEquals(new ManageableHeaderItem("Hidden"), rows.get(3));
        // Row 4 is the hidden item c, which was built movable but comes back not movable, since
        // only shown items may be dragged.
        assertFalse(((ManageableRegularItem) rows.get(4)).getMovable());
        assertEquals(ManageableResetItem.INSTANCE, rows.get(5));
        // The draggable range 1..2 covers exactly the two shown items between the two headers.
        assertEquals(1, model.getState().getVisibleRange().getFirst());
        assertEquals(2, model.getState().getVisibleRange().getLast());
        assertEquals(2, model.selectedCount());

        model.getState().getActiveItems().remove(0);
        model.getState().update(model.rebuildItems(model.getState().getActiveItems()));
        // With one shown item removed and the rows rebuilt, the range shrinks to 1..1.
        assertEquals(1, model.getState().getVisibleRange().getLast());
        // Reset brings back both shown items and leaves c as the only hidden one.
        model.reset();
        assertEquals(2, model.getState().getActiveItems().size());
        assertTrue(model.getState().getInactiveItems().get(0).getId().equals("c"));
    }

    @Test
    public void aStoredConfigurationComesBackWithItsOrder() {
        ManageableItemConfig config = new ManageableItemConfig(Arrays.asList("b", "a,1"), Arrays.asList("c"));
        // The round trip must keep both lists in their order, including an entry that holds a
        // comma.
        assertEquals(config, ItemsModel.deserialize(ItemsModel.serialize(config)));
    }
}
