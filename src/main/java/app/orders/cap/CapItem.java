package app.orders.cap;

/**
 * A field of the order cap panel (OrderCapPanel): it is kept under an id in the stored cap
 * settings, falls back to its default value, and says how its row shows.
 */
public interface CapItem {

    String getId();

    void setId(String id);

    Object getDefaultValue();

    void setDefaultValue(Object value);

    void setValue(Object value);

    /** The value of the text that the panel stored for the item. */
    Object parseValue(String text);

    void refresh();

    /** View.VISIBLE, View.GONE, ...: whether the panel shows the item's row. */
    int getVisibility();

    /** The id of the item's own row view in the panel; View.NO_ID when it has none of its own. */
    default int getRowId() {
        return android.view.View.NO_ID;
    }

    /** The value in the text form it is stored in. */
    String serialize();

    Object deserialize(String text);

    /** Back to the default value. */
    default void reset() {
        setValue(getDefaultValue());
    }

    /** The text the panel stores for the item. */
    default String getValueString() {
        return serialize();
    }
}
