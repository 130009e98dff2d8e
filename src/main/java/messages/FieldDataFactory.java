package messages;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import utils.DelimitedVector;

/**
 * Splits the fields of a message into rows or groups, and builds lookups of them.
 * <p>
 * A row starts at a start tag when no row is open yet, or when the open row already holds that
 * tag: a repeated tag opens the next row. Fields before the first start tag form a row of their
 * own when keepLeading is set, and are dropped otherwise.
 */
public class FieldDataFactory {

    public interface FieldFilter {
        boolean accept(int tag);
    }

    public static FieldData create(FieldData data) {
        return new FieldData(data.getFields());
    }

    public static FieldData parse(FieldData data) {
        return create(data);
    }

    public static FieldData getFieldMap(FieldData data) {
        return data;
    }

    public static List getValues(int tag, FieldData data) {
        return data.getValues(tag);
    }

    /**
     * Rows of fields, a new row at each field the filter accepts.
     */
    public static List filter(FieldFilter filter, FieldData data, boolean keepLeading) {
        List rows = new ArrayList();
        List row = null;
        for (FixField f : data.getFields()) {
            if (filter.accept(f.getTag())) {
                row = new ArrayList();
                rows.add(row);
            } else if (row == null) {
                if (!keepLeading) {
                    continue;
                }
                row = new ArrayList();
                rows.add(row);
            }
            row.add(f);
        }
        return rows;
    }

    /**
     * Sections of fields, each a DelimitedVector of FixField.
     */
    public static List splitSections(int[] startTags, List fields, boolean keepLeading) {
        List sections = new ArrayList();
        DelimitedVector section = null;
        boolean started = false;
        for (Object o : fields) {
            FixField f = (FixField) o;
            boolean isStart = contains(startTags, f.getTag());
            if (isStart && (!started || hasTag(section, f.getTag()))) {
                section = new DelimitedVector();
                sections.add(section);
                started = true;
            } else if (section == null) {
                if (!keepLeading) {
                    continue;
                }
                section = new DelimitedVector();
                sections.add(section);
            }
            section.add(f);
        }
        return sections;
    }

    public static DelimitedVector parseGroups(int[] startTags, FieldData data, boolean keepLeading) {
        return new DelimitedVector(splitSections(startTags, data.getFields(), keepLeading).toArray());
    }

    /**
     * Wire text (see FixMessage) split into groups of FixField; text that can't be read gives no
     * groups.
     */
    public static DelimitedVector parse(int[] startTags, String fixString, boolean keepLeading) {
        try {
            return parseGroups(startTags, FixMessage.parse(fixString).getFields(), keepLeading);
        } catch (InvalidDataException e) {
            return new DelimitedVector();
        }
    }

    /**
     * The groups as FieldData each.
     */
    public static DelimitedVector splitGroups(int[] startTags, FieldData data) {
        DelimitedVector result = new DelimitedVector();
        for (Object section : splitSections(startTags, data.getFields(), false)) {
            result.add(new FieldData((List) section));
        }
        return result;
    }

    public static Object parse(int[] startTags, FieldData data) {
        return splitGroups(startTags, data);
    }

    /** True when one of the fields (FixField) has the tag's number. */
    public static boolean containsTag(List fields, app.tagging.FieldTags.FieldTagType tag) {
        for (Object o : fields) {
            if (((FixField) o).getTag() == tag.getTag()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tag to a DelimitedVector of its values, in order.
     */
    public static Hashtable parseFields(List fields) {
        Hashtable result = new Hashtable();
        for (Object o : fields) {
            FixField f = (FixField) o;
            DelimitedVector values = (DelimitedVector) result.get(f.getTag());
            if (values == null) {
                values = new DelimitedVector();
                result.put(f.getTag(), values);
            }
            values.add(f.getValue() == null ? "" : f.getValue());
        }
        return result;
    }

    /**
     * One message of the same type for each occurrence of the tag, holding the fields from it to
     * the next occurrence. Fields before the first occurrence are dropped.
     */
    public static List subMessages(int tag, BaseRequest message) {
        List result = new ArrayList();
        BaseRequest current = null;
        for (Object f : message.getFields()) {
            if (FixField.tagOf(f) == tag) {
                current = new BaseRequest(message.getType());
                result.add(current);
            }
            if (current != null) {
                current.add(f);
            }
        }
        return result;
    }

    private static boolean contains(int[] tags, int tag) {
        for (int t : tags) {
            if (t == tag) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTag(List fields, int tag) {
        if (fields != null) {
            for (Object o : fields) {
                if (((FixField) o).getTag() == tag) {
                    return true;
                }
            }
        }
        return false;
    }
}
