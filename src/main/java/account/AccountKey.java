package account;

import app.tagging.FieldTags;
import messages.BaseRequest;

/**
 * Asks for the details of one account ("ad" with ACCOUNT_ID and the kind of details in TYPE);
 * the reply repeats the request id.
 */
public class AccountKey extends BaseRequest {

    public AccountKey(String accountId, String type) {
        super("ad");
        initialize();
        add(FieldTags.ACCOUNT_ID.create(accountId));
        add(FieldTags.TYPE.create(type));
    }

    public static AccountKey create(String accountId, String type) {
        return new AccountKey(accountId, type);
    }
}
