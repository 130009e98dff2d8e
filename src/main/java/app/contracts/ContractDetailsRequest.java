/*
 * Builds the outgoing contract details request: a BaseRequest of type "f" that carries the conid,
 * the exchange and the sec type code as tagged fields.
 */
package app.contracts;

import app.tagging.FieldTags;

import messages.BaseRequest;

public class ContractDetailsRequest extends BaseRequest {
    public ContractDetailsRequest() {
        super("f");
    }
    
    /**
     * initialize() runs before any field is added. The sec type goes in as its code through
     * toString, so OPTIONS is sent as "OPT".
     */
    public static ContractDetailsRequest create(final String conid, final SecType secType, final String exchange) {
        final ContractDetailsRequest contractDetailsRequest = new ContractDetailsRequest();
        contractDetailsRequest.initialize();
        contractDetailsRequest.addField(FieldTags.CONID.build(conid));
        contractDetailsRequest.addField(FieldTags.EXCHANGE.build(exchange));
        contractDetailsRequest.addField(FieldTags.SEC_TYPE.build(secType.toString()));
        return contractDetailsRequest;
    }
}
