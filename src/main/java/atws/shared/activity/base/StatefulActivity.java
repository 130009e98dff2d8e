package atws.shared.activity.base;

/**
 * An activity whose life cycle state dialogs and helpers check before they touch it (a finished one is left alone).
 */
public interface StatefulActivity extends ActivityStateProvider {
}
