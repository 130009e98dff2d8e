package portfolio;

import app.tagging.FieldTags;
import app.tagging.FieldTags.FieldTagType;
import app.tagging.ContractParser;

import control.ConnectionController;
import control.MarketDataRegistry;

import java.util.ArrayList;
import java.util.List;

import utils.DelimitedVector;
import utils.Logger2;

import messages.BaseRequest;
import messages.FieldDataFactory;
import messages.FixField;
import messages.FixMessage;

/**
 * Portfolio construction: positions and/or enabled flag based on the data of a FixMessage.
 */
public abstract class FixPortfolioParser {
  /**
   * Partition lines are recognised by the OWNER field's fix id, and position lines by the POSITION
   * field's.
   */
  public static final int PARTITION_TAG = FieldTags.OWNER.getFixId();
  public static final int POSITION_TAG = FieldTags.POSITION.getFixId();

  public Boolean enabled;
  /**
   * Stays null until addPartition first runs, so getPartitions returns null, not an empty list,
   * for a message with no partition lines.
   */
  public List partitions;
  public final List positions = new ArrayList();
  public final FixMessage source;
  public final boolean linked;

  public FixPortfolioParser( FixMessage fixMsg, int[] fixTags) {
    String fixString = fixMsg.getFixString();
    DelimitedVector factoryFixMessage = FieldDataFactory.parse(fixTags, fixString, false);
    
    // The parser is linked whenever the LINK field reads as non-null, whatever its value.
    linked = FieldTags.LINK.readValue( fixMsg.getFields()) != null;

    final ConnectionController controller = ConnectionController.getInstance();
    controller.getSessionOrNull();
    int n = factoryFixMessage.size();
    for (int i=0; i<n; i++) {
      final DelimitedVector line = (DelimitedVector) factoryFixMessage.get(i);

      // The position check comes first, so a line carrying both tags becomes only a position;
      // lines with neither tag are skipped.
      if ( hasTag(line, POSITION_TAG) ) {
          PositionRecord position = new PositionRecord();
          fillPosition(line, position);
      
          positions.add(position);
        } else if ( findTagValue(line, PARTITION_TAG) != null) {
            final Partition fillingPar = new Partition();
            
            applyFixFields(line,fillingPar);
            addPartition(fillingPar);
        }
      
    }

    enabled = FieldTags.ENABLED.readBoolean( fixMsg.getFields() );
    source = fixMsg;
  }

  public final void addPartition(Partition partition) {
      if (partitions == null) {
          partitions = new ArrayList(); 
      }
      partitions.add(partition);
  }
  
  public Boolean getEnabled() {
      return enabled;
  }
  
  public FixMessage getSource() {
      return source;
  }
  
  public List getPartitions() {
      return partitions;
  }

    public List getPositions() {
        return positions;
    }
  
  public boolean isLinked() {
    return linked;
  }
  
  /**
   * Makes one child record from a run of sub-position fields: each tag is replaced by its
   * SUB_POSITION_MAPPING target when there is one, and is otherwise parsed as itself. The child
   * loads its market record before it is stored in the parent's subPositions under its integer
   * conid, so a later child with the same conid replaces the earlier one.
   */
  public static void putPosition(List list, PositionRecord parentPosition) {
      PositionRecord position = new PositionRecord(parentPosition);
      for (FixField fixField : (List<FixField>) list) {
        final FieldTagType key = FieldTags.getByFixId( fixField.getTag() );
        final FieldTagType mapTo = FieldTags.SUB_POSITION_MAPPING.get( key);
        final String fieldValue = fixField.getValue();
        final ContractParser value;
        if (  mapTo != null ) {
            value = mapTo.parse(fieldValue);
            position.addEntry( value );
        } else {
            value = key.parse( fieldValue );
            position.addEntry( value );
        }
      }
      position.loadRecord();
      parentPosition.getSubPositions().put( position.getConidInt(), position);
    }

  public static boolean hasTag( DelimitedVector fixFields, int tag) {
    return findTagValue(fixFields, tag) != null;
  }

  public static void applyFixFields(DelimitedVector fixFields, BaseRequest target) {
    for (FixField fixField : (Iterable<FixField>) fixFields) {
        final int fixTag = fixField.getTag();
        final FieldTagType fixFieldtype = FieldTags.findByFixId(fixTag);
        if (fixFieldtype != null) {
            target.addEntry( fixFieldtype.parse( fixField.getValue() ) );
        } else {
            Logger2.warning("FixTag for fixId=" + fixTag + " not found");
        }
    }
  }
  
  

  /**
   * SUB_POSITION_START flushes any open run to putPosition and opens a new one; other group-16
   * fields join the open run and are dropped while none is open. For example, START a, X, Y, START
   * b, Z yields the children [START a, X, Y] and [START b, Z]. MARKET_DATA_SPEC values go to
   * MarketDataRegistry, and only the remaining known fields are added to the record itself;
   * unknown tags are logged and skipped.
   */
  public static void fillPosition(DelimitedVector fixFields, PositionRecord position) {
    List<FixField> subTree = null;
    for (FixField fixField : (Iterable<FixField>) fixFields) {
      final int fixTag = fixField.getTag();
      final FieldTagType fixFieldtype = FieldTags.findByFixId(fixTag);
    
      if ( fixFieldtype != null ) {
        // group 16 holds the fields of sub-positions
        if ( 16 == fixFieldtype.getGroupId() ) {
          if ((fixFieldtype) == FieldTags.SUB_POSITION_START ) {
            if (subTree != null) {
              putPosition( subTree, position);
            }
            subTree = new ArrayList<FixField>();
            subTree.add( fixField);
          } else if ( subTree != null ) {
              subTree.add( fixField );
          }
        } else if ( FieldTags.MARKET_DATA_SPEC.equals( fixFieldtype) ) {
            MarketDataRegistry.loadMarketDataSpec( fixField.getValue() );
        }
        else {
          position.addEntry( fixFieldtype.parse( fixField.getValue() ) );
        }
      } else {
          Logger2.warning("FixTag for fixId=" + fixTag + " not found");
      }
      
    }
    // The last run has no later SUB_POSITION_START to close it, so it is flushed here.
    if ( subTree != null ) {
      putPosition( subTree, position);
    }
  }
  
  /**
   * Returns the value of the first field carrying the tag, or null when no field has it; hasTag is
   * built on this.
   */
  public static String findTagValue(DelimitedVector fixFields, int tag) {
    for (FixField fixField : (Iterable<FixField>) fixFields) {
      if ( fixField.getTag() == tag) {
        return fixField.getValue();
      }
    }
    return null;
  }
  

}
