/*
 * Keeps one quote page in a MessageHolder whose numbered slots hold the page's attributes, and
 * keeps its instruments apart in a QuoteList that encode writes into slot 2. Slot 5 holds the page
 * ID: setDescription writes it, and getSymbol and getId read it. Slot 6 holds the hash, written by
 * setSymbol and read by getExchange and getExtraId. Slot 10 holds the scanner JSON, written by
 * setScannerJson and read by getDescription and getTag. A page comes from an encoded string, a
 * QuotePage or another item, and updateFromFenleMexIfNeeded merges a second item into this one,
 * logging each change.
 */
package atws.shared.persistent;

import atws.shared.activity.quotes.QuotePageType;

import app.quotes.QuotePage;

import fenlemex.CloudQuote;

import contracts.QuotePersistentItem;

import text.DelimitedTokenizer;
import text.StringUtils;

import utils.Logger2;
import utils.QuoteList;

import vb.MessageHolder;
import vb.PersistentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Container to store Quote page data in serialized form.
 */
public class QuotePagePersistentItem implements PersistentItem, CloudQuote {
    /**
     * On the decoding path the store is built from str and slot 2 is parsed into instruments. When
     * getPageType then gives null, the page becomes a WATCHLIST.
     */
    public QuotePagePersistentItem(String str) {
        store = new QuotePageStorage(str, null);
        instruments = parseInstruments(store.getString(2));
        if (getPageType() == null) {
            setPageType(QuotePageType.WATCHLIST);
        }
    }

    /**
     * Creates the instance to store QuotePage information in
     * persistent manner.
     */
    public QuotePagePersistentItem(QuotePage page) {
        // Each QuotePage value goes to its slot: getId to 5, getExtraId to 6 and getTag to 10. The
        // modified flag starts as the page's changed mark.
        store = new QuotePageStorage();
        setName(page.getName());
        setInstruments(new QuoteList(page.getRows()));
        setShared(page.isPinned());
        setDefaultFlag(page.isLoaded());
        setDescription(page.getId());
        setSymbol(page.getExtraId());
        setReadOnly(page.isScrollable());
        setPageType(page.getType());
        setScannerJson(page.getTag());
        modified.set(page.isMarkedChanged());
    }

    /**
     * Creates a copy of another item, sharing its storage.
     */
    public QuotePagePersistentItem(QuotePagePersistentItem page) {
        // Both items hold the same store object, so a setter on either one changes both, while
        // each item has its own instruments container. The ID, hash and type are not set here
        // because they already sit in the shared store.
        store = page.store;
        setName(page.getName());
        setInstruments(new QuoteList(page.getAllItems())); // creates the container to hold conids of instruments
        setShared(page.isShared());
        setDefaultFlag(page.isDefaultFlag());
        modified.set(page.modified.get());
    }

    @Override
    public String encode() {
        // Instruments live outside the store until this line, so changes to them are saved only
        // when encode runs.
        store.setString(2, UserPersistentStorage.joinItems(instruments, ITEM_DELIMITER));
        return store.encode();
    }

    @Override
    public String getName() {
        return store.getString(1);
    }

    @Override
    public void setDescription(String str) {
        store.setString(5, str);
    }

    @Override
    public String getDescription() {
        return store.getString(10);
    }

    @Override
    public String getExchange() {
        return store.getString(6);
    }

    @Override
    public void setSymbol(String str) {
        store.setString(6, str);
    }

    @Override
    public String getSymbol() {
        return store.getString(5);
    }

    public boolean isReadOnly() {
        return store.getBoolean(7);
    }

    public void setPageType(QuotePageType pageType) {
        store.setString(9, pageType.toStream());
    }

    @Override
    public QuotePageType getPageType() {
        return QuotePageType.findByCode(store.getString(9));
    }

    public void setShared(boolean flag) {
        store.setBoolean(3, flag);
    }

    public boolean isShared() {
        return store.getBoolean(3);
    }

    public void setDefaultFlag(boolean flag) {
        store.setBoolean(4, flag);
    }

    public boolean isDefaultFlag() {
        return store.getBoolean(4);
    }

    public String getOwnerId() {
        return store.getString(8);
    }

    public void setHidden(boolean flag) {
        store.setBoolean(11, flag);
    }

    // The page as QuotePage reads it back: each getter reads the slot that the QuotePage constructor above writes.

    public QuotePageType getType() {
        return getPageType();
    }

    public QuotePageType type() {
        return getPageType();
    }

    public QuoteList getRows() {
        return getAllItems();
    }

    public QuoteList getInstruments() {
        return getAllItems();
    }

    public QuoteList quotes() {
        return getAllItems();
    }

    public QuoteList getQuoteItems() {
        return getAllItems();
    }

    public boolean isLoaded() {
        return isDefaultFlag();
    }

    public boolean isPinned() {
        return isShared();
    }

    public String getId() {
        return store.getString(5);
    }

    /** The page has the id the cloud storage keys it by. */
    public boolean hasCloudId() {
        return StringUtils.isNotEmpty(getId());
    }

    public String getExtraId() {
        return store.getString(6);
    }

    public boolean isScrollable() {
        return isReadOnly();
    }

    public String getTag() {
        return store.getString(10);
    }

    /** The table layout of the page; none stored means the page's name names it. */
    public String getLayoutName() {
        return store.getString(12);
    }

    /** Whether the rows may be sorted; null when the page does not say. */
    public Boolean getSortable() {
        // An empty or absent value gives null. Otherwise Boolean.valueOf decides, so "TRUE" gives
        // true and any other text, such as "yes", gives false.
        String v = store.getString(13);
        return v == null || v.isEmpty() ? null : Boolean.valueOf(v);
    }

    /** The page changed since it was last saved. */
    public boolean isModified() {
        return modified.get();
    }

    /** The same as {@link #updateFromFenleMexIfNeeded}: takes over another's content when it differs. */
    public boolean compareWith(QuotePagePersistentItem another, boolean isUpdateHash, AtomicBoolean isModifiedOut) {
        return updateFromFenleMexIfNeeded(another, isUpdateHash, isModifiedOut);
    }

    public boolean isHidden() {
        return store.getBoolean(11);
    }

    /**
     * @return container of instruments of this watchlist page.
     */
    @Override
    public QuoteList getAllItems() {
        return instruments;
    }

    public void setInstruments(QuoteList instr) {
        instruments = instr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        QuotePageType pageType = getPageType();
        if (pageType != null) {
            sb.append(pageType).append("-");
        }
        sb.append(getName());

        // Prints the type and name, then slot 5 as ID and slot 6 as Hash when set, then a
        // Read-Only mark and the conids; for example <type>-Main, ID=42, Read-Only.
        final String id = getSymbol();
        final String hash = getExchange();
        if (StringUtils.isNotEmpty(id)) {
            sb.append(", ID=").append(id);
        }
        if (StringUtils.isNotEmpty(hash)) {
            sb.append(", Hash=").append(hash);
        }
        if (isReadOnly()) {
            sb.append(", Read-Only");
        }
        List children = getChildren();
        if (!Logger2.isEmpty(children)) {
            sb.append(", conids").append(children);
        }

        return sb.toString();
    }

    /**
     * @return list of conids of instruments in this watchlist page.
     */
    @Override public List getChildren() {
        // Collects getConIdEx of each instrument in list order; the cast expects every element to
        // be a QuotePersistentItem.
        List res = new ArrayList();
        for (QuotePersistentItem quote: (List<QuotePersistentItem>) getAllItems()) {
            res.add(quote.getConIdEx());
        }
        return res;
    }

    /**
     * Copies identity-associated data from another item.
     */
    public void copyIdentityFrom(QuotePagePersistentItem another) {
        // Copies slot 5 (ID) and slot 6 (hash) across unchanged, plus the read-only flag; the name
        // and instruments stay as they are.
        setDescription(another.getSymbol());
        setSymbol(another.getExchange());
        setReadOnly(another.isReadOnly());
    }

    public void resetChanges() {
        // Clears both sources that isDirty reads.
        instruments.resetChanged();
        modified.set(false);
    }

    /**
     * Sets the scanner information as JSON.
     */
    public void setScannerJson(String scannerJson) {
        store.setString(10, scannerJson);
    }

    @Override
    public boolean isActive() {
        // True only for a watchlist with no instruments and an empty slot-5 ID. isPersistable
        // refuses such a page, just as it refuses read-only ones.
        return getPageType() == QuotePageType.WATCHLIST && Logger2.isEmpty(instruments) && StringUtils.isEmpty(getSymbol());
    }

    public boolean isPersistable() {
        return !isReadOnly() && !isActive();
    }

    public void setName(String name) {
        store.setString(1, name);
    }

    public void setReadOnly(boolean isReadOnly) {
        store.setBoolean(7, isReadOnly);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        QuotePagePersistentItem that = (QuotePagePersistentItem) object;

        String symbol = getSymbol();
        String name = getName();

        String thatSymbol = that.getSymbol();
        String thatName = that.getName();

        // When both sides have an ID, the IDs decide; otherwise the names do. For example, IDs x
        // and y with the same name are unequal, while ID x and an empty ID with the same name are
        // equal.
        return StringUtils.isNotEmpty(thatSymbol) && StringUtils.isNotEmpty(symbol) ? Logger2.isEqual(thatSymbol, symbol) : StringUtils.equals(thatName, name);
    }

    /**
     * One value for every page: equals matches by ID or by name, so two equal pages may share
     * neither, and no hash of either would keep equal pages together in a hash-based set or map.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Takes over another item's values field by field, records each change in one log line, and
     * returns true when anything was logged. Only a rename or an instrument change sets
     * isModifiedOut; the item's own modified flag is not touched here.
     */
    public boolean updateFromFenleMexIfNeeded(QuotePagePersistentItem another, boolean isUpdateHash, AtomicBoolean isModifiedOut) {
        StringBuilder sb = new StringBuilder();
        // Used only for the log text: a page with no type is logged as watchlist.
        String pageTypeName = getPageType() != null ? getPageType().toStream() : "watchlist";
        boolean isModified = false;

        String anotherDescription = another.getName();
        String currentDescription = getName();
        // An empty name on the other side never clears this one.
        if (StringUtils.isNotEmpty(anotherDescription) && !StringUtils.equals(currentDescription, anotherDescription)) {
            sb.append(String.format("%s '%s' renamed to '%s'", pageTypeName, currentDescription, anotherDescription)).append(";");
            isModified = true;
            setName(another.getName());
        }

        String currentId = getSymbol();
        String anotherId = another.getSymbol();
        // Unlike the name, the ID is copied even when the other one is empty, so ID x against an
        // empty ID clears x. The warning is logged only when an ID was already set.
        if (!StringUtils.equals(currentId, anotherId)) {
            String msg = String.format("%s with ID=%s changed to ID=%s", pageTypeName, currentId, anotherId);
            if (StringUtils.isNotEmpty(currentId)) {
                Logger2.warning("QuotePagePersistentItem.updateFromFenleMexIfNeeded:" + msg);
            }
            sb.append(msg).append(";");
            setDescription(another.getSymbol());
        }

        String anotherHash = another.getExchange();
        String currentHash = getExchange();
        // The hash is taken only when the caller asks for it and the other hash is non-empty.
        if (isUpdateHash && StringUtils.isNotEmpty(anotherHash) && !Logger2.isEqual(anotherHash, currentHash)) {
            sb.append(String.format("%s with ID=%s hash changed to =%s", pageTypeName, getSymbol(), anotherHash)).append(";");
            setSymbol(another.getExchange());
        }

        List<QuotePersistentItem> anotherInstruments = another.getAllItems();
        List<QuotePersistentItem> currentInstruments = getAllItems();
        // The lists are compared as sets, with containsAll in both directions, so a change of
        // order or of duplicate counts is not seen as a change. An empty other list never clears
        // this one. The QuoteList is changed in place, so it stays the same object for callers
        // that hold getAllItems.
        if (!Logger2.isEmpty(anotherInstruments) && (
                !currentInstruments.containsAll(anotherInstruments) || !anotherInstruments.containsAll(currentInstruments))) {
            getAllItems().clear();
            getAllItems().addAll(anotherInstruments);
            isModified = true;
            sb.append(String.format("%s with ID=%s instruments has been changed", pageTypeName, getSymbol())).append(";");
        }

        boolean anotherReadOnly = another.isReadOnly();
        boolean currentReadOnly = isReadOnly();
        // Read-only is copied whenever it differs, in either direction.
        if (currentReadOnly != anotherReadOnly) {
            sb.append(String.format("%s with ID=%s read-only changed to =%s", pageTypeName, getSymbol(), anotherReadOnly)).append(";");
            setReadOnly(another.isReadOnly());
        }

        String anotherScannerJson = another.getDescription();
        String currentScannerJson = getDescription();
        // The slot-10 scanner JSON is copied only when the other value is non-empty and different.
        if (StringUtils.isNotEmpty(anotherScannerJson) && !Logger2.isEqual(anotherScannerJson, currentScannerJson)) {
            sb.append(String.format("%s with ID=%s scannerJSON changed to =%s", pageTypeName, getSymbol(), anotherScannerJson)).append(";");
            setScannerJson(another.getDescription());
        }
        if (isModified && isModifiedOut != null) {
            isModifiedOut.set(true);
        }

        if (sb.length() > 0) {
            Logger2.log(String.format("QuotePagePersistentItem.updateFromFenleMexIfNeeded:%s", sb.toString()), true);
            return true;
        }
        return false;
    }

    /** Before its first save to the cloud storage a page gets the id that storage keys it by. */
    public void prepareForCloudSave() {
        // Gives the page a random UUID in slot 5 only when it has none. hasCloudId is then true,
        // and an existing ID is kept.
        if (StringUtils.isEmpty(getId())) {
            setDescription(java.util.UUID.randomUUID().toString());
        }
    }

    public boolean isDirty() {
        return modified.get() || instruments.isChanged();
    }

    /**
     * Converts items collection from MessageHolder format to List.
     */
    public static List parseList(String items) {
        // Empty input gives null rather than an empty list. Otherwise each
        // ENTRY_DELIMITER-separated part becomes one page in a CopyOnWriteArrayList.
        if (StringUtils.isEmpty(items)) {
            return null;
        }

        List list = new CopyOnWriteArrayList();
        DelimitedTokenizer tn = new DelimitedTokenizer(items, ENTRY_DELIMITER);
        while (tn.hasNext()) {
            list.add(new QuotePagePersistentItem(tn.next()));
        }
        return list;
    }

    public static String serializeList(List items) {
        return UserPersistentStorage.joinItems(items, ENTRY_DELIMITER);
    }

    /**
     * Creates a new instance of QuotePagePersistentItem from fenleMex counterpart.
     */
    public static QuotePagePersistentItem createFromFenleMex(QuotePage fenleMex) {
        QuotePagePersistentItem result = new QuotePagePersistentItem(fenleMex);
        // A copy of a non-watchlist page becomes a watchlist. The ID and hash are cleared and
        // modified is set, so the copy is treated as a new, unsaved page.
        if (!fenleMex.isWatchlist()) {
            result.setPageType(QuotePageType.WATCHLIST);
            Logger2.info(String.format("QuotePagePersistentItem.createCopy: based on %s page", fenleMex.getType()));
        }
        result.setReadOnly(false);
        result.setDescription("");
        result.setSymbol("");
        result.modified.set(true);
        return result;
    }

    // API to access inner data
    public static class QuotePageStorage extends MessageHolder{
        /**
         * parent is accepted and ignored.
         */
        public QuotePageStorage(String key, PersistentEntryBase parent) {
            this(key);
        }

        public QuotePageStorage(String key) {
            super(key);
        }

        public QuotePageStorage() {
        }

        @Override
        public String getDelimiter() {
            // A page's fields are separated by LIST_DELIMITER.
            return getListDelimiter();
        }
    }

    static public QuoteList parseInstruments(String items) {
        QuoteList instruments = new QuoteList();
        DelimitedTokenizer tn = new DelimitedTokenizer(items, ITEM_DELIMITER);
        while (tn.hasNext()) {
            instruments.add(new QuotePersistentItem(tn.next()));
        }
        // A freshly parsed list is marked unchanged, so loading alone does not make isDirty true.
        instruments.resetChanged();
        return instruments;
    }

    static public String getListDelimiter() {
        return LIST_DELIMITER;
    }

    /**
     * Tracks changes to the page itself; isDirty combines it with the instruments' own change
     * flag.
     */
    public final AtomicBoolean modified = new AtomicBoolean();

    /**
     * Each level's delimiter is the one below it plus one more MessageHolder.DELIMITER:
     * instruments use two, a page's fields three and the pages of a list four.
     */
    public static final String ITEM_DELIMITER = MessageHolder.DELIMITER + MessageHolder.DELIMITER;
    public static final String LIST_DELIMITER = ITEM_DELIMITER + MessageHolder.DELIMITER;
    public static final String ENTRY_DELIMITER = LIST_DELIMITER + MessageHolder.DELIMITER;

    public final MessageHolder store;
    public QuoteList instruments;
}
