/*
 * A portfolio partition node: a BaseRequest whose tagged entries (label, owner, kind, mode, sub
 * type, status, query and others) are read through FieldTags. It also holds an AccountPortfolio in
 * data and an optional list of child partitions. Every entry added through addEntry is checked for
 * QUERY, whose key-value text is parsed and applied to data, so data follows the query. copy() and
 * the copy constructor duplicate the whole tree.
 */
package portfolio;

import app.tagging.ContractParser;
import app.tagging.FieldTags;
import app.tagging.StringFieldNode;

import messages.BaseRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Partition extends BaseRequest {
    final public AccountPortfolio data;
    /**
     * Null until the first addChild, or after copying a partition that had none, so getChildren
     * may return null.
     */
    public List children;

    public enum PartitionSubType {
        ACCOUNT(1),
        ALL_POSITIONS_BY_CONTRACT(2);

        private final int m_id;

        PartitionSubType( int id) { m_id = id; }

        /**
         * Linear scan over the ids: 1 gives ACCOUNT, 2 gives ALL_POSITIONS_BY_CONTRACT, and any
         * other id gives null.
         */
        public static PartitionSubType lookup(int id) {
            for ( PartitionSubType val: values() ) {
                if (val.m_id == id ) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * Copies data through AccountPortfolio's copy constructor, copies each child recursively
     * through copy(), and leaves children null when the source's is null. Entries are replayed
     * through addEntry after data is copied, so a QUERY entry is applied once more onto the copy's
     * data.
     */
    public Partition(Partition other) {
        super(other.getId());
        this.data = new AccountPortfolio( other.data);
        setContext(other.getContext());
        List src = other.children;

        if ( src == null ) {
            children = null;
        } else {
            int n = src.size();
            this.children = new ArrayList(n);
            for (int i=0; i<n; i++) {
                Partition newChild = ((Partition) src.get(i)).copy();
                children.add( newChild );
            }
        }

        for ( ContractParser cp: (List<ContractParser>) other.getEntries() ) {
            this.addEntry( cp );
        }
    }

    public Partition() {
        super("");
        this.data = new AccountPortfolio();
    }

    public String getLabel() {
        return FieldTags.LABEL.getString(this);
    }

    @Override public Partition addEntry(ContractParser entry) {
        super.addEntry( entry );
        applyQueryTag( entry);
        return this;
    }

    public void addChild( Partition child) {
        if ( children == null ) {
            children = new ArrayList<Partition>();
        }
        children.add( child);
    }
    
    public String getTitle() {
        return data.getTitle();
    }
    
    public List getChildren() {
        return children;
    }

    public Integer getKind() {
        return FieldTags.KIND.getValue(this);
    }
    
    public Partition copy() {
        return new Partition( this );
    }

    public String getCode() {
        return data.getCode();
    }

    /** Whether the partition is read-only (its data's "ro" flag). */
    public boolean isReadOnly() {
        return data.isReadOnly();
    }
    
    /**
     * Null when there is no SUB_TYPE entry or when its id matches neither constant.
     */
    public PartitionSubType getSubType() {
        final Integer val = getSubTypeId();
        return (val != null )
            ? PartitionSubType.lookup( val )
            : null;
    }
    
    public boolean isAccount() {
        return getSubType() == PartitionSubType.ACCOUNT;
    }
    
    public boolean isAllPositionsByContract() {
        return getSubType() == PartitionSubType.ALL_POSITIONS_BY_CONTRACT;
    }
    
    /**
     * Only exactly 1 counts; a null value gives false. hasKindOne and isModeOne rely on this.
     */
    public static boolean isOne( Integer value )  {
        return value == null ? false : 1 == value;
    }

    public boolean hasKindOne() {
        return isOne( getKind() );
    }

    public boolean isModeOne() {
        return isOne( getMode() );
    }

    public String getAlias() {
        return FieldTags.PARTITION_ALIAS.getString(this);
    }

    public AccountPortfolio getData() {
        return data;
    }

    public String getOwner() {
        return FieldTags.OWNER.getString( this );
    }

    /**
     * @return 1 for an account, 2 for all positions by contract, null otherwise
     */
    public Integer getSubTypeId() {
        return FieldTags.SUB_TYPE.getValue( this );
    }

    public Integer getStatus() {
        return FieldTags.STATUS.getValue( this );
    }

    public String getQuery() {
        return FieldTags.QUERY.getString( this );
    }

    /**
     * Each entry of src goes through updateEntry rather than through this class's addEntry
     * override.
     */
    public void addAllFrom( Partition src ) {
        for ( ContractParser key: (List<ContractParser>) src.getEntries() ) {
            this.updateEntry( key );
        }
    }

    public Integer getMode() {
        return FieldTags.MODE.getValue( this );
    }

    public String getCaption() {
        return FieldTags.DISPLAY_KEY.getString(this);
    }

    // The query entry holds key-value pairs that are parsed into the account data.
    public final void applyQueryTag( ContractParser cp) {
        if( cp.getTag() == FieldTags.QUERY ) {
            String query = (String) ((StringFieldNode) cp).getValue();
            Map map = PortfolioStore.parseKeyValues( query );
            data.applyUpdate(map);
        }
    }

}
