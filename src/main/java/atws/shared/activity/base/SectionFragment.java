package atws.shared.activity.base;

/**
 * A section (page) of a screen that shows market data and asks about delayed data for it.
 */
public interface SectionFragment extends DataAvailabilityDialogListener {
}
