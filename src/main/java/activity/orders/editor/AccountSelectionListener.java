package activity.orders.editor;

/**
 * The row of a picked order parameter (an account, the market hours): it shows the text of the picked value.
 */
public interface AccountSelectionListener {

    void setValueText(String text);
}
