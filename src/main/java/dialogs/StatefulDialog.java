package dialogs;

/**
 * A dialog that remembers whether it was shown, so that a state that owns it can bring it back
 * after the activity is recreated (ActivityHost's selection states).
 */
public interface StatefulDialog {

    boolean wasShown();
}
