package atws.activity.base;

/**
 * A screen that provides the fragment it shows; the same contract as the shared FragmentProvider.
 */
public interface FragmentProvider extends atws.shared.activity.base.FragmentProvider {
}
