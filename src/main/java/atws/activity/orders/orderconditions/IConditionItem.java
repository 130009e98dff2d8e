/*
 * Describes one row of a conditions list: an id, a visibility flag that defaults to true, and a
 * row type. Each ConditionItemType carries a numeric id, and getEntries exposes the constants as
 * Kotlin EnumEntries. ConditionItemUtil.isSupported returns false for any argument.
 */
package atws.activity.orders.orderconditions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IConditionItem {
    String getId();
    /** Rows are shown unless an item says otherwise. */
    default boolean isVisible() {
        return true;
    }

    public ConditionItemType getItemType();


    public enum ConditionItemType {
        /**
         * Each id equals the constant's declaration position, from 0 to 13.
         */
        HEADER(0),
        GFIS_AD(1),
        MODIFICATION_DISCLAIMER(2),
        ALLOW_EXT_HOURS(3),
        INFO_BANNER(4),
        AVAILABLE_CONDITION_ITEM(5),
        AND_OR(6),
        CONDITION_CELL_PRICE(7),
        CONDITION_CELL_TOOL_WITH_LABEL(8),
        CONDITION_CELL_INSTRUMENT_TRADED(9),
        CONDITION_CELL_USER_METRICS(10),
        CONDITION_CELL_DATE_TIME(11),
        GROUP_VERTICAL_EDGE(12),
        PLACEHOLDER(13)
        ;
    
        /**
         * Built once, when the enum class is initialised, from values().
         */
        private static final EnumEntries<ConditionItemType> $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int id;
        ConditionItemType(int id) {
            this.id = id;
        }

        public static EnumEntries<ConditionItemType> getEntries() {
            return $ENTRIES;
        }
    
        public final int getId() {
            return id;
        }
    }

    public abstract class ConditionItemUtil {
        public static boolean isSupported(IConditionItem item) {
            return false;
        }
    }
}
