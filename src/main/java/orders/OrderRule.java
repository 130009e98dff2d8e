/*
 * Parses an order-type rule such as "CODE/flag1,flag2". The text before the first slash is looked
 * up as an OrderTypeToken, and the comma-separated text after it becomes flags. Each predicate
 * checks for one flag string; equals compares tokens only and ignores flags.
 */
package orders;

import text.DelimitedTokenizer;
import text.StringUtils;

import utils.ObjectFilter;
import utils.StringList;

public class OrderRule {
    public final StringList flags = new StringList();
    public final OrderTypeToken token;

    public OrderRule( String orderRule ) {
        int pos = orderRule.indexOf( '/' );
        // For example, "LMT/o,a" gives findByCode("LMT") with flags "o" and "a"; "LMT" alone gives
        // no flags.
        token = OrderTypeToken.findByCode( pos == -1 ? orderRule : orderRule.substring( 0, pos ) );
        DelimitedTokenizer tokenizer = pos == -1 ? null : new DelimitedTokenizer( orderRule.substring( pos + 1 ), "," );
        if( tokenizer != null ) {
            while( tokenizer.hasMoreTokens() ) {
                flags.add( tokenizer.nextToken() );
            }
        }
    }

    public OrderRule( OrderTypeToken tokenCode ) {
        // Rules built from a token alone have no flags, so every flag predicate returns false for
        // them.
        token = tokenCode;
    }

    public static boolean hasOrder( OrderRule rule ) {
        return rule != null && rule.isOutside();
    }

    public static OrderRule of( OrderTypeToken type ) {
        return new OrderRule( type );
    }

    public static boolean isNullOrDefault( OrderRule rule ) {
        // A null rule, or a rule whose token code equals EMPTY's code ignoring case, counts as the
        // default.
        return rule == null || StringUtils.equalsIgnoreCase( rule.getToken().getCode(), OrderTypeToken.EMPTY.getCode() );
    }

    public boolean isAlgo() {
        // Gives the same result as supportsConditions: true when either condition flag is present.
        return hasSizeCondition() || hasCancelCondition();
    }

    public boolean hasCancelCondition() {
        return hasFlag( "condc" );
    }

    public boolean hasSizeCondition() {
        return hasFlag( "conds" );
    }

    /** Conditions may be attached: to cancel the order ("condc") or to submit it ("conds"). */
    public boolean supportsConditions() {
        return hasCancelCondition() || hasSizeCondition();
    }

    /** Panic conditions cancel the order when they are met. */
    public boolean allowsPanicConditions() {
        return hasCancelCondition();
    }

    /** Regular conditions submit the order when they are met. */
    public boolean allowsRegularConditions() {
        return hasSizeCondition();
    }

    public boolean usesCashQuantity() {
        // A default rule always uses cash quantity; any other rule needs the "cqt" flag.
        return isNullOrDefault( this ) || hasFlag( "cqt" );
    }

    public boolean isDiscretionary() {
        return hasFlag( "d" );
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        OrderRule orderType = (OrderRule)o;
        // Flags play no part in equality, so "LMT/o" equals "LMT".
        return StringUtils.equal( token, orderType.getToken() );
    }

    public boolean usesFractionalQuantity() {
        return hasFlag( "fqt" );
    }

    public boolean isOutside() {
        return hasFlag( "o" );
    }

    public boolean isSwap() {
        return hasFlag( "swap" );
    }

    public boolean isAdjustable() {
        return hasFlag( "a" );
    }

    public boolean isDisabled() {
        return hasFlag( "dis" );
    }

    public final boolean hasFlag( final String flag ) {
        // A flag matches only as a whole token, so "d" does not match "dis".
        int idx = flags.indexOf( new ObjectFilter() {
            @Override
            public boolean accept( Object object ) {
                return StringUtils.equal( object, flag );
            }
        } );
        return idx >= 0;
    }

    public OrderTypeToken getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "OrderType[" + token.getCode() + "," + flags + "]";
    }
}
