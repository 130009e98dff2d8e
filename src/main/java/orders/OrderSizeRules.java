/*
 * Parses a JSON payload into compliance, prompt and error strings and a list of comparable bonds.
 * Each bond keeps quote strings and market-data values keyed by field-tag code. For a blank
 * payload, fromJson returns null, while the constructor logs an error and leaves every field null
 * or empty. A parse failure is logged, and whatever was read before it is kept.
 */
package orders;

import app.tagging.FieldTags;
import control.ConnectionController;
import text.StringUtils;
import utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSizeRules {
    public String compliance;
    /**
     * Filled before the strings are read, so a JSONException in the array leaves compliance,
     * prompt and error null but keeps the bonds already added.
     */
    public final List comparables = new ArrayList();
    public String prompt;
    public String error;

    public OrderSizeRules( String payload ) {
        if( StringUtils.isNotBlank( payload ) ) {
            try {
                JSONObject json = new JSONObject( payload );
                if( ConnectionController.isExtLogEnabled() ) {
                    Logger2.logDebug( "MuniCompliance<> json=" + json );
                }
                if( json.has( "comparables" ) ) {
                    JSONArray compars = json.getJSONArray( "comparables" );
                    for( int i = 0; i < compars.length(); i++ ) {
                        JSONObject next = compars.getJSONObject( i );
                        comparables.add( new ComparableBond( next ) );
                    }
                }
                // optString returns "" for a missing key, so after a successful parse these three
                // are never null.
                compliance = json.optString( "compliance" );
                prompt = json.optString( "prompt" );
                error = json.optString( "error" );
            } catch( JSONException e ) {
                Logger2.logError( "Could not parse json payload (7178) from OrderRulesResponse message." );
            }
        } else {
            Logger2.logError( "JSON payload (7178) in OrderRulesResponse message is null. Cannot create Muni Compliance." );
        }
    }

    public static OrderSizeRules fromJson( String jsonPayload ) {
        if( StringUtils.isBlank( jsonPayload ) ) {
            return null;
        }
        return new OrderSizeRules( jsonPayload );
    }

    public List getComparables() {
        return comparables;
    }

    public String getCompliance() {
        return compliance;
    }

    public String getError() {
        return error;
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * An inner, non-static class, so each bond needs an enclosing OrderSizeRules instance.
     */
    public class ComparableBond {
        public final String conidEx;
        public final String last;
        public final String lastTradeDate;
        public final String lastYield;
        public final String price;
        public final String size;
        public final String yieldValue;
        public final HashMap mdFields = new HashMap();

        public ComparableBond( JSONObject object ) throws JSONException {
            // A missing key gives "" rather than null.
            conidEx = object.optString( "conidEx" );
            last = object.optString( "last" );
            lastTradeDate = object.optString( "last_trade_date" );
            lastYield = object.optString( "last_yield" );
            price = object.optString( "price" );
            size = object.optString( "size" );
            yieldValue = object.optString( "yield" );
            if( object.has( "md_fields" ) ) {
                JSONArray array = object.getJSONArray( "md_fields" );
                for( int i = 0; i < array.length(); i++ ) {
                    JSONObject nextObject = array.getJSONObject( i );
                    // optInt defaults to 0, so an entry without "fix" is stored under key 0, and a
                    // repeated code keeps the last value. For example, {"fix":31,"value":"101.2"}
                    // maps 31 to "101.2".
                    mdFields.put( Integer.valueOf( nextObject.optInt( "fix" ) ), nextObject.optString( "value" ) );
                }
            }
        }

        public String getConidEx() {
            return conidEx;
        }

        public String getLast() {
            return last;
        }

        public String getLastTradeDate() {
            return lastTradeDate;
        }

        public String getLastYield() {
            return lastYield;
        }

        public String getMdField( FieldTags.FieldTagType tagType ) {
            // Returns null for a null tag type and for any code that has no stored value.
            if( tagType == null ) {
                return null;
            } else {
                int code = tagType.getCode();
                return (String)mdFields.get( Integer.valueOf( code ) );
            }
        }

        public String getPrice() {
            return price;
        }

        public String getSize() {
            return size;
        }

        public String getYield() {
            return yieldValue;
        }
    }
}
