package atws.shared.account;

/**
 * What the expandable account/allocation chooser is opened for: the primary account choice of the app, the
 * account of an order being placed, or a secondary (advisor) choice.
 */
public enum ExpandableAllocationDisplayMode {
    PRIMARY_CHOOSER,
    PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT,
    SECONDARY_CHOOSER;

    public boolean isSecondaryChooser() {
        return this == SECONDARY_CHOOSER;
    }

    /** The sub-accounts of an account can be expanded and chosen (not in the secondary choice). */
    public boolean displaySubAccounts() {
        return this != SECONDARY_CHOOSER;
    }

    /** The models of an account can be expanded and chosen: only in the app's primary account choice. */
    public boolean displaySubModels() {
        return this == PRIMARY_CHOOSER;
    }

    /** The mode of the name (as stored in the dialog's arguments); the primary chooser when unknown. */
    public static ExpandableAllocationDisplayMode modeByName(String name) {
        for (ExpandableAllocationDisplayMode m : values()) {
            if (m.name().equals(name)) {
                return m;
            }
        }
        return PRIMARY_CHOOSER;
    }
}
