package account;

import app.tagging.FieldTags;
import messages.BaseRequest;
import utils.OptionalValue;

/**
 * The default trading account requests ("da"): without ACCOUNT_ID it asks for the default account,
 * with it it sets one (empty: none). The reply carries the account's ALLOCATION_ID (empty: none)
 * and IS_DEFAULT_ACCOUNT.
 */
public final class AccountMessages {

    private AccountMessages() {
    }

    public static BaseRequest getDefaultAccountRequest() {
        return new BaseRequest("da");
    }

    public static BaseRequest setDefaultAccountRequest(OptionalValue<Account> account) {
        BaseRequest request = new BaseRequest("da");
        Account value = account != null ? account.orElse(null) : null;
        request.add(FieldTags.ACCOUNT_ID.create(value != null ? value.getId() : ""));
        return request;
    }
}
