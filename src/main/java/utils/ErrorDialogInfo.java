package utils;

/**
 * An error for a dialog; the flag says whether the user can dismiss it.
 */
public class ErrorDialogInfo extends ErrorInfo {

    public final boolean cancelable;

    public ErrorDialogInfo(String title, String message, boolean cancelable) {
        super(title, message);
        this.cancelable = cancelable;
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
