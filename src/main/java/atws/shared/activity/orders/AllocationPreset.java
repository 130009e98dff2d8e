package atws.shared.activity.orders;

import java.util.function.Supplier;

import orders.OrderPresets;
import orders.OrderRulesResponse;

/**
 * The allocation that the order rules' presets give a new order when they carry the ALLOC flag: the account
 * (DEFAULT_ACCT), the allocation method key (ALLOC_METHOD) and the amount (ALLOC_AMOUNT).
 */
public class AllocationPreset {
    private final OrderPresets presets;

    public AllocationPreset(OrderPresets presets) {
        this.presets = presets;
    }

    public String account() {
        return presets.defaultAcct;
    }

    public String method() {
        return presets.allocMethod;
    }

    public Double amount() {
        return presets.allocAmount;
    }

    /**
     * The order parameters that hold the preset: the presets of the current order rules.
     */
    public static class Params {
        private final Supplier<OrderRulesResponse> rules;

        public Params(Supplier<OrderRulesResponse> rules) {
            this.rules = rules;
        }

        private OrderPresets presets() {
            OrderRulesResponse response = rules.get();
            return response == null ? null : response.getPriceIncrementRules();
        }

        /**
         * Null while there are no presets.
         */
        public Boolean useAllocationPreset() {
            OrderPresets presets = presets();
            return presets == null ? null : presets.isAlloc();
        }

        public AllocationPreset allocationPreset() {
            OrderPresets presets = presets();
            return presets == null ? null : new AllocationPreset(presets);
        }
    }
}
