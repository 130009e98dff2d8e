package ibkeydata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The new password as the new password page gets it in its arguments.
 */
public class PasswordData extends ContactUsRequest {

    public static final Parcelable.Creator<PasswordData> CREATOR = new Parcelable.Creator<PasswordData>() {
        @Override
        public PasswordData createFromParcel(Parcel source) {
            return new PasswordData(source.readString());
        }

        @Override
        public PasswordData[] newArray(int size) {
            return new PasswordData[size];
        }
    };

    public PasswordData(String password) {
        super(password);
    }
}
