/*
 * Groups a study's identity fields with an ordered list of StudyParameter objects and turns their
 * values into key strings. Values arrive through applyValues, which takes entries from a map by
 * parameter id, or through applyLookup, which fills every parameter from its fallback map for one
 * security type. getKey and encodeParams join the raw values unchecked, while getKeyWithValues and
 * encodeValues join each parameter's validated format(secType) output. Apart from the contents of
 * the parameter list, enabled is the only mutable field.
 */
package app.study;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class StudySettings {
    public final String id;
    public final String name;
    public final String group;
    public final String description;
    public final StudyGroup tradingHours;
    public final String timeZone;
    public final int version;
    /**
     * Always a fresh ArrayList owned by this object; the constructors copy the caller's elements
     * into it rather than keeping the caller's list.
     */
    public final List parameters = new ArrayList();

    public boolean enabled;

    public StudySettings(String id, String name, String group, String description, StudyParameter[] parameters, int version, StudyGroup tradingHours, String timeZone ) {
        this( id, name, group, description, new ArrayList( Arrays.asList( parameters)), version, tradingHours, timeZone);
    }

    public StudySettings(String id, String name, String group, String description, List parameters, int version, StudyGroup tradingHours, String timeZone ) {
        this(id, name, group, description, version, tradingHours, timeZone);
        this.parameters.addAll( parameters);
    }

    public StudySettings(String id, String name, String group, String description, int version, StudyGroup tradingHours, String timeZone ) {
        this.id = id;
        this.name = name;
        this.group = group;
        this.description = description;
        this.version = version;
        this.tradingHours = tradingHours;
        this.timeZone = timeZone;
    }

    public void addParameter( StudyParameter p) {
        parameters.add(p);
    }

    public void applyLookup(String secType) {
        for( Iterator parametersIter = parameters.iterator(); parametersIter.hasNext(); ) {
            StudyParameter p = (StudyParameter)parametersIter.next();
            p.applyLookup( secType);
        }
    }

    public void applyValues(Map parameterMap) {
        for( Iterator parametersIter = parameters.iterator(); parametersIter.hasNext(); ) {
            StudyParameter p = (StudyParameter)parametersIter.next();
            String value = (String)parameterMap.get( p.getId());
            // Parameters missing from the map fall back to their "STK" lookup, whatever security
            // type is used later; a map holding only len=20 sets len to "20" and fills every other
            // parameter from its STK or "*" entry.
            if( value != null) {
                p.setValue( value);
            } else {
                p.applyLookup( "STK");
            }
        }
    }

    /**
     * Each parameter is copied through its own copy(), which for the subclasses here drops the
     * current value; enabled is not carried over and starts false.
     */
    public StudySettings copy() {
        StudyParameter[] parameters = new StudyParameter[this.parameters.size()];
        for( int i = 0; i < parameters.length; i++) {
            parameters[i] = ((StudyParameter)this.parameters.get(i)).copy();
        }
        return new StudySettings(id, name, group, description, parameters, version, tradingHours, timeZone);
    }

    public String getGroup() {
        return group;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Example: parameters len=20 and src=close give "len=20|src=close"; with no parameters the
     * result is an empty string.
     */
    public String encodeParams() {
        StringBuffer sb = new StringBuffer();
        int n = parameters.size();
        for( int i = 0; i < n; i++) {
            if( i > 0) {
                sb.append( "|");
            }
            sb.append( ((StudyParameter)parameters.get( i)).toParamString());
        }
        return sb.toString();
    }

    public String encodeValues(String secType) {
        StringBuffer sb = new StringBuffer();
        int n = parameters.size();
        for( int i = 0; i < n; i++) {
            if( i > 0) {
                sb.append( "|");
            }
            sb.append( ((StudyParameter)parameters.get( i)).format( secType));
        }
        return sb.toString();
    }

    public String getId() {
        return id;
    }

    public String getKey() {
            String params = encodeParams();
            // The separator is added only when parameters exist, so id "MA" with none yields "MA".
            params = params.length() == 0 ? "" : ( "|"+params);
            return id + params;
      }

    public String getKeyWithValues(String secType) {
            String params = encodeValues( secType);
            // Unlike getKey, this always adds the '|', so a study with no parameters yields "MA|".
            return id + "|"+params;
      }

    public String getName() {
        return name;
    }

    /**
     * Joins only the values, without ids, using "; "; a null value appears as the text "null".
     */
    public String describeParams() {
        StringBuilder sb = new StringBuilder();
        for( Iterator iterator = parameters.iterator(); iterator.hasNext(); ) {
            StudyParameter sp = (StudyParameter)iterator.next();
            if( sb.length() != 0) {
                sb.append( "; ");
            }
            sb.append( sp.getValue());
        }
        return sb.toString();
    }

    /**
     * Returns the live list, so a caller's changes alter this study's parameters and encoded keys.
     */
    public List getParameters() {
        return parameters;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "StudySettings[id=" + id+", name=" + name+", enabled=" + enabled+"]";
    }
}
