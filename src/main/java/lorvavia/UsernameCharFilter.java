package lorvavia;

import login.UserCredentials;

import utils.ValidatingInputFilter;

/**
 * Lets into a user name field only the characters a user name may hold (letters, digits, '.',
 * '_' and '-').
 */
public class UsernameCharFilter extends ValidatingInputFilter {

    @Override
    public boolean isInputValid(String newValueString) {
        return newValueString.isEmpty() || UserCredentials.isValidUserName(newValueString);
    }
}
