package account;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts, groups or models of one allocation type.
 */
public class AllocationDetailsHolder {

    public enum AllocationType {
        ACCOUNT, GROUP, MODEL;

        /**
         * "G" a group, "M" a model, anything else an account.
         */
        public static AllocationType fromCode(String code) {
            return "G".equals(code) ? GROUP : "M".equals(code) ? MODEL : ACCOUNT;
        }
    }

    public enum SearchBy {
        ID, NAME
    }

    public final AllocationType type;
    public final List items = new ArrayList();

    public AllocationDetailsHolder(AllocationType type) {
        this.type = type;
    }

    public AllocationType getAllocationType() {
        return type;
    }

    /**
     * The Account items of this type.
     */
    public List getItems() {
        return items;
    }
}
