package app.watchlist.sync;

import atws.shared.persistent.QuotePagePersistentItem;

/**
 * Holds details about an available watchlist.
 */
public class WatchlistItem extends CheckableItemAdapter.CheckItem {

    /**
     * Position and count are shown in the label as position of total. A null position shows the
     * name only.
     */
    public Integer position;

    public Integer count;

    /**
     * pendingDelete becomes the disabled flag.
     */
    public WatchlistItem(QuotePagePersistentItem info, boolean checked, boolean pendingDelete) {
        super(info, checked, pendingDelete);
    }

    public Integer getPosition(){
        return position;
    }

    public void setPosition(Integer position){
        this.position = position;
    }

    public Integer getCount(){
        return count;
    }

    /** The page is stored in the cloud (it has its cloud id) and has no change since. */
    public boolean isSynced() {
        QuotePagePersistentItem page = (QuotePagePersistentItem) getData();
        return page != null && page.hasCloudId() && !page.isDirty();
    }

    public void setCount(Integer count){
        this.count = count;
    }
}
