/*
 * Defines one OrderFieldSpec for each request field; each spec turns one Order getter into one
 * tagged field, or into null for "send nothing". Only specs passed to register go into mappers, so
 * the fields written, and their order, follow the register calls made. populate writes only
 * ACTIVE_ORDER for an active order. For any other order it asks every registered spec in turn and
 * adds each non-null result. Many specs read a getter whose name differs from the field, such as
 * CONIDEX from getOrderId, so check the getter actually read before changing a spec.
 */
package orders;

import app.tagging.ContractParser;
import app.tagging.FieldTags;
import control.AllowedFeatures;
import text.StringUtils;
import utils.Logger2;

import java.util.ArrayList;
import java.util.List;

public abstract class OrderFieldRegistry {
    /**
     * Holds specs in registration order, which is also the order fields are written. Duplicates
     * are not filtered, so a spec registered twice writes its field twice.
     */
    public static final List mappers = new ArrayList();

    /**
     * The conidex value is taken from getOrderId.
     */
    public static final OrderFieldSpec CONID_EX = new OrderFieldSpec( "conidex", FieldTags.CONIDEX ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.CONIDEX.of( o.getOrderId() );
        }
    };
    public static final OrderFieldSpec SWAP_CONID_EX = new OrderFieldSpec( "swap_conidex", FieldTags.SWAP_CONIDEX ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.SWAP_CONIDEX.of( o.getComment() );
        }
    };
    public static final OrderFieldSpec SIDE = new OrderFieldSpec( "side", FieldTags.SIDE ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.SIDE.of( o.getKind() );
        }
    };
    public static final OrderFieldSpec ACCOUNT = new OrderFieldSpec( "account", FieldTags.ACCOUNT ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.ACCOUNT.of( o.getAccount() );
        }
    };
    public static final OrderFieldSpec SIZE = new OrderFieldSpec( "size", FieldTags.SIZE ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // isAuto decides whether getBid goes out as SIZE or as CASH_QUANTITY; the other spec
            // returns null and is skipped.
            return o.isAuto() ? null : FieldTags.SIZE.ofValue( o.getBid() );
        }
    };
    public static final OrderFieldSpec CASH_QUANTITY = new OrderFieldSpec( "cash quantity", FieldTags.CASH_QUANTITY ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return o.isAuto() ? FieldTags.CASH_QUANTITY.ofValue( o.getBid() ) : null;
        }
    };
    public static final OrderFieldSpec TIF = new OrderFieldSpec( "tif", FieldTags.TIF ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.TIF.of( o.getCurrency() );
        }
    };
    public static final OrderFieldSpec TYPE = new OrderFieldSpec( "type", FieldTags.TYPE ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.TYPE.of( o.getTokenCode() );
        }
    };
    public static final OrderFieldSpec DISPLAY_SIZE = new OrderFieldSpec( "display size", FieldTags.DISPLAY_SIZE ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // Display size is parsed from getAsk through Logger2.parseQuantity.
            return FieldTags.DISPLAY_SIZE.ofNumber( Logger2.parseQuantity( o.getAsk() ) );
        }
    };
    public static final OrderFieldSpec LIMIT_PRICE = new OrderFieldSpec( "limit price", FieldTags.LIMIT_PRICE ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.LIMIT_PRICE.ofDouble( o.getLimit() );
        }
    };
    public static final OrderFieldSpec STOP_PRICE = new OrderFieldSpec( "stop price", FieldTags.STOP_PRICE ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // The stop price is sent as Double.toString text only when present and passing
            // isValidNumber; for example, 101.5 becomes "101.5". Otherwise of receives null.
            return FieldTags.STOP_PRICE.of( o.getStop() != null && Logger2.isValidNumber( o.getStop().doubleValue() ) ? Double.toString( o.getStop().doubleValue() )
                    : null );
        }
    };
    public static final OrderFieldSpec OFFSET_AMOUNT = new OrderFieldSpec( "offset amount", FieldTags.OFFSET_AMOUNT ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.OFFSET_AMOUNT.ofDouble( o.getMinimum() );
        }
    };
    public static final OrderFieldSpec OFFSET_PERCENT = new OrderFieldSpec( "offset percent", FieldTags.OFFSET_PERCENT ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.OFFSET_PERCENT.ofDouble( o.getMaximum() );
        }
    };
    public static final OrderFieldSpec TRAILING_AMOUNT = new OrderFieldSpec( "trailing amount", FieldTags.TRAILING_AMOUNT ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // Trailing amount is read from getExchange and its unit from getStrategy in the next
            // spec.
            return FieldTags.TRAILING_AMOUNT.ofDouble( o.getExchange() );
        }
    };
    public static final OrderFieldSpec TRAILING_AMOUNT_UNIT = new OrderFieldSpec( "trailing amount unit", FieldTags.TRAILING_AMOUNT_UNIT ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.TRAILING_AMOUNT_UNIT.of( o.getStrategy() );
        }
    };
    public static final OrderFieldSpec START_TIME = new OrderFieldSpec( "start time", FieldTags.START_TIME ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.START_TIME.of( o.getVenue() );
        }
    };
    public static final OrderFieldSpec END_TIME = new OrderFieldSpec( "end time", FieldTags.END_TIME ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.END_TIME.of( o.getRoute() );
        }
    };
    public static final OrderFieldSpec OUTSIDE_RTH = new OrderFieldSpec( "outside_rth", FieldTags.OUTSIDE_RTH ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // This and the other ofValue specs pass a getter's value straight through.
            return FieldTags.OUTSIDE_RTH.ofValue( o.getExpired() );
        }
    };
    public static final OrderFieldSpec OPTION_ACCT = new OrderFieldSpec( "option_acct", FieldTags.OPTION_ACCT ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.OPTION_ACCT.of( o.getTif() );
        }
    };
    public static final OrderFieldSpec LOCAL_ORDER_ID = new OrderFieldSpec( "local order id", FieldTags.LOCAL_ORDER_ID ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.LOCAL_ORDER_ID.of( o.getVersion() );
        }
    };
    public static final OrderFieldSpec PARENT_ORDER_ID = new OrderFieldSpec( "parent order id", FieldTags.PARENT_ORDER_ID ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.PARENT_ORDER_ID.of( o.getDesk() );
        }
    };
    public static final OrderFieldSpec TOOL_ID = new OrderFieldSpec( "tool id", FieldTags.TOOL_ID ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.TOOL_ID.of( o.getTicket() );
        }
    };
    public static final OrderFieldSpec ORDER_ID = new OrderFieldSpec( "order id", FieldTags.ORDER_ID ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // The order id number is taken from getTimestamp.
            return FieldTags.ORDER_ID.ofNumber( o.getTimestamp() );
        }
    };
    public static final OrderFieldSpec MODIFY_CHILDREN = new OrderFieldSpec( "modify_children", FieldTags.MODIFY_CHILDREN ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.MODIFY_CHILDREN.ofValue( o.getConfirmed() );
        }
    };
    public static final OrderFieldSpec ORDER_EXTRA_ATTRIBUTES = new OrderFieldSpec( "order extra attributes", FieldTags.ORDER_EXTRA_ATTRIBUTES ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // bit flags: 1 = hidden, 2 = limit price set to Double.MAX_VALUE for this order type
            long val = 0;
            // A null hidden value counts as false and leaves bit 1 unset.
            if( o.getHidden() != null && o.getHidden().booleanValue() ) {
                val |= 1;
            }
            // A stop-like order type, its code read without case. A null fee never sets bit 2, and only a fee of
            // exactly Double.MAX_VALUE does.
            if( o.getTokenCode() != null && OrderTypeToken.STOP_LIKE_TYPES.contains( OrderTypeToken.findByCode( o.getTokenCode().toUpperCase( java.util.Locale.US ) ) ) && o.getFee() != null &&
                o.getFee().doubleValue() == Double.MAX_VALUE )
            {
                // Upper-casing with Locale.US keeps the token lookup the same under any default
                // locale.
                val |= 2;
            }
            // For example, a hidden stop-like order with fee Double.MAX_VALUE gives 1|2 = 3. With
            // no bit set, val stays 0 and null is passed to ofNumber.
            return FieldTags.ORDER_EXTRA_ATTRIBUTES.ofNumber( val > 0 ? new Long( val ) : null );
        }
    };
    public static final OrderFieldSpec LIMIT_PRICE_OFFSET = new OrderFieldSpec( "limit price offset", FieldTags.LIMIT_PRICE_OFFSET ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.LIMIT_PRICE_OFFSET.ofDouble( o.getIceberg() );
        }
    };
    public static final OrderFieldSpec ALLOCATION_METHOD = new OrderFieldSpec( "allocation method", FieldTags.ALLOCATION_METHOD ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.ALLOCATION_METHOD.of( o.getSide() );
        }
    };
    public static final OrderFieldSpec ALLOCATION_PCT_CHANGE = new OrderFieldSpec( "allocation pct. change", FieldTags.ALLOCATION_PCT_CHANGE ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.ALLOCATION_PCT_CHANGE.ofDouble( o.getAveragePrice() );
        }
    };
    public static final OrderFieldSpec ORDER_ORIGIN = new OrderFieldSpec( "order_origin", FieldTags.ORDER_ORIGIN ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.ORDER_ORIGIN.of( o.getQuoteId() );
        }
    };
    public static final OrderFieldSpec MUNI_COMPLIANCE = new OrderFieldSpec( "muni_compliance_str", FieldTags.MUNI_COMPLIANCE ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.MUNI_COMPLIANCE.of( o.getSymbol() );
        }
    };
    public static final OrderFieldSpec DECISION_MAKER = new OrderFieldSpec( "decision_maker", FieldTags.DECISION_MAKER ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.DECISION_MAKER.of( o.getDecisionMaker() );
        }
    };
    public static final OrderFieldSpec USE_PRICE_MANAGEMENT_ALGO = new OrderFieldSpec( "use_price_management_algo", FieldTags.USE_PRICE_MANAGEMENT_ALGO ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // While the priceAlgoAttribute feature is off, no field is produced, whatever
            // getReviewed returns.
            return AllowedFeatures.priceAlgoAttribute.isEnabled() ? FieldTags.USE_PRICE_MANAGEMENT_ALGO.ofValue( o.getReviewed() ) : null;
        }
    };
    public static final OrderFieldSpec CASH_QUANTITY_VALUE = new OrderFieldSpec( "cash_quantity_value", FieldTags.CASH_QUANTITY_VALUE ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.CASH_QUANTITY_VALUE.ofDouble( o.getFee2() );
        }
    };
    public static final OrderFieldSpec CONVERSION_ORDER = new OrderFieldSpec( "conversion_order", FieldTags.CONVERSION_ORDER ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.CONVERSION_ORDER.ofValue( o.getFilled() );
        }
    };
    public static final OrderFieldSpec MANUAL_ORDER_TIME = new OrderFieldSpec( "manual_order_time", FieldTags.MANUAL_ORDER_TIME ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // A null sequence returns no spec, so ofNumber is never called with null here; the
            // same holds for the cancel time below.
            return o.getSequence() == null ? null : FieldTags.MANUAL_ORDER_TIME.ofNumber( o.getSequence() );
        }
    };
    public static final OrderFieldSpec HAS_MANUAL_TIME_UI = new OrderFieldSpec( "has_manual_time_ui", FieldTags.HAS_MANUAL_TIME_UI ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.HAS_MANUAL_TIME_UI.ofValue( o.getCancelled() );
        }
    };
    public static final OrderFieldSpec MANUAL_ORDER_CANCEL_TIME = new OrderFieldSpec( "manual_order_cancel_time", FieldTags.MANUAL_ORDER_CANCEL_TIME ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return o.getManualCancelTime() == null ? null : FieldTags.MANUAL_ORDER_CANCEL_TIME.ofNumber( o.getManualCancelTime() );
        }
    };
    public static final OrderFieldSpec ALGO_STRATEGY = new OrderFieldSpec( "algo_strategy", FieldTags.ALGO_STRATEGY ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // A blank message gives no field; otherwise the text goes out unchanged. The params
            // spec below does the same with getNote.
            return StringUtils.isBlank( o.getMessage() ) ? null : FieldTags.ALGO_STRATEGY.of( o.getMessage() );
        }
    };
    public static final OrderFieldSpec ALGO_STRATEGY_PARAMS = new OrderFieldSpec( "algo_strategy_params", FieldTags.ALGO_STRATEGY_PARAMS ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return StringUtils.isBlank( o.getNote() ) ? null : FieldTags.ALGO_STRATEGY_PARAMS.of( o.getNote() );
        }
    };
    public static final OrderFieldSpec COSTS_STATS = new OrderFieldSpec( "costs stats", FieldTags.COSTS_STATS ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            return FieldTags.COSTS_STATS.ofNumber( o.getPriority() );
        }
    };
    public static final OrderFieldSpec JSON_PAYLOAD = new OrderFieldSpec( "json_payload", FieldTags.JSON_PAYLOAD ) {
        @Override
        public ContractParser buildRequest( Order o ) {
            // getAttributes must return non-null, or this call throws a NullPointerException while
            // populate runs. A blank JSON string is passed on as null.
            String payload = o.getAttributes().toJson();
            return FieldTags.JSON_PAYLOAD.of( StringUtils.isNotBlank( payload ) ? payload : null );
        }
    };

    public static void register( OrderFieldSpec builder ) {
        // Appends without checking for duplicates; only specs added here are seen by populate.
        mappers.add( builder );
    }

    public static void populate( Order o, messages.BaseRequest w ) {
        // An active order is written as the ACTIVE_ORDER flag alone; no registered spec runs.
        if( o.getActive() ) {
            w.addField( FieldTags.ACTIVE_ORDER.of( true ) );
        } else {
            // size is read once, so a spec registered while this loop runs is not visited.
            for( int i = 0, size = mappers.size(); i < size; i++ ) {
                OrderFieldSpec processor = (OrderFieldSpec)mappers.get( i );
                ContractParser m = processor.buildRequest( o );
                // A spec returns null to mean "omit this field".
                if( m != null ) {
                    w.addField( m );
                }
            }
        }
    }
}
