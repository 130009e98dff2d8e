/*
 * Builds an "ad" request for one contract's conidex. It carries an optional account list joined
 * with ";" and the include-all and include-inactive flags.
 */
package orders;

import app.tagging.FieldTags;
import app.contracts.ConidExchange;
import utils.Logger2;

import java.util.List;

import messages.BaseRequest;

public class ContractAccountsRequest extends BaseRequest {
    public ContractAccountsRequest( ConidExchange conidEx, List accounts, boolean includeAll, boolean includeInactive ) {
        super( "ad" );
        initFields();

        addField( FieldTags.CONIDEX.of( conidEx.getConidEx() ) );
        // The accounts field is left out entirely when the list is empty.
        if( !Logger2.isEmpty( accounts ) ) {
            addField( FieldTags.ACCOUNTS.of( Logger2.join( accounts, ";" ) ) );
        }
        addField( FieldTags.INCLUDE_ALL.of( includeAll ) );
        addField( FieldTags.INCLUDE_INACTIVE.of( includeInactive ) );
    }
}
