package app.scanner;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the scanner screens hand back about a scanner the user set up.
 */
public final class ScannerDetails {

    private ScannerDetails() {
    }

    /**
     * The instrument and scanner type of a scanner with its filter values (filter code to value,
     * all strings), as a result extra.
     */
    public static class ScannerExtras implements Parcelable {

        public static final String EXTRA = "SCANNER_EXTRAS";

        public static final Creator<ScannerExtras> CREATOR = new Creator<ScannerExtras>() {
            @Override
            public ScannerExtras createFromParcel(Parcel in) {
                return new ScannerExtras(in.readString(), in.readString(), in.readBundle(ScannerExtras.class.getClassLoader()));
            }

            @Override
            public ScannerExtras[] newArray(int size) {
                return new ScannerExtras[size];
            }
        };

        private final String m_instrumentCode;
        private final String m_typeCode;
        private final Bundle m_bundle;

        public ScannerExtras(String instrumentCode, String typeCode, Bundle filters) {
            m_instrumentCode = instrumentCode;
            m_typeCode = typeCode;
            m_bundle = filters != null ? filters : new Bundle();
        }

        public String getInstrumentCode() {
            return m_instrumentCode;
        }

        public String getTypeCode() {
            return m_typeCode;
        }

        /** The filter values by filter code. */
        public Bundle getBundle() {
            return m_bundle;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(m_instrumentCode);
            dest.writeString(m_typeCode);
            dest.writeBundle(m_bundle);
        }
    }
}
