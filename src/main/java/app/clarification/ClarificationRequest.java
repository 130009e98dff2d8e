/*
 * Builds the "cc" message that asks for a contract clarification. create always adds symbol and
 * timestamp, then origin, side, order rule, exchange and time in force only when each is set.
 * Side, order rule, exchange and time in force are tested the same way ClarificationCache tests
 * them when it builds its keys.
 */
package app.clarification;

import app.tagging.FieldTags;

import control.Side;

import crypto.ContractClarificationOrigin;

import app.contracts.ConidExchange;

import orders.OrderRule;
import orders.TimeInForce;

import text.StringUtils;

import messages.BaseRequest;

public class ClarificationRequest extends BaseRequest {

    public ClarificationRequest() {
        super("cc");
    }

    /**
     * Fields are added in code order: symbol, timestamp, then the optional ones. The time in force
     * is sent as getCode(), whereas ClarificationCache appends its toString to the request id.
     */
    public static ClarificationRequest create(String symbol, ContractClarificationOrigin origin, long timestamp, Side offerType, OrderRule orderRule, ConidExchange routeTo, TimeInForce timeInForce) {
        ClarificationRequest clarificationrequest = new ClarificationRequest();
        clarificationrequest.initialize();
        clarificationrequest.add(FieldTags.CLARIFICATION_SYMBOL.create(symbol));
        clarificationrequest.add(FieldTags.CLARIFICATION_TIMESTAMP.create(timestamp));
        if(!StringUtils.isNull(origin))
            clarificationrequest.add(FieldTags.CLARIFICATION_ORIGIN.create(origin.origin()));
        if(Side.isValid(offerType))
            clarificationrequest.add(FieldTags.SIDE.createFrom(offerType.getCode()));
        if(!OrderRule.isNullOrDefault(orderRule))
            clarificationrequest.add(FieldTags.ORDER_RULE.create(orderRule.getToken().getKey()));
        if(!ConidExchange.isNullOrEmpty(routeTo))
            clarificationrequest.add(FieldTags.EXCHANGE.create(routeTo.getExchange()));
        if(timeInForce != null)
            clarificationrequest.add(FieldTags.TIME_IN_FORCE.create(timeInForce.getCode()));
        return clarificationrequest;
    }
}
