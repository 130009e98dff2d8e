package text;

/**
 * A value of an open set of constants: a numeric code with a label. Equal codes are equal values.
 */
public class CodedEnum {

    public final int code;
    public final String label;

    public CodedEnum(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((CodedEnum) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + ":" + label;
    }
}
