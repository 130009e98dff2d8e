/*
 * Decides whether option and combo screens can be used for a record, and builds the Parcelable
 * start parameters handed to the combo web app screen. ComboWebAppStartParamsBase holds the
 * startup mode, contract conid, contract key and an optional contract to roll. It writes them to a
 * Parcel in a fixed order, which each subclass extends by appending its own fields.
 * ComboWebAppStartParams adds the underlying and derived security types and can lock the
 * underlying in the order cache on creation; ComboWebAppStartParamsWithFlag adds a boolean and an
 * optional underlying conid. ComboWebAppStartupMode maps each mode to the code name stored in the
 * Parcel.
 */
package atws.shared.options;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import atws.shared.persistent.AppConfig;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import control.ConnectionController;
import control.Record;

import text.StringUtils;

import java.util.Collection;
import java.util.Objects;

public abstract class OptionsUtils {

    /**
     * Whether the old option chains are supported.
     */
    public static boolean isOptionsSupported() {
        // True only when the subscription supports options and the app is not set to default to
        // the options chain.
        return ConnectionController.getInstance().getSubscriptionManager().supportsOptions() &&
                !AppConfig.instance.isDefaultToOptionsChain()
                ;
    }

    /**
     * Whether combo bag is supported or not.
     */
    public static boolean isComboSupported(final Record record) {
        final SecType secType = record.secTypeObj();
        final Collection<Record> legs = record.getLegsList();
        // A bag with an empty leg list passes, since allMatch is true on an empty stream; a single
        // non-option leg makes the whole combo unsupported.
        return SecType.isBag(secType) && legs.stream().allMatch(leg -> isRecordSupported(leg));
    }

    /** The contract has options listed on it. */
    public static boolean hasOptions(final Record record) {
        return record.hasOptions();
    }

    /**
     * Any record whose type SecType.isOptions accepts counts as supported; isComboSupported
     * applies this to each leg.
     */
    public static boolean isRecordSupported(final Record record) {
        return SecType.isOptions(record.secTypeObj());
    }

    /** The start parameters of the options screen under the name its callers give them. */
    public static class OptionsParams {
        /** The options of the record's contract, in regular mode. */
        public static ComboWebAppStartParams prepareParamsRegularMode(final Record record, final boolean noUnderlying) {
            // The flag is passed on as noUnderlying, so true also locks the underlying when the
            // params are built.
            return ComboWebAppStartParams.ofRecord(record, noUnderlying);
        }
    }

    public static class ComboWebAppStartParamsWithFlag extends ComboWebAppStartParamsBase {
        /**
         * Written to the Parcel right after the base fields and before m_underlyingConid.
         */
        public final boolean m_flag;

        /**
         * May be null; it is written as an empty string and read back as null.
         */
        public final ConidExchange m_underlyingConid;

        public ComboWebAppStartParamsWithFlag(
                ComboWebAppStartupMode startupMode,
                ConidExchange contractConidEx,
                String contractKey,
                ConidExchange underlyingConid,
                Pair<ConidExchange, Double> contractToRoll,
                boolean flag) {

            super(startupMode, contractConidEx, contractKey, contractToRoll);
            m_flag = flag;
            m_underlyingConid = underlyingConid;
        }

        /**
         * Regular start that carries an underlying conid and leaves the flag false.
         */
        public static ComboWebAppStartParamsWithFlag newRegularWithConid(final ConidExchange contractConid,
                                                                         final String contractKey,
                                                                         final ConidExchange underlyingConid) {
            return new ComboWebAppStartParamsWithFlag(ComboWebAppStartupMode.REGULAR, contractConid, contractKey, underlyingConid, null, false);
        }

        public static ComboWebAppStartParamsWithFlag newRegular(final ConidExchange contractConid, final String contractKey,
                                                                final boolean flag) {
            // Sets only the flag; there is no underlying conid and no contract to roll.
            return new ComboWebAppStartParamsWithFlag(ComboWebAppStartupMode.REGULAR, contractConid, contractKey, null, null, flag);
        }

        public static ComboWebAppStartParamsWithFlag newRollover(final ConidExchange contractConid, final String contractKey,
                                                                 final Pair<ConidExchange, Double> contractToRoll) {
            // Rollover start with the flag false and no underlying conid.
            return new ComboWebAppStartParamsWithFlag(ComboWebAppStartupMode.ROLLOVER, contractConid, contractKey, null, contractToRoll, false);
        }

        /**
         * Builds a regular start from the record's conid and contract key; the underlying conid
         * stays null.
         */
        public static ComboWebAppStartParamsWithFlag ofRecord(final Record record, final boolean flag) {
            return newRegular(record.getConidExchange(), record.getContractKey(), flag);
        }

        /**
         * Reads the fields in the order writeToParcel wrote them: base fields, then the flag, then
         * the underlying conid string.
         */
        public ComboWebAppStartParamsWithFlag(Parcel parcel) {
            super(parcel);
            // Parcel.readBoolean is only available from API 29, older versions store the flag as a string
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                m_flag = parcel.readBoolean();
            } else {
                final String value = parcel.readString();
                m_flag = Boolean.parseBoolean(value);
            }
            final String underlyingConidStr = parcel.readString();
            // An empty string stands for no underlying conid, matching the empty string
            // writeToParcel writes for null.
            m_underlyingConid = StringUtils.isNotEmpty(underlyingConidStr) ? new ConidExchange(underlyingConidStr) : null;
        }

        public ConidExchange getUnderlyingConid() {
            return m_underlyingConid;
        }

        public boolean isFlag() {
            return m_flag;
        }

        /**
         * Lets Android rebuild the params from a Parcel through the Parcel constructor.
         */
        public static final Creator<ComboWebAppStartParamsWithFlag> CREATOR =
                new Creator<ComboWebAppStartParamsWithFlag>() {
                    public ComboWebAppStartParamsWithFlag createFromParcel(Parcel in) {
                        return new ComboWebAppStartParamsWithFlag(in);
                    }

                    public ComboWebAppStartParamsWithFlag[] newArray(final int size) {
                        return new ComboWebAppStartParamsWithFlag[size];
                    }
                };

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                parcel.writeBoolean(m_flag);
            } else {
                parcel.writeString(Boolean.toString(m_flag));
            }
            // A null underlying conid becomes an empty string so the reader can map it back to
            // null.
            parcel.writeString(m_underlyingConid != null ? m_underlyingConid.asString() : "");
        }
    }


    /**
     * Start parameters that carry the underlying security type and the instrument type the combo
     * screen should show.
     */
    public static class ComboWebAppStartParams extends ComboWebAppStartParamsBase {
        public final SecType m_underlyingSecType;
        public final SecType m_secType;

        public ComboWebAppStartParams(ComboWebAppStartupMode startupMode, ConidExchange contractConidEx, String contractKey,
                                       SecType underlyingSecType,
                                       SecType dynamicInstrument,
                                       Pair<ConidExchange, Double> contractToRoll,
                                       boolean noUnderlying) {

            super(startupMode, contractConidEx, contractKey, contractToRoll);
            m_underlyingSecType = underlyingSecType;
            // With no usable dynamicInstrument, the type follows the underlying: a futures
            // underlying gives FUTURES_OPTIONS and any other gives OPTIONS. A known
            // dynamicInstrument is kept as is.
            m_secType = (SecType.isNullOrUnknown(dynamicInstrument)) ?
                    (SecType.isFutures(underlyingSecType)
                            ? SecType.FUTURES_OPTIONS
                            : SecType.OPTIONS)
                    : dynamicInstrument;
            // Locks the conid passed as contractConidEx under the "ComboUI" tag; the Parcel
            // constructor takes no such lock, so rebuilding params from a Parcel never locks
            // again.
            if (noUnderlying) {
                ConnectionController.getInstance().getOrderCache().lockUnderlying("ComboUI", getUnderlyingConidEx().asString());
            }
        }

        /**
         * Same as newRegular but starting in SINGLE_SELECTION mode; the lock on the underlying
         * still depends on noUnderlying.
         */
        public static ComboWebAppStartParams newSingleSelection(final ConidExchange contractConidEx, final String contractKey,
                                                                final SecType underlyingSecType,
                                                                final SecType dynamicInstrument,
                                                                boolean noUnderlying) {
            return new ComboWebAppStartParams(ComboWebAppStartupMode.SINGLE_SELECTION, contractConidEx, contractKey, underlyingSecType,
                    dynamicInstrument,
                    null, noUnderlying);
        }

        public static ComboWebAppStartParams newMultipleSelection(final ConidExchange contractConidEx, final String contractKey,
                                                                  final SecType underlyingSecType,
                                                                  final SecType dynamicInstrument,
                                                                  boolean noUnderlying) {
            return new ComboWebAppStartParams(ComboWebAppStartupMode.MULTIPLE_SELECTION, contractConidEx, contractKey, underlyingSecType,
                    dynamicInstrument,
                    null, noUnderlying);
        }

        public static ComboWebAppStartParams newRegular(final ConidExchange contractConidEx, final String contractKey,
                                                        final SecType underlyingSecType,
                                                        final SecType dynamicInstrument,
                                                        boolean noUnderlying) {
            return new ComboWebAppStartParams(ComboWebAppStartupMode.REGULAR, contractConidEx, contractKey, underlyingSecType, dynamicInstrument,
                    null, noUnderlying);
        }

        /**
         * Rollover passes no dynamicInstrument, so the type is derived from underlyingSecType.
         */
        public static ComboWebAppStartParams newRollover(final ConidExchange contractConidEx, final String contractKey,
                                                         final SecType underlyingSecType,
                                                         final Pair<ConidExchange, Double> contractToRoll,
                                                         boolean noUnderlying) {
            return new ComboWebAppStartParams(ComboWebAppStartupMode.ROLLOVER, contractConidEx, contractKey, underlyingSecType, null,
                    contractToRoll,
                    noUnderlying);
        }

        /** The regular start (newRegular). */
        public static ComboWebAppStartParams create(final ConidExchange contractConidEx, final String contractKey,
                                                    final SecType underlyingSecType,
                                                    final SecType dynamicInstrument,
                                                    boolean noUnderlying) {
            return newRegular(contractConidEx, contractKey, underlyingSecType, dynamicInstrument, noUnderlying);
        }

        /**
         * Uses the record's own security type as the underlying type and null as
         * dynamicInstrument, so a futures record yields FUTURES_OPTIONS; isFop is passed on as
         * noUnderlying.
         */
        public static ComboWebAppStartParams ofRecord(final Record record, final boolean isFop) {
            return newRegular(record.getConidExchange(), record.getContractKey(), record.secTypeObj(), null, isFop);
        }

        /**
         * Reads the two type codes after the base fields, in the order writeToParcel writes them.
         */
        public ComboWebAppStartParams(Parcel parcel) {
            super(parcel);
            m_underlyingSecType = SecType.fromCode(parcel.readString());
            m_secType = SecType.fromCode(parcel.readString());
        }

        public SecType getSecType() {
            return m_secType;
        }

        public SecType getUnderlyingSecType() {
            return m_underlyingSecType;
        }

        public static final Creator<ComboWebAppStartParams> CREATOR =
                new Creator<ComboWebAppStartParams>() {
                    public ComboWebAppStartParams createFromParcel(Parcel in) {
                        return new ComboWebAppStartParams(in);
                    }

                    public ComboWebAppStartParams[] newArray(final int size) {
                        return new ComboWebAppStartParams[size];
                    }
                };

        @Override
        public String toString() {
            // Prints hashCode as an identity and shows the contract conid under the label
            // m_underlyingConidEx.
            return "ComboWebAppStartParams@" + hashCode() + " m_startupMode=[" + getStartupMode()
                    + "] m_underlyingConidEx=[" + getUnderlyingConidEx()
                    + "] m_underlyingSecType=[" + m_underlyingSecType
                    + "] m_secType=[" + getSecType()
                    + "] m_contractToRoll=[" + getContractToRoll()
                    + "] ";
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            // Both types are written by code, so both must be non-null here; after the main
            // constructor m_secType always is.
            parcel.writeString(m_underlyingSecType.getCode());
            parcel.writeString(m_secType.getCode());
        }
    }

    /**
     * Common fields of the combo start parameters and their Parcel layout: mode code name,
     * contract conid string, contract key, roll conid string and roll value.
     */
    public static abstract class ComboWebAppStartParamsBase implements Parcelable {
        public final ComboWebAppStartupMode m_startupMode;
        /**
         * Holds the contract conid given to the constructor; getUnderlyingConidEx returns it.
         */
        public final ConidExchange m_underlyingConidEx;
        public final String m_contractKey;
        /**
         * Optional; when set, it holds the conid to roll and a number paired with it.
         */
        public final Pair<ConidExchange, Double> m_contractToRoll;

        public ComboWebAppStartParamsBase(final ComboWebAppStartupMode startupMode, final ConidExchange contractConid, final String contractKey,
                           final Pair<ConidExchange, Double> contractToRoll) {
            m_startupMode = startupMode;
            m_underlyingConidEx = contractConid;
            m_contractKey = contractKey;
            m_contractToRoll = contractToRoll;
        }

        public ComboWebAppStartParamsBase(Parcel parcel) {
            // An unknown or empty mode code makes byCodeName return null, and requireNonNull then
            // throws NullPointerException, so a Parcel with a bad mode fails here.
            final var temp = ComboWebAppStartupMode.byCodeName(parcel.readString());
            Objects.requireNonNull(temp);
            m_startupMode = temp;
            m_underlyingConidEx = new ConidExchange(parcel.readString());
            m_contractKey = parcel.readString();

            final var rollConid = parcel.readString();
            final var rollValue = parcel.readDouble();
            // The roll pair is rebuilt only when the conid string is non-empty and the value is
            // not NaN, the markers writeToParcel uses for null.
            if (StringUtils.isNotEmpty(rollConid) && !Double.isNaN(rollValue)) {
                m_contractToRoll = new Pair(new ConidExchange(rollConid), rollValue);
            } else {
                m_contractToRoll = null;
            }
        }

        public Pair<ConidExchange, Double> getContractToRoll() {
            return m_contractToRoll;
        }

        public ComboWebAppStartupMode getStartupMode() {
            return m_startupMode;
        }

        public ConidExchange getUnderlyingConidEx() {
            return m_underlyingConidEx;
        }

        public String getContractKey() {
            return m_contractKey;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(ComboWebAppStartupMode.codeNameOf(m_startupMode));
            parcel.writeString(m_underlyingConidEx.asString());
            parcel.writeString(m_contractKey);

            final var contractToRoll = m_contractToRoll;
            parcel.writeString(contractToRoll != null ? contractToRoll.first.asString() : "");
            // For Pair(X, 2.0) this writes X's string and then 2.0, which the Parcel constructor
            // reads back into a new pair.
            parcel.writeDouble(contractToRoll != null ? contractToRoll.second : Double.NaN);
        }
    }

    /**
     * Each mode has a code name used to store it in a Parcel; byCodeName is the reverse lookup.
     */
    public enum ComboWebAppStartupMode {
        SINGLE_SELECTION("single_selection"),
        MULTIPLE_SELECTION("multiple_selection"),
        REGULAR("regular"),
        ROLLOVER("rollover")
        ;

        /**
         * Throws NullPointerException for a null value, since it reads the field directly.
         */
        public static String codeNameOf(final ComboWebAppStartupMode value) {
            return value.m_codeName;
        }

        /**
         * Null or empty input, and any name that matches no mode, give null. Matching is exact and
         * case-sensitive, so "Regular" finds nothing.
         */
        public static ComboWebAppStartupMode byCodeName(final String codeName) {
            if (StringUtils.isEmpty(codeName)) {
                return null;
            }
            for (final var mode : ComboWebAppStartupMode.values()) {
                if (mode.m_codeName.equals(codeName)) {
                    return ((ComboWebAppStartupMode) mode);
                }
            }
            return null;
        }

        public String codeName() {
            return m_codeName;
        }

        private final String m_codeName;

        ComboWebAppStartupMode(final String codeName) {
            m_codeName = codeName;
        }
    }
}
