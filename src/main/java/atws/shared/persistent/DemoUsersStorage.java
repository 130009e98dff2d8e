/*
 * Encrypted store for demo login credentials, built on AbstractStorage under a fixed key. Each
 * credential is kept as four fields (email, password, show-dialog flag, login type code); toList
 * writes them and createItem reads them back in the same order. saveEmail keeps a single entry and
 * drops the password unless AppConfig allows storing it.
 */
package atws.shared.persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import login.UserCredentialsForDemoEmail;

public class DemoUsersStorage extends AbstractStorage {
    public DemoUsersStorage() {
        super("");
    }

    @Override
    public List toFields(Object item) {
        return toList((UserCredentialsForDemoEmail) item);
    }

    @Override
    public String deriveKey(String s1) {
        // The argument is ignored, so every instance uses the same key.
        return "DemoUsersStorage";
    }

    @Override
    public UserCredentialsForDemoEmail createItem(List list) {
        String username = null;
        String password = null;
        String isDemo = null;
        String loginType = null;

        boolean showDialog;
        int size = list.size();

        // Missing trailing fields stay null, so a short list still yields credentials; showDialog
        // is true only for text that Boolean.parseBoolean accepts as true.
        if (size > 0) {
            username = (String) list.get(0);
        }

        if (size > 1) {
            password = (String) list.get(1);
        }

        if (size > 2) {
            isDemo = (String) list.get(2);
        }

        if (size > 3) {
            loginType = (String) list.get(3);
        }
        showDialog = isDemo != null && Boolean.parseBoolean(isDemo);
        return new UserCredentialsForDemoEmail(username, password, null, showDialog,
                UserCredentialsForDemoEmail.UserEmailLoginType.findByCode(loginType));
    }

    public List toList(UserCredentialsForDemoEmail email) {
        String strings[] = {email.getEmail(), email.getPassword(), Boolean.toString(email.getShowDialog().booleanValue()), email.getLoginType().code() };
        return new ArrayList<String>(Arrays.asList(strings));
    }

    //Replaces old credentials (if any) with the provided one
    public boolean saveEmail(UserCredentialsForDemoEmail email) {
        if (email == null) {
            return false;
        }
        List items = getItems();
        // Clearing first leaves exactly this one credential in the list.
        items.clear();
        // Without permission to store demo passwords, a copy built from just the email and the
        // show-dialog flag is stored in its place.
        if (!AppConfig.instance.isStoreDemoPwd()) {
            email = new UserCredentialsForDemoEmail(email.getEmail(), null, null, email.getShowDialog());
        }
        items.add(email);
        return true;
    }

    // returns stored password for the given email
    public String getPasswordForEmail(String requiredEmail) {
        final List<UserCredentialsForDemoEmail> items = getItems();
        for (final UserCredentialsForDemoEmail item : items) {
            // A null requiredEmail matches nothing, so the method returns null.
            if (requiredEmail != null && requiredEmail.equals(item.getEmail())) {
                return item.getPassword();
            }
        }
        return null;
    }

    public List getEmails() {
        return getItems();
    }

    public void setEmails(List items) {
        setItems(items);
    }

    /** Forgets the credentials; true when they were stored. */
    public boolean remove(UserCredentialsForDemoEmail email) {
        return getItems().remove(email);
    }
}
