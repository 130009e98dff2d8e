package tokens;

import java.util.Map;
import java.util.Objects;

/**
 * A second factor the user can log in with: its kind (type), the device id and its name. It is
 * kept as "type;id;name" (see encode and parse).
 */
public class TokenChoice {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SDSA = 1;
    public static final int TYPE_KEY_APP = 2;
    public static final int TYPE_SMS = 3;
    public static final int TYPE_SMS_ADDON = 4;
    public static final int TYPE_OTHER = 5;

    /** No choice made. */
    public static final TokenChoice EMPTY = new TokenChoice(-1, "", "");
    /** The backend picks the factor. */
    public static final TokenChoice DEFAULT = new TokenChoice(TYPE_DEFAULT, "", "");
    public static final TokenChoice SDSA = new TokenChoice(TYPE_SDSA, "", "Security device");
    public static final TokenChoice KEY_APP = new TokenChoice(TYPE_KEY_APP, "", "Mobile authenticator app");
    public static final TokenChoice SMS = new TokenChoice(TYPE_SMS, "", "SMS");
    public static final TokenChoice SMS_ADDON = new TokenChoice(TYPE_SMS_ADDON, "", "SMS add-on");
    public static final TokenChoice OTHER = new TokenChoice(TYPE_OTHER, "", "Other");

    public final int type;
    public final String id;
    public final String name;
    public String displayName;

    public TokenChoice(int type, String id, String name) {
        this.type = type;
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    /**
     * Reads "type;id;name"; the names map gives the shown name of a type, where it has one. Throws
     * when the type is not a number.
     */
    public static TokenChoice parse(String encoded, Map names) {
        String[] parts = encoded.split(";", -1);
        TokenChoice choice = new TokenChoice(Integer.parseInt(parts[0].trim()), parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
        Object shown = names == null ? null : names.get(parts[0].trim());
        choice.displayName = shown == null ? null : shown.toString();
        return choice;
    }

    public String encode() {
        return type + ";" + id + ";" + name;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    /**
     * Choices are the same when kind and device are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TokenChoice && type == ((TokenChoice) o).type && id.equals(((TokenChoice) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        return "TokenChoice[" + encode() + "]";
    }
}
