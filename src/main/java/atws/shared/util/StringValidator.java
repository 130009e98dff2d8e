/*
 * Checks input strings; DialogInput pairs a dialog with its text field so both can be passed
 * together.
 */
package atws.shared.util;

import android.app.Dialog;
import android.widget.EditText;

public interface StringValidator {
    boolean validate(String input);

    class DialogInput {

        public final Dialog dialog;

        public final EditText input;

        public DialogInput(Dialog dialog, EditText input) {
            this.dialog = dialog;
            this.input = input;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public EditText getInput() {
            return input;
        }
    }
}
