package lorvavia;

import login.UserCredentials;

import utils.ValidatingInputFilter;

/**
 * Lets only printable ASCII characters into a field (the authenticator's passwords and PINs).
 */
public class AsciiUsernameFilter extends ValidatingInputFilter {

    @Override
    public boolean isInputValid(String newValueString) {
        for (int i = 0; i < newValueString.length(); i++) {
            if (!UserCredentials.isPrintableChar(newValueString.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
