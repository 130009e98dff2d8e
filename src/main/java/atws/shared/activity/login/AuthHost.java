/*
 * Gives callers a settable busy flag and the AuthProcessor to use.
 */
package atws.shared.activity.login;

import com.connection.auth2.AuthProcessor;

public interface AuthHost {

    boolean isBusy();

    void setBusy(boolean busy);

    AuthProcessor authProcessor();
}
