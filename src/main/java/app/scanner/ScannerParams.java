package app.scanner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The settings of a new scanner that the scanner screens hand back besides its filters.
 */
public final class ScannerParams {

    private ScannerParams() {
    }

    /** The location (market) and the options of a scanner, as a result extra. */
    public static class sCloneable implements Parcelable {

        public static final String EXTRA_KEY = "SCANNER_PARAMS";

        public static final Creator<sCloneable> CREATOR = new Creator<sCloneable>() {
            @Override
            public sCloneable createFromParcel(Parcel in) {
                return new sCloneable(in.readString(), in.readString());
            }

            @Override
            public sCloneable[] newArray(int size) {
                return new sCloneable[size];
            }
        };

        private final String m_location;
        private final String m_options;

        public sCloneable(String location, String options) {
            m_location = location;
            m_options = options;
        }

        public String getLocation() {
            return m_location;
        }

        public String getOptions() {
            return m_options;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(m_location);
            dest.writeString(m_options);
        }
    }
}
