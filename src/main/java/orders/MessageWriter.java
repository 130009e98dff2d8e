package orders;

import app.tagging.FieldTags;
import app.tagging.StringFieldNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import control.SubscriptionKeys;
import cqe.CqeManager;
import text.StringUtils;
import utils.BaseDataRecord;
import utils.Logger2;

import messages.BaseRequest;
import messages.FieldData;
import messages.FieldDataFactory;
import messages.FixField;
import messages.FixMessage;

public class MessageWriter extends BaseRequest {
    /**
     * Field-tag codes boxed as Integer keys for FieldData lookups; getLegs compares them with
     * FixField tags through intValue.
     */
    public static final Integer LOCAL_ORDER_ID_KEY = new Integer( FieldTags.LOCAL_ORDER_ID.getCode() );
    public static final Integer ORDER_ID_KEY = new Integer( FieldTags.ORDER_ID.getCode() );
    public static final Integer CONID_KEY = new Integer( FieldTags.CONID.getCode() );
    public static final Integer PARENT_ORDER_ID_KEY = new Integer( FieldTags.PARENT_ORDER_ID.getCode() );
    public static final Integer WARNING_CODE_KEY = new Integer( FieldTags.WARNING_CODE.getCode() );
    public static final Integer WARNING_TEXT_KEY = new Integer( FieldTags.WARNING_TEXT.getCode() );
    public static final Integer REJECT_REASON_KEY = new Integer( FieldTags.REJECT_REASON.getCode() );

    /**
     * Each element is a List of FixField; getLegs turns each row into one OrderLegIds.
     */
    public List fieldRows = null;

    public MessageWriter( String reqType ) {
        super( reqType );
    }

    public MessageWriter() {
        this( "d" );
    }

    public MessageWriter( FixMessage msg ) {
        this();

        // Groups the message's values by tag, so each getValues call below returns every value for
        // one tag, or null.
        FieldData data = FieldDataFactory.create( msg.getFields() );
        // one row of fields per order id
        fieldRows = FieldDataFactory.filter( new FieldDataFactory.FieldFilter() {
            @Override
            public boolean accept( int tag ) {
                return tag == getOrderIdKey().intValue();
            }
        }, msg.getFields(), false );

        List localOrderIds = data.getValues( LOCAL_ORDER_ID_KEY );
        List orderIds = data.getValues( ORDER_ID_KEY );
        List conids = data.getValues( CONID_KEY );
        List parentOrderIds = data.getValues( PARENT_ORDER_ID_KEY );
        List warningTexts = data.getValues( WARNING_TEXT_KEY );
        List warningCodes = data.getValues( WARNING_CODE_KEY );
        List rejectCodes = data.getValues( REJECT_REASON_KEY );
        // JSON payloads come from CqeManager.loadServices rather than from a tag lookup.
        List jsonMessages = CqeManager.loadServices( data );

        // Fields are added one tag group at a time, one field per value, so repeated warning tags
        // keep their relative order for getWarnings to match by index.
        addField( FieldTags.ACCOUNT_ID.create( msg.getAccountId() ) );
        if( localOrderIds != null ) {
            for( Iterator i = localOrderIds.iterator(); i.hasNext(); ) {
                String orderId = (String)i.next();
                addField( FieldTags.LOCAL_ORDER_ID.parse( orderId ) );
            }
        }
        if( orderIds != null ) {
            for( Iterator i = orderIds.iterator(); i.hasNext(); ) {
                String orderId = (String)i.next();
                addField( FieldTags.ORDER_ID.parse( orderId ) );
            }
        }
        if( conids != null ) {
            for( Iterator i = conids.iterator(); i.hasNext(); ) {
                String conid = (String)i.next();
                addField( FieldTags.CONID.parse( conid ) );
            }
        }
        if( parentOrderIds != null ) {
            for( Iterator i = parentOrderIds.iterator(); i.hasNext(); ) {
                String orderId = (String)i.next();
                addField( FieldTags.PARENT_ORDER_ID.parse( orderId ) );
            }
        }
        if( warningTexts != null ) {
            for( Iterator i = warningTexts.iterator(); i.hasNext(); ) {
                String warningText = (String)i.next();
                addField( FieldTags.WARNING_TEXT.parse( warningText ) );
                // Of all the values copied here, only warning texts are also registered with
                // SubscriptionKeys.
                SubscriptionKeys.addKey( warningText );
            }
        }
        if( warningCodes != null ) {
            for( Iterator i = warningCodes.iterator(); i.hasNext(); ) {
                String warningCode = (String)i.next();
                addField( FieldTags.WARNING_CODE.parse( warningCode ) );
            }
        }
        if( rejectCodes != null ) {
            for( Iterator i = rejectCodes.iterator(); i.hasNext(); ) {
                String rejectReason = (String)i.next();
                addField( FieldTags.REJECT_REASON.parse( rejectReason ) );
            }
        }
        if( jsonMessages != null ) {
            for( Iterator i = jsonMessages.iterator(); i.hasNext(); ) {
                String jsonMessage = (String)i.next();
                addField( FieldTags.JSON_PAYLOAD.parse( jsonMessage ) );
            }
        }
    }

    public static Integer getOrderIdKey() {
        return ORDER_ID_KEY;
    }

    public static BaseRequest createForOrder( OrderRecord record ) {
        MessageWriter writer = new MessageWriter();
        // Both factory methods set the same 30000 timeout; only createForOrderRequest also calls
        // initFields before writing.
        writer.setTimeout( 30000 );
        record.writeTo( writer );
        return writer;
    }

    public static BaseRequest createForOrderRequest( Order order ) {
        MessageWriter request = new MessageWriter();
        request.setTimeout( 30000 );
        request.initFields();
        order.writeTo( request );
        return request;
    }

    public Map getWarnings() {
        List warningTexts = findFields( FieldTags.WARNING_TEXT );
        List warningCodes = findFields( FieldTags.WARNING_CODE );
        List rejectReasons = findFields( FieldTags.REJECT_REASON );
        List jsonMessages = findFields( FieldTags.JSON_PAYLOAD );

        // Returns null when either texts or codes are missing, even if reject reasons or JSON
        // payloads are present.
        if( warningTexts.isEmpty() || warningCodes.isEmpty() ) {
            return null;
        }

        // The map stays null if every pair has a null value, so a non-null result always holds at
        // least one entry.
        Map warnings = null;

        int countWarningTexts = warningTexts.size();
        int countWarningCodes = warningCodes.size();
        // The loop stops at the shorter of the two lists; for example, 3 texts and 2 codes visit
        // only indexes 0 and 1, and the third text is dropped.
        for( int i = 0; i < countWarningTexts && i < countWarningCodes; i++ ) {
            StringFieldNode textField = (StringFieldNode)warningTexts.get( i );
            StringFieldNode codeField = (StringFieldNode)warningCodes.get( i );
            String warningText = (String)textField.getValue();
            String warningCode = (String)codeField.getValue();
            if( warningText == null || warningCode == null ) {
                continue;
            }
            if( warnings == null ) {
                warnings = new HashMap();
            }
            // The reject reason is null when the message has no reject reason field for this index.
            String parameter = i >= rejectReasons.size() ? null : (String)( (StringFieldNode)rejectReasons.get( i ) ).getValue();

            JSONObject json = null;
            // A payload that fails to parse is logged and leaves json null; the warning is still
            // added.
            if( i < jsonMessages.size() ) {
                String jsonString = (String)( (StringFieldNode)jsonMessages.get( i ) ).getValue();
                try {
                    json = new JSONObject( jsonString );
                } catch( JSONException e ) {
                    Logger2.logError( "OrderSubmitMessage.getWarnings JSON object was not created from string: " + jsonString );
                }
            }

            WarningDetail newWarning = new WarningDetail( warningCode, parameter, json );
            // Keyed by warning text, so a later duplicate text replaces the earlier entry.
            warnings.put( warningText, newWarning );
        }

        return warnings;
    }

    public static class WarningDetail {
        public final String text;
        public final String parameter;
        public final JSONObject json;

        public WarningDetail( String code, String parameter, JSONObject json ) {
            // The code argument is stored in text, so getText returns the warning code; the
            // warning text itself is the map key.
            this.text = code;
            this.parameter = parameter;
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }

        public String getText() {
            return text;
        }

        public boolean hasParameter() {
            // False for a null or blank parameter.
            return StringUtils.isNotBlank( parameter );
        }

        public String getParameter() {
            return parameter;
        }
    }

    public String getAccount() {
        return FieldTags.ACCOUNT_ID.readString( this );
    }

    public Long getOrderId() {
        return FieldTags.ORDER_ID.readLong( this );
    }

    @Override
    public String getValue( String key ) {
        return getFieldValue( key );
    }

    public String getConid() {
        return FieldTags.CONID.readString( this );
    }

    /**
     * Builds one OrderLegIds per row. Within a row, the last field with a given tag wins, and a
     * missing tag leaves that id null.
     */
    public List getLegs() {
        List results = new ArrayList();
        if( fieldRows != null ) {
            for( Iterator itr = fieldRows.iterator(); itr.hasNext(); ) {
                List row = (List)itr.next();
                String conid = null;
                Long orderId = null;
                Long parentId = null;
                String localOrderId = null;
                for( Iterator fit = row.iterator(); fit.hasNext(); ) {
                    FixField field = (FixField)fit.next();
                    int tag = field.getTag();
                    String value = field.getValue();
                    if( tag == CONID_KEY.intValue() ) {
                        conid = value;
                    } else if( tag == ORDER_ID_KEY.intValue() ) {
                        // Order ids and parent ids are turned into Long keys through
                        // BaseDataRecord.parseLongKey.
                        orderId = BaseDataRecord.parseLongKey( value );
                    } else if( tag == PARENT_ORDER_ID_KEY.intValue() ) {
                        parentId = BaseDataRecord.parseLongKey( value );
                    } else if( tag == LOCAL_ORDER_ID_KEY.intValue() ) {
                        localOrderId = value;
                    }
                }
                results.add( new OrderLegIds( conid, orderId, parentId, localOrderId ) );
            }
        }
        return results;
    }

    public Long getParentOrderId() {
        return BaseDataRecord.parseLongKey( FieldTags.PARENT_ORDER_ID.readString( this ) );
    }

    @Override
    public boolean isOrderMessage() {
        return true;
    }

    /**
     * Holds the ids of one leg, taken from a single row of fieldRows.
     */
    public static class OrderLegIds {
        public final String conid;
        public final Long orderId;
        public final Long parentOrderId;
        public final String localOrderId;

        public OrderLegIds( String conid, Long orderId, Long parentOrderId, String localOrderId ) {
            this.conid = conid;
            this.orderId = orderId;
            this.parentOrderId = parentOrderId;
            this.localOrderId = localOrderId;
        }

        public String getLocalOrderId() {
            return localOrderId;
        }

        public Long getOrderId() {
            return orderId;
        }

        public String getConid() {
            return conid;
        }

        public Long getParentOrderId() {
            return parentOrderId;
        }
    }
}
