/*
 * Models one study parameter as an id, a display name, a raw string value and a map of fallback
 * values keyed by security type. Each subclass's format(secType) checks the raw value: an integer
 * parse and range check, a double parse and range check, or membership in the choices for that
 * security type. On failure it substitutes lookupValue(secType) and logs a warning. Choice
 * warnings are remembered in the static warnedMessages collection shared by every parameter, so a
 * repeated combination is logged once. copy produces a new instance that shares the fallback map
 * but starts with a null value.
 */
package app.study;

import java.util.Map;

import utils.DelimitedVector;
import utils.Logger2;
import utils.StringList;

public abstract class StudyParameter {
    /**
     * Entries are only ever added, one per distinct id;oldValue;secType;fallback key built in
     * StudyParameterChoice.format.
     */
    public static final DelimitedVector warnedMessages = new DelimitedVector();

    /**
     * Passes type code 2 directly rather than a named constant; min and max are inclusive bounds.
     */
    public static final class StudyParameterInteger extends StudyParameter  {
        public final int min;
        public final int max;

        public StudyParameterInteger(String id, String name, Map values, int min, int max) {
            super(2, id, name, values);
            this.min = min;
            this.max = max;
        }

        @Override
        public StudyParameter copy() {
            // The copy receives the fallback map by reference but not the current value, which
            // starts null in the new instance.
            return new StudyParameterInteger(getId(), getName(), getValues(), min, max);
        }

        @Override
        public String format(String secType) {
            String id = getId();
            String val = getValue();
            int ival;
            // A null or non-numeric value lands in the catch and returns the fallback at once,
            // skipping the range check.
            try {
                ival = Integer.parseInt( val);
            } catch (NumberFormatException e) {
                String oldValue = val;
                val = lookupValue(secType);
                Logger2.warn("StudyParameterInteger(" + id + ") value '" + oldValue + "' has invalid format, defaulting to '" + val, true);
                return id + "=" + val;
            }
            // Example: with min 1, max 100 and value "150", the fallback from lookupValue(secType)
            // is returned instead; the fallback itself is not parsed or range-checked, and a
            // missing one yields "id=null".
            if( ival < min || max < ival) {
                String oldValue = val;
                val = lookupValue(secType);
                Logger2.warn("StudyParameterInteger(" + id + ") value '" + oldValue + "' is out of range [" + min + " ... " + max + "], defaulting to '" + val, true);
            }
            return id + "=" + val;
        }

        public int getMax() {
            return max;
        }

        public int getMin() {
            return min;
        }
    }

    public static final class StudyParameterDouble extends StudyParameter {
        public final double min;
        public final double max;
        public final String format;
        /**
         * defaultValue is stored and exposed, but format falls back to lookupValue, not to this
         * field.
         */
        public final double defaultValue;

        public StudyParameterDouble( String id, String name, Map values, double min, double max, String format, double defaultValue) {
            super(StudyParameter.TYPE_DOUBLE, id, name, values);
            this.min = min;
            this.max = max;
            this.format = format;
            this.defaultValue = defaultValue;
        }

        @Override
        public StudyParameter copy() {
            return new StudyParameterDouble(getId(), getName(), getValues(), min, max, format, defaultValue);
        }

        @Override
        public String format(String secType) {
            String id = getId();
            String val = getValue();
            String result;
            try {
                // Any exception from parsing or re-formatting falls to the catch below; an
                // in-range value is returned as re-formatted by NumberFormatter with the format
                // string, not as the raw text.
                double dval = utils.NumberFormatter.getInstance().parse( format, val);
                if( dval < min || max < dval) {
                    result = lookupValue(secType);
                    Logger2.warn("StudyParameterDouble(" + id + ") value '" + val + "' is out of range [" + min + " ... " + max + "], defaulting to '" + result + "'", true);
                } else {
                    result = utils.NumberFormatter.getInstance().format(format, dval);
                }
            } catch (Exception e1) {
                result = lookupValue(secType);
                Logger2.warn("StudyParameterDouble(" + id + ") value '" + val + "' has invalid format, defaulting to '" + result + "'", true);
            }

            return id+"="+result;
        }

        public double getMax() {
            return max;
        }

        public double getMin() {
            return min;
        }

        public double getDefaultValue() {
            return defaultValue;
        }
    }

    public static abstract class StudyParameterChoice extends StudyParameter {
        public final StringList choices;

        public StudyParameterChoice(int type, String id, String name, Map values, StringList choices) {
            super(type, id, name, values);
            this.choices = choices;
        }

        @Override
        public String format(String secType) {
            String id = getId();
            String value = getValue();
            StringList supportedChoices = choicesFor(secType);
            // Validation goes through choicesFor(secType), not the choices field, so the allowed
            // set can differ per security type.
            if (!supportedChoices.contains(value) ) {
                String oldValue = value;

                // look for a mapped value
                value = lookupValue(secType);

                // The key joins id, old value, secType and fallback with ';', for example
                // "len;abc;FUT;10", so each distinct combination is logged once for the life of
                // the shared collection.
                String key = id+";"+oldValue+";"+secType+";"+value;
                if( getWarnedMessages().contains( key) == false) {
                    Logger2.warn("StudyParameterChoice(" + id + ") value '" + oldValue + "' not supported for secType=" + secType + ", defaulting to '" + value, true);
                    getWarnedMessages().add( key);
                }
            }

            return id + "=" + value;
        }

        public abstract StringList choicesFor(String secType);

        /**
         * Returns the position of the current value in the choices for secType, compared with
         * equals, or -1 when it is absent or the list is empty.
         */
        public int indexOf(String secType) {
            String value = getValue();
            StringList list = choicesFor(secType);
            for( int i = 0, n = list.size(); i < n; i++) {
                if( list.getString(i).equals(value)) {
                    return i;
                }
            }
            return -1;
        }
    }
    /**
     * Choices are kept per security type in choicesBySecType. The inherited choices list is always null.
     */
    public static final class StudyParameterMapped extends StudyParameterChoice {
        public String defaultValue;
        public Map choicesBySecType;

        public StudyParameterMapped(String id, String name, Map values, String defaultValue ) {
            this( id, name, values, defaultValue, null);
        }
        public StudyParameterMapped( String id, String name, Map values, String defaultValue, Map choicesMap) {
            super(StudyParameter.TYPE_EXPR, id, name, values, null);
            this.defaultValue = defaultValue;
            this.choicesBySecType = choicesMap;
        }

        @Override
        public StudyParameter copy() {
            return new StudyParameterMapped(getId(), getName(), getValues(), defaultValue, choicesBySecType);
        }

        @Override
        public StringList choicesFor(String secType) {
            // A null map or a null secType yields a fresh empty list, so format falls back
            // whatever the value is.
            if( choicesBySecType == null || secType == null) {
                return new StringList();
            }
            StringList choices = (StringList)choicesBySecType.get( secType);
            if( choices == null) {
                // "*" covers security types without their own entry. An empty list is returned when
                // neither key is present.
                choices = (StringList)choicesBySecType.get("*");
                if( choices == null) {
                    return new StringList();
                }
            }
            // The stored list itself is returned, so changes to it alter the map that copies
            // share.
            return choices;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setChoices(Map choicesBySecType) {
            this.choicesBySecType = choicesBySecType;
        }
    }
    /**
     * Raw text as set by setValue or applyLookup, and null until one of them runs; toParamString
     * emits it unchecked, while format validates it.
     */
    public String value;
    public final String id;
    public final int type;
    public final String name;

    /**
     * Fallback values keyed by security type, with "*" as the catch-all key; this map must be
     * non-null before lookupValue runs.
     */
    public Map values;

    public StudyParameter(int type, String id, String name, Map values) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.values = values;
    }

    public static DelimitedVector getWarnedMessages() {
        return warnedMessages;
    }

    /**
     * Overwrites the current value with the fallback for secType, which is null when neither
     * secType nor "*" is mapped.
     */
    public void applyLookup(String secType) {
        value = lookupValue(secType);
    }

    public abstract StudyParameter copy();

    public Map getValues() {
        return values;
    }

    public String toParamString() {
        return id+"="+value;
    }

    public abstract String format(String secType);

    /**
     * Tries the exact key, then "*": with STK=10 and *=5, key "FUT" gives "5" and key "STK" gives
     * "10".
     */
    public String lookupValue(String key) {
        String secType = (String)values.get( key);
        if( secType == null) {
            secType = (String)values.get("*");
        }
        return secType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static final int TYPE_DOUBLE = 3;
    public static final int TYPE_EXPR = 4;

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "StudyParameter[type="+ type +", id=" + id+"]";
    }
}
