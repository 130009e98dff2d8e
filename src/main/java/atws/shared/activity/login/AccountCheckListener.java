package atws.shared.activity.login;

import utils.ResultCallback;

/**
 * Hears the outcome of the account check of AccountInfoLoader: the checked account's id
 * (onResult), a failure text (onError), or that there was no account to check (onCancelled).
 */
public interface AccountCheckListener extends ResultCallback<Object> {
    void onCancelled();
}
