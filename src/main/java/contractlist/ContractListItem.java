package contractlist;

/**
 * A row of a contract search list: the object it shows, how many rows it holds below it and the
 * view type that draws it.
 */
public interface ContractListItem {

    Object getValue();

    int getChildCount();

    int getViewType();
}
