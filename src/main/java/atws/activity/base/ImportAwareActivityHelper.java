package atws.activity.base;

/**
 * Activity logic for screens that may show an import dialog first: while it shows, the login
 * dialogs and intros wait.
 */
public abstract class ImportAwareActivityHelper extends DefaultActivityHelper {

    public ImportAwareActivityHelper(ActivityCallbacks callbacks) {
        super(callbacks);
    }

    /**
     * Shows the import dialog when due; true when it is shown.
     */
    public abstract boolean checkImportDialog();

    @Override
    public boolean isFeatureIntroAllowed() {
        return checkImportDialog();
    }
}
