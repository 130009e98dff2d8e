package ibkeydata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to a request for a new password: the password the service made for the user. It
 * travels to the page that shows it as a Parcelable (PasswordData).
 */
public class ContactUsRequest implements Parcelable {

    private final String m_password;

    public ContactUsRequest(String password) {
        m_password = password;
    }

    public String getPassword() {
        return m_password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_password);
    }
}
