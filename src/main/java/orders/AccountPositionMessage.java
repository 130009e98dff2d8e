/*
 * Builds an "AP" request carrying the given contract-exchange key and the account's id; when no
 * account is given, null is passed for the account field.
 */
package orders;

import account.Account;

import app.tagging.FieldTags;

import messages.BaseRequest;

public class AccountPositionMessage extends BaseRequest {
  public AccountPositionMessage() {
    super("AP");
  }

  public static AccountPositionMessage create(final String key, final Account account) {
    AccountPositionMessage r = new AccountPositionMessage();
    r.initialize();

    r.addField(FieldTags.CONID_EXCHANGE.fromString(key));
    r.addField(FieldTags.ACCOUNT.fromString(account != null ? account.getAccountId() : null));
    return r;
  }
}
